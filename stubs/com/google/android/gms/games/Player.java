/*
 * Stand-in for Play Games' Player: the signed-in player as the games client describes it.
 */
package com.google.android.gms.games;

public interface Player {
    /**
     * Play Games' Player also has getPlayerId and more.
     */
    String getDisplayName();
}
