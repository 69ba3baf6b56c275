/*
 * Stand-in for the Helpshift SDK's Core: init takes the support API, install checks that the three
 * credentials are present (InstallException otherwise) and hands them and the config to the
 * stand-in's backend (HelpshiftInstance). Nothing is sent anywhere.
 */
package com.helpshift;

import android.app.Application;
import android.text.TextUtils;

import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;
import com.helpshift.util.HelpshiftInstance;

import java.util.Map;

public final class Core {

    private Core() {}

    /**
     * Does nothing here; in the Helpshift SDK, init registers the given API and must come before
     * install.
     */
    public static void init(Support provider) {
    }

    public static void install(Application application, String apiKey, String domainName, String appId,
                               Map<String, Object> config) throws InstallException {
        HelpshiftInstance.getInstance().uninstall();
        if (TextUtils.isEmpty(apiKey)) {
            throw new InstallException("apiKey is missing");
        }
        if (TextUtils.isEmpty(domainName)) {
            throw new InstallException("domainName is missing");
        }
        if (TextUtils.isEmpty(appId)) {
            throw new InstallException("appId is missing");
        }
        HelpshiftInstance.getInstance().install(application, apiKey, domainName, appId, config);
    }
}
