/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    // Services missing (1), out of date (2) or disabled (3): the user can fix these.
    public boolean isUserResolvableError(int code) {
        return code >= 1 && code <= 3;
    }

    // The button starts the fix as an activity for a result; dismissing the dialog reports a cancel.
    public Dialog getErrorDialog(final Activity activity, final int code, final int requestCode, DialogInterface.OnCancelListener onCancel) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + code)
                .setOnCancelListener(onCancel)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivityForResult(
                        new Intent("com.google.android.gms.common.FIX_SERVICES").putExtra("errorCode", code), requestCode))
                .create();
    }
}
