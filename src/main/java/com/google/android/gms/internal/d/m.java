package com.google.android.gms.internal.d;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.a_2;

/**
 * Player calls forwarded to the games client from the API client.
 */
public final class m implements com.google.android.gms.games.g {
    @Override
    public final String a(GoogleApiClient apiClient) {
        // Passes true to b on the client to get the current player id string.
        return a_2.a(apiClient).b(true);
    }

    @Override
    public final Player b(GoogleApiClient apiClient) {
        return a_2.a(apiClient).b();
    }
}
