/*
 * Video calls go to the object Games.a returns for the client: the capture overlay intent comes
 * from g() and the capture-support check from i().
 */
package com.google.android.gms.internal.d;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public final class t implements com.google.android.gms.games.video.Videos {
    @Override
    public final Intent getCaptureOverlayIntent(GoogleApiClient apiClient) {
        return Games.a(apiClient).g();
    }

    @Override
    public final boolean isCaptureSupported(GoogleApiClient apiClient) {
        return Games.a(apiClient).i();
    }
}
