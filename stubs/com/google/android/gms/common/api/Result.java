/*
 * Stand-in for Play services' Result: what a finished API call hands back, read through its
 * status.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
