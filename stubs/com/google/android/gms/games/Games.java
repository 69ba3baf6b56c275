/*
 * Stand-in for Play Games' Games entry point: API and its scope SCOPE_GAMES, GamesOptions (built
 * through builder()), c the base of the queued games calls, a(client) / a(client, required) the
 * connected games client. Achievements, Leaderboards, Videos and Players are
 * com.google.android.gms.internal.d.x, j, t and m, typed by the interfaces they implement.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.internal.v;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.video.Videos;

public class Games {
    public static final Api API = new Api("Games.API", new Api.ClientBuilder() {
        @Override
        public Api.AnyClient build(android.content.Context context, Api.ApiOptions options) {
            return new v(context);
        }
    });

    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Achievements Achievements = new com.google.android.gms.internal.d.x();
    public static final Leaderboards Leaderboards = new com.google.android.gms.internal.d.j();
    public static final Videos Videos = new com.google.android.gms.internal.d.t();
    public static final Players Players = new com.google.android.gms.internal.d.m();

    private Games() {
    }

    /** Options of the Games Api. */
    public static final class GamesOptions implements Api.ApiOptions {
        private GamesOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private Builder() {
            }

            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }

    /** Base of the queued games calls; the call runs on the client it is handed to by execute. */
    public abstract static class c extends BaseImplementation.ApiMethodImpl {
        public c(GoogleApiClient client) {
            super(API);
        }
    }

    /** The connected games client; throws when the api client is not connected. */
    public static v a(GoogleApiClient client) {
        return a(client, true);
    }

    /** The connected games client; when not connected, throws if required, else gives null. */
    public static v a(GoogleApiClient client, boolean required) {
        v games = (client != null && client.isConnected()) ? (v) client.getClient(API) : null;
        if (games == null && required) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return games;
    }
}
