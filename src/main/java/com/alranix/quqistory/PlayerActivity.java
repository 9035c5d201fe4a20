/*
 * Player screen that mirrors the PlayerService state in a play button and a seek bar. Once the
 * inherited service binding connects, it registers as the service's listener and pulls the full
 * state through updateUI. After that, service callbacks and button handlers switch between three
 * looks: buffering (animated loading icon), idle (play icon) and playing (pause icon, seek bar
 * enabled). A seek is sent to the service when the user releases the bar, and onSeekComplete
 * re-enables the bar.
 */
package com.alranix.quqistory;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alranix.quqistory.model.Episode;
import com.alranix.quqistory.service.PlayerService;
import com.alranix.quqistory.utils.ToastBuilder;
import com.jaltavia.quqistory.R;

public class PlayerActivity extends QuqiServiceActivity 
		implements PlayerService.Listener, SeekBar.OnSeekBarChangeListener {

	SeekBar mProgressBar;
	ImageView mBtnPlay;
	/**
	 * Loaded once in onCreate and then attached or detached by the state setters, so only the
	 * buffering look animates.
	 */
	Animation mControlAnim;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_player);
		
		mProgressBar = (SeekBar) findViewById(R.id.player_progress);
		mProgressBar.setOnSeekBarChangeListener(this);
		mBtnPlay = (ImageView) findViewById(R.id.player_control);
		mControlAnim = AnimationUtils.loadAnimation(this, R.anim.player_loading);
		mBtnPlay.setAnimation(mControlAnim);
	}

	@Override
	protected void onDestroy() {
		// Cleared before the base class unbinds and drops mPlayerService.
		if (mPlayerService != null) {
			mPlayerService.setListener(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Binding is asynchronous, so on the first resume the service may still be null; in that
		// case onPlayerServiceConnected runs updateUI instead.
		if (mPlayerService != null) {
			updateUI();
		}
	}

	/**
	 * Each service state maps to one action and the look that follows it: idle starts playback and
	 * shows buffering, buffering stops and playing pauses (both then shown as idle), and paused
	 * resumes and shows playing.
	 */
	public void onPlay(View view) {
		switch (mPlayerService.getState()) {	
			case PlayerService.STATE_IDLE:					
				mPlayerService.play();
				
				setBuffering();			
				break;
			case PlayerService.STATE_BUFFERING:
				mProgressBar.setEnabled(false);
				mPlayerService.stop();
				
				setIdle();
				break;
			case PlayerService.STATE_PLAYING:
				mPlayerService.pause();	
			
				setIdle();
				mProgressBar.setEnabled(false);
				break;
			case PlayerService.STATE_PAUSED:
				mPlayerService.resume();		
				mProgressBar.setEnabled(true);
				
				setPlaying();
				break; 
		}
	}

	/**
	 * The bar is reset only when the service actually moved to another episode, to 0 of a
	 * placeholder max of 100 that holds until onProgress reports the real total.
	 */
	public void onPrevious(View view) {
		if (mPlayerService.playPrevious()) {
			mProgressBar.setProgress(0);
			mProgressBar.setMax(100);
			
			updateStoryTitle();			
			
			setBuffering();
		}
	}

	public void onNext(View view) {
		if (mPlayerService.playNext()) {
			mProgressBar.setProgress(0);
			mProgressBar.setMax(100);
			
			setBuffering();
			updateStoryTitle();
		}
	}
	
	void setBuffering() {
		mBtnPlay.setAnimation(mControlAnim);
		mBtnPlay.setImageResource(R.drawable.player_loading);
		
		mProgressBar.setEnabled(false);
	}
	
	void setIdle() {
		mBtnPlay.setAnimation(null);
		mBtnPlay.setImageResource(R.drawable.player_play);
		
		mProgressBar.setEnabled(false);
	}
	
	void setPlaying() {
		mBtnPlay.setAnimation(null);
		mBtnPlay.setImageResource(R.drawable.player_pause);
		
		mProgressBar.setEnabled(true);
	}
	
	void updateStoryTitle() {
		Episode ep = mPlayerService.getEpisode();
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(ep.getTitle());			
	}
	
	void updateUI() {
		Episode ep = mPlayerService.getEpisode();
		
		// Paused shares the idle look, so the button offers play again.
		switch (mPlayerService.getState()) {	
			case PlayerService.STATE_IDLE:
			case PlayerService.STATE_PAUSED:		
				setIdle();
				break;
			case PlayerService.STATE_BUFFERING:
				setBuffering();
				break;
			case PlayerService.STATE_PLAYING:
				setPlaying();
				break;
		}
		
		ImageView cover = (ImageView)findViewById(R.id.cover);
		cover.setImageDrawable(ep.getStory().getPlayingBg());
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(ep.getTitle());
		
		// A positive progress means a position is known, so the bar is scaled to the duration; for
		// example, progress 30000 with duration 120000 sets max 120000 and progress 30000.
		// Otherwise the bar is reset to 0 of 100.
		long progress = mPlayerService.getProgress();
		if (progress > 0) {
			mProgressBar.setMax((int)mPlayerService.getDuration());
			mProgressBar.setProgress((int)progress);
		} else {
			mProgressBar.setProgress(0);
			mProgressBar.setMax(100);
		}
	}
	
	@Override
	public void onPlayerServiceConnected() {
		// Registers this activity for the callbacks below; onDestroy clears the registration
		// again.
		mPlayerService.setListener(this);
				
		updateUI();
	}

	@Override
	public void onPrepared() {
		setPlaying();
				
		mProgressBar.setEnabled(true);
	}
	
	@Override
	public void onError() {
		mProgressBar.setEnabled(false);
		
		setIdle();
		
		ToastBuilder.create(this, R.string.player_download_failed);
	}

	@Override
	public void onComplete() {
		mProgressBar.setEnabled(false);
		setIdle();
		// The title is re-read from the service's current episode after playback ends.
		updateStoryTitle();
	}
	
	@Override
	public void onProgress(int current, int total) {
		// The max comes first, so the progress is not clipped to the previous max.
		mProgressBar.setMax(total);
		mProgressBar.setProgress(current);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks once, on release, with the bar's value, which is in the same units as the current
		// and total values delivered by onProgress.
		mPlayerService.seekTo(seekBar.getProgress());
	}

	@Override
	public void onSeekComplete() {
		mProgressBar.setEnabled(true);
	}
}
