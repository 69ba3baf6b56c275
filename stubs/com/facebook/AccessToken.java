/*
 * Stand-in for the Facebook SDK's AccessToken: a token the stand-in's login issued to the local
 * user (token string, application id, user id, granted permissions), and the current one. Each
 * change of the current token is announced to the started AccessTokenTrackers on the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken
{
	private static AccessToken currentAccessToken = null;

	private final String token;
	private final String applicationId;
	private final String userId;
	private final Set<String> permissions;

	/**
	 * Has no expiry date or declined permissions, unlike the SDK's AccessToken, so this token
	 * never expires.
	 */
	public AccessToken(String token, String applicationId, String userId, Collection<String> permissions)
	{
		this.token = token;
		this.applicationId = applicationId;
		this.userId = userId;
		this.permissions = Collections.unmodifiableSet(new LinkedHashSet<String>(permissions));
	}

	public static synchronized AccessToken getCurrentAccessToken()
	{
		return currentAccessToken;
	}

	public static void setCurrentAccessToken(final AccessToken accessToken)
	{
		final AccessToken oldAccessToken;
		synchronized (AccessToken.class)
		{
			oldAccessToken = currentAccessToken;
			currentAccessToken = accessToken;
		}
		if (oldAccessToken == accessToken)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				for (AccessTokenTracker tracker : AccessTokenTracker.startedTrackers())
					tracker.onCurrentAccessTokenChanged(oldAccessToken, accessToken);
			}
		});
	}

	public String getToken()
	{
		return token;
	}

	public String getApplicationId()
	{
		return applicationId;
	}

	public String getUserId()
	{
		return userId;
	}

	public Set<String> getPermissions()
	{
		return permissions;
	}
}
