/*
 * Empty final class that implements com.google.android.gms.games.event.a and adds no members.
 */
package com.google.android.gms.internal.d;

public final class f implements com.google.android.gms.games.event.a {
}
