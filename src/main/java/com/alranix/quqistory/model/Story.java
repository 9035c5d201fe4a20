/*
 * Models one story from stories.json. The constructor loads its episodes from episodes/<pid>.json
 * in the assets and gives each Episode its position and a reference back to the story. Cover and
 * background images are decoded from asset paths named in the JSON on each call. hasNext and
 * getNext go through the shared DataSourceManager array, so they work only after loadStories has
 * filled it. save writes the state to the story records table, and deleteDownloadRecords clears
 * this story's rows from both record tables.
 */
package com.alranix.quqistory.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.alranix.quqistory.utils.EpisodeDbHelper;
import com.alranix.quqistory.utils.StoryDbHelper;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story {
	public static final int STATE_IDLE = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_FINISH = 2;
	
	/**
	 * Kept for the asset and resource access that getCover and getPlayingBg need.
	 */
	private Context mContext;
	private int mState = STATE_IDLE;
	private JSONObject mData;
	/**
	 * Set only when the episode file parses to a non-empty array; otherwise it stays null.
	 */
	private Episode[] mEpisodes;
	/**
	 * -1 means there is no row in the story records table; save then inserts one.
	 */
	private long mRecordId = -1;
	private int mIndex = 0;
	
	public Story(int index, Context ctx, JSONObject djson) {
		mIndex = index;
		mData = djson;
		mContext = ctx;
		// For example, pid "12" gives episodes/12.json.
		String epfile = String.format("episodes/%s.json", this.getId());
		String jstring = DataSourceManager.loadStringFromAsset(ctx, epfile);
		try {
			JSONArray jdata = new JSONArray(jstring);
			if(jdata.length() > 0) {
				mEpisodes = new Episode[jdata.length()];
				for(int i = 0; i < jdata.length(); i++) {
					// Passing i keeps each Episode's index equal to its slot, which Episode
					// navigation uses.
					Episode ep = new Episode(i, this, jdata.optJSONObject(i));
					mEpisodes[i] = ep;
				}
			} else
				Log.e("data source", String.format("%s is empty", getTitle()));
		} catch (JSONException e) { }
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	/**
	 * Decodes a new drawable from the thumb asset on each call and returns null if that asset
	 * cannot be opened.
	 */
	public BitmapDrawable getCover() {
		AssetManager am = mContext.getAssets();
		Resources res = mContext.getResources();
		BitmapDrawable bdw = null;
		try {
			InputStream is = am.open(mData.optString("thumb"));
			bdw = new BitmapDrawable(res, is);
			is.close();
		} catch (IOException e) { }
		return bdw;
	}
	
	public BitmapDrawable getPlayingBg() {
		AssetManager am = mContext.getAssets();
		Resources res = mContext.getResources();
		BitmapDrawable bdw = null;
		try {
			InputStream is = am.open(mData.optString("playing_bg"));
			bdw = new BitmapDrawable(res, is);
			is.close();
		} catch (IOException e) { }
		return bdw;
	}
	
	public boolean hasNext() {
		// Compares this story's index against the length of the manager's array, so the index must
		// match its slot there.
		return mIndex < DataSourceManager.getInstance().getStories().length - 1;
	}
	
	public Story getNext() {
		return hasNext() ? DataSourceManager.getInstance().getStory(mIndex + 1) : null;
	}
	
	public String getTitle() {
		return mData.optString("title");
	}

	public int getEpisodeCount() {
		// Read from the JSON audiocount field, defaulting to 0, and not from mEpisodes;
		// Episode.hasNext uses this figure as its bound.
		return mData.optInt("audiocount", 0);
	}

	public String getSize() {
		return mData.optString("size");
	}

	public String getPrice() {
		JSONObject cl = mData.optJSONObject("charges");
		return cl.optString("name");
	}

	public String getId() {
		return mData.optString("pid");
	}
	
	public Episode getEpisode(int index) {
		return mEpisodes[index];
	}
	
	public Episode findEpisodeById(String id) {
		// Returns the first episode for a null or empty id; otherwise it scans by epid and returns
		// null when nothing matches.
		if(id == null || id.length() == 0)
			return mEpisodes[0];
		
		for(Episode ep : mEpisodes) {
			if(ep.getId().equals(id))
				return ep;
		}
		return null;
	}
	
	public Episode[] getEpisodes() {
		return mEpisodes;
	}
	
	public synchronized int getState() {
		return mState;
	}
	
	public synchronized void setState(int s) {
		mState = s;
	}
	
	/**
	 * Reads only the id and state columns; the cursor must be on a row.
	 */
	public void updateFromCursor(Cursor cursor) {
		mRecordId = cursor.getLong(cursor.getColumnIndex("id"));
		mState = cursor.getInt(cursor.getColumnIndex("state"));
	}

	public synchronized void save(Context context) {
		StoryDbHelper helper = new StoryDbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// An update changes only the state; an insert stores the state with this story's pid and
		// keeps the new row id, so the next save updates that row.
		if(mRecordId >= 0) {
			String sql = "update records set `state`=? where `id`=?";
			SQLiteStatement st = db.compileStatement(sql);
			st.bindLong(1, mState);
			st.bindLong(2, mRecordId);
			st.execute();
		} else {
			String sql = "insert into records(`state`,`story_id`)values(?,?)";
			SQLiteStatement st = db.compileStatement(sql);
			st.bindLong(1, mState);
			st.bindString(2, getId());
			mRecordId = st.executeInsert();
		}
		
		db.close();
	}
	
	/**
	 * Removes this story's rows from both record tables by story_id. The in-memory state is left
	 * as it is; the record ids of the story and its episodes are dropped, so their next saves
	 * insert new rows.
	 */
	public synchronized void deleteDownloadRecords(Context context) {
		StoryDbHelper helper = new StoryDbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "delete from records where story_id = ?";
		SQLiteStatement st = db.compileStatement(sql);
		st.bindString(1, getId());
		st.execute();
		db.close();
		mRecordId = -1;
		
		// Each episode first deletes its own row by record id; the statement that follows also
		// removes any episode rows left with this story_id, such as rows never matched to a loaded
		// episode.
		for(Episode e : mEpisodes)
			e.delete(context);
		
		EpisodeDbHelper ehelper = new EpisodeDbHelper(context);
		db = ehelper.getWritableDatabase();
		sql = "delete from records where story_id = ?";
		st = db.compileStatement(sql);
		st.bindString(1, getId());
		st.execute();
		db.close();
	}
}
