/* Stand-in for the licence-server library (com.android.vending.licensing), written for this project: it always refuses. */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String publicKey, long nonce) {
    }

    /** No server is reachable here, so the answer is always a refusal, delivered later on the main looper. */
    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.dontAllow();
            }
        });
    }
}
