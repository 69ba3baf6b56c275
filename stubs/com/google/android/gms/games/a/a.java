/*
 * Stand-in for Play Games' Leaderboards interface (obfuscated name a), implemented by the first
 * commit's com.google.android.gms.internal.d.j: a(client) is the screen of all leaderboards,
 * a(client, id) the screen of one, a(client, id, score) submits a score.
 */
package com.google.android.gms.games.a;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface a {
    Intent a(GoogleApiClient apiClient);

    Intent a(GoogleApiClient apiClient, String leaderboardId);

    void a(GoogleApiClient apiClient, String leaderboardId, long score);
}
