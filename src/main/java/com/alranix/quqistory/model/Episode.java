/*
 * Models one audio episode of a story, backed by its JSON entry and by an optional row in the
 * episode records table. Moving to the next or previous episode uses the index and the owning
 * Story, and the upper bound comes from the story's declared count. updateFromCursor loads state,
 * path and record id, setters change them, and save writes them. delete removes the row and
 * forgets its id.
 */
package com.alranix.quqistory.model;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.alranix.quqistory.utils.EpisodeDbHelper;

import java.io.IOException;

import org.json.JSONObject;

public class Episode {
	/**
	 * Download states are stored as plain integers in the state column of the episode records
	 * table.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_FINISH = 2;
	public static final int STATE_ERROR = 3;
	
	private JSONObject mData;
	private Story mStory;
	private int mState = STATE_IDLE;
	/**
	 * -1 means there is no database row yet; save then inserts one and keeps the new row id.
	 */
	private long mRecordId = -1;
	/**
	 * setPath maps null to the empty string, while updateFromCursor stores whatever the path
	 * column holds.
	 */
	private String mPath = "";
	private int mIndex = 0;

	public Episode(int index, Story story, JSONObject data) {
		mData = data;
		mStory = story;
		mIndex = index;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public boolean hasNext() {
		// Example: with audiocount 5, index 3 has a next episode and index 4 does not; the bound
		// comes from the JSON count, not from the episode array.
		return mIndex < mStory.getEpisodeCount() - 1;
	}
	
	public Episode getNext() {
		return hasNext() ? mStory.getEpisode(mIndex + 1) : null;
	}
	
	public boolean hasPrevious() {
		return mIndex > 0;
	}
	
	public Episode getPrevious() {
		return hasPrevious() ? mStory.getEpisode(mIndex - 1) : null;
	}

	public String getId() {
		return mData.optString("epid");
	}
	
	public Story getStory() {
		return mStory;
	}

	public String getTitle() {
		return mData.optString("title");
	}

	public String getSize() {
		return mData.optString("size");
	}

	/**
	 * Every episode reports itself as paid, and getPrice returns a constant string.
	 */
	public boolean isFree() {
		return false;
	}

	public String getPrice() {
		return "2元";
	}

	public synchronized String getPath() {
		return mPath;
	}

	public synchronized void setPath(String path) {
		if(path == null)
			mPath = "";
		else
			mPath = path;
	}

	/**
	 * Looks for data/mp3/<story pid>/<epid>.mp3 in the assets and returns null when it cannot be
	 * opened; the caller owns the descriptor and must close it.
	 */
	public synchronized AssetFileDescriptor openAssetMusic(Context ctx) {
		AssetManager am = ctx.getAssets();
		AssetFileDescriptor afd = null;
		try {
			String filePath = "data/mp3/" + mStory.getId() + "/" + getId() + ".mp3";
			afd = am.openFd(filePath);
		} catch (IOException e) { }
		return afd;
	}

	public String getUri() {
		return mData.optString("playurl");
	}

	public String getDuration() {
		return mData.optString("duration");
	}
	
	/**
	 * Reads the id, state and path columns; the cursor must be on a row.
	 */
	public void updateFromCursor(Cursor cursor) {
		mRecordId = cursor.getLong(cursor.getColumnIndex("id"));
		mState = cursor.getInt(cursor.getColumnIndex("state"));
		mPath = cursor.getString(cursor.getColumnIndex("path"));
	}

	public synchronized int getState() {
		return mState;
	}

	public synchronized void setState(int s) {
		mState = s;
	}
	
	public synchronized void save(Context context) {
		EpisodeDbHelper helper = new EpisodeDbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// The update rewrites the story and episode ids along with the state and path, all keyed
		// by the stored row id.
		if(mRecordId >= 0) {
			String sql = "update records set `state`=?, `path`=?, `story_id`=?, "
					+ "`episode_id`=? where `id`=?";
			SQLiteStatement st = db.compileStatement(sql);
			st.bindLong(1, mState);
			st.bindString(2, mPath);
			st.bindString(3, this.getStory().getId());
			st.bindString(4, this.getId());
			st.bindLong(5, mRecordId);
			st.execute();
		} else {
			String sql = "insert into records(`state`,`path`,`story_id`,`episode_id`)values(?,?,?,?)";
			SQLiteStatement st = db.compileStatement(sql);
			st.bindLong(1, mState);
			st.bindString(2, mPath);
			st.bindString(3, this.getStory().getId());
			st.bindString(4, this.getId());
			// executeInsert returns the new row id, so later saves update this row instead of
			// inserting again.
			mRecordId = st.executeInsert();
		}
		
		db.close();
	}
	
	public synchronized void delete(Context context) {
		// Only a positive record id leads to a database delete; otherwise the call does nothing.
		if(mRecordId <= 0)
			return;
		EpisodeDbHelper helper = new EpisodeDbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "delete from records where `id`=?";
		SQLiteStatement st = db.compileStatement(sql);
		st.bindLong(1, mRecordId);
		st.execute();
		db.close();
		// Reset so that a later save inserts a new row.
		mRecordId = -1;
	}
}
