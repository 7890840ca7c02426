/* Stand-in for the expansion downloader library: a small in-process replacement for this project (not the real library). */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads every unfinished file stored in DownloadsDB over HTTP on a worker thread, resuming partial files, and
 * reports state and progress to the bound client. A failure schedules the alarm receiver to start it again.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {

    public static final String EXTRA_PENDING_INTENT = "EPI";
    private static final long RETRY_DELAY_MS = 60000;

    private final Messenger mServiceMessenger = DownloaderServiceMarshaller.CreateStub(this);
    private volatile Messenger mClient;
    private volatile int mState = IDownloaderClient.STATE_IDLE;
    private volatile DownloadProgressInfo mProgress;
    private volatile boolean mPaused;
    private Thread mWorker;
    private PendingIntent mPendingIntent;

    public abstract String getAlarmReceiverClassName();

    public abstract int getLeanbackIcon();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PENDING_INTENT)) {
            mPendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        requestContinueDownload();
        return START_NOT_STICKY;
    }

    public synchronized void requestContinueDownload() {
        mPaused = false;
        if (mWorker == null) {
            mWorker = new Thread(new Runnable() {
                public void run() {
                    download();
                }
            }, "DownloaderService");
            mWorker.start();
        }
    }

    public synchronized void requestPauseDownload() {
        mPaused = true;
        if (mWorker == null) {
            setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
        }
    }

    public void setDownloadFlags(int flags) {
        DownloadsDB.getDB(this).updateFlags(flags);
    }

    public void onClientUpdated(Messenger clientMessenger) {
        mClient = clientMessenger;
        send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        if (mProgress != null) {
            send(DownloaderClientMarshaller.progressMessage(mProgress));
        }
    }

    private void send(Message m) {
        Messenger client = mClient;
        if (client != null) {
            try {
                client.send(m);
            } catch (RemoteException e) {
                mClient = null;
            }
        }
    }

    private void setState(int state) {
        mState = state;
        send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        if (getLeanbackIcon() != 0) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel("downloader", Helpers.getAppName(this), NotificationManager.IMPORTANCE_LOW));
                b = new Notification.Builder(this, "downloader");
            } else {
                b = new Notification.Builder(this);
            }
            nm.notify(1, b.setSmallIcon(getLeanbackIcon()).setContentTitle(Helpers.getAppName(this)).setContentIntent(mPendingIntent)
                    .setContentText(getString(Helpers.getDownloaderStringResourceIDFromState(state))).build());
        }
    }

    private void download() {
        int state;
        try {
            state = transfer(DownloadsDB.getDB(this));
        } catch (IOException e) {
            e.printStackTrace();
            state = IDownloaderClient.STATE_FAILED;
        }
        synchronized (this) {
            mWorker = null;
            // A continue that came while this worker was stopping starts a new one.
            if (state == IDownloaderClient.STATE_PAUSED_BY_REQUEST && !mPaused) {
                requestContinueDownload();
                return;
            }
        }
        boolean retry = state == IDownloaderClient.STATE_FAILED || state == IDownloaderClient.STATE_FAILED_FETCHING_URL
                || state == IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE;
        if (retry) {
            Intent i = new Intent().setClassName(this, getAlarmReceiverClassName()).putExtra(EXTRA_PENDING_INTENT, mPendingIntent);
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, pi);
        }
        setState(state);
        if (retry || state == IDownloaderClient.STATE_COMPLETED) {
            // The run has ended: a client that connects later starts afresh instead of seeing it again.
            mState = IDownloaderClient.STATE_IDLE;
            mProgress = null;
            stopSelf();
        }
    }

    private int transfer(DownloadsDB db) throws IOException {
        NetworkInfo ni = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE;
        }
        if (ni.getType() == ConnectivityManager.TYPE_MOBILE && (db.getFlags() & FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            return wm != null && wm.isWifiEnabled() ? IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION
                    : IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION;
        }
        setState(IDownloaderClient.STATE_CONNECTING);
        List<DownloadsDB.DownloadInfo> downloads = db.getDownloads();
        long total = 0, done = 0, session = 0, lastReport = 0, start = SystemClock.uptimeMillis();
        for (DownloadsDB.DownloadInfo d : downloads) {
            if (d.mStatus == DownloadsDB.STATUS_SUCCESS && !Helpers.doesFileExist(this, d.mFileName, d.mTotalBytes, false)) {
                d.mStatus = DownloadsDB.STATUS_PENDING;
            }
            total += d.mTotalBytes;
            done += d.mStatus == DownloadsDB.STATUS_SUCCESS ? d.mTotalBytes : 0;
        }
        for (DownloadsDB.DownloadInfo d : downloads) {
            if (d.mStatus == DownloadsDB.STATUS_SUCCESS) {
                continue;
            }
            File f = new File(Helpers.generateSaveFileName(this, d.mFileName));
            f.getParentFile().mkdirs();
            long have = f.length() > d.mTotalBytes ? 0 : f.length();
            if (have < d.mTotalBytes || have == 0) {
                HttpURLConnection con = (HttpURLConnection) new URL(d.mUrl).openConnection();
                if (have > 0) {
                    con.setRequestProperty("Range", "bytes=" + have + "-");
                }
                int code = con.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    have = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    con.disconnect();
                    return IDownloaderClient.STATE_FAILED_FETCHING_URL;
                }
                done += have;
                setState(IDownloaderClient.STATE_DOWNLOADING);
                InputStream in = con.getInputStream();
                OutputStream out = new FileOutputStream(f, have > 0);
                try {
                    byte[] buf = new byte[16384];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        have += n;
                        done += n;
                        session += n;
                        long now = SystemClock.uptimeMillis();
                        if (now - lastReport >= 250 || have == d.mTotalBytes) {
                            lastReport = now;
                            db.updateDownload(d.mIndex, have, DownloadsDB.STATUS_PENDING);
                            float bytesPerMs = session / (float) Math.max(1, now - start);
                            mProgress = new DownloadProgressInfo(total, done, (long) ((total - done) / bytesPerMs), bytesPerMs * 1000 / 1024);
                            if (total > 0) {
                                send(DownloaderClientMarshaller.progressMessage(mProgress));
                            }
                        }
                        if (mPaused) {
                            db.updateDownload(d.mIndex, have, DownloadsDB.STATUS_PENDING);
                            return IDownloaderClient.STATE_PAUSED_BY_REQUEST;
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                    con.disconnect();
                }
                if (have != d.mTotalBytes) {
                    db.updateDownload(d.mIndex, have, DownloadsDB.STATUS_PENDING);
                    throw new IOException("Size mismatch: " + f);
                }
            } else {
                done += have;
            }
            db.updateDownload(d.mIndex, have, DownloadsDB.STATUS_SUCCESS);
        }
        db.updateMetadata(db.getLastCheckedVersionCode(), DownloadsDB.STATUS_SUCCESS);
        return IDownloaderClient.STATE_COMPLETED;
    }
}
