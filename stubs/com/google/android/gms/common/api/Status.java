/*
 * Stand-in for Play services' Status: the status code of a finished API call (0 is success). It
 * is itself a Result, for calls that answer with nothing but their status.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public int getStatusCode() {
        return code;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + code + "}";
    }
}
