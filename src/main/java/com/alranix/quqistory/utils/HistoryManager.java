/*
 * Tracks the last played episode as a process-wide singleton and saves its story id and episode id
 * to SharedPreferences on a looper thread of its own. load must run first, since it picks the
 * starting episode and stores the preferences that serialize writes through. save swaps the
 * in-memory episode and posts MSG_SAVE; handleMessage then runs serialize on the background thread
 * under the same lock.
 */
package com.alranix.quqistory.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alranix.quqistory.model.DataSourceManager;
import com.alranix.quqistory.model.Episode;
import com.alranix.quqistory.model.Story;

/**
 * 历史记录管理器
 */
public class HistoryManager implements Handler.Callback {
	/**
	 * Name of the private preferences file; the next two constants are the keys inside it for the
	 * story id and the episode id.
	 */
	private static final String PLAY_HISTORY       = "history.play";
	private static final String PLAY_STORY         = "history.story";
	private static final String PLAY_EPISODE       = "history.episode";
	private static final int    MSG_SAVE           = 1;
	private static HistoryManager s_mManager   = null;
	private Handler               mHandler     = null;
	private SharedPreferences     mSP          = null;
	private Episode               mEpisode     = null;
	
	/**
	 * 构造方法
	 */
	private HistoryManager() {
		new Thread() {
			public void run() {
				// Looper.prepare must come before new Handler on this thread, so the Handler binds
				// to this thread's queue and handleMessage runs here.
				Looper.prepare();
				synchronized (HistoryManager.this) {
					mHandler = new Handler(HistoryManager.this);
					HistoryManager.this.notifyAll();
				}
				Looper.loop();
			}
		}.start();
		
		// save skips its write while mHandler is null, so the looper thread must set it first.
		synchronized (this) {
			// The loop re-checks after each wakeup, because wait can return early and
			// interruptions are swallowed.
			while (null == mHandler) {
				try {
					wait();
				} catch (InterruptedException e) { }
			}
		}
	}
	
	/**
	 * 获取单例
	 * @return
	 */
	public synchronized static HistoryManager getInstance() {
		if (null == s_mManager) {
			s_mManager = new HistoryManager();
		}
		return s_mManager;
	}
	
	/**
	 * 加载播放记录
	 * @param context
	 */
	public synchronized void load(Context context) {
		SharedPreferences sp  = context.getSharedPreferences(PLAY_HISTORY, Context.MODE_PRIVATE);
		String            sId = sp.getString(PLAY_STORY, null);
		DataSourceManager dsm = DataSourceManager.getInstance();
		// A missing story id reads as null; when no story is found, the first episode of story 0
		// is used instead.
		Story             s   = dsm.findStoryById(sId);
		if (null != s) {
			String eId = sp.getString(PLAY_EPISODE, "");
			mEpisode   = s.findEpisodeById(eId);
		} else {
			mEpisode   = dsm.getStory(0).getEpisode(0);
		}
		mSP = sp;
	}
	
	/**
	 * 获取故事
	 * @return
	 */
	public synchronized Story getStory() {
		return mEpisode.getStory();
	}
	
	/**
	 * 获取集数
	 * @return
	 */
	public Episode getEpisode() {
		return mEpisode;
	}
	
	/**
	 * 保存历史记录
	 * @param episode
	 */
	public synchronized void save(Episode episode) {
		// A null episode is ignored and the previous one is kept.
		if (null != episode) {
			mEpisode = episode;
			if (null != mHandler) {
				// The message carries no episode: serialize reads mEpisode when it runs, so
				// several quick saves all write the latest one.
				Message m = new Message();
				m.what    = MSG_SAVE;
				mHandler.sendMessage(m);
			}
		}
	}
	
	/**
	 * 消息处理函数
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_SAVE:
				serialize();
				break;
		}
		return true;
	}
	
	/**
	 * 序列化
	 */
	private synchronized void serialize() {
		SharedPreferences.Editor se = mSP.edit();
		se.putString(PLAY_STORY, mEpisode.getStory().getId());
		se.putString(PLAY_EPISODE, mEpisode.getId());
		// commit writes synchronously, which is acceptable because this runs on the background
		// looper thread.
		se.commit();
	}
}
