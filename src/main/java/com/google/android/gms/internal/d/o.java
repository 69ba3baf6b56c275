/*
 * Empty final class that implements com.google.android.gms.games.snapshot.b and adds no members.
 */
package com.google.android.gms.internal.d;

public final class o implements com.google.android.gms.games.snapshot.b {
}
