/*
 * Stand-in for the Facebook SDK's CallbackManager: the activity results the app forwards to it are
 * handed to the callback registered for their request code (the login's, see LoginManager).
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a class here; the SDK's CallbackManager is an interface.
 */
public class CallbackManager
{
	public interface Callback
	{
		boolean onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

	public void registerCallback(int requestCode, Callback callback)
	{
		callbacks.put(requestCode, callback);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Callback callback = callbacks.get(requestCode);
		return callback != null && callback.onActivityResult(resultCode, data);
	}

	public static class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager();
		}
	}
}
