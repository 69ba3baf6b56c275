/*
 * Stand-in for Play services' Scope: one OAuth scope a GoogleApiClient asks for, named by its URI.
 */
package com.google.android.gms.common.api;

public final class Scope {
    /**
     * The URI is dropped; Play services' Scope returns it from getScopeUri.
     */
    public Scope(String uri) {
    }
}
