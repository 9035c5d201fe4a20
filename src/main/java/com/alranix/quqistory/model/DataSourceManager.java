/*
 * Holds the single shared list of stories. loadStories reads stories.json from the assets and
 * builds one Story per entry, and each Story reads its own episode file. It then applies the saved
 * state from the story and episode record tables, matching rows by story_id and episode_id. Last,
 * it marks as finished every episode whose mp3 is bundled in the assets. getStories, getStory and
 * findStoryById all read the array that loadStories fills, so loadStories must run first.
 */
package com.alranix.quqistory.model;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alranix.quqistory.utils.EpisodeDbHelper;
import com.alranix.quqistory.utils.StoryDbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSourceManager {
	/**
	 * Created lazily by getInstance under the class lock; after releaseInstance the next
	 * getInstance returns a new manager that holds no stories until loadStories runs again.
	 */
	private static DataSourceManager mInstance = null;
	/**
	 * Slot i holds the story built from entry i of stories.json, so Story.getIndex matches its
	 * slot, which Story.hasNext and getNext rely on.
	 */
	private Story[] mStories;

	private DataSourceManager() {
	}

	public static synchronized DataSourceManager getInstance() {
		if(mInstance == null)
			mInstance = new DataSourceManager();
		return mInstance;
	}
	
	public static synchronized void releaseInstance() {
		mInstance = null;
	}

	/**
	 * The order of steps matters: stories must exist before the record tables are read, because
	 * rows are matched through findStoryById, and the asset pass runs last so a bundled mp3
	 * overrides any stored state.
	 */
	public void loadStories(Context context) {
		String stories = loadStringFromAsset(context, "stories.json");
		try {
			JSONArray jdata = new JSONArray(stories);
			if(jdata.length() > 0)
				mStories = new Story[jdata.length()];
			for(int i = 0; i < jdata.length(); i++) {
				JSONObject item = jdata.optJSONObject(i);
				mStories[i] = new Story(i, context, item);
			}
		} catch (JSONException e) { }

		// load story status
		StoryDbHelper helper = new StoryDbHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from records", null);
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			String storyId = cursor.getString(cursor.getColumnIndex("story_id"));
			// A story_id matching no story is ignored; a null or empty story_id resolves to the
			// first story through findStoryById.
			Story story = findStoryById(storyId);
			if(story != null)
				story.updateFromCursor(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();

		// load episodes' status
		EpisodeDbHelper episodeHelper = new EpisodeDbHelper(context);
		db = episodeHelper.getReadableDatabase();
		cursor = db.rawQuery("select * from records", null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			String storyId = cursor.getString(cursor.getColumnIndex("story_id"));
			Story story = findStoryById(storyId);
			if(story != null) {
				String episodeId = cursor.getString(cursor.getColumnIndex("episode_id"));
				// Each early skip advances the cursor before continue; without that the loop would
				// reread the same row forever.
				if(episodeId == null) {
					cursor.moveToNext();
					continue;
				}
				Episode episode = story.findEpisodeById(episodeId);
				if(episode == null) {
					cursor.moveToNext();
					continue;
				}
				episode.updateFromCursor(cursor);
			}
			cursor.moveToNext();
		}
		cursor.close();
		db.close();

		// episodes bundled in the assets count as finished
		for(Story s : mStories) {
			for(Episode e : s.getEpisodes()) {
				AssetFileDescriptor afd = e.openAssetMusic(context);
				if(afd != null) {
					// The state changes in memory only; nothing is saved, so the database row
					// keeps its stored state.
					e.setState(Episode.STATE_FINISH);
					try {
						afd.close();
					} catch (IOException ex) { }
				}
			}
		}
	}

	public Story[] getStories() {
		return mStories;
	}
	
	public Story getStory(int index) {
		return mStories[index];
	}
	
	/**
	 * Returns the first story for a null or empty id; otherwise it scans linearly by pid and
	 * returns null when nothing matches.
	 */
	public Story findStoryById(String id) {
		if (id == null || id.length() == 0)
			return mStories[0];
		for (Story s : mStories)
			if (s.getId().equals(id))
				return s;
		return null;
	}

	/**
	 * Returns the whole asset as one string with its line breaks dropped, because readLine strips
	 * them and none are appended; for example, lines "[" and "{}]" give "[{}]". Returns null if
	 * the asset cannot be opened or a read fails.
	 */
	public static String loadStringFromAsset(Context context, String name) {
		String jsonString = null;
		AssetManager am = context.getAssets();
		InputStream is;
		try {
			is = am.open(name);
		} catch (IOException e1) {
			return jsonString;
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		try {
			while ((line = br.readLine()) != null)
				sb.append(line);
		} catch (IOException e) {
			return jsonString;
		} finally {
			// Closing the reader closes the asset stream too.
			try {
				br.close();
			} catch (IOException e) { }
		}
		jsonString = sb.toString();
		return jsonString;
	}
}
