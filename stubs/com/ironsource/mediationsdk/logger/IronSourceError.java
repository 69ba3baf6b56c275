/*
 * Stand-in for the IronSource SDK's IronSourceError: a code and a message that the IronSource
 * stand-in hands to the listeners when a load or show fails.
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceError
{
	private final int code;
	private final String message;

	public IronSourceError(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString()
	{
		return "errorCode:" + code + ", errorMessage:" + message;
	}
}
