/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

// Achievements exist once touched. An incremental one unlocks at the step total in system property
// gms.stub.achievement.steps (default 1000).
public final class Achievements {
    public static final class LoadAchievementsResult extends Result {
        private final AchievementBuffer mBuffer;

        LoadAchievementsResult(AchievementBuffer buffer) {
            super(GamesStatusCodes.STATUS_OK);
            mBuffer = buffer;
        }

        public AchievementBuffer getAchievements() {
            return mBuffer;
        }

        @Override
        public void release() {
            mBuffer.release();
        }
    }

    private final Map<String, Achievement> mAll = new LinkedHashMap<String, Achievement>();

    // A lower state value is further on, so a state never goes back.
    private synchronized void update(GoogleApiClient client, String id, int state, int steps) {
        client.checkConnected();
        Achievement old = mAll.get(id);
        int total = Integer.getInteger("gms.stub.achievement.steps", 1000);
        if (old != null) {
            state = Math.min(state, old.mState);
            steps += old.mSteps;
        }
        steps = Math.min(steps, total);
        mAll.put(id, new Achievement(id, steps >= total ? Achievement.STATE_UNLOCKED : state, steps));
    }

    public void unlock(GoogleApiClient client, String id) {
        update(client, id, Achievement.STATE_UNLOCKED, 0);
    }

    public void reveal(GoogleApiClient client, String id) {
        update(client, id, Achievement.STATE_REVEALED, 0);
    }

    public void increment(GoogleApiClient client, String id, int steps) {
        update(client, id, Achievement.STATE_HIDDEN, steps);
    }

    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        client.checkConnected();
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new AchievementBuffer(new ArrayList<Achievement>(mAll.values()))));
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        client.checkConnected();
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }
}
