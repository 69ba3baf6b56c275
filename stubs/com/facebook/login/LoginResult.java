/*
 * Stand-in for the Facebook SDK's LoginResult: what a login hands to the app's callback; the app
 * reads nothing from it.
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult
{
	/**
	 * Both arguments are dropped, unlike the SDK, where getAccessToken and
	 * getRecentlyGrantedPermissions return them.
	 */
	public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions)
	{
	}
}
