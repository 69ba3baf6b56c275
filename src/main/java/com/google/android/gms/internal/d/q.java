/*
 * Empty final class that implements com.google.android.gms.games.stats.a and adds no members.
 */
package com.google.android.gms.internal.d;

public final class q implements com.google.android.gms.games.stats.a {
}
