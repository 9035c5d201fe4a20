/*
 * Checks playback through the player screen, the detail screen and PlayerService. setUp gives
 * every media source 5000 ms of length and 100 ms of preparation. It also keeps the shadow of the
 * newest MediaPlayer, so a test advances playback by idling the main looper and can raise errors
 * on that player. openPlayer reaches PlayerActivity from the main screen, on the episode the
 * launch gave the player, which with no history is the first story's first episode. The assertions
 * read the service's state, the control's icon resource and the seek bar.
 */
package com.alranix.quqistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alranix.quqistory.model.DataSourceManager;
import com.alranix.quqistory.model.Episode;
import com.alranix.quqistory.model.Story;
import com.alranix.quqistory.service.PlayerService;
import com.jaltavia.quqistory.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private ShadowMediaPlayer mPlayer;

	@Before
	public void setUp() {
		// every source lasts 5 s and takes 100 ms to prepare
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
		// The listener runs on every creation, so mPlayer always points at the newest player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
	}

	private static void idle(long ms) {
		// Advances the main looper's clock, which is also the clock the shadow player's
		// preparation and playback follow.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** The player screen, from the main screen's playing button, on the history's episode. */
	private static PlayerActivity openPlayer() throws Exception {
		// The playing button starts the player screen, and open builds it.
		QuqiHost.launch().findViewById(R.id.playing).performClick();
		return QuqiHost.open(PlayerActivity.class);
	}

	private static int controlIcon(PlayerActivity player) {
		ImageView control = (ImageView) player.findViewById(R.id.player_control);
		return shadowOf(control.getDrawable()).getCreatedFromResId();
	}

	private static String title(PlayerActivity player) {
		return ((TextView) player.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void detailPlaysAndCloses() throws Exception {
		MainActivity main = QuqiHost.launch();
		ListView list = (ListView) main.findViewById(R.id.stories_list);
		list.performItemClick(StartTest.row(list, 1), 1, 1);
		StoryDetailActivity detail = QuqiHost.open(StoryDetailActivity.class);
		detail.findViewById(R.id.play).performClick();
		assertTrue(detail.isFinishing());
		// The player stays buffering until the 100 ms of preparation has passed.
		assertEquals(PlayerService.STATE_BUFFERING, QuqiHost.sPlayerService.getState());
		idle(100);
		assertEquals(PlayerService.STATE_PLAYING, QuqiHost.sPlayerService.getState());
		assertTrue(mPlayer.isReallyPlaying());

		// The more button on the main screen opens the detail screen again for the same story.
		main.findViewById(R.id.more).performClick();
		detail = QuqiHost.open(StoryDetailActivity.class);
		ListView episodes = (ListView) detail.findViewById(R.id.story_list);
		// Tapping an episode row plays that episode and closes the detail screen.
		StartTest.row(episodes, 1).performClick();
		assertTrue(detail.isFinishing());
		assertEquals("100202", QuqiHost.sPlayerService.getEpisode().getId());
		assertEquals(PlayerService.STATE_BUFFERING, QuqiHost.sPlayerService.getState());
	}

	@Test
	public void controlPlaysPausesAndResumesWithProgress() throws Exception {
		PlayerActivity player = openPlayer();
		ImageView control = (ImageView) player.findViewById(R.id.player_control);
		SeekBar bar = (SeekBar) player.findViewById(R.id.player_progress);
		assertNotNull(((ImageView) player.findViewById(R.id.cover)).getDrawable());
		assertEquals("盖房子", title(player));

		control.performClick();
		// While buffering the control shows the animated loading icon and the seek bar is
		// disabled.
		assertEquals(R.drawable.player_loading, controlIcon(player));
		assertNotNull(control.getAnimation());
		assertFalse(bar.isEnabled());
		// a tap while buffering stops
		control.performClick();
		assertEquals(PlayerService.STATE_IDLE, QuqiHost.sPlayerService.getState());
		assertEquals(R.drawable.player_play, controlIcon(player));

		control.performClick();
		// 100 ms completes the preparation, so playback starts.
		idle(100);
		assertEquals(R.drawable.player_pause, controlIcon(player));
		assertTrue(bar.isEnabled());
		idle(2000);
		int progress = bar.getProgress();
		// After 2000 ms of playing the progress is only checked against a loose lower bound of
		// 1000.
		assertTrue(progress >= 1000);
		// The bar's maximum is the source's 5000 ms length.
		assertEquals(5000, bar.getMax());

		control.performClick();
		assertEquals(PlayerService.STATE_PAUSED, QuqiHost.sPlayerService.getState());
		assertEquals(R.drawable.player_play, controlIcon(player));
		idle(2000);
		// While paused the clock moves 2000 ms, but the progress does not.
		assertEquals(progress, bar.getProgress());

		control.performClick();
		assertEquals(PlayerService.STATE_PLAYING, QuqiHost.sPlayerService.getState());
		assertEquals(R.drawable.player_pause, controlIcon(player));
		idle(2000);
		assertTrue(bar.getProgress() > progress);
	}

	@Test
	public void seekGoesWhereTheThumbIsReleased() throws Exception {
		PlayerActivity player = openPlayer();
		SeekBar bar = (SeekBar) player.findViewById(R.id.player_progress);
		player.findViewById(R.id.player_control).performClick();
		// 100 ms of preparation plus 1000 ms of playing puts the progress near 1000.
		idle(1100);

		bar.setProgress(3000);
		// onStopTrackingTouch is called directly, as a release of the thumb at 3000 would call it.
		player.onStopTrackingTouch(bar);
		// idle(0) runs the posted work without moving the clock, so the progress stays exactly
		// 3000.
		idle(0);
		assertEquals(3000, QuqiHost.sPlayerService.getProgress());
		assertEquals(PlayerService.STATE_PLAYING, QuqiHost.sPlayerService.getState());
		assertTrue(bar.isEnabled());

		// paused, a release seeks nowhere
		player.findViewById(R.id.player_control).performClick();
		bar.setProgress(1000);
		player.onStopTrackingTouch(bar);
		idle(0);
		// The progress is still 3000 because a release while paused seeks nowhere.
		assertEquals(3000, QuqiHost.sPlayerService.getProgress());
	}

	@Test
	public void previousAndNextStopAtTheEnds() throws Exception {
		PlayerActivity player = openPlayer();
		// Previous on the first episode keeps it and starts nothing, so the player stays idle.
		player.findViewById(R.id.previous).performClick();
		assertEquals("盖房子", title(player));
		assertEquals(PlayerService.STATE_IDLE, QuqiHost.sPlayerService.getState());

		// Next loads 100102 at once, which shows in the loading icon and the buffering state.
		player.findViewById(R.id.next).performClick();
		assertEquals("大灰狼来了", title(player));
		assertEquals(R.drawable.player_loading, controlIcon(player));
		assertEquals(PlayerService.STATE_BUFFERING, QuqiHost.sPlayerService.getState());
		player.findViewById(R.id.next).performClick();
		// Two more taps reach 100103, the last of the story's three, and the second of them stays
		// there.
		player.findViewById(R.id.next).performClick();
		assertEquals("砖房子", title(player));
		assertEquals("100103", QuqiHost.sPlayerService.getEpisode().getId());

		player.findViewById(R.id.previous).performClick();
		assertEquals("大灰狼来了", title(player));
	}

	@Test
	public void completionMovesToTheNextEpisode() throws Exception {
		PlayerActivity player = openPlayer();
		player.findViewById(R.id.player_control).performClick();
		idle(100);
		// 100 ms of preparation plus the 5000 ms length runs the episode to its end, and
		// completion advances the player to 100102.
		idle(5000);

		assertEquals("100102", QuqiHost.sPlayerService.getEpisode().getId());
		assertEquals("大灰狼来了", title(player));
		// Another 100 ms prepares the next episode, and it plays.
		idle(100);
		assertEquals(PlayerService.STATE_PLAYING, QuqiHost.sPlayerService.getState());
	}

	@Test
	public void ioErrorShowsTheToastAndGoesIdle() throws Exception {
		PlayerActivity player = openPlayer();
		player.findViewById(R.id.player_control).performClick();
		// An IO error is raised on the newest player while it is still buffering.
		mPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

		TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
		assertEquals("加载失败，请检查网络", message.getText().toString());
		assertEquals(R.drawable.player_play, controlIcon(player));
		assertEquals(PlayerService.STATE_IDLE, QuqiHost.sPlayerService.getState());
	}

	@Test
	public void closedPlayerScreenGetsNoMoreCalls() throws Exception {
		QuqiHost.launch();
		// The screen is built directly rather than through the main screen's button, and settle
		// lets it bind to the player.
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();
		QuqiHost.settle();
		player.get().findViewById(R.id.player_control).performClick();
		// After full teardown, no toast for the error means the destroyed screen no longer listens
		// to the player.
		player.pause().stop().destroy();

		mPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void sourceIsTheAssetThenTheFileThenTheUrl() throws Exception {
		// Every file-descriptor source reads as "asset", which makes the bundled first episode
		// recognisable as played through a descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		QuqiHost.launch();
		PlayerService service = QuqiHost.sPlayerService;
		Story story = DataSourceManager.getInstance().getStory(0);

		service.setEpisode(story.getEpisode(0));
		service.play();
		assertEquals(DataSource.toDataSource("asset"), mPlayer.getDataSource());

		File file = mFolder.newFile("100102.mp3");
		Episode downloaded = story.getEpisode(1);
		downloaded.setState(Episode.STATE_FINISH);
		// A finished state and a path to an existing file make the service play that file.
		downloaded.setPath(file.getAbsolutePath());
		service.setEpisode(downloaded);
		service.play();
		assertEquals(DataSource.toDataSource(file.getAbsolutePath()), mPlayer.getDataSource());

		file.delete();
		// With the file deleted, the same episode falls back to its URI.
		service.play();
		assertEquals(DataSource.toDataSource(downloaded.getUri()), mPlayer.getDataSource());

		Episode remote = story.getEpisode(2);
		service.setEpisode(remote);
		service.play();
		// An episode with no local copy plays from its http URL on the local server.
		assertEquals(DataSource.toDataSource("http://localhost:18080/1001/100103.mp3"), mPlayer.getDataSource());
	}
}
