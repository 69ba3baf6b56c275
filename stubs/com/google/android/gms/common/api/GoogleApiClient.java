/*
 * Stand-in for Play services' GoogleApiClient: built with the Apis it is for (scopes are taken and
 * not used: there is no sign-in here); connect
 * builds each Api's client, disconnect drops them. execute runs a queued call on the connected
 * client of the call's Api, or ends it with a failed result when there is none.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.BaseImplementation;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleApiClient {
    /** Status code of a call made while the client is not connected. */
    private static final int SIGN_IN_REQUIRED = 4;
    /** Status code of a call whose service died. */
    private static final int INTERNAL_ERROR = 8;

    public static final class Builder {
        private final Context context;
        private final Map<Api, Api.ApiOptions> apis = new LinkedHashMap<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api, Api.ApiOptions options) {
            apis.put(api, options);
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis);
        }
    }

    private final Context context;
    private final Map<Api, Api.ApiOptions> apis;
    private final Map<Api, Api.AnyClient> clients = new LinkedHashMap<>();
    private boolean connected = false;

    private GoogleApiClient(Context context, Map<Api, Api.ApiOptions> apis) {
        this.context = context;
        this.apis = new LinkedHashMap<>(apis);
    }

    /**
     * Connects at once and calls no connection callbacks; Play services connects asynchronously
     * and reports through them.
     */
    public void connect() {
        if (connected) {
            return;
        }
        for (Map.Entry<Api, Api.ApiOptions> entry : apis.entrySet()) {
            clients.put(entry.getKey(), entry.getKey().buildClient(context, entry.getValue()));
        }
        connected = true;
    }

    public void disconnect() {
        for (Api.AnyClient client : clients.values()) {
            client.disconnect();
        }
        clients.clear();
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The connected client of the Api, or null while not connected or when the Api was not added. */
    public Api.AnyClient getClient(Api api) {
        return clients.get(api);
    }

    public <T extends BaseImplementation.ApiMethodImpl> T execute(T call) {
        Api.AnyClient client = clients.get(call.getApi());
        // Not connected ends the call with a failed result here; Play services' execute throws
        // IllegalStateException.
        if (client == null) {
            call.setResult(call.createFailedResult(new Status(SIGN_IN_REQUIRED)));
            return call;
        }
        try {
            call.doExecute(client);
        } catch (RemoteException e) {
            call.setResult(call.createFailedResult(new Status(INTERNAL_ERROR)));
        }
        return call;
    }
}
