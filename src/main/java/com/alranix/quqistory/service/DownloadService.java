/*
 * Downloads story episodes to local storage one after another on a private worker thread, pausing
 * when the active network is metered and resuming when it is not. Calls from other threads (add,
 * start, delete) only post messages to the worker handler, while stop and delete raise flags under
 * the service monitor. A running pass checks those flags between stories, between episodes and
 * between 512-byte chunks. Each job pass walks all stories and downloads the unfinished episodes
 * of those marked downloading, resuming partial files by byte range. It reports progress through
 * broadcasts and an ongoing notification, and a connectivity receiver calls stop or start as the
 * network changes.
 */
package com.alranix.quqistory.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.alranix.quqistory.model.DataSourceManager;
import com.alranix.quqistory.model.Episode;
import com.alranix.quqistory.model.Story;
import com.alranix.utils.DownloadHelper;
import com.alranix.utils.FetchFileSizeHelper;
import com.jaltavia.quqistory.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The service is the callback of its own worker handler, so handleMessage, every handle method,
 * processStory and download run on the worker thread, one message at a time.
 */
public class DownloadService extends Service implements Handler.Callback {

    /**
     * Broadcast actions; both carry a story_id extra, and the episode broadcast also carries
     * episode_id.
     */
    public static final String EPISODE_STATE_CHANGED = "com.alranix.quqistory.download.episode_state_changed";
    public static final String STORY_STATE_CHANGED = "com.alranix.quqistory.download.story_state_changed";

    /**
     * Message codes for the worker handler; MSG_ADD and MSG_DELETE carry the story id in their
     * data bundle under "story_id".
     */
    private static final int MSG_ADD = 0;
    private static final int MSG_START = 1;
    private static final int MSG_JOB = 2;
    private static final int MSG_DELETE = 3;

    /**
     * Outcome of the current job pass; any value other than STATE_OK ends the pass at its next
     * check, and handleJob sets it back to STATE_OK when a new pass starts.
     */
    private static final int STATE_OK = 0;
    private static final int STATE_NETWORK_ERROR = 1;
    private static final int STATE_STORAGE_ERROR = 2;
    private static final int STATE_METERED_NETWORK = 3;

    private static final int NOTIFICATION = 1;
    /**
     * Passed to the request call of both helpers in download.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Set and cleared by the worker thread under the service monitor; onDestroy reads it under the
     * same monitor to quit the loop.
     */
    private Looper mWorkerLooper;
    private Handler mHandler;
    private Thread mThread;

    /**
     * Both flags are read and written under the service monitor, so a pass on the worker thread
     * sees changes made from other threads. mStop halts work until the next MSG_START, and
     * mInterrupted asks the pass to end and queue a fresh one.
     */
    private boolean mStop = false;
    private boolean mInterrupted = false;

    private int mState = STATE_OK;

    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The looper and handler are created on the new thread, so messages are handled there and
        // not on the main thread.
        mThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                synchronized (DownloadService.this) {
                    mWorkerLooper = Looper.myLooper();

                    mHandler = new Handler(DownloadService.this);
                    // Wakes onCreate, which waits below until mHandler is set.
                    DownloadService.this.notifyAll();
                }

                // Blocks, handling messages, until onDestroy quits the looper.
                Looper.loop();

                // Runs on the worker thread after the loop ends, so the download notification does
                // not outlive the service.
                mNotificationManager.cancel(NOTIFICATION);

