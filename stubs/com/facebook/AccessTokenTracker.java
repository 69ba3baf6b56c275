/*
 * Stand-in for the Facebook SDK's AccessTokenTracker: starts tracking when created and, until
 * stopTracking, is told of every change of the current AccessToken (login, new permissions, log out).
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker
{
	private static final List<AccessTokenTracker> trackers = new ArrayList<AccessTokenTracker>();

	public AccessTokenTracker()
	{
		synchronized (trackers)
		{
			trackers.add(this);
		}
	}

	/**
	 * There is no startTracking or isTracking here, unlike the SDK.
	 */
	public void stopTracking()
	{
		synchronized (trackers)
		{
			trackers.remove(this);
		}
	}

	static List<AccessTokenTracker> startedTrackers()
	{
		synchronized (trackers)
		{
			return new ArrayList<AccessTokenTracker>(trackers);
		}
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
