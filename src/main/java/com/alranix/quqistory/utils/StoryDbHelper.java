/*
 * Opens the SQLite database named stories at version 1 and, on its first creation, builds a
 * records table of autoincrement id, story_id text and state integer.
 */
package com.alranix.quqistory.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StoryDbHelper extends SQLiteOpenHelper {
	/**
	 * Public so that code outside this class can refer to the database by name, for example
	 * through Context.getDatabasePath.
	 */
	public  static final String DATABASE_NAME    = "stories";
	private static final int    DATABASE_VERSION = 1;
	
	/**
	 * 构造方法
	 * @param context
	 */
	public StoryDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * 创建数据库
	 * @param db
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// This records table and the one in the episodes database live in separate files, so their
		// names don't collide.
		final String sql = "CREATE TABLE records" + "("
				         + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				         + "story_id TEXT,"
				         + "state INTEGER" + ");";
		db.execSQL(sql);
	}
	
	/**
	 * 更新数据库
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
