/*
 * Stand-in for the native game engine (libhorque). It is a Robolectric shadow of the native
 * methods of NativeBindings: it prints one line for each call it receives, keeps what the Java
 * side sends and posts, accepts HTTP data (refuses it while the system property
 * horque.refuseHttpData is true), and answers IsDevServer and IsConsumable from the
 * system properties horque.devServer (true/false, default false) and horque.consumables (a comma
 * separated list of SKUs, default none).
 */
package com.privera.standin;

import android.content.res.AssetManager;
import android.view.Surface;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.NativeBindings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(NativeBindings.class)
public class ShadowNativeBindings
{
	private static final List<String> received = new ArrayList<>();
	private static Object lastResult = null;

	/** Every call received so far, one line each, oldest first. */
	public static synchronized List<String> received()
	{
		return new ArrayList<>(received);
	}

	/** The value of the last PostNativeResult. */
	public static synchronized Object lastResult()
	{
		return lastResult;
	}

	public static synchronized void reset()
	{
		received.clear();
		lastResult = null;
	}

	private static synchronized void receive(String call, Object... args)
	{
		String line = call + (args.length > 0 ? " " + Arrays.deepToString(args) : "");
		received.add(line);
		System.out.println("engine <- " + line);
	}

	@Implementation protected static void OnPreCreate() { receive("OnPreCreate"); }
	@Implementation protected static void OnCreate(HorqueActivity activity) { receive("OnCreate"); }
	@Implementation protected static void OnStart() { receive("OnStart"); }
	@Implementation protected static void OnRestart() { receive("OnRestart"); }
	@Implementation protected static void OnResume() { receive("OnResume"); }
	@Implementation protected static void OnPause() { receive("OnPause"); }
	@Implementation protected static void OnStop() { receive("OnStop"); }
	@Implementation protected static void OnDestroy() { receive("OnDestroy"); }

	@Implementation
	protected static void SetAssetManager(AssetManager assetManager)
	{
		receive("SetAssetManager", assetManager != null);
	}

	@Implementation
	protected static void OnSurfaceChanged(Surface surface, int width, int height)
	{
		receive("OnSurfaceChanged", surface == null ? "null" : "surface", width, height);
	}

	@Implementation
	protected static void SendNativeMessage(String what, Object[] args)
	{
		receive("SendNativeMessage " + what, args);
	}

	@Implementation
	protected static void PostNativeResult(String result)
	{
		post(result);
	}

	@Implementation
	protected static void PostNativeResult(boolean result)
	{
		post(result);
	}

	@Implementation
	protected static void PostNativeResult(int result)
	{
		post(result);
	}

	private static synchronized void post(Object result)
	{
		lastResult = result;
		receive("PostNativeResult", result);
	}

	@Implementation
	protected static boolean HTTPPostData(long clientId, byte[] data, int length)
	{
		receive("HTTPPostData", clientId, new String(data, 0, length));
		return !Boolean.getBoolean("horque.refuseHttpData");
	}

	@Implementation
	protected static void HTTPPostComplete(long clientId, boolean error, int responseCode)
	{
		receive("HTTPPostComplete", clientId, error, responseCode);
	}

	@Implementation
	protected static boolean IsDevServer()
	{
		return Boolean.getBoolean("horque.devServer");
	}

	@Implementation
	protected static boolean IsConsumable(String sku)
	{
		return Arrays.asList(System.getProperty("horque.consumables", "").split(",")).contains(sku);
	}

	@Implementation
	protected static void GoogleGameServicesSignedIn(String playerId, String displayName)
	{
		receive("GoogleGameServicesSignedIn", playerId, displayName);
	}

	@Implementation
	protected static void GoogleGameServicesSignedOut()
	{
		receive("GoogleGameServicesSignedOut");
	}
}
