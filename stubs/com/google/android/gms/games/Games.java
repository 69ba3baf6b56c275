/*
 * Stand-in for Play Games' Games entry point. The first commit's code calls it under two names,
 * Games and the obfuscated a_2; a_2 only extends this class, so both names reach the same
 * members: e is the Games Api and b its scope, a the options (a.b() gives the builder, its a()
 * builds them), c the base of the queued games calls, a(client) / a(client, required) the
 * connected games client. Achievements, Leaderboards, Videos and Players are the first commit's
 * com.google.android.gms.internal.d.x, j, t and m, typed by the interfaces they implement.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.games.internal.v;

public class Games {
    public static final Api e = new Api("Games.API", new Api.ClientBuilder() {
        @Override
        public Api.AnyClient build(android.content.Context context, Api.ApiOptions options) {
            return new v(context);
        }
    });

    public static final Scope b = new Scope("https://www.googleapis.com/auth/games");

    public static final com.google.android.gms.games.achievement.a Achievements = new com.google.android.gms.internal.d.x();
    public static final com.google.android.gms.games.a.a Leaderboards = new com.google.android.gms.internal.d.j();
    public static final com.google.android.gms.games.video.a Videos = new com.google.android.gms.internal.d.t();
    public static final g Players = new com.google.android.gms.internal.d.m();

    Games() {
    }

    /** Options of the Games Api. */
    public static final class a implements Api.ApiOptions {
        private a() {
        }

        public static Builder b() {
            return new Builder();
        }

        public static final class Builder {
            private Builder() {
            }

            public a a() {
                return new a();
            }
        }
    }

    /** Base of the queued games calls; the call runs on the client it is handed to by execute. */
    public abstract static class c extends BaseImplementation.ApiMethodImpl {
        public c(GoogleApiClient client) {
            super(e);
        }
    }

    /** The connected games client; throws when the api client is not connected. */
    public static v a(GoogleApiClient client) {
        return a(client, true);
    }

    /** The connected games client; when not connected, throws if required, else gives null. */
    public static v a(GoogleApiClient client, boolean required) {
        v games = (client != null && client.isConnected()) ? (v) client.getClient(e) : null;
        if (games == null && required) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return games;
    }
}
