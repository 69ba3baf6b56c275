/*
 * Empty final class that implements com.google.android.gms.games.multiplayer.b and adds no
 * members.
 */
package com.google.android.gms.internal.d;

public final class l implements com.google.android.gms.games.multiplayer.b {
}
