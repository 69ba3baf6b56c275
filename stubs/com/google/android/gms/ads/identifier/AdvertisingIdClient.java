/*
 * Stand-in for the Google Play services advertising-id provider. It gives this device one random
 * id, kept for the process; limit-ad-tracking is off unless the system property
 * horque.limitAdTracking is true.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient
{
	private static final String deviceAdId = UUID.randomUUID().toString();

	/**
	 * Never throws, on any thread; Play services throws when called on the main thread.
	 */
	public static Info getAdvertisingIdInfo(Context context)
	{
		return new Info(deviceAdId, Boolean.getBoolean("horque.limitAdTracking"));
	}

	public static final class Info
	{
		private final String id;
		private final boolean limitAdTracking;

		public Info(String id, boolean limitAdTracking)
		{
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId()
		{
			return id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return limitAdTracking;
		}
	}
}
