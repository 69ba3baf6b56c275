package com.privera.android.horque;

import android.content.res.AssetManager;
import android.os.Build;
import android.view.Surface;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * The bridge to the native engine (libhorque). The static fields are the device facts the engine
 * reads; the native methods are implemented by libhorque.
 */
public class NativeBindings
{
	// Filled by HorqueActivity.initNativeState
	public static String internalDir = "";
	/**
	 * Each field keeps its default, "" or 0, until it is filled, so an early read gets these
	 * values.
	 */
	public static String externalDir = "";
	public static String externalCacheDir = "";
	public static String locale = "en";
	public static String macAddress = "";
	public static String deviceHash = "";
	public static String serial = "";
	public static String serialNumber = "";
	public static String androidId = "";
	public static String installerPackage = "";
	public static String versionName = "";
	public static float xdpi = 0;
	public static float ydpi = 0;
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	// Filled as the activity learns them
	public static final StringBuilder deepLink = new StringBuilder();
	public static String pushToken = "";
	public static String simSerial = "";
	public static String deviceId = "";

	public static String GetUUID()
	{
		// A fresh random UUID on every call. Nothing is stored.
		return UUID.randomUUID().toString();
	}

	public static String GetMD5(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// BigInteger(1, ...) reads the 16 bytes as a positive number, and %032x pads leading
			// zeros, so the result is always 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch (Exception e)
		{
			// A null text, or a missing MD5 or UTF-8, gives "" instead of an exception.
			return "";
		}
	}

	public static String GetOS()
	{
		// The release string, such as "4.4.2", not the API level number.
		return Build.VERSION.RELEASE;
	}

	// Lifecycle
	public static native void OnPreCreate();
	public static native void OnCreate(HorqueActivity activity);
	public static native void OnStart();
	public static native void OnRestart();
	public static native void OnResume();
	public static native void OnPause();
	public static native void OnStop();
	public static native void OnDestroy();
	public static native void SetAssetManager(AssetManager assetManager);
	public static native void OnSurfaceChanged(Surface surface, int width, int height);

	// Messages to the engine: events, and the answer to the current call
	public static native void SendNativeMessage(String what, Object... args);
	public static native void PostNativeResult(String result);
	public static native void PostNativeResult(boolean result);
	public static native void PostNativeResult(int result);

	// The engine's HTTP client
	public static native boolean HTTPPostData(long clientId, byte[] data, int length);
	public static native void HTTPPostComplete(long clientId, boolean error, int responseCode);

	// Engine settings
	public static native boolean IsDevServer();
	public static native boolean IsConsumable(String sku);

	// Google Play Games
	public static native void GoogleGameServicesSignedIn(String playerId, String displayName);
	public static native void GoogleGameServicesSignedOut();
}
