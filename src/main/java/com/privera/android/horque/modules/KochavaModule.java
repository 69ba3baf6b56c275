/*
 * Connects the activity's native message channel to the Kochava tracker. onCreate configures the
 * tracker with intelligent consent management and registers this object as the consent listener.
 * Native code can ask to grant consent or to read the device id. After consent has been granted
 * once, every later consent status change grants it again.
 */
package com.privera.android.horque.modules;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privera.android.horque.ActivityCallback;
import com.privera.android.horque.DefaultConfig;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.NativeBindings;
import com.kochava.base.ConsentStatusChangeListener;
import com.kochava.base.ReferralReceiver;
import com.kochava.base.Tracker;

public class KochavaModule implements ActivityCallback, ConsentStatusChangeListener
{
    private HorqueActivity activity = null;
	/**
	 * Becomes true after the first grantUserConsent and stays true. It drives the re-grant in
	 * onConsentStatusChange.
	 */
	private boolean consentGranted = false;

    public void onCreate(HorqueActivity activity, Bundle savedInstanceState)
	{
        logKochava("<<< KOCHAVA >>> AndroidKochava.Init()");

        this.activity = activity;
		this.activity.addListener(this);

		// Uses DefaultConfig.gameId as the app guid and this object as the consent change
		// listener.
		Tracker.configure
            (
                new Tracker.Configuration(activity.getApplicationContext())
                        .setAppGuid(DefaultConfig.gameId)
                        .setIntelligentConsentManagement(true)
						.setConsentStatusChangeListener(this)
            );
    }

	public void onDestroy()
	{
		activity.removeListener(this);
	}

    /**
     * Implementations of activity callbacks
     */

    public void onReferralReceived(Context context, Intent intent)
    {
        // A new ReferralReceiver handles each referral intent.
        new ReferralReceiver().onReceive(context, intent);
    }

	/**
	 * Does nothing until native code has asked for consent, then grants it again on each status
	 * change.
	 */
	@Override
	public void onConsentStatusChange()
	{
		if(consentGranted)
			grantUserConsent();
	}

    /**
     * Methods
     */

    /**
     * Grant user consent
     */
    public void grantUserConsent()
    {
        // Consent is set only when it is required and the tracker says to prompt. In the other
        // cases the tracker is left alone, but consentGranted is still set to true.
        logKochava("<<< KOCHAVA >>> AndroidKochava.GrantUserConsent()");

        if (Tracker.isConsentGrantedOrNotRequired())
		{
			logKochava("<<< KOCHAVA >>> Not required");
		}
		else
		{
			logKochava("<<< KOCHAVA >>> Required");

			if (Tracker.isConsentShouldPrompt())
			{
				logKochava("<<< KOCHAVA >>> Should prompt");

				Tracker.clearConsentShouldPrompt();
				Tracker.setConsentGranted(true);
			}
		}

		consentGranted = true;
    }

    /**
     * Gets the Device ID
     * @return The string for the Device ID
     */
    public String getDeviceId()
    {
        return Tracker.getDeviceId();
    }

    /**
     * Handle messages from native code
     */
    @Override
    public boolean handleMessage(Bundle data)
	{
		// Returns true for the two handled commands, and false when "what" is missing or unknown.
		String what = data.getString("what");

		if (what == null)
		{
			return false;
		}

		boolean result = true;

		switch (what)
		{
			case "KOCHAVA_GRANT_USER_CONSENT":
			{
				grantUserConsent();
				break;
			}
			case "KOCHAVA_GET_DEVICE_ID":
			{
				// The device id goes back as a posted result.
				NativeBindings.PostNativeResult(getDeviceId());
				break;
			}
			default:
			{
				result = false;
				break;
			}
		}

		return result;
	}

    // logging is disabled
    private void logKochava(String message)
    {
    }
}
