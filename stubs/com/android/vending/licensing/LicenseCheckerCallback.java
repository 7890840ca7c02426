/* Stand-in for the licence-server library (com.android.vending.licensing), written for this project: it always refuses. */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(String signedData, String signature);

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    enum ApplicationErrorCode {
    }
}
