/*
 * Exercises downloading against a local HTTP server that serves files from a temporary folder.
 * Each test opens a story's detail screen, taps its download label and drains the app's queues
 * with QuqiHost.settle. It then checks the downloaded bytes, the labels, the list icons, both
 * record tables and the model's states. setUp writes the second story's two episode files and
 * reports a Wi-Fi network. The helpers switch the reported network, with or without the
 * connectivity broadcast, and read back what the app stored under its files directory and in the
 * EpisodeDbHelper and StoryDbHelper databases.
 */
package com.alranix.quqistory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alranix.quqistory.model.DataSourceManager;
import com.alranix.quqistory.model.Episode;
import com.alranix.quqistory.model.Story;
import com.alranix.quqistory.service.DownloadService;
import com.alranix.quqistory.utils.EpisodeDbHelper;
import com.alranix.quqistory.utils.StoryDbHelper;
import com.alranix.stub.StoryServer;
import com.jaltavia.quqistory.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private HttpServer mServer;
	private byte[] mFirst;
	private byte[] mSecond;

	@Before
	public void setUp() throws Exception {
		// The folder is named after story 1002, so the served paths mirror the story/episode URL
		// layout, as the localhost:18080/1001/100103.mp3 source in PlayerTest shows.
		mFolder.newFolder("1002");
		// 3000 and 2000 bytes are kept in fields so the files the app writes can be compared byte
		// for byte.
		mFirst = serve("1002/100201.mp3", 3000);
		mSecond = serve("1002/100202.mp3", 2000);
		// The server listens on the port the app's episode URLs name.
		mServer = StoryServer.start(18080, mFolder.getRoot());
		// Every test starts on Wi-Fi; the metered-network tests switch away from it themselves.
		network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown() {
		// stop(0) ends the server at once, which frees the port for the next test's setUp.
		mServer.stop(0);
	}

	private byte[] serve(String path, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding Random with the size makes the content repeatable, and the two files differ
		// because their sizes differ.
		new Random(size).nextBytes(data);
		Files.write(new File(mFolder.getRoot(), path).toPath(), data);
		return data;
	}

	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected network of the given type; only what a later query sees changes, and
		// no receiver is told.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void networkChanged(int type) {
		network(type);
		// The broadcast is what makes the app's registered connectivity receiver hear the change,
		// and settle runs whatever the receiver queues.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		QuqiHost.settle();
	}

	private static StoryDetailActivity openDetail(int position) throws Exception {
		MainActivity main = QuqiHost.launch();
		ListView list = (ListView) main.findViewById(R.id.stories_list);
		// The position is passed as both position and id, which matches the adapter's getItemId.
		list.performItemClick(StartTest.row(list, position), position, position);
		// The click only recorded a startActivity; open builds the detail screen from that intent.
		return QuqiHost.open(StoryDetailActivity.class);
	}

	private static File file(String episodeId) {
		// no external storage is mounted here, so the app keeps its stories in its own files
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "stories/1002/" + episodeId + ".mp3");
	}

	private static String text(StoryDetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	private static int stateIcon(StoryDetailActivity detail, int position) {
		ListView list = (ListView) detail.findViewById(R.id.story_list);
		ImageView state = (ImageView) StartTest.row(list, position).findViewById(R.id.state);
		// The icon is identified by the resource id its drawable was created from, not by its
		// pixels.
		return shadowOf(state.getDrawable()).getCreatedFromResId();
	}

	/** episode id to "state path" of the story's rows in the episodes table */
	private static Map<String, String> episodeRecords() {
		Map<String, String> records = new HashMap<>();
		SQLiteDatabase db = new EpisodeDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery("select episode_id, state, path from records where story_id = ?", new String[] {"1002"});
		while (c.moveToNext()) {
			// State and path are joined so one assertion checks both, e.g. "2 " plus the absolute
			// path of 100202.mp3 in downloadFetchesTheWholeStory.
			records.put(c.getString(0), c.getInt(1) + " " + c.getString(2));
		}
		c.close();
		db.close();
		return records;
	}

	private static int storyRecords() {
		SQLiteDatabase db = new StoryDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery("select * from records where story_id = ?", new String[] {"1002"});
		int count = c.getCount();
		c.close();
		db.close();
		return count;
	}

	@Test
	public void detailShowsThePlayersStory() throws Exception {
		// Position 0 is story 1001, whose first episode is bundled, so row 0 shows as downloaded
		// while row 1 does not.
		StoryDetailActivity detail = openDetail(0);

		assertNotNull(((ImageView) detail.findViewById(R.id.cover)).getDrawable());
		assertEquals("三只小猪", text(detail, R.id.story_name));
		assertEquals("3", text(detail, R.id.episode_count));
		assertEquals("3.1M", text(detail, R.id.story_size));
		assertEquals("2元", text(detail, R.id.total_price));
		assertEquals("下载", text(detail, R.id.download_text));

		ListView list = (ListView) detail.findViewById(R.id.story_list);
		assertEquals(3, list.getAdapter().getCount());
		TextView title = (TextView) StartTest.row(list, 1).findViewById(R.id.title);
		TextView duration = (TextView) StartTest.row(list, 1).findViewById(R.id.duration_value);
		TextView size = (TextView) StartTest.row(list, 1).findViewById(R.id.size_value);
		assertEquals("大灰狼来了 04:35 1.1M", title.getText() + " " + duration.getText() + " " + size.getText());
		assertEquals(R.drawable.story_detail_list_downloaded, stateIcon(detail, 0));
		assertEquals(R.drawable.story_detail_list_init, stateIcon(detail, 1));
	}

	@Test
	public void downloadFetchesTheWholeStory() throws Exception {
		StoryDetailActivity detail = openDetail(1);
		detail.findViewById(R.id.download_text).performClick();
		// The toast and the label change are checked before settle, so the app acknowledges the
		// tap before any byte is fetched.
		assertEquals("已加入下载", toast());
		assertEquals("下载中", text(detail, R.id.download_text));
		// settle runs the queued download of both episodes on the app's worker thread.
		QuqiHost.settle();

		assertArrayEquals(mFirst, Files.readAllBytes(file("100201").toPath()));
		assertArrayEquals(mSecond, Files.readAllBytes(file("100202").toPath()));
		assertEquals("已下载", text(detail, R.id.download_text));
		assertEquals(R.drawable.story_detail_list_downloaded, stateIcon(detail, 0));
		assertEquals(R.drawable.story_detail_list_downloaded, stateIcon(detail, 1));
		Application app = RuntimeEnvironment.getApplication();
		// No notification is left behind once the whole story has finished.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertEquals("2 " + file("100202").getAbsolutePath(), episodeRecords().get("100202"));
		// A single story row, whatever the number of episodes.
		assertEquals(1, storyRecords());

		// the next launch reads the states and paths back, and its download pass finishes the story
		QuqiHost.launch();
		// The story is looked up by id, so the check does not depend on list order.
		Story story = DataSourceManager.getInstance().findStoryById("1002");
		assertEquals(Story.STATE_FINISH, story.getState());
		assertEquals(Episode.STATE_FINISH, story.getEpisode(0).getState());
		assertEquals(file("100201").getAbsolutePath(), story.getEpisode(0).getPath());
	}

	@Test
	public void downloadAfterDeleteIsRecordedAgain() throws Exception {
		StoryDetailActivity detail = openDetail(1);
		detail.findViewById(R.id.download_text).performClick();
		// The sequence is download, confirm the delete, then download again; each step is settled
		// before the next tap.
		QuqiHost.settle();
		detail.findViewById(R.id.download_text).performClick();
		// The positive button confirms the delete, as deleteAsksThenRemovesTheDownload shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		QuqiHost.settle();
		detail.findViewById(R.id.download_text).performClick();
		QuqiHost.settle();

		// A newly built detail screen has to show the second download as finished and pick up the
		// restored path.
		detail = openDetail(1);
		assertEquals("已下载", text(detail, R.id.download_text));
		assertEquals(R.drawable.story_detail_list_downloaded, stateIcon(detail, 0));
		assertEquals(R.drawable.story_detail_list_downloaded, stateIcon(detail, 1));
		assertEquals(file("100202").getAbsolutePath(), QuqiHost.sPlayerService.getStory().getEpisode(1).getPath());
	}

	@Test
	public void deleteAsksThenRemovesTheDownload() throws Exception {
		StoryDetailActivity detail = openDetail(1);
		detail.findViewById(R.id.download_text).performClick();
		QuqiHost.settle();

		detail.findViewById(R.id.download_text).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button dismisses the dialog and leaves the files and the label as they
		// were.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		QuqiHost.settle();
		assertTrue(file("100201").exists());
		assertEquals("已下载", text(detail, R.id.download_text));

		detail.findViewById(R.id.download_text).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button removes both files, resets the states and clears the story's episode
		// rows.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		QuqiHost.settle();
		assertFalse(file("100201").exists());
		assertFalse(file("100202").exists());
		assertEquals("下载", text(detail, R.id.download_text));
		assertEquals("已删除下载", toast());
		assertEquals(R.drawable.story_detail_list_init, stateIcon(detail, 0));
		Story story = QuqiHost.sPlayerService.getStory();
		assertEquals(Story.STATE_IDLE, story.getState());
		assertEquals(Episode.STATE_IDLE, story.getEpisode(1).getState());
		// The deleted story leaves no episode rows.
		assertTrue(episodeRecords().isEmpty());
		// only the story's new row, which holds its state 0
		assertEquals(1, storyRecords());
	}

	@Test
	public void unmeteredNetworkResumesAQueuedStory() throws Exception {
		StoryDetailActivity detail = openDetail(1);
		// on a metered network nothing is fetched and the story stays queued
		network(ConnectivityManager.TYPE_MOBILE);
		detail.findViewById(R.id.download_text).performClick();
		QuqiHost.settle();
		assertFalse(file("100201").exists());
		// The story stays queued in the downloading state rather than going back to idle.
		assertEquals(Story.STATE_DOWNLOADING, QuqiHost.sPlayerService.getStory().getState());

		// The Wi-Fi broadcast alone resumes the fetch, with no second tap.
		networkChanged(ConnectivityManager.TYPE_WIFI);
		assertArrayEquals(mFirst, Files.readAllBytes(file("100201").toPath()));
		assertArrayEquals(mSecond, Files.readAllBytes(file("100202").toPath()));
		assertEquals("已下载", text(detail, R.id.download_text));
	}

	@Test
	public void meteredNetworkStopsDownloading() throws Exception {
		StoryDetailActivity detail = openDetail(1);
		// The broadcast reports a metered network, and then Wi-Fi is set without a broadcast.
		networkChanged(ConnectivityManager.TYPE_MOBILE);
		network(ConnectivityManager.TYPE_WIFI);
		detail.findViewById(R.id.download_text).performClick();
		QuqiHost.settle();

		// The test expects no fetch: Wi-Fi set without a broadcast does not override the metered
		// network that was last broadcast.
		assertFalse(file("100201").exists());
		assertEquals("下载中", text(detail, R.id.download_text));
	}

	@Test
	public void resumesAPartialFileAndMarksAMissingOne() throws Exception {
		StoryDetailActivity detail = openDetail(1);
		// 1000 bytes of 'x' pose as a partial 100201.mp3 already on disk.
		byte[] partial = new byte[1000];
		Arrays.fill(partial, (byte) 'x');
		file("100201").getParentFile().mkdirs();
		Files.write(file("100201").toPath(), partial);
		// Deleting the server's copy of 100202.mp3 makes its request fail.
		new File(mFolder.getRoot(), "1002/100202.mp3").delete();

		detail.findViewById(R.id.download_text).performClick();
		QuqiHost.settle();

		// only the missing range was asked and appended
		byte[] expected = Arrays.copyOf(partial, mFirst.length);
		// For the 3000-byte episode, bytes 0 to 999 stay 'x' and bytes 1000 to 2999 come from the
		// server, so a full refetch would not match.
		System.arraycopy(mFirst, 1000, expected, 1000, mFirst.length - 1000);
		assertArrayEquals(expected, Files.readAllBytes(file("100201").toPath()));
		// the file the server lacks leaves its episode in error, unrecorded, and the story queued
		Story story = QuqiHost.sPlayerService.getStory();
		assertEquals(Episode.STATE_ERROR, story.getEpisode(1).getState());
		// The failed episode gets no row at all, not even one in an error state.
		assertFalse(episodeRecords().containsKey("100202"));
		assertEquals(Story.STATE_DOWNLOADING, story.getState());
		assertEquals("下载中", text(detail, R.id.download_text));
	}

	@Test
	public void truncatedEpisodeIsNotFinished() throws Exception {
		// the server tells of 3000 bytes, then sends 1000 and ends the reply
		mServer.removeContext("/");
		mServer.createContext("/", exchange -> {
			// The header announces a total of 3000 bytes.
			exchange.getResponseHeaders().add("Content-Range", "bytes 0-0/3000");
			// In HttpServer a length of 0 selects chunked encoding, so no Content-Length tells the
			// client that the body is short.
			exchange.sendResponseHeaders(206, 0);
			exchange.getResponseBody().write(mFirst, 0, 1000);
			// Closing the exchange after 1000 bytes ends the reply early.
			exchange.close();
		});
		StoryDetailActivity detail = openDetail(1);
		detail.findViewById(R.id.download_text).performClick();
		QuqiHost.settle();

		Story story = QuqiHost.sPlayerService.getStory();
		// A reply shorter than the announced total leaves the episode in error, not finished, and
		// the story stays queued.
		assertEquals(Episode.STATE_ERROR, story.getEpisode(0).getState());
		assertEquals(Story.STATE_DOWNLOADING, story.getState());
		assertEquals("下载中", text(detail, R.id.download_text));
	}

	@Test
	public void changeBeforeThePlayerConnectsIsShownOnceItDoes() throws Exception {
		QuqiHost.launch();
		Application app = RuntimeEnvironment.getApplication();
		// The screen is only created, not started, so the broadcast below reaches it before it is
		// on screen.
		ActivityController<StoryDetailActivity> detail = Robolectric.buildActivity(StoryDetailActivity.class).create();
		Intent changed = new Intent(DownloadService.STORY_STATE_CHANGED).putExtra("story_id", "1001");
		// Every receiver registered for the broadcast is called directly, which runs onReceive at
		// once instead of waiting for the looper.
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(changed)) {
			receiver.onReceive(app, changed);
		}
		detail.start().resume();
		QuqiHost.settle();
		// The name shown is that of the story the player holds, which, with no history, is the
		// first story.
		assertEquals("三只小猪", text(detail.get(), R.id.story_name));
	}

	@Test
	public void destroyedServiceEndsItsWorker() throws Exception {
		// Comparing the loopers before and after create isolates the one worker the service
		// starts.
		Set<Looper> before = new HashSet<>(ShadowLooper.getAllLoopers());
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		Set<Looper> worker = new HashSet<>(ShadowLooper.getAllLoopers());
		worker.removeAll(before);
		assertEquals(1, worker.size());

		service.destroy();
		Thread thread = worker.iterator().next().getThread();
		// The join is bounded to 5 s, so a worker that never quits fails the test instead of
		// hanging it.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
