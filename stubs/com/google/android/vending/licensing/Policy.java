/* Stand-in for the licence-server library (com.google.android.vending.licensing), written for this project: it always refuses. */
package com.google.android.vending.licensing;

public interface Policy {

    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
