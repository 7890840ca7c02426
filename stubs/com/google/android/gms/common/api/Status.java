/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.common.api;

public final class Status {
    private final int mCode;

    public Status(int code) {
        mCode = code;
    }

    public int getStatusCode() {
        return mCode;
    }

    public boolean isSuccess() {
        return mCode == 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mCode + "}";
    }
}
