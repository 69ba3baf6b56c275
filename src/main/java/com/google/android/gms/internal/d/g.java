/*
 * Empty final class that implements com.google.android.gms.games.c and adds no members.
 */
package com.google.android.gms.internal.d;

public final class g implements com.google.android.gms.games.c {
}
