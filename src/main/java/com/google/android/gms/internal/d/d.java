/*
 * Builds the client settings for the Games API from the Games.GamesOptions it was given.
 */
package com.google.android.gms.internal.d;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.games.Games;

/**
 * Games API entry point built on GoogleApi with Games.GamesOptions options.
 */
public class d extends GoogleApi<Games.GamesOptions> {
    @Override
    protected ClientSettings.Builder createClientSettingsBuilder() {
        ClientSettings.Builder clientSettingsBuilder = super.createClientSettingsBuilder();
        // If there are no options, or their k field is null, the superclass builder is returned
        // unchanged.
        if (getApiOptions() == null || ((Games.GamesOptions) getApiOptions()).k == null) {
            return clientSettingsBuilder;
        }
        // Otherwise k becomes the real client package name on the builder.
        return clientSettingsBuilder.setRealClientPackageName(((Games.GamesOptions) getApiOptions()).k);
    }

    protected d() {
        // Every superclass argument is passed as null: activity, Api, options and settings.
        super((Activity) null, (Api<Games.GamesOptions>) null, (Games.GamesOptions) null, (GoogleApi.Settings) null);
    }
}
