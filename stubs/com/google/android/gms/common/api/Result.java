/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.common.api;

// Base of every result: its status, and release() for results that hold a buffer.
public class Result {
    private final Status mStatus;

    public Result(int statusCode) {
        mStatus = new Status(statusCode);
    }

    public Status getStatus() {
        return mStatus;
    }

    public void release() {
    }
}
