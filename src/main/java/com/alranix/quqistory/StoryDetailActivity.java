/*
 * Detail screen for the story the PlayerService currently holds, showing its cover, title, episode
 * count, size, price, a download toggle and a list of episodes with their download states. All
 * content is filled in once the player service connects, because the story comes from it. Download
 * progress reaches the screen through two broadcasts, which refresh either the episode list or the
 * story's download label when they name the shown story. Tapping play or an episode starts
 * playback in the service and closes this screen.
 */
package com.alranix.quqistory;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alranix.quqistory.model.Episode;
import com.alranix.quqistory.model.Story;
import com.alranix.quqistory.utils.ToastBuilder;
import com.jaltavia.quqistory.R;

import java.util.Locale;

public class StoryDetailActivity extends QuqiServiceActivity {
	private DetailListAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_story_detail);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alranix.quqistory.download.episode_state_changed");
		filter.addAction("com.alranix.quqistory.download.story_state_changed");
		// The receiver stays registered for the whole activity lifetime and is unregistered in
		// onDestroy, so broadcasts can arrive before the service connects; the receiver guards for
		// that case.
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Plays whatever episode the service already has selected, then closes this screen.
	 */
	public void onPlayClick(View view) {
		mPlayerService.play();
		finish();
	}
	
	public void onDownloadStory(View view) {
		final TextView downView = (TextView)findViewById(R.id.download_text);
		final Story story = mPlayerService.getStory();
		
		// An idle story is queued for download; any other state, downloading or finished, leads to
		// a confirmation dialog that deletes the story instead.
		if (story.getState() == Story.STATE_IDLE) {	
			mDownloadService.add(story);
			
			ToastBuilder.create(this, R.string.story_detail_story_added);
			
			downView.setText(R.string.story_detail_downloading);
		} else {			
			new AlertDialog.Builder(this)
	        .setTitle(R.string.story_detail_delete_comform)	        
	        .setPositiveButton(R.string.story_detail_delete_yes, new DialogInterface.OnClickListener() {
	            // Runs only on the positive button; the negative button passes a null listener,
	            // which just closes the dialog.
	            public void onClick(DialogInterface dialog, int whichButton) {
	                mDownloadService.delete(story);
	                
	                downView.setText(R.string.story_detail_download);
	                
	            	ToastBuilder.create(StoryDetailActivity.this,
	        				R.string.story_detail_story_removed);
	            }
	        })
	        .setNegativeButton(R.string.story_detail_delete_no, null)
	        .create()
	        .show();
		}
	}
	
	@Override
	protected void onPlayerServiceConnected() {
		Story story = mPlayerService.getStory();
		updateStoryState(story);
		
		ImageView cover = (ImageView)findViewById(R.id.cover);
		cover.setImageDrawable(story.getCover());
		
		TextView title = (TextView)findViewById(R.id.story_name);
		title.setText(story.getTitle());
		
		TextView episodeCount = (TextView)findViewById(R.id.episode_count);
		// Locale.US keeps the count in ASCII digits whatever the device locale is.
		episodeCount.setText(String.format(Locale.US, "%d", story.getEpisodeCount()));
		
		TextView size = (TextView)findViewById(R.id.story_size);
		size.setText(story.getSize());
		
		TextView totalPrice = (TextView)findViewById(R.id.total_price);
		totalPrice.setText(story.getPrice());
		
		// A new adapter is created on each connection and bound to this story's episodes.
		mAdapter = new DetailListAdapter(story);
		ListView storyList = (ListView)findViewById(R.id.story_list);
		storyList.setAdapter(mAdapter);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Before the player service connects nothing is shown yet; onPlayerServiceConnected
			// then shows the current states.
			if (mPlayerService == null) {
				return;
			}
			String action = intent.getAction();
			// A missing story_id extra gives null, and equals then returns false, so such a
			// broadcast is ignored.
			String storyId = intent.getStringExtra("story_id");
			Story story = mPlayerService.getStory();
			
			if (story.getId().equals(storyId)) {
				if (action.equals("com.alranix.quqistory.download.episode_state_changed")) {
					mAdapter.notifyDataSetChanged();
				} else if (action.equals("com.alranix.quqistory.download.story_state_changed")) {
					updateStoryState(mPlayerService.getStory());
					
					// Only a story that is back in the idle state also refreshes the rows; other
					// story states leave the rows to the episode broadcasts.
					if (story.getState() == Story.STATE_IDLE) {
						mAdapter.notifyDataSetChanged();
					}
				}			
			}
			
		}
	};
	
	/**
	 * Sets the download label from the story state; a state outside the three cases leaves the
	 * label as it was.
	 */
	void updateStoryState(Story story) {
		TextView downView = (TextView)findViewById(R.id.download_text);
		switch (story.getState()) {
			case Story.STATE_IDLE:
				downView.setText(R.string.story_detail_download);
				break;
			case Story.STATE_DOWNLOADING:
				downView.setText(R.string.story_detail_downloading);
				break;
			case Story.STATE_FINISH:
				downView.setText(R.string.story_detail_downloaded);
				break;
		}
	}
	
	private class DetailListAdapter extends BaseAdapter {
		
		private Story mStory;
		private Animation mAnim;
		
		public DetailListAdapter(Story story) {
			mStory = story;
			mAnim = AnimationUtils.loadAnimation(
					StoryDetailActivity.this, R.anim.story_downloading);
		}

		/**
		 * There is one row per episode, and the row position serves as both its id and its index
		 * into the story's episodes.
		 */
		@Override
		public int getCount() {
			return mStory.getEpisodes().length;
		}

		@Override
		public Object getItem(int position) {
			return mStory.getEpisode(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// Rows are recycled: a new view is inflated only when none is handed in, so every
			// field below, including the click listener, is set again on each call.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(
						LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.story_detail_listitem, null);
			}
			
			// The listener captures this call's position, so a recycled row plays the episode it
			// now shows.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mPlayerService.setEpisode(mStory.getEpisode(position));
					mPlayerService.play();
					finish();
				}
			});
			
			Episode episode = mStory.getEpisode(position);
			
			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(episode.getTitle());
			
			TextView durationValue = (TextView)view.findViewById(R.id.duration_value);
			durationValue.setText(episode.getDuration());
			
			TextView sizeValue = (TextView)view.findViewById(R.id.size_value);
			sizeValue.setText(episode.getSize());
			
			ImageView state = (ImageView)view.findViewById(R.id.state);
			int nowState = episode.getState();
			
			// A finished episode shows a still downloaded icon, a downloading one shows the
			// animated icon, and any other state shows the initial icon with no animation.
			if (nowState == Episode.STATE_FINISH) {
				state.setAnimation(null);
				state.setImageResource(R.drawable.story_detail_list_downloaded);
				state.setVisibility(View.VISIBLE);
			} else if (nowState == Episode.STATE_DOWNLOADING) {
				state.setImageResource(R.drawable.story_detail_list_downloading);
				state.setVisibility(View.VISIBLE);
				state.setAnimation(mAnim);
			} else {
				state.setImageResource(R.drawable.story_detail_list_init);
				state.setAnimation(null);
			}
			
			return view;
		}

	}

}
