/* Stand-in for the licence-server library (com.google.android.vending.licensing), written for this project: it always refuses. */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
