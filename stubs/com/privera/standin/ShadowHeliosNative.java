/*
 * Stand-in for the native analytics library (libhelios). It is a Robolectric shadow of the
 * native callbacks that the Java half of HeliosNative calls: it prints one line for each, keeps
 * them, and accepts data unless the system property helios.refuseData is true.
 */
package com.privera.standin;

import com.android.privera.hhganalytics.HeliosNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(HeliosNative.class)
public class ShadowHeliosNative
{
	private static final List<String> received = new ArrayList<>();

	/** Every callback received so far, one line each, oldest first. */
	public static synchronized List<String> received()
	{
		return new ArrayList<>(received);
	}

	public static synchronized void reset()
	{
		received.clear();
	}

	private static synchronized void receive(String line)
	{
		received.add(line);
		System.out.println("helios <- " + line);
	}

	@Implementation
	protected static boolean onData(int requestId, byte[] data, int length)
	{
		receive("onData " + requestId + " " + new String(data, 0, length));
		return !Boolean.getBoolean("helios.refuseData");
	}

	@Implementation
	protected static void onComplete(int requestId, boolean failed, int httpStatus)
	{
		receive("onComplete " + requestId + " " + failed + " " + httpStatus);
	}
}
