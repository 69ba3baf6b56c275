/*
 * Stand-in for the Facebook SDK's LoginManager: logInWithReadPermissions starts the login screen
 * for a result (an Intent with the action ACTION_LOGIN, extras "permissions" and "application_id",
 * request code REQUEST_CODE); the result, forwarded to a CallbackManager this manager registered
 * with, completes it. RESULT_OK grants the asked read permissions (with public_profile and those
 * already granted) to the local user of this device (see LocalGraph), makes the issued token
 * current and calls onSuccess; RESULT_CANCELED calls onCancel; any other result calls onError.
 * logOut revokes and clears the current token. The application id is the manifest's meta-data
 * com.facebook.sdk.ApplicationId (an "fb" prefix is dropped).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LocalGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager
{
	/** The request code the login screen is started for a result with. */
	public static final int REQUEST_CODE = 0xface;
	/** The action of the login screen's Intent. */
	public static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";

	private static LoginManager instance = null;

	private Context context = null;
	private String applicationId = null;
	private ArrayList<String> pendingPermissions = null;

	public static synchronized LoginManager getInstance()
	{
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
	{
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data)
			{
				return finishLogin(resultCode, callback);
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		context = activity.getApplicationContext();
		applicationId = applicationId(activity);
		// Any permission is taken here, unlike the SDK, which throws a FacebookException for a
		// publish permission asked as a read one.
		pendingPermissions = new ArrayList<String>(permissions);

		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra("permissions", pendingPermissions);
		intent.putExtra("application_id", applicationId);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Only the token is revoked and cleared here; the SDK also clears the current Profile.
	 */
	public void logOut()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null)
			LocalGraph.revokeToken(token);
		AccessToken.setCurrentAccessToken(null);
	}

	private boolean finishLogin(int resultCode, FacebookCallback<LoginResult> callback)
	{
		if (pendingPermissions == null)
			return false;
		ArrayList<String> asked = pendingPermissions;
		pendingPermissions = null;

		if (resultCode == Activity.RESULT_CANCELED)
		{
			callback.onCancel();
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			AccessToken old = AccessToken.getCurrentAccessToken();
			Set<String> granted = new LinkedHashSet<String>();
			granted.add("public_profile");
			if (old != null)
				granted.addAll(old.getPermissions());
			Set<String> newlyGranted = new LinkedHashSet<String>(asked);
			newlyGranted.removeAll(granted);
			granted.addAll(asked);

			AccessToken token = LocalGraph.issueToken(applicationId, LocalGraph.localUser(context), granted);
			AccessToken.setCurrentAccessToken(token);
			callback.onSuccess(new LoginResult(token, newlyGranted));
		}
		else
		{
			callback.onError(new FacebookException("Login ended with result code " + resultCode));
		}
		return true;
	}

	private static String applicationId(Activity activity)
	{
		try
		{
			Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			String id = (metaData != null ? metaData.getString("com.facebook.sdk.ApplicationId") : null);
			return (id != null && id.startsWith("fb") ? id.substring(2) : id);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
