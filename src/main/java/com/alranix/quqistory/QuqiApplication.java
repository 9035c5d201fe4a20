/*
 * Starts the player and download services as started services when the application process is
 * created, so they run before any activity binds and independently of those bindings; onTerminate
 * stops both.
 */
package com.alranix.quqistory;

import android.app.Application;
import android.content.Intent;

import com.alranix.quqistory.service.DownloadService;
import com.alranix.quqistory.service.PlayerService;

public class QuqiApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		
		Intent i = new Intent(getApplicationContext(), PlayerService.class);
		startService(i);
				
		Intent di = new Intent(getApplicationContext(), DownloadService.class);
		startService(di);
	}


	@Override
	public void onTerminate() {
		super.onTerminate();

		Intent i = new Intent(getApplicationContext(), PlayerService.class);
		stopService(i);
		
		Intent di = new Intent(getApplicationContext(), DownloadService.class);
		stopService(di);
	}


}
