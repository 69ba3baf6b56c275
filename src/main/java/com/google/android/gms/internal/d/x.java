/*
 * Achievement calls: the intent comes from e() on the object Games.a returns, and unlock queues a
 * y call through api.execute.
 */
package com.google.android.gms.internal.d;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class x implements com.google.android.gms.games.achievement.Achievements {
    @Override
    public final Intent getAchievementsIntent(GoogleApiClient api) {
        return com.google.android.gms.games.Games.a(api).e();
    }

    @Override
    public final void unlock(GoogleApiClient api, String achievementId) {
        // achievementId is passed twice, as the name kept by c and as the id y sends.
        api.execute(new y(this, achievementId, api, achievementId));
    }
}
