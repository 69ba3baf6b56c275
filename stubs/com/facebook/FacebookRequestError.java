/*
 * Stand-in for the Facebook SDK's FacebookRequestError: why the stand-in's local graph refused a
 * Graph request (no access token, a logged-out token, an unknown path).
 */
package com.facebook;

public class FacebookRequestError
{
	private final int errorCode;
	private final String errorType;
	private final String errorMessage;

	public FacebookRequestError(int errorCode, String errorType, String errorMessage)
	{
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString()
	{
		return "{HttpStatus: 400, errorCode: " + errorCode + ", errorType: " + errorType + ", errorMessage: " + errorMessage + "}";
	}
}
