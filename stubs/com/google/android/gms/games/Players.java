/*
 * Stand-in for Play Games' Players interface, implemented by com.google.android.gms.internal.d.m:
 * getCurrentPlayerId is the current player's id, getCurrentPlayer the player.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players {
    String getCurrentPlayerId(GoogleApiClient apiClient);

    Player getCurrentPlayer(GoogleApiClient apiClient);
}
