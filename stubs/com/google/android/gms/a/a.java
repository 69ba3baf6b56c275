/*
 * Stand-in for the Google Play services security-provider update. This host's security provider
 * is the JVM's own, so there is nothing to update.
 */
package com.google.android.gms.a;

import android.content.Context;

public class a
{
	public static void a(Context context)
	{
	}
}
