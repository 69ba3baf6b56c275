/*
 * Looks up player data from the object Games.a returns for the client: the id comes from b(true)
 * and the Player from b().
 */
package com.google.android.gms.internal.d;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Games;

public final class m implements com.google.android.gms.games.Players {
    @Override
    public final String getCurrentPlayerId(GoogleApiClient apiClient) {
        return Games.a(apiClient).b(true);
    }

    @Override
    public final Player getCurrentPlayer(GoogleApiClient apiClient) {
        return Games.a(apiClient).b();
    }
}
