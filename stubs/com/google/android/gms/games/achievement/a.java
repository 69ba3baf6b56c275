/*
 * Stand-in for Play Games' Achievements interface (obfuscated name a), implemented by the first
 * commit's com.google.android.gms.internal.d.x: a(client) is the achievements screen,
 * a(client, id) unlocks one achievement. a_2 is the result of an achievement update.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;

public interface a {
    interface a_2 extends Result {
    }

    Intent a(GoogleApiClient apiClient);

    void a(GoogleApiClient apiClient, String achievementId);
}
