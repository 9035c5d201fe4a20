/*
 * Splash screen that loads stories and history on a worker thread while a two-second timer runs on
 * the main thread, and opens MainActivity once both have happened. Each side sets its own flag and
 * then checks the other side's flag under the activity's lock, so whichever finishes second starts
 * MainActivity.
 */
package com.alranix.quqistory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.alranix.quqistory.model.DataSourceManager;
import com.alranix.quqistory.utils.HistoryManager;
import com.jaltavia.quqistory.R;

public class SplashActivity extends BaseActivity {

	boolean mLoaded = false;
	boolean mTimedout = false;
	
	/**
	 * Created on the main thread during construction, so the runnables it posts run on the main
	 * thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);

		/* load stories and history */
		Thread loader = new Thread(new Runnable() {
			
			@Override
			public void run() {
				DataSourceManager.releaseInstance();
				DataSourceManager.getInstance().loadStories(SplashActivity.this);
				
				HistoryManager.getInstance().load(SplashActivity.this);
				
				// One lock over setting and checking, so only one path opens MainActivity.
				synchronized (SplashActivity.this) {
					setLoaded();		
					if (isTimedout()) {
						gotoMainActivity();
					}
				}
			}
		});
		
		// Loading runs on its own thread, so the splash screen stays responsive meanwhile.
		loader.start();
		
		// For example, if loading takes one second, the loader only sets mLoaded and this timer
		// opens MainActivity at two seconds; if loading takes five seconds, the timer only sets
		// mTimedout and the loader opens it.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				synchronized (SplashActivity.this) {
					setTimedout();
					if (isLoaded()) {
						gotoMainActivity();
					}
				}
			}
		}, 2 * 1000);
		
	}
	
	private void gotoMainActivity() {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
	}
	
	/**
	 * These share the activity's monitor with the synchronized blocks above, and because the lock
	 * is reentrant they can be called inside those blocks.
	 */
	synchronized void setLoaded() {
		mLoaded = true;
	}
	
	synchronized void setTimedout() {
		mTimedout = true;
	}
	
	synchronized boolean isLoaded() {
		return mLoaded;
	}	
	
	synchronized boolean isTimedout() {
		return mTimedout;
	}

}
