/*
 * Serves leaderboard requests through the object that Games.a returns for the client. The shorter
 * getLeaderboardIntent overloads fill in -1 for the time span and then for the collection before
 * calling the four-argument form. submitScore passes false to Games.a, skips the submission when
 * that returns null, and logs a failed remote call rather than rethrowing it.
 */
package com.google.android.gms.internal.d;

import android.content.Intent;
import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;

public final class j implements com.google.android.gms.games.leaderboard.Leaderboards {
    @Override
    public final Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
        return com.google.android.gms.games.Games.a(apiClient).d();
    }

    @Override
    public final Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId) {
        // For example, a call with only an id becomes (id, -1) here and then (id, -1, -1).
        return getLeaderboardIntent(apiClient, leaderboardId, -1);
    }

    public final Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId, int timeSpan) {
        return getLeaderboardIntent(apiClient, leaderboardId, timeSpan, -1);
    }

    public final Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId, int timeSpan, int collection) {
        return com.google.android.gms.games.Games.a(apiClient).a(leaderboardId, timeSpan, collection);
    }

    @Override
    public final void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
        // With no tag, the four-argument form is called with a null scoreTag.
        submitScore(apiClient, leaderboardId, score, null);
    }

    public final void submitScore(GoogleApiClient apiClient, String leaderboardId, long score, String scoreTag) {
        com.google.android.gms.games.internal.v gamesClient = com.google.android.gms.games.Games.a(apiClient, false);
        // A null client means the score is dropped without any error.
        if (gamesClient != null) {
            try {
                gamesClient.a(null, leaderboardId, score, scoreTag);
            } catch (RemoteException e) {
                // The RemoteException is logged and swallowed, so the caller gets no failure
                // signal.
                com.google.android.gms.games.internal.d.a("LeaderboardsImpl", "service died");
            }
        }
    }
}
