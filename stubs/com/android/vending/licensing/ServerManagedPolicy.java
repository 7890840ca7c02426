/* Stand-in for the licence-server library (com.android.vending.licensing), written for this project: it always refuses. */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
