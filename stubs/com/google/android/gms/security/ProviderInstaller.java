/*
 * Stand-in for the Google Play services security-provider update. This host's security provider
 * is the JVM's own, so there is nothing to update.
 */
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller
{
	/**
	 * Empty here; the Play services version may update the security provider and throws when it
	 * cannot.
	 */
	public static void installIfNeeded(Context context)
	{
	}
}
