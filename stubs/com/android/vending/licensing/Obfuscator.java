/* Stand-in for the licence-server library (com.android.vending.licensing), written for this project: it always refuses. */
package com.android.vending.licensing;

public interface Obfuscator {
}
