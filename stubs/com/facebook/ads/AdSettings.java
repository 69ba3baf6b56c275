/*
 * Stand-in for the Facebook Audience Network SDK's AdSettings: takes the data processing options
 * (options, country, state) the app sets; no ads are served here, so nothing reads them.
 */
package com.facebook.ads;

public class AdSettings
{
	public static void setDataProcessingOptions(String[] options, int country, int state)
	{
	}
}
