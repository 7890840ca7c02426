/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public final class Participant {
    public static final int STATUS_INVITED = 1;
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_DECLINED = 3;

    private final String mId;
    private final Player mPlayer;
    private final int mStatus;

    public Participant(String id, Player player, int status) {
        mId = id;
        mPlayer = player;
        mStatus = status;
    }

    public String getParticipantId() {
        return mId;
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public String getDisplayName() {
        return mPlayer.getDisplayName();
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return mId + ":" + mPlayer + ":" + mStatus;
    }
}
