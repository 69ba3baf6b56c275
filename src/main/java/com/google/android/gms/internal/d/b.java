/*
 * Wraps a Status as an achievement-update result; c creates one in createFailedResult, passing
 * itself and the failure status.
 */
package com.google.android.gms.internal.d;

import com.google.android.gms.common.api.Status;

final class b implements com.google.android.gms.games.achievement.Achievements.UpdateAchievementResult {
    private final c b;
    private final Status a;

    b(c owner, Status status) {
        this.b = owner;
        this.a = status;
    }

    @Override 
    public final Status getStatus() {
        return this.a;
    }
}
