/*
 * Stand-in for Play Games' Leaderboards interface, implemented by com.google.android.gms.internal.d.j:
 * getAllLeaderboardsIntent is the screen of all leaderboards, getLeaderboardIntent the screen of one,
 * submitScore submits a score.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Leaderboards {
    Intent getAllLeaderboardsIntent(GoogleApiClient apiClient);

    Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId);

    void submitScore(GoogleApiClient apiClient, String leaderboardId, long score);
}
