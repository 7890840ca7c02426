package com.velvaro.BorderlandsTPS;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.jalnozo.lightspeed.downloader.ExtraExpansionFile;
import com.jalnozo.lightspeed.downloader.LightspeedDownloaderActivity;

/**
 * The game's launcher: checks the expansion files, downloads them if needed, then starts UE3JavaApp.
 */
public class DownloaderActivity extends LightspeedDownloaderActivity {

    private static final String TAG = "BLTPS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startDownloader(getExtraExpansionFiles());
    }

    @Override
    public void debugLog(String message) {
        Log.d(TAG, message);
    }

    @Override
    public int getImageResource() {
        return R.drawable.logo;
    }

    @Override
    public int getLeanbackIcon() {
        return R.drawable.icon;
    }

    @Override
    public ExtraExpansionFile[] getExtraExpansionFiles() {
        return null;
    }

    @Override
    public String getPublicKey() {
        return getString(R.string.downloader_public_key);
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return UE3JavaApp.class;
    }
}
