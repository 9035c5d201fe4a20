/*
 * Plays one episode at a time through a single MediaPlayer and reports to at most one Listener.
 * play picks a source and prepares it asynchronously, and onPrepared then calls resume. resume
 * starts playback and a progress timer that calls onProgress once per interval while the player is
 * playing. At completion the service moves on to the next episode, and pause, resume and seekTo
 * act only from certain values of mState. An episode must be set with setEpisode before play,
 * playNext or playPrevious.
 */
package com.alranix.quqistory.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.alranix.quqistory.model.Episode;
import com.alranix.quqistory.model.Story;
import com.alranix.quqistory.utils.HistoryManager;

import java.io.File;

public class PlayerService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener{

    /**
     * STATE_READY and STATE_PLAYING have the same value, so getState cannot tell them apart and
     * each check against one also matches the other.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_BUFFERING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;

    /**
     * Milliseconds between progress reports.
     */
    private static final int INTERVAL = 1000;

    private MediaPlayer mPlayer;
    private Episode mEpisode;
    private int mState = STATE_IDLE;
    private Listener mListener;
    /**
     * Handler of the running progress timer; null while no timer runs.
     */
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        // All listeners are this service, so each player callback updates mState before forwarding
        // to mListener.
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnSeekCompleteListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mState = STATE_IDLE;
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // resume accepts STATE_READY, so playback starts as soon as preparation ends, before the
        // listener hears of it.
        mState = STATE_READY;
        resume();
        if (mListener != null) {
            mListener.onPrepared();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // playNext resets and prepares the following episode when there is one; at the last
        // episode the player stays completed and mState is left as it was.
        stopTimer();
        playNext();
        if (mListener != null) {
            mListener.onComplete();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only I/O errors reset the player and notify the listener. Because the method returns
        // true for every error, the player treats all of them as handled and does not call
        // onCompletion afterwards.
        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            stopTimer();
            mp.reset();
            mState = STATE_IDLE;
            if (mListener != null) {
                mListener.onError();
            }
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mState = STATE_READY;
        if (mListener != null) {
            mListener.onSeekComplete();
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public int getState() {
        return mState;
    }

    /**
     * Position in milliseconds, or 0 while idle or when the player rejects the call in its current
     * state; getDuration follows the same rule.
     */
    public long getProgress() {
        if (mState == STATE_IDLE) {
            return 0;
        }
        try {
            return mPlayer.getCurrentPosition();
        } catch (IllegalStateException ex) {
            return 0;
        }
    }

    public long getDuration() {
        if (mState == STATE_IDLE) {
            return 0;
        }
        try {
            return mPlayer.getDuration();
        } catch (IllegalStateException ex) {
            return 0;
        }
    }

    /**
     * The current player is stopped and reset before play sets the new source; at the last episode
     * this returns false and leaves playback unchanged.
     */
    public boolean playNext() {
        if (mEpisode.hasNext()) {
            mEpisode = mEpisode.getNext();
            stop();
            play();
            return true;
        }
        return false;
    }

    public boolean playPrevious() {
        if (mEpisode.hasPrevious()) {
            mEpisode = mEpisode.getPrevious();
            stop();
            play();
            return true;
        }
        return false;
    }

    public void stop() {
        stopTimer();
        mPlayer.stop();
        mPlayer.reset();
        mState = STATE_IDLE;
    }

    /**
     * Acts in STATE_PLAYING, which also matches STATE_READY. Stopping the timer means no progress
     * is reported while paused.
     */
    public void pause() {
        if (mState == STATE_PLAYING) {
            mPlayer.pause();
            mState = STATE_PAUSED;
            stopTimer();
        }
    }

    public void resume() {
        if (mState == STATE_READY || mState == STATE_PAUSED) {
            mPlayer.start();
            mState = STATE_PLAYING;
            startTimer();
        }
    }

    /**
     * Resetting first lets setDataSource run from any player state. Sources are tried in order:
     * bundled asset, then the downloaded file when the episode is in state 2 and the file exists,
     * then the remote URI. If setDataSource fails, the player stays reset, no history is saved and
     * the listener is told of an I/O error once the caller has shown the buffering.
     */
    public void play() {
        mPlayer.reset();
        Episode episode = getEpisode();

        // A bundled asset takes precedence over any downloaded or remote source.
        AssetFileDescriptor afd = episode.openAssetMusic(this);
        if (afd != null) {
            try {
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player holds its own copy of the descriptor.
                afd.close();
            } catch (Exception ex) {
                mState = STATE_IDLE;
                // Posted rather than called, so the listener's onError arrives after play has
                // returned.
                new Handler().post(mSourceError);
                return;
            }
        } else {
            Uri uri;
            // A downloaded episode plays from its local path unless the file is gone, in which
            // case the remote URI is used.
            if (episode.getState() == Episode.STATE_FINISH) {
                File file = new File(episode.getPath());
                if (file == null || !file.exists()) {
                    uri = Uri.parse(getEpisode().getUri());
                } else {
                    uri = Uri.parse(episode.getPath());
                }
            } else {
                uri = Uri.parse(getEpisode().getUri());
            }
            try {
                mPlayer.setDataSource(this, uri);
            } catch (Exception ex) {
                mState = STATE_IDLE;
                new Handler().post(mSourceError);
                return;
            }
        }
        // Returns at once; onPrepared or onError follows later, and mState stays STATE_BUFFERING
        // until then.
        mPlayer.prepareAsync();
        mState = STATE_BUFFERING;

        // History records the episode when preparation starts, not when playback begins.
        HistoryManager.getInstance().save(episode);
    }

    /**
     * Seeks only in STATE_PLAYING; mState stays STATE_BUFFERING until onSeekComplete sets it to
     * STATE_READY, which is also the playing value.
     */
    public void seekTo(int msec) {
        if (mState == STATE_PLAYING) {
            mPlayer.seekTo(msec);
            mState = STATE_BUFFERING;
        }
    }

    /**
     * onProgress receives the player's current position and duration, both in milliseconds.
     */
    public interface Listener {
        void onError();
        void onPrepared();
        void onComplete();
        void onSeekComplete();
        void onProgress(int cursor, int total);
    }

    public void setEpisode(Episode episode) {
        mEpisode = episode;
    }

    public Story getStory() {
        return mEpisode.getStory();
    }

    public Episode getEpisode() {
        return mEpisode;
    }

    private void startTimer() {
        // The timer is posted on the looper of the calling thread. A running timer is stopped
        // first, so one job reports each tick.
        stopTimer();
        mHandler = new Handler();
        mHandler.postDelayed(new TimerJob(), INTERVAL);
    }

    private void stopTimer() {
        // The pending job is removed with the handler, so it neither runs nor reposts.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
    }

    /**
     * Goes through onError's I/O branch, so a failed setDataSource resets the player and is
     * reported the same way as a stream I/O error.
     */
    private Runnable mSourceError = new Runnable() {
        @Override
        public void run() {
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    };

    private class TimerJob implements Runnable {
        @Override
        public void run() {
            // Reports only while a listener is set and the player is actually playing; the job
            // still reposts otherwise.
            if (mListener != null) {
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        int total = mPlayer.getDuration();
                        int cursor = mPlayer.getCurrentPosition();
                        mListener.onProgress(cursor, total);
                    }
                }
            }

            // Reposts itself on the same handler; stopTimer removes pending callbacks and nulls
            // mHandler, which ends the chain.
            if (mHandler != null) {
                mHandler.postDelayed(this, INTERVAL);
            }
        }
    }
}
