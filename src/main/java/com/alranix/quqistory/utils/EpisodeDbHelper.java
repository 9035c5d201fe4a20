/*
 * Opens the SQLite database named episodes at version 1 and, on its first creation, builds a
 * records table with an autoincrement id plus story_id, episode_id, path and state columns.
 */
package com.alranix.quqistory.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EpisodeDbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "episodes";
	/**
	 * SQLiteOpenHelper runs onCreate only when no database file exists yet, so later schema
	 * changes reach existing installs only through onUpgrade.
	 */
	private static final int    DATABASE_VERSION = 1;
	
	/**
	 * 构造方法
	 * @param context
	 */
	public EpisodeDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * 数据库创建
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE records" + "("
				   + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				   + "story_id TEXT,"
				   + "episode_id TEXT,"
				   + "path TEXT,"
				   + "state INTEGER" + ");";
		db.execSQL(sql);
	}
	
	/**
	 * 数据库升级
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
