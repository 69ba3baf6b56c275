/*
 * Stand-in for Play services' Api: names one service a GoogleApiClient can connect to and builds
 * that service's client (an AnyClient) from the context and the options given to addApi.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public final class Api {
    /** Options handed to addApi together with the Api. */
    public interface ApiOptions {
    }

    /** The connected client of one service; it is dropped when the GoogleApiClient disconnects. */
    public interface AnyClient {
        void disconnect();
    }

    /** Makes the service's client when the GoogleApiClient connects. */
    public interface ClientBuilder {
        AnyClient build(Context context, ApiOptions options);
    }

    private final ClientBuilder builder;

    public Api(String name, ClientBuilder builder) {
        this.builder = builder;
    }

    AnyClient buildClient(Context context, ApiOptions options) {
        return builder.build(context, options);
    }
}
