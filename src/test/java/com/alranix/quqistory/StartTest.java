/*
 * Checks the start path through QuqiHost. The launch lands on MainActivity with two stories, a tap
 * points the player at the tapped story, the navigator buttons open and close the right screens,
 * and the episode last played is what a later launch restores. row builds a list row through the
 * adapter without a recycled view, and DownloadTest and PlayerTest use it too.
 */
package com.alranix.quqistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alranix.quqistory.model.DataSourceManager;
import com.alranix.quqistory.model.Episode;
import com.alranix.quqistory.model.Story;
import com.jaltavia.quqistory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static View row(ListView list, int position) {
		// Passing no convertView makes the adapter inflate and fill a new row for the given
		// position.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void startEndsOnMainListingTheStories() throws Exception {
		MainActivity main = QuqiHost.launch();

		ListView list = (ListView) main.findViewById(R.id.stories_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("三只小猪", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
		assertEquals("白雪公主和七个小矮人",
				((TextView) row(list, 1).findViewById(R.id.title)).getText().toString());
		// the bundled episode counts as finished, the others not
		Story first = DataSourceManager.getInstance().getStory(0);
		assertEquals(Episode.STATE_FINISH, first.getEpisode(0).getState());
		assertEquals(Episode.STATE_IDLE, first.getEpisode(1).getState());
		// with no history yet, the player holds the first story's first episode
		assertEquals(first.getEpisode(0), QuqiHost.sPlayerService.getEpisode());
	}

	@Test
	public void tappedStoryOpensItsDetail() throws Exception {
		MainActivity main = QuqiHost.launch();
		ListView list = (ListView) main.findViewById(R.id.stories_list);
		// Position 1 is story 1002, so the player switches to that story's first episode, 100201.
		list.performItemClick(row(list, 1), 1, 1);

		StoryDetailActivity detail = QuqiHost.open(StoryDetailActivity.class);
		assertEquals("1002", QuqiHost.sPlayerService.getStory().getId());
		assertEquals("100201", QuqiHost.sPlayerService.getEpisode().getId());
		assertEquals("白雪公主和七个小矮人",
				((TextView) detail.findViewById(R.id.story_name)).getText().toString());
	}

	@Test
	public void navigatorButtons() throws Exception {
		MainActivity main = QuqiHost.launch();
		assertEquals(View.GONE, main.findViewById(R.id.back).getVisibility());

		main.findViewById(R.id.more).performClick();
		StoryDetailActivity detail = QuqiHost.open(StoryDetailActivity.class);
		// The main screen hides back and the detail screen hides more.
		assertEquals(View.GONE, detail.findViewById(R.id.more).getVisibility());

		detail.findViewById(R.id.playing).performClick();
		PlayerActivity player = QuqiHost.open(PlayerActivity.class);

		// Back finishes only the player screen, which leaves the detail screen underneath it.
		player.findViewById(R.id.back).performClick();
		assertTrue(player.isFinishing());
		assertFalse(detail.isFinishing());
	}

	@Test
	public void playedEpisodeIsRestoredAtNextLaunch() throws Exception {
		// Sources get a 5000 ms length and 100 ms of preparation, as in PlayerTest, for the
		// episode this test plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
		MainActivity main = QuqiHost.launch();
		ListView list = (ListView) main.findViewById(R.id.stories_list);
		list.performItemClick(row(list, 1), 1, 1);
		StoryDetailActivity detail = QuqiHost.open(StoryDetailActivity.class);
		ListView episodes = (ListView) detail.findViewById(R.id.story_list);
		row(episodes, 1).performClick();
		QuqiHost.settle();

		// The second launch creates a new PlayerService, so 100202 can only come from the stored
		// history.
		QuqiHost.launch();
		assertEquals("100202", QuqiHost.sPlayerService.getEpisode().getId());
	}
}
