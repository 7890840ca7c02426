/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
