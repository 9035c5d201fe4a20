/*
 * Drives the app under Robolectric for the tests. launch brings up both services and the splash
 * and returns the MainActivity the splash opens. open turns the next recorded startActivity into a
 * built screen, and settle drains queued work. sPlayerService is replaced on every launch, so a
 * later launch gets a new service that has to recover its episode from the history.
 */
package com.alranix.quqistory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alranix.quqistory.service.DownloadService;
import com.alranix.quqistory.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The host's part of a start under Robolectric, which records startService and bindService but
 * creates no service: it builds both services, registers their LocalBinders for bindService,
 * launches the manifest's launcher activity, lets the 2 s splash pass, waits for its loading and
 * delivers the connectivity state.
 */
public class QuqiHost {
	public static PlayerService sPlayerService;

	public static MainActivity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Because the binder is registered before any screen starts, each bindService the screens
		// make connects to this instance, the one the tests inspect.
		sPlayerService = Robolectric.setupService(PlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
				new ComponentName(app, PlayerService.class), sPlayerService.onBind(null));
		DownloadService downloadService = Robolectric.setupService(DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
				new ComponentName(app, DownloadService.class), downloadService.onBind(null));
		// settle runs what the services queued while being created, before any screen binds.
		settle();

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class), launcher).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// the splash loads on its own thread, which opens MainActivity when it ends after the 2 s
		for (int i = 0; i < 1000 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			Thread.sleep(10);
		}
		// a device hands the registered connectivity receiver the sticky connectivity broadcast;
		// before the launcher has loaded the stories, its download pass would meet none
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return open(MainActivity.class);
	}

	/** Builds the activity that was last asked to start, which must be of the given class. */
	public static <T extends Activity> T open(Class<T> expected) {
		// getNextStartedActivity removes the intent, so each started activity can be opened only
		// once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getName() + " to start, got " + intent);
		}
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		settle();
		return activity;
	}

	/** Runs what the app's worker threads and the main thread have queued, until both are idle. */
	public static void settle() {
		// Three rounds let work posted from a worker to the main thread, and back, run; a longer
		// chain than that would stay queued.
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Only worker loopers whose threads are still alive are idled, so a quit worker is
				// skipped.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
