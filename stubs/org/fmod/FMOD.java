/*
 * Stand-in for FMOD's Java glue (org.fmod.FMOD), which hands the Android context to the native
 * FMOD audio engine. There is no native audio engine here, so init and close do nothing.
 */
package org.fmod;

import android.content.Context;

public class FMOD
{
	public static void init(Context appContext)
	{
	}

	public static void close()
	{
	}
}
