/*
 * Stand-in for the IronSource SDK's IntegrationHelper, which checks the app's mediation adapters
 * and logs what it finds. No ad network adapters are here; it logs the app it checked and that
 * none were found.
 */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper
{
	public static void validateIntegration(Activity activity)
	{
		Log.i("IntegrationHelper", "Verifying integration of " + activity.getPackageName() + ": no mediation adapters");
	}
}
