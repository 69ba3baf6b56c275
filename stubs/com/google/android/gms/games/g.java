/*
 * Stand-in for Play Games' Players interface (obfuscated name g), implemented by the first
 * commit's com.google.android.gms.internal.d.m: a is the current player's id, b the player.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface g {
    String a(GoogleApiClient apiClient);

    Player b(GoogleApiClient apiClient);
}
