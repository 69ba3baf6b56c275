/*
 * Stand-in for FMOD's Java glue (org.fmod.FMOD), which hands the Android context to the native
 * FMOD audio engine. There is no native audio engine here; it only keeps the context it is
 * started with.
 */
package org.fmod;

import android.content.Context;

public class FMOD
{
	private static Context context = null;

	public static void init(Context appContext)
	{
		context = appContext;
	}

	public static void close()
	{
		context = null;
	}
}
