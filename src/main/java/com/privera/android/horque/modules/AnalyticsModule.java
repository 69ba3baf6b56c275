package com.privera.android.horque.modules;

import android.content.Context;
import android.util.Log;

/**
 * The app's log and key sink, written to the system log.
 */
public class AnalyticsModule
{
	private static final String TAG = "Horque-Analytics";

	public void initialize(Context context)
	{
		Log.i(TAG, "initialize " + context.getPackageName());
	}

	/**
	 * Every message goes out at info level under the module's own tag, with the caller's tag in
	 * front.
	 */
	public void log(String tag, String message)
	{
		Log.i(TAG, tag + ": " + message);
	}

	public void setKey(String key, String value)
	{
		Log.i(TAG, key + " = " + value);
	}
}
