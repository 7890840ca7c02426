/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.multiplayer.realtime;

// The project sends no messages; the type is only named by its listener.
public final class RealTimeMessage {
    private RealTimeMessage() {
    }
}
