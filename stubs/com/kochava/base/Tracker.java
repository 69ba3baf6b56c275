/*
 * Stand-in for the Kochava SDK's Tracker (install attribution and consent). There is no
 * attribution service here; it keeps its state in the app's shared preferences the way an install
 * keeps it: with intelligent consent management on, consent is required and due for a prompt until
 * it is granted (clearConsentShouldPrompt takes the prompt off, withdrawing consent makes it due
 * again); with it off, consent is not required. The configured listener is told on the main
 * thread whenever the status changes. The device id is made at random once per install and kept;
 * install referrers from ReferralReceiver are logged.
 */
package com.kochava.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class Tracker
{
	private static final String TAG = "KochavaTracker";
	private static final String PREFERENCES = "kochava_tracker";

	private static Configuration configuration = null;

	public static class Configuration
	{
		private final Context context;
		private String appGuid = null;
		private boolean intelligentConsentManagement = false;
		private ConsentStatusChangeListener consentStatusChangeListener = null;

		public Configuration(Context context)
		{
			this.context = context.getApplicationContext();
		}

		public Configuration setAppGuid(String appGuid)
		{
			this.appGuid = appGuid;
			return this;
		}

		public Configuration setIntelligentConsentManagement(boolean enabled)
		{
			this.intelligentConsentManagement = enabled;
			return this;
		}

		public Configuration setConsentStatusChangeListener(ConsentStatusChangeListener listener)
		{
			this.consentStatusChangeListener = listener;
			return this;
		}
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static synchronized SharedPreferences preferences()
	{
		if (configuration == null)
		{
			Log.w(TAG, "Tracker is not configured");
			return null;
		}
		return preferences(configuration.context);
	}

	private static void consentStatusChanged()
	{
		final ConsentStatusChangeListener listener = configuration.consentStatusChangeListener;
		if (listener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				listener.onConsentStatusChange();
			}
		});
	}

	public static synchronized void configure(Configuration config)
	{
		configuration = config;
		SharedPreferences prefs = preferences(config.context);
		boolean wasRequired = prefs.getBoolean("consent_required", false);
		prefs.edit().putBoolean("consent_required", config.intelligentConsentManagement).apply();
		Log.i(TAG, "Configured for app " + config.appGuid + ", device " + getDeviceId()
				+ ", consent " + (config.intelligentConsentManagement ? "required" : "not required"));
		if (wasRequired != config.intelligentConsentManagement)
			consentStatusChanged();
	}

	public static synchronized boolean isConsentGrantedOrNotRequired()
	{
		SharedPreferences prefs = preferences();
		if (prefs == null)
			return false;
		return !prefs.getBoolean("consent_required", false) || prefs.getBoolean("consent_granted", false);
	}

	public static synchronized boolean isConsentShouldPrompt()
	{
		SharedPreferences prefs = preferences();
		if (prefs == null)
			return false;
		return !isConsentGrantedOrNotRequired() && !prefs.getBoolean("consent_prompt_cleared", false);
	}

	public static synchronized void clearConsentShouldPrompt()
	{
		SharedPreferences prefs = preferences();
		if (prefs == null)
			return;
		prefs.edit().putBoolean("consent_prompt_cleared", true).apply();
	}

	public static synchronized void setConsentGranted(boolean granted)
	{
		SharedPreferences prefs = preferences();
		if (prefs == null)
			return;
		boolean wasGranted = prefs.getBoolean("consent_granted", false);
		SharedPreferences.Editor editor = prefs.edit().putBoolean("consent_granted", granted);
		// Withdrawn consent is due for a prompt again.
		if (!granted)
			editor.putBoolean("consent_prompt_cleared", false);
		editor.apply();
		Log.i(TAG, "Consent " + (granted ? "granted" : "withdrawn"));
		if (wasGranted != granted)
			consentStatusChanged();
	}

	public static synchronized String getDeviceId()
	{
		SharedPreferences prefs = preferences();
		if (prefs == null)
			return "";
		String deviceId = prefs.getString("device_id", null);
		if (deviceId == null)
		{
			deviceId = "KA" + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("device_id", deviceId).apply();
		}
		return deviceId;
	}

	static void recordReferrer(String referrer)
	{
		Log.i(TAG, "Install referrer recorded: " + referrer);
	}
}
