/*
 * Part of the stand-in for the Facebook SDK: the local Facebook that stands for Facebook's login
 * service and Graph API. It holds one user, the local user of this device (id derived from the
 * device's ANDROID_ID, name from the device name, locale and time zone from the device's
 * settings), that user's other profile fields, friends (with their devices) and likes, and the
 * access tokens the login issued and log out revoked. Graph requests are answered from what it
 * holds: "me" with the asked fields (email only with the "email" permission), "me/friends" (with
 * "user_friends") and "me/likes" (with "user_likes"); no
 * token, a revoked token or another path get a FacebookRequestError.
 * Tests add profile fields, friends and likes with the static methods below; runs can seed them
 * with the system properties facebook.profile ("field=value,..."), facebook.friends
 * ("id:name:os/os,...") and facebook.likes ("id:name,...").
 */
package com.facebook;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class LocalGraph
{
	private static JSONObject profile;
	private static boolean userCreated;
	private static final List<JSONObject> friends = new ArrayList<JSONObject>();
	private static final List<JSONObject> likes = new ArrayList<JSONObject>();
	private static final Set<String> liveTokens = new HashSet<String>();
	private static long lastObjectId = 100000000000000L;

	static
	{
		reset();
	}

	/** Forgets everything (tokens, user, friends, likes), seeds again from the system properties and clears the current token. */
	public static void reset()
	{
		synchronized (LocalGraph.class)
		{
			profile = new JSONObject();
			userCreated = false;
			friends.clear();
			likes.clear();
			liveTokens.clear();
			for (String pair : list("facebook.profile"))
			{
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
					setProfileField(kv[0], kv[1]);
			}
			for (String friend : list("facebook.friends"))
			{
				String[] parts = friend.split(":");
				addFriend(parts[0], parts.length > 1 ? parts[1] : parts[0], parts.length > 2 ? parts[2].split("/") : new String[0]);
			}
			for (String like : list("facebook.likes"))
			{
				String[] parts = like.split(":", 2);
				addLike(parts[0], parts.length > 1 ? parts[1] : parts[0]);
			}
		}
		AccessToken.setCurrentAccessToken(null);
	}

	private static List<String> list(String property)
	{
		List<String> items = new ArrayList<String>();
		for (String item : System.getProperty(property, "").split(","))
			if (!item.trim().isEmpty())
				items.add(item.trim());
		return items;
	}

	public static synchronized void setProfileField(String field, Object value)
	{
		try
		{
			profile.put(field, value);
		}
		catch (JSONException e)
		{
		}
	}

	public static synchronized void addFriend(String id, String name, String... deviceOs)
	{
		try
		{
			JSONObject friend = new JSONObject().put("id", id).put("name", name);
			if (deviceOs.length > 0)
			{
				JSONArray devices = new JSONArray();
				for (String os : deviceOs)
					devices.put(new JSONObject().put("os", os));
				friend.put("devices", devices);
			}
			friends.add(friend);
		}
		catch (JSONException e)
		{
		}
	}

	public static synchronized void addLike(String id, String name)
	{
		try
		{
			likes.add(new JSONObject().put("id", id).put("name", name));
		}
		catch (JSONException e)
		{
		}
	}

	/** The local user of this device, made on first use from the device's settings. Fields already set stay. */
	public static synchronized String localUser(Context context)
	{
		if (!userCreated)
		{
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			String seed = (androidId != null ? androidId : Build.FINGERPRINT);
			long n = UUID.nameUUIDFromBytes(seed.getBytes()).getMostSignificantBits() & Long.MAX_VALUE;
			String deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
			int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
			try
			{
				profile.put("id", String.valueOf(100000000000000L + n % 900000000000000L));
				if (!profile.has("name"))
					profile.put("name", deviceName != null ? deviceName : Build.MODEL);
				if (!profile.has("locale"))
					profile.put("locale", Locale.getDefault().toString());
				if (!profile.has("timezone"))
					profile.put("timezone", offset % 3600000 == 0 ? (Object) (offset / 3600000) : (Object) (offset / 3600000.0));
			}
			catch (JSONException e)
			{
			}
			userCreated = true;
		}
		return profile.optString("id");
	}

	public static synchronized AccessToken issueToken(String applicationId, String userId, Collection<String> permissions)
	{
		AccessToken token = new AccessToken("EAA" + UUID.randomUUID().toString().replace("-", ""), applicationId, userId, permissions);
		liveTokens.add(token.getToken());
		return token;
	}

	public static synchronized void revokeToken(AccessToken token)
	{
		liveTokens.remove(token.getToken());
	}

	public static synchronized String newObjectId()
	{
		return String.valueOf(++lastObjectId);
	}

	static synchronized GraphResponse answer(AccessToken token, String graphPath, Bundle parameters)
	{
		Bundle params = new Bundle(parameters);
		String path = graphPath;
		int query = path.indexOf('?');
		if (query >= 0)
		{
			for (String pair : path.substring(query + 1).split("&"))
			{
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
					params.putString(kv[0], kv[1]);
			}
			path = path.substring(0, query);
		}
		path = path.replaceAll("^/+|/+$", "");

		if (token == null)
			return error(2500, "An active access token must be used to query information about the current user.");
		if (!liveTokens.contains(token.getToken()))
			return error(190, "Error validating access token: the session has been logged out.");

		String fields = params.getString("fields", "name");
		Set<String> permissions = token.getPermissions();
		try
		{
			if (path.equals("me"))
				return new GraphResponse(select(profile, fields, permissions), null);

			JSONArray data = new JSONArray();
			if (path.equals("me/friends"))
			{
				if (permissions.contains("user_friends"))
					for (JSONObject friend : friends)
						data.put(select(friend, fields, permissions));
				return new GraphResponse(new JSONObject().put("data", data), null);
			}
			if (path.equals("me/likes"))
			{
				if (permissions.contains("user_likes"))
					for (JSONObject like : likes)
						data.put(select(like, fields, permissions));
				return new GraphResponse(new JSONObject().put("data", data), null);
			}
		}
		catch (JSONException e)
		{
		}
		return error(2500, "Unknown path components: /" + path);
	}

	/** The node's id and those of the asked fields it has and the permissions let out. */
	private static JSONObject select(JSONObject node, String fields, Set<String> permissions) throws JSONException
	{
		JSONObject out = new JSONObject().put("id", node.get("id"));
		for (String field : fields.split(","))
		{
			field = field.trim();
			if (field.equals("email") && !permissions.contains("email"))
				continue;
			if (node.has(field))
				out.put(field, node.get(field));
		}
		return out;
	}

	private static GraphResponse error(int code, String message)
	{
		return new GraphResponse(null, new FacebookRequestError(code, "OAuthException", message));
	}
}
