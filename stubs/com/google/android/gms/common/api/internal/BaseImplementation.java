/*
 * Stand-in for Play services' BaseImplementation: the queued API call that GoogleApiClient.execute
 * runs against the connected client of its Api, and the holder a call's result is delivered to
 * (nothing waits on a result here, so it is dropped).
 */
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class BaseImplementation {
    private BaseImplementation() {
    }

    /** Receives the result of a call. */
    public interface ResultHolder {
        void setResult(Result result);
    }

    /**
     * One call for one Api. doExecute runs it on the connected client; when it cannot run (the
     * client is not connected, or the service died) the call ends with createFailedResult.
     */
    public abstract static class ApiMethodImpl implements ResultHolder {
        private final Api api;

        protected ApiMethodImpl(Api api) {
            this.api = api;
        }

        public final Api getApi() {
            return api;
        }

        public abstract void doExecute(Api.AnyClient client) throws RemoteException;

        public abstract Result createFailedResult(Status status);

        /**
         * Drops the result; in Play services it reaches await and any set ResultCallback.
         */
        @Override
        public final void setResult(Result result) {
        }
    }
}
