/*
 * Empty final class that implements com.google.android.gms.games.multiplayer.a and adds no
 * members.
 */
package com.google.android.gms.internal.d;

public final class h implements com.google.android.gms.games.multiplayer.a {
}
