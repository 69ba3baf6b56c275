/*
 * Stand-in for the Facebook Audience Network SDK's AdSettings: keeps the data processing options
 * (options, country, state) the app sets.
 */
package com.facebook.ads;

public class AdSettings
{
	private static String[] dataProcessingOptions = new String[0];
	private static int dataProcessingCountry = 0;
	private static int dataProcessingState = 0;

	public static synchronized void setDataProcessingOptions(String[] options, int country, int state)
	{
		dataProcessingOptions = options.clone();
		dataProcessingCountry = country;
		dataProcessingState = state;
	}
}
