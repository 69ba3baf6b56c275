/*
 * Prepares the process before any activity runs. Native libraries load in the static block when
 * the class is initialized. Multidex is installed as the base context attaches, and the support
 * SDK modules are set up in onCreate.
 */
package com.privera.android.horque;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.privera.android.horque.modules.HelpshiftBridge;
import com.privera.android.horque.modules.NoOpSdkModule;

public class HorqueApplication extends Application
{
    static {
        // created before the native libraries are loaded
        new DefaultConfig();
        // A missing MGD library is tolerated, but if fmod, fmodstudio or horque fails to load,
        // class initialization fails.
        try {
            System.loadLibrary("MGD");
        } catch (UnsatisfiedLinkError e) {
            // the MGD library is optional
        }
        System.loadLibrary("fmod");
        System.loadLibrary("fmodstudio");
        System.loadLibrary("horque");
    }

    /**
     * Make sure Multidex environment is prepared
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Installing multidex here, before onCreate, lets classes in secondary dex files be found
        // by the code that runs next.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        HelpshiftBridge.installHelpshift(this);
        NoOpSdkModule.installSdk(this);
    }
}
