/*
 * Restarts LightspeedDownloaderService when a broadcast arrives, reusing the pending intent
 * carried in the DownloaderService.EXTRA_PENDING_INTENT extra. Any exception is printed and
 * swallowed, so a failed restart does not crash the receiver.
 */
package com.jalnozo.lightspeed.downloader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Lightspeed Downloader alarm receiver
 */
public class LightspeedDownloaderAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String packageName = context.getPackageName();
            String className = LightspeedDownloaderService.class.getName();
            DownloaderClientMarshaller.startDownloadService(context, intent.<PendingIntent>getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT), packageName, className);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
