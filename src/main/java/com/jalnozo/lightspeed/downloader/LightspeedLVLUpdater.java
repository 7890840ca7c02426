package com.jalnozo.lightspeed.downloader;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Runs the licence check with an expansion-file policy. When access is allowed it stores the expansion files the
 * policy names, then the extra files, in DownloadsDB and marks this version as checked before passing the answer on.
 */
public class LightspeedLVLUpdater {

    private final Activity mActivity;
    private final String mPublicKey;
    private final byte[] mSalt;
    private final ExtraExpansionFile[] mExtraFiles;
    private final LicenseCheckerCallback mCallback;

    public LightspeedLVLUpdater(Activity activity, String publicKey, byte[] salt, ExtraExpansionFile[] extraFiles,
                                LicenseCheckerCallback callback) {
        mActivity = activity;
        mPublicKey = publicKey;
        mSalt = salt;
        mExtraFiles = extraFiles;
        mCallback = callback;
    }

    public void update() {
        String deviceId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        final APKExpansionPolicy policy = new APKExpansionPolicy(mActivity,
                new AESObfuscator(mSalt, mActivity.getPackageName(), deviceId));
        new LicenseChecker(mActivity, policy, mPublicKey).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                int versionCode;
                try {
                    versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
                } catch (Exception e) {
                    mCallback.applicationError(ERROR_INVALID_PACKAGE_NAME);
                    return;
                }
                DownloadsDB db = DownloadsDB.getDB(mActivity);
                int index = 0;
                for (; index < policy.getExpansionURLCount(); index++) {
                    store(db, index, policy.getExpansionURL(index), policy.getExpansionFileName(index),
                            policy.getExpansionFileSize(index));
                }
                if (mExtraFiles != null) {
                    for (ExtraExpansionFile eef : mExtraFiles) {
                        store(db, index++, eef.getUrl(), eef.getFileName(), eef.getFileSize());
                    }
                }
                db.updateMetadata(versionCode, DownloadsDB.STATUS_PENDING);
                mCallback.allow(reason);
            }

            @Override
            public void dontAllow(int reason) {
                mCallback.dontAllow(reason);
            }

            @Override
            public void applicationError(int errorCode) {
                mCallback.applicationError(errorCode);
            }
        });
    }

    /**
     * A file already on disk with the expected size is stored as finished, so it is not fetched again.
     */
    private void store(DownloadsDB db, int index, String url, String fileName, long fileSize) {
        boolean present = Helpers.doesFileExist(mActivity, fileName, fileSize, false);
        db.updateDownload(index, url, fileName, fileSize, present ? fileSize : 0,
                present ? DownloadsDB.STATUS_SUCCESS : DownloadsDB.STATUS_PENDING);
    }
}
