/*
 * Stand-in for Play Games' Games entry point under the obfuscated name a_2 that the first
 * commit's code uses; all its members are Games' (see Games).
 */
package com.google.android.gms.games;

public final class a_2 extends Games {
    private a_2() {
    }
}
