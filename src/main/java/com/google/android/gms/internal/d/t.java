package com.google.android.gms.internal.d;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.a_2;

/**
 * Video calls forwarded directly to the games client.
 */
public final class t implements com.google.android.gms.games.video.a {
    @Override
    public final Intent a(GoogleApiClient apiClient) {
        return a_2.a(apiClient).g();
    }

    @Override
    public final boolean b(GoogleApiClient apiClient) {
        return a_2.a(apiClient).i();
    }
}
