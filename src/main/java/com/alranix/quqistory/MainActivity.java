/*
 * Shows the stories from DataSourceManager in a list and, on a tap, points the bound player
 * service at the tapped story, then opens StoryDetailActivity. The player service, mPlayerService
 * from QuqiServiceActivity, is the state the screens share. onPlayerServiceConnected seeds it from
 * the play history when it holds no episode. onItemClick replaces its episode only when the tapped
 * story differs. The adapter keeps the array it was given when the screen was created.
 */
package com.alranix.quqistory;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alranix.quqistory.model.DataSourceManager;
import com.alranix.quqistory.model.Episode;
import com.alranix.quqistory.model.Story;
import com.alranix.quqistory.utils.HistoryManager;
import com.jaltavia.quqistory.R;

/**
 * Story list. Tapping a story makes it the player's story and opens its detail screen.
 */
public class MainActivity extends QuqiServiceActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		ListView storiesList = (ListView)findViewById(R.id.stories_list);
		storiesList.setAdapter(new StoryListAdapter(DataSourceManager.getInstance().getStories()));
		storiesList.setOnItemClickListener(this);
	}

	@Override
	protected void onPlayerServiceConnected() {
		// The other screens read the player's episode, so a player that holds none yet gets the
		// one loaded from the play history.
		if (mPlayerService.getEpisode() == null) {
			mPlayerService.setEpisode(HistoryManager.getInstance().getEpisode());
		}
	}

	/**
	 * The story's first episode is handed to the player, unless it already holds one of that
	 * story.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is used directly as the index into DataSourceManager's stories.
		Story story = DataSourceManager.getInstance().getStory(position);
		Episode episode = mPlayerService.getEpisode();
		// Stories are compared by id, so tapping the story the player already holds keeps its
		// current episode instead of going back to episode 0.
		if (episode == null || !episode.getStory().getId().equals(story.getId())) {
			mPlayerService.setEpisode(story.getEpisode(0));
		}
		
		Intent i = new Intent(this, StoryDetailActivity.class);
		startActivity(i);
	}

	private class StoryListAdapter extends BaseAdapter {
		
		private Story[] mStories;
		
		public StoryListAdapter(Story[] stories) {
			mStories = stories;
		}

		@Override
		public int getCount() {
			return mStories.length;
		}

		@Override
		public Object getItem(int position) {
			return mStories[position];
		}

		@Override
		public long getItemId(int position) {
			// The row index serves as the id; onItemClick goes by position either way.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// The ListView may hand back a row it is recycling; only a new row is inflated, with
			// no parent.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(
						LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.story_list_item, null);
			}
			
			Story story = mStories[position];
			
			ImageView icon = (ImageView)view.findViewById(R.id.icon);
			// Cover and title are set on every call because a recycled row still shows its
			// previous story.
			icon.setImageDrawable(story.getCover());
			
			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(story.getTitle());
			
			return view;
		}
	}
}
