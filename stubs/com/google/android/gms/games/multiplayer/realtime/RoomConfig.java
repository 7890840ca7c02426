/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.multiplayer.realtime;

import java.util.ArrayList;
import java.util.List;

public final class RoomConfig {
    private final Builder mB;

    private RoomConfig(Builder b) {
        mB = b;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    public RoomUpdateListener getRoomUpdateListener() {
        return mB.mUpdate;
    }

    public RoomStatusUpdateListener getRoomStatusUpdateListener() {
        return mB.mStatus;
    }

    public List<String> getInvitedPlayerIds() {
        return new ArrayList<String>(mB.mInvited);
    }

    public int getVariant() {
        return mB.mVariant;
    }

    public static final class Builder {
        final RoomUpdateListener mUpdate;
        RoomStatusUpdateListener mStatus;
        final List<String> mInvited = new ArrayList<String>();
        int mVariant = -1;

        Builder(RoomUpdateListener listener) {
            mUpdate = listener;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            mStatus = listener;
            return this;
        }

        // No messages are sent, so the listener is not kept.
        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            return this;
        }

        public Builder addPlayersToInvite(List<String> playerIds) {
            mInvited.addAll(playerIds);
            return this;
        }

        public Builder setVariant(int variant) {
            mVariant = variant;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}