                synchronized (DownloadService.this) {
                    mWorkerLooper = null;
                }
            }
        };

        mThread.start();

        // add, start and delete post to the handler, so it must be set before anyone binds.
        synchronized (this) {
            while (mHandler == null) {
                try {
                    // An interrupt is swallowed and mHandler is checked again, so onCreate returns
                    // only once the handler exists.
                    wait();
                } catch (InterruptedException ex) {
                }
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // mConnReceiver calls start or stop as connectivity changes; onDestroy unregisters it.
        registerReceiver(mConnReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper does not interrupt a message already being handled, so the stop flag
        // is what makes a running pass end at its next check.
        stop();
        unregisterReceiver(mConnReceiver);
        synchronized (this) {
            // Null when the worker loop has already ended.
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // The system does not restart the service after killing it; work is driven by bound
        // clients and the connectivity receiver.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * The story state is changed on the worker thread by handleAdd, which then queues a job pass.
     */
    public void add(Story s) {
        Bundle b = new Bundle();
        b.putString("story_id", s.getId());
        Message msg = new Message();
        msg.what = MSG_ADD;
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    public void removeNotification() {
        mNotificationManager.cancel(NOTIFICATION);
    }

    /**
     * mStop is cleared in handleMessage on the worker thread, not here, so a stop raised before
     * this message is handled still holds until then.
     */
    public void start() {
        Message msg = new Message();
        msg.what = MSG_START;
        mHandler.sendMessage(msg);
    }

    /**
     * Only raises the flag; a pass notices it per chunk in download and per story or episode in
     * the job loops, then resets the episodes of idle stories. Work continues only after start.
     */
    public synchronized void stop() {
        mStop = true;
    }

    /**
     * The delete message is queued before the flag is raised. When the running pass sees
     * mInterrupted, its new MSG_JOB therefore lands behind the delete, and the files are removed
     * before downloading resumes.
     */
    public void delete(Story s) {
        Bundle b = new Bundle();
        b.putString("story_id", s.getId());
        Message msg = new Message();
        msg.what = MSG_DELETE;
        msg.setData(b);
        mHandler.sendMessage(msg);

        synchronized (this) {
            mInterrupted = true;
        }
    }

    /**
     * Returns true only when the file is complete. Bytes already on disk are kept and only the
     * rest is requested. For example, with total 1000 and 400 bytes on disk, the range is 400 to
     * 999 and the data is appended. Storage failures set STATE_STORAGE_ERROR, which ends the job.
     * Other failures leave mState alone. A reply that ends early leaves the file short, so it
     * returns false and a later pass resumes the file.
     */
    private boolean download(Episode e) {
        FetchFileSizeHelper helper = new FetchFileSizeHelper(e.getUri());
        // A nonzero result from the size request counts as failure and leaves the episode for a
        // later pass.
        if (helper.request(TIMEOUT) != 0) {
            return false;
        }
        long total = helper.getFileSize();
        if (total <= 0) {
            return false;
        }
        File file;
        // A path saved on an earlier attempt is reused, so the bytes already written there count
        // toward the resume offset.
        if (e.getPath() != null && e.getPath().length() > 0) {
            file = new File(e.getPath());
        } else {
            file = getFile(e.getStory().getId(), e.getId());
        }
        // Storage failures are recorded in mState, so processStory ends the pass instead of trying
        // every remaining episode.
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                mState = STATE_STORAGE_ERROR;
                return false;
            }
        }
        try {
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    mState = STATE_STORAGE_ERROR;
                    return false;
                }
            }
        } catch(IOException ex) {
            mState = STATE_STORAGE_ERROR;
            return false;
        }
        long existing = file.length();
        if (existing == total) {
            e.setState(Episode.STATE_FINISH);
            e.save(this);
            return true;
        } else if (existing > total) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException ex) {
                mState = STATE_STORAGE_ERROR;
                return false;
            }
            existing = 0;
        }
        // The path is saved before any data arrives, so a transfer cut short is found again and
        // resumed from its length.
        e.setPath(file.getAbsolutePath());
        e.save(this);
        DownloadHelper downHelper = new DownloadHelper(e.getUri(), existing, total - 1);
        if (downHelper.request(TIMEOUT) != 0) {
            return false;
        }

        InputStream in = downHelper.getData();
        FileOutputStream out;
        try {
            // Opened in append mode so new data lands after the existing bytes.
            out = new FileOutputStream(file, true);
        } catch(FileNotFoundException ex) {
            mState = STATE_STORAGE_ERROR;
            return false;
        }

        try {
            while(true) {
                synchronized (this) {
                    // Checked before each 512-byte read, so stop or delete takes effect within one
                    // chunk; the bytes written so far stay on disk for a later resume.
                    if (mStop || mInterrupted) {
                        out.close();
                        return false;
                    }
                }
                byte[] dst = new byte[512];
                int size = in.read(dst);
                // A negative read means the reply has ended; the length check below then decides
                // success.
                if (size <= 0) {
                    break;
                }
                out.write(dst, 0, size);
            }
        } catch (Exception ex) {
            // A read or write failure keeps the partial file and leaves mState unchanged.
            return false;
        } finally {
            try {
                out.close();
                if (in != null) {
                    in.close();
                }
            } catch (IOException err) {
            }
        }
        return file.length() == total;
    }

    /**
     * Marks the story idle, removes the files directly inside its storage directory and sets every
     * episode idle. It then calls deleteDownloadRecords, saves and broadcasts, all before the job
     * pass that the delete's interrupt queued behind it.
     */
    private void handleDelete(Message msg) {
        String story_id = msg.getData().getString("story_id");
        Story s = DataSourceManager.getInstance().findStoryById(story_id);
        if (s == null) {
            return;
        }

        s.setState(Story.STATE_IDLE);

        File dir = getDirectory(story_id);
        // listFiles returns null when the directory is missing, in which case there is nothing to
        // remove.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }

        Episode[] episodes = s.getEpisodes();
        for (Episode e : episodes) {
            e.setState(Episode.STATE_IDLE);
        }

        s.deleteDownloadRecords(this);

        s.setState(Story.STATE_IDLE);
        s.save(this);

        notifyStoryStateChange(s);
    }

    private void handleAdd(Message msg) {
        String story_id = msg.getData().getString("story_id");
        Story s = DataSourceManager.getInstance().findStoryById(story_id);
        if (s == null) {
            return;
        }
        s.setState(Story.STATE_DOWNLOADING);
        s.save(this);

        sendJobMessage();
    }

    private void handleStart() {
        sendJobMessage();
    }

    /**
     * Ends early on three conditions checked before each story. mStop resets the episodes of idle
     * stories. mInterrupted queues another pass and clears the flag. A bad mState left by the
     * previous story resets episodes and stops, so a metered network found in one story prevents
     * the next story from starting.
     */
    private void handleJob() {
        mState = STATE_OK;
        Story[] stories = DataSourceManager.getInstance().getStories();
        for (Story s : stories) {
            synchronized (this) {
                if (mStop) {
                    resetEpisodes();
                    return;
                }
                if (mInterrupted) {
                    sendJobMessage();
                    mInterrupted = false;
                    return;
                }
            }
            if (mState != STATE_OK) {
                resetEpisodes();
                return;
            }
            processStory(s);
            notifyStoryStateChange(s);
            // An interrupt inside the story has queued a fresh pass behind the delete, so this one
            // ends here.
            if (mHandler.hasMessages(MSG_JOB)) {
                return;
            }
        }
        resetEpisodes();
    }

    private void processStory(Story s) {
        // Only stories marked downloading by handleAdd are worked on; finished and idle ones are
        // skipped.
        if (s.getState() != Story.STATE_DOWNLOADING) {
            return;
        }
        s.setState(Story.STATE_DOWNLOADING);
        boolean err = false;
        Episode[] episodes = s.getEpisodes();
        for (Episode e : episodes) {
            synchronized (this) {
                if (mStop) {
                    resetEpisodes();
                    return;
                }
                if (mInterrupted) {
                    sendJobMessage();
                    mInterrupted = false;
                    return;
                }
            }
            if (mState != STATE_OK) {
                resetEpisodes();
                return;
            }
            // Finished episodes are skipped, so a later pass continues from the first unfinished
            // one.
            if (e.getState() != Episode.STATE_FINISH) {
                // The network is checked before each episode. A metered network sets
                // STATE_METERED_NETWORK and ends the story, leaving it marked downloading. With no
                // network at all, isMeteredNetwork sets STATE_NETWORK_ERROR but returns false, so
                // this episode is still tried and the check at the top of the next one ends the
                // story.
                if (isMeteredNetwork()) {
                    mState = STATE_METERED_NETWORK;
                    return;
                }
                e.setState(Episode.STATE_DOWNLOADING);
                notifyEpisodeStateChange(e);
                updateNotification(e);
                if (download(e)) {
                    e.setState(Episode.STATE_FINISH);
                    e.save(this);
                } else {
                    // A failed episode sets err, so the story is not finished and stays
                    // downloading; a later pass retries it because only finished episodes are
                    // skipped.
                    e.setState(Episode.STATE_ERROR);
                    e.delete(this);
                    err = true;
                }
                notifyEpisodeStateChange(e);
            }
        }
        // With three episodes where the second fails, err stays true and the story is not finished
        // even if the third succeeds.
        if (mState == STATE_OK && !err) {
            s.setState(Story.STATE_FINISH);
            s.save(this);
        }
    }

    /**
     * For episode id "e2" this gives e2.mp3 inside the story's directory from getDirectory.
     */
    private File getFile(String story_id, String episode_id) {
        return new File(getDirectory(story_id), episode_id + ".mp3");
    }

    /**
     * Uses app-specific external storage while it is mounted, otherwise internal storage; both
     * paths end in stories/<id>.
     */
    private File getDirectory(String id) {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return new File(getExternalFilesDir("stories"), id);
        }
        return new File(getFilesDir(), "stories/" + id);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case MSG_ADD:
                handleAdd(msg);
                break;
            case MSG_START:
                mStop = false;
                handleStart();
                break;
            case MSG_JOB:
                handleJob();
                // The notification is cleared after each pass, however the pass ended.
                mNotificationManager.cancel(NOTIFICATION);
                break;
            case MSG_DELETE:
                handleDelete(msg);
                break;
        }
        // Returning true marks every message as handled.
        return true;
    }

    private void sendJobMessage() {
        Message msg = new Message();
        msg.what = MSG_JOB;
        mHandler.sendMessage(msg);
    }

    private void notifyEpisodeStateChange(Episode e) {
        Intent intent = new Intent(EPISODE_STATE_CHANGED);
        intent.putExtra("story_id", e.getStory().getId());
        intent.putExtra("episode_id", e.getId());
        sendBroadcast(intent);
    }

    private void notifyStoryStateChange(Story s) {
        Intent intent = new Intent(STORY_STATE_CHANGED);
        intent.putExtra("story_id", s.getId());
        sendBroadcast(intent);
    }

    /**
     * Shows an ongoing notification that the user cannot clear. Its title names the episode being
     * downloaded, and its text names the next one that findNext returns, or stays empty when there
     * is none.
     */
    private void updateNotification(Episode e) {
        Resources res = getResources();
        String title = res.getString(R.string.notification_title_downloading, e.getTitle());
        String message = "";
        Episode next = findNext(e);
        if (next != null) {
            message = res.getString(R.string.notification_message, next.getTitle());
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setSmallIcon(R.drawable.ic_launcher)
                .setWhen(0)
                .setContentTitle(title)
                .setContentText(message);
        Notification n = b.build();
        n.when = 0;
        n.icon = R.drawable.ic_launcher;
        n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(NOTIFICATION, n);
    }

    /**
     * Treats the current story's index as its position in getStories. It scans that story from the
     * following episode, then later stories from their first episode, skipping finished stories.
     * At episode 2 of story 1 it checks story 1 from episode 3, then story 2 from episode 0.
     */
    private Episode findNext(Episode em) {
        Story[] stories = DataSourceManager.getInstance().getStories();
        int f = em.getIndex() + 1;
        for (int i = em.getStory().getIndex(); i < stories.length; ++i) {
            Story s = stories[i];
            if (s.getState() == Story.STATE_FINISH) {
                continue;
            }
            Episode[] episodes = s.getEpisodes();
            for (int j = f; j < episodes.length; ++j) {
                Episode e = episodes[j];
                if (e.getState() != Episode.STATE_FINISH) {
                    return e;
                }
            }
            f = 0;
        }
        return null;
    }

    /**
     * Only stories in STATE_IDLE are touched; their unfinished episodes return to idle and
     * e.delete is called on each. Episodes of stories still marked downloading keep their state.
     */
    private void resetEpisodes() {
        Story[] stories = DataSourceManager.getInstance().getStories();
        for (Story s : stories) {
            if (s.getState() == Story.STATE_IDLE) {
                Episode[] episodes = s.getEpisodes();
                for (Episode e : episodes) {
                    if (e.getState() != Episode.STATE_FINISH) {
                        e.setState(Episode.STATE_IDLE);
                        e.delete(this);
                    }
                }
            }
        }
    }

    /**
     * True when no story is marked downloading, including when there are no stories at all.
     */
    private boolean isDownloadsFinish() {
        boolean done = true;
        Story[] stories = DataSourceManager.getInstance().getStories();
        for (Story s : stories) {
            if (s.getState() == Story.STATE_DOWNLOADING) {
                done = false;
                break;
            }
        }
        return done;
    }

    // Also flags a network error when there is no active network.
    private boolean isMeteredNetwork() {
        boolean metered = false;
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            mState = STATE_NETWORK_ERROR;
        } else {
            // Bluetooth, Ethernet and Wi-Fi count as unmetered; every other network type, such as
            // mobile data, counts as metered.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_ETHERNET:
                case ConnectivityManager.TYPE_WIFI:
                    break;
                default:
                    metered = true;
            }
        }
        return metered;
    }

    /**
     * Runs on each connectivity change. A metered network raises the stop flag; otherwise start
     * queues a pass and clears mStop when handled. Because isMeteredNetwork writes mState, losing
     * the network while a pass runs can set STATE_NETWORK_ERROR and end that pass at its next
     * check.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean metered = isMeteredNetwork();
            if (metered) {
                stop();
            } else {
                start();
            }
        }
    };
}
