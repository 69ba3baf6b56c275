/*
 * Stand-in for Play Games' Videos interface, implemented by com.google.android.gms.internal.d.t:
 * getCaptureOverlayIntent is the video capture screen, isCaptureSupported whether video capture is
 * supported.
 */
package com.google.android.gms.games.video;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Videos {
    Intent getCaptureOverlayIntent(GoogleApiClient apiClient);

    boolean isCaptureSupported(GoogleApiClient apiClient);
}
