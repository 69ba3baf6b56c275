/*
 * Empty final class that implements com.google.android.gms.games.e and adds no members.
 */
package com.google.android.gms.internal.d;

public final class k implements com.google.android.gms.games.e {
}
