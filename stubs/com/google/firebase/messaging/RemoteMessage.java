/*
 * Stand-in for Firebase's RemoteMessage: a data message built from the delivered intent's extras.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
	private final Bundle extras;

	public RemoteMessage(Bundle extras)
	{
		this.extras = extras;
	}

	public Map<String, String> getData()
	{
		Map<String, String> data = new HashMap<>();
		for (String key : extras.keySet())
		{
			// Only "from" is left out here; Firebase also drops its own reserved keys.
			if (!key.equals("from"))
				data.put(key, extras.getString(key));
		}
		return data;
	}
}
