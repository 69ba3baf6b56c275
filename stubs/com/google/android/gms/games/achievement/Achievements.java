/*
 * Stand-in for Play Games' Achievements interface, implemented by com.google.android.gms.internal.d.x:
 * getAchievementsIntent is the achievements screen, unlock unlocks one achievement.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;

public interface Achievements {
    interface UpdateAchievementResult extends Result {
    }

    Intent getAchievementsIntent(GoogleApiClient apiClient);

    void unlock(GoogleApiClient apiClient, String achievementId);
}
