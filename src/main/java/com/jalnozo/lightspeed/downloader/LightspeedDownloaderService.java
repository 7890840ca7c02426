/*
 * Specializes the library DownloaderService by naming LightspeedDownloaderAlarmReceiver as its
 * alarm receiver and by supplying a leanback icon taken from a static field set before the service
 * starts.
 */
package com.jalnozo.lightspeed.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class LightspeedDownloaderService extends DownloaderService {

    /**
     * Stays 0 unless setLeanbackIconResourceId ran first; startDownloader sets it before starting
     * the service.
     */
    private static int leanbackIcon = 0; // Needs to be set prior to starting the service

    static void setLeanbackIconResourceId (int leanbackIcon) {
        LightspeedDownloaderService.leanbackIcon = leanbackIcon;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // Points the base service at LightspeedDownloaderAlarmReceiver, which restarts the service
        // when its alarm broadcast arrives.
        return LightspeedDownloaderAlarmReceiver.class.getName();
    }

    @Override
    public int getLeanbackIcon() {
        return LightspeedDownloaderService.leanbackIcon;
    }
}
