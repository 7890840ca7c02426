/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games;

public final class Player {
    private final String mId;
    private final String mName;

    public Player(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getPlayerId() {
        return mId;
    }

    public String getDisplayName() {
        return mName;
    }

    @Override
    public String toString() {
        return mId + "(" + mName + ")";
    }
}
