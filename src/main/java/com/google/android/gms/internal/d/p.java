/*
 * Empty final class that implements com.google.android.gms.games.multiplayer.realtime.a and adds
 * no members.
 */
package com.google.android.gms.internal.d;

public final class p implements com.google.android.gms.games.multiplayer.realtime.a {
}
