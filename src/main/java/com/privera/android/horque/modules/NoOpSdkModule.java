/*
 * Offers an install hook and an activity onCreate, both with empty bodies, so calling either one
 * changes no state.
 */
package com.privera.android.horque.modules;

import android.os.Bundle;

import com.privera.android.horque.BaseModule;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueApplication;

/**
 * Blank no-op SDK module
 */
public class NoOpSdkModule extends BaseModule
{
    public static void installSdk(HorqueApplication application) {}

    @Override
    public void onCreate(HorqueActivity activity, Bundle savedInstanceState) {}
}
