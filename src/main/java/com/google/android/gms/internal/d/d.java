package com.google.android.gms.internal.d;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.games.a_2;

/**
 * Games API entry point built on GoogleApi with a_2.a options.
 */
public class d extends GoogleApi<a_2.a> {
    @Override
    protected ClientSettings.Builder createClientSettingsBuilder() {
        ClientSettings.Builder clientSettingsBuilder = super.createClientSettingsBuilder();
        // Options or their k field may be absent; the default builder is then returned unchanged.
        if (getApiOptions() == null || ((a_2.a) getApiOptions()).k == null) {
            return clientSettingsBuilder;
        }
        return clientSettingsBuilder.setRealClientPackageName(((a_2.a) getApiOptions()).k);
    }

    protected d() {
        // Every argument is null, so this instance has no activity, API or options to build from.
        super((Activity) null, (Api<a_2.a>) null, (a_2.a) null, (GoogleApi.Settings) null);
    }
}
