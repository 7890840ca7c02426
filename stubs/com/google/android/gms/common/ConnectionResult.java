/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int CANCELED = 13;

    private final int mCode;

    public ConnectionResult(int code) {
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }

    public boolean hasResolution() {
        return mCode == SIGN_IN_REQUIRED || mCode == RESOLUTION_REQUIRED;
    }

    // The resolution is an activity started for a result; RESULT_OK from it means "connect again".
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution())
            throw new IntentSender.SendIntentException("no resolution for " + mCode);
        activity.startActivityForResult(new Intent("com.google.android.gms.common.RESOLVE_CONNECTION").putExtra("errorCode", mCode), requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mCode + ", hasResolution=" + hasResolution() + "}";
    }
}
