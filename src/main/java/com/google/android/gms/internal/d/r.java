package com.google.android.gms.internal.d;

public final class r implements com.google.android.gms.games.multiplayer.turnbased.c {
}
