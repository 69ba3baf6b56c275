/*
 * Stand-in for Play services' Status: the status a finished API call ends with. It is itself a
 * Result, for calls that answer with nothing but their status.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
    /**
     * The code is dropped; Play services' Status keeps it for getStatusCode and isSuccess.
     */
    public Status(int code) {
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
