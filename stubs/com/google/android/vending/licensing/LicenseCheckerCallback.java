/* Stand-in for the licence-server library (com.google.android.vending.licensing), written for this project: it always refuses. */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    int ERROR_INVALID_PACKAGE_NAME = 1;

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
