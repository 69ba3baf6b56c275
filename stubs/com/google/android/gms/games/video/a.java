/*
 * Stand-in for Play Games' Videos interface (obfuscated name a), implemented by the first
 * commit's com.google.android.gms.internal.d.t: a is the video capture screen, b whether video
 * capture is supported.
 */
package com.google.android.gms.games.video;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface a {
    Intent a(GoogleApiClient apiClient);

    boolean b(GoogleApiClient apiClient);
}
