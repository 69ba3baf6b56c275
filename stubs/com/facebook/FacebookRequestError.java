/*
 * Stand-in for the Facebook SDK's FacebookRequestError: the error a Graph response carries when the
 * stand-in's local graph refused the request (no access token, a logged-out token, an unknown path).
 */
package com.facebook;

public class FacebookRequestError
{
	/**
	 * Ignores all three arguments, unlike the SDK, which keeps them.
	 */
	public FacebookRequestError(int errorCode, String errorType, String errorMessage)
	{
	}
}
