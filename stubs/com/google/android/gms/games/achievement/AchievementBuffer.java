/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class AchievementBuffer extends DataBuffer<Achievement> {
    AchievementBuffer(List<Achievement> items) {
        super(items);
    }
}
