/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.multiplayer;

public final class Multiplayer {
    public static final String EXTRA_INVITATION = "invitation";
}
