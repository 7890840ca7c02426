/* Stand-in for the expansion downloader library: a small in-process replacement for this project (not the real library). */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;

import java.io.File;

/** Client side: the stub that receives the service's state and progress messages, and the service start. */
public class DownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;

    public static Message progressMessage(DownloadProgressInfo p) {
        Message m = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
        Bundle b = m.getData();
        b.putLong("total", p.mOverallTotal);
        b.putLong("progress", p.mOverallProgress);
        b.putLong("remaining", p.mTimeRemaining);
        b.putFloat("speed", p.mCurrentSpeed);
        return m;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
        return new IStub() {
            private boolean mBound;
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message m) {
                    if (m.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        client.onDownloadStateChanged(m.arg1);
                    } else if (m.what == MSG_ONDOWNLOADPROGRESS) {
                        Bundle b = m.getData();
                        client.onDownloadProgress(new DownloadProgressInfo(b.getLong("total"), b.getLong("progress"),
                                b.getLong("remaining"), b.getFloat("speed")));
                    }
                }
            });
            private final ServiceConnection mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    if (binder != null) {
                        client.onServiceConnected(new Messenger(binder));
                    }
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            };

            public Messenger getMessenger() {
                return mMessenger;
            }

            public void connect(Context c) {
                if (!mBound) {
                    mBound = c.bindService(new Intent(c, downloaderService), mConnection, Context.BIND_AUTO_CREATE);
                }
            }

            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }

    /**
     * No download when the main file exists, nothing was reset and every stored download is complete with its file
     * in place; otherwise a download if the licence check ran for this version, else the licence check first.
     */
    public static int getDownloadRequiredStatus(Context c) throws PackageManager.NameNotFoundException {
        int versionCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        DownloadsDB db = DownloadsDB.getDB(c);
        boolean required = db.getStatus() == -1 || !new File(Helpers.getOriginalSaveFilePath(c)).exists();
        for (DownloadsDB.DownloadInfo d : db.getDownloads()) {
            required |= d.mStatus != DownloadsDB.STATUS_SUCCESS || !Helpers.doesFileExist(c, d.mFileName, d.mTotalBytes, false);
        }
        if (!required) {
            return NO_DOWNLOAD_REQUIRED;
        }
        return db.getLastCheckedVersionCode() == versionCode ? DOWNLOAD_REQUIRED : LVL_CHECK_REQUIRED;
    }

    public static void startDownloadService(Context c, PendingIntent notificationClient, String packageName, String className) {
        c.startService(new Intent().setClassName(packageName, className)
                .putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient));
    }
}
