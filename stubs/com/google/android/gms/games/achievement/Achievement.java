/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.achievement;

public final class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    final String mId;
    final int mState;
    final int mSteps;

    Achievement(String id, int state, int steps) {
        mId = id;
        mState = state;
        mSteps = steps;
    }

    public String getAchievementId() {
        return mId;
    }

    public int getState() {
        return mState;
    }

    public int getCurrentSteps() {
        return mSteps;
    }

    @Override
    public String toString() {
        return mId + ":" + mState + ":" + mSteps;
    }
}
