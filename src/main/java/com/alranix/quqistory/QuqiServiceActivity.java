/*
 * Base activity that binds to PlayerService and DownloadService in onCreate and exposes them to
 * subclasses through protected fields. Binding completes asynchronously, so each field stays null
 * until its connection callback runs. Subclasses override the two empty hooks to act once a
 * service is available, and onDestroy unbinds both.
 */
package com.alranix.quqistory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.alranix.quqistory.service.DownloadService;
import com.alranix.quqistory.service.PlayerService;

public class QuqiServiceActivity extends BaseActivity  {
	protected PlayerService mPlayerService;
	protected DownloadService mDownloadService;
	
	private ServiceConnection mPlayerConn = new ServiceConnection() {		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mPlayerService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast works only for a binder handed out within this process; the field is set
			// before the hook runs so that overrides can use it.
			mPlayerService = ((PlayerService.LocalBinder)binder).getService();
			
			onPlayerServiceConnected();
		}
	};
	
	private ServiceConnection mDownloadConn = new ServiceConnection() {		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mDownloadService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mDownloadService = ((DownloadService.LocalBinder)binder).getService();
			
			onDownloadServiceConnected();
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// connect download service
		Intent di = new Intent(this, DownloadService.class);
		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(di, mDownloadConn, Context.BIND_AUTO_CREATE);
		
		// connect player service
		Intent i = new Intent(this, PlayerService.class);
		bindService(i, mPlayerConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unbindService(mPlayerConn);
		mPlayerService = null;
		
		unbindService(mDownloadConn);
		mDownloadService = null;
	}
	
	protected void onPlayerServiceConnected() {		
	}	
	
	protected void onDownloadServiceConnected() {		
	}	
}
