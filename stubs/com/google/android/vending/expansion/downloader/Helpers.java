/* Stand-in for the expansion downloader library: a small in-process replacement for this project (not the real library). */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import com.jalnozo.lightspeed.downloader.R;

import java.io.File;
import java.util.Locale;

public class Helpers {

    /** Optional folder under the save folder. */
    public static String obbSubDir;
    private static File[] sPaths;

    public static void initPaths(File[] paths) {
        sPaths = paths;
    }

    /** Nothing to record: getSaveFilePath tells extra files from main and patch files by name alone. */
    public static void addExtraExpansionFile(String fileName) {
    }

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /**
     * Folder of a file: main and patch files go to the app's OBB folder, other files (and all of them when there is
     * no OBB folder) to the first folder given to initPaths, else the app's external files folder.
     */
    public static String getSaveFilePath(Context c, String fileName) {
        File dir = fileName.startsWith("main.") || fileName.startsWith("patch.") ? c.getObbDir() : null;
        if (dir == null) {
            dir = sPaths != null && sPaths.length > 0 && sPaths[0] != null ? sPaths[0] : c.getExternalFilesDir(null);
        }
        return (obbSubDir == null ? dir : new File(dir, obbSubDir)).getPath();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return new File(getSaveFilePath(c, fileName), fileName).getPath();
    }

    /** Full path of the main expansion file of the installed version. */
    public static String getOriginalSaveFilePath(Context c) {
        int versionCode = 0;
        try {
            versionCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return generateSaveFileName(c, getExpansionAPKFileName(c, true, versionCode));
    }

    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File f = new File(generateSaveFileName(c, fileName));
        if (f.exists()) {
            if (f.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                f.delete();
            }
        }
        return false;
    }

    public static String getSpeedString(float kilobytesPerSecond) {
        return String.format(Locale.US, "%.2f", kilobytesPerSecond);
    }

    public static String getTimeRemaining(long ms) {
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    public static String getDownloadProgressString(long progress, long total) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", progress / 1048576f, total / 1048576f);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE: return R.string.state_idle;
            case IDownloaderClient.STATE_CONNECTING: return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING: return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED: return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE: return R.string.state_paused_network_unavailable;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_wifi_disabled;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_need_cellular;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL: return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED: return R.string.state_failed;
            default: return R.string.state_unknown;
        }
    }

    public static String getAppName(Context c) {
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
