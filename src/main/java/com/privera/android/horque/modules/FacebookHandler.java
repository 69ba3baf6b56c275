/*
 * Bridges native game code and the Facebook SDK. handleMessage reads a command from the Bundle's
 * "what" key and dispatches it to login, permission, profile, friends, likes, sharing, app-request
 * and profile-picture helpers. Quick queries answer through NativeBindings.PostNativeResult; Graph
 * requests and login outcomes report later as NativeBindings.SendNativeMessage events. init must
 * run first: it stores the activity, registers this listener and creates the callback manager that
 * onActivityResult feeds. Profile data, a likes cache and a pending permission-callback name
 * persist between calls, and the static request fields and callback name are shared by every
 * instance.
 */
package com.privera.android.horque.modules;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.NativeBindings;
import com.privera.android.horque.DefaultConfig;
import com.privera.android.horque.ImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHandler implements com.privera.android.horque.ActivityCallback {

	private HorqueActivity activity = null;
	/**
	 * Last successful response from fetchProfile. While it is null, every profile query answers
	 * with an empty string.
	 */
	private GraphResponse profileResponse = null;

	private ImageDownloader imageDownloader = new ImageDownloader();
	private CallbackManager callbackManager = null;
	private AccessTokenTracker accessTokenTracker = null;

	/**
	 * Maps an object id to "Liked", "Unliked" or "Unknown". It is emptied on login and before each
	 * page launch, so the next check goes back to the server.
	 */
	private Map<String, String> likedCache = new HashMap<String, String>();
	private WebDialog webDialog = null;
	private ShareDialog shareDialog = null;
	private String appId = "";
	private static final String [] defaultPermissions = {"public_profile", "email"};
	/**
	 * Name of the native callback sent as FACEBOOK_PERMISSION_CALLBACK once a permission request
	 * settles. It is cleared after sending, so each stored name fires at most once.
	 */
	private static String pendingPermissionCallback = null;
	
    /**
     * The next app request's recipients, message and optional data. The friend-request commands
     * fill these just before sendAppRequest reads them.
     */
    private static List<String> requestRecipients;
    private static String requestMessage;
    private static String requestData;
    
    /**
     * Handed out once: FACEBOOK_GET_NOTIFICATION_DATA posts it (an empty string when null) and
     * then clears it.
     */
    private static String notificationData;

	public void init(final HorqueActivity act, final Bundle savedInstanceState) {

		activity = act;
		activity.addListener(this);

		appId = DefaultConfig.FACEBOOK_APP_ID;

		shareDialog = new ShareDialog(act);

		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(
			callbackManager,
			new FacebookCallback<LoginResult>() {

				@Override
				public void onSuccess(LoginResult loginResult) {
					// The profile fetch is asynchronous, so FACEBOOK_LOGGED_IN can reach native
					// code before FACEBOOK_ABOUT_ME_UPDATED. Clearing the cache makes like states
					// be re-checked under the new token.
					fetchProfile();
					likedCache.clear();
					NativeBindings.SendNativeMessage("FACEBOOK_LOGGED_IN", true, false);
				}

				@Override
				public void onCancel() {
					// The flag pair tells the outcomes apart: success sends (true, false), cancel
					// sends (false, true) and an error sends (false, false).
					NativeBindings.SendNativeMessage("FACEBOOK_LOGGED_IN", false, true);
					sendPendingPermissionCallback();
				}

				@Override
				public void onError(FacebookException exception) {
					android.util.Log.d("Horque", "<<< FACEBOOK >>> ERROR: "+exception.toString());
					NativeBindings.SendNativeMessage("FACEBOOK_LOGGED_IN", false, false);
					sendPendingPermissionCallback();
				}
			}
		);

		// Each token change, from a login or a permission grant, releases a waiting
		// FACEBOOK_PERMISSION_CALLBACK. A cancelled or failed login, or permissions already held,
		// release it too.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				sendPendingPermissionCallback();
			}
		};
	}

	/**
	 * Static so the anonymous login callback and the token tracker can reach it. A second call
	 * does nothing until handleMessage stores a new name.
	 */
	private static void sendPendingPermissionCallback()
	{
		if (pendingPermissionCallback != null)
		{
			NativeBindings.SendNativeMessage("FACEBOOK_PERMISSION_CALLBACK", pendingPermissionCallback);
			
			pendingPermissionCallback = null;
		}
	}

	public void onResume()
	{
	}

	public void onStart()
	{
	}
	
	public void onStop()
	{
	}
	
	public void onPause()
	{
	}

	/**
	 * Needs init to have run first; otherwise activity and accessTokenTracker are still null.
	 */
	public void release() {
		activity.removeListener(this);
		accessTokenTracker.stopTracking();
	}

	@Override
	public boolean handleMessage(Bundle params) {

		String what = params.getString("what");
		if (what == null)
		{
			return false;
		}
		switch(what)
		{
				case "FACEBOOK_LOGIN":
				{
					requestPermissions(Arrays.asList(defaultPermissions));
					break;
				}

				case "FACEBOOK_IS_LOGGED_IN":	{
					NativeBindings.PostNativeResult(isLoggedIn());
					break;
				}

				case "FACEBOOK_LOAD_SOCIAL_FRIENDS":
				{
					loadFriends();
					break;
				}
				
				case "FACEBOOK_GET_GRAPH_DATA":	{
					String info = "";
					if (profileResponse != null) {
						JSONObject user = profileResponse.getJSONObject();

						try {
							// Fields are joined in a fixed order with NUL separators. If any
							// single field is absent, getString throws and info stays empty, so
							// the result is never partial.
							info = user.getString("id")
									+ "\0" + user.getString("name")
									+ "\0" + user.getString("email")
									+ "\0" + user.getString("gender")
									+ "\0" + user.getString("locale")
									+ "\0" + user.getString("timezone");
						}
						catch (JSONException e)
						{
						}
					}
					NativeBindings.PostNativeResult(info);
					break;
				}			

				case "FACEBOOK_GET_USER_NAME":	{
					String info = "";
					// Each single-field query posts an empty string when no profile has been
					// fetched or the field is absent from the response.
					if (profileResponse != null) {try {info = profileResponse.getJSONObject().getString("name");}catch(JSONException e) {}}
					NativeBindings.PostNativeResult(info);
					break;
				}

				case "FACEBOOK_GET_USER_ID":	{
					String info = "";
					if (profileResponse != null) {try {info = profileResponse.getJSONObject().getString("id");}catch(JSONException e) {}}
					NativeBindings.PostNativeResult(info);
					break;
				}

				case "FACEBOOK_GET_USER_EMAIL":	{
					String info = "";
					if (profileResponse != null) {try {info = profileResponse.getJSONObject().getString("email");}catch(JSONException e) {}}
					NativeBindings.PostNativeResult(info);
					break;
				}				

				case "FACEBOOK_GET_USER_GENDER":	{
					String info = "";
					if (profileResponse != null) {try {info = profileResponse.getJSONObject().getString("gender");}catch(JSONException e) {}}
					NativeBindings.PostNativeResult(info);
					break;
				}

				case "FACEBOOK_GET_USER_LOCALE":	{
					String info = "";
					if (profileResponse != null) {try {info = profileResponse.getJSONObject().getString("locale");}catch(JSONException e) {}}
					NativeBindings.PostNativeResult(info);
					break;
				}

				case "FACEBOOK_GET_USER_TZONE":	{
					String info = "";
					if (profileResponse != null) {try {info = profileResponse.getJSONObject().getString("timezone");}catch(JSONException e) {}}
					NativeBindings.PostNativeResult(info);
					break;
				}

				case "FACEBOOK_GET_USER_BDAY":	{
					String info = "";
					if (profileResponse != null) {try {info = profileResponse.getJSONObject().getString("birthday");}catch(JSONException e) {}}
					NativeBindings.PostNativeResult(info);
					break;
				}

				case "FACEBOOK_IS_ID_LIKED":	{
					// Posts the cached state, or "Unknown" right away; a server answer arrives
					// later as FACEBOOK_LIKES_UPDATED.
					String res = checkLiked(params.getString("arg0"), params.getBoolean("arg1"));
					NativeBindings.PostNativeResult(res);
					break;
				}

				case "FACEBOOK_SHARE":
				{
					shareLink(
						params.getString("arg0"), // url
						params.getString("arg1"), // appname
						params.getString("arg2"), // subtitle
						params.getString("arg3"), // description
						params.getString("arg4") // caption
					);
					break;
				}

				case "FACEBOOK_POST_IMAGE":
				{
					break;
				}

				case "FACEBOOK_GET_OAUTH":	{
					NativeBindings.PostNativeResult(
							isLoggedIn() ? AccessToken.getCurrentAccessToken().getToken() : "");
					break;
				}

				case "FACEBOOK_REVOKE_OAUTH":
				{
					logOut();
					break;
				}

				case "FACEBOOK_LIKE_PAGE": {
					likedCache.clear();
					try {
						// getPackageInfo throws when the Facebook app is not installed, which
						// falls back to the in-app web page. Request code 1 makes onActivityResult
						// report IN_APP_WEB_CLOSED once the app returns.
						activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"+params.getString("arg0")));
						activity.startActivityForResult(intent, 1);
					}
					catch(Exception e) {
						HorqueActivity.sendMessage("LAUNCH_WEB_IN_APP", 2L, "https://www.facebook.com/"+params.getString("arg0"), "FacebookWebViewClosed");
					}
					break;
				}
				case "FACEBOOK_LIKE_PAGE_WITH_URL": {
					likedCache.clear();
					try {
						activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.getString("arg0")));
						activity.startActivityForResult(intent, 1);
					}
					catch(Exception e) {
						HorqueActivity.sendMessage("LAUNCH_WEB_IN_APP", 2L, params.getString("arg0"), "FacebookWebViewClosed");
					}
					break;
				}

				case "FACEBOOK_VISIT_PAGE": {
					likedCache.clear();
					try {
						activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"+params.getString("arg0")));
						activity.startActivityForResult(intent, 1);
					}
					catch(Exception e) {
						HorqueActivity.sendMessage("LAUNCH_WEB_IN_APP", 2L, "https://www.facebook.com/"+params.getString("arg0"), "FacebookWebViewClosed");
					}
					break;
				}

				case "FACEBOOK_SEND_FRIEND_REQUEST":
				{
				    
				    	requestMessage = params.getString("arg0");
				    	requestData = params.getString("arg1");
				    	// An empty data string becomes null, so sendAppRequest leaves the "data"
				    	// parameter out.
				    	if (null == requestData || requestData.equals(""))
				    	{
				    	    requestData = null;
				    	}
					// Recipient ids follow the fixed arguments: with arg2 = 2, ids are read from
					// arg3 and arg4. Null entries are skipped.
					int numRecipients = params.getInt("arg2");
					requestRecipients = new ArrayList<String>(numRecipients);
					
					for (int i = 3; i < numRecipients + 3; ++i)
					{
					    String recip = params.getString("arg"+i);
					    if (null != recip)
					    {
					        requestRecipients.add(recip);
					    }
					}
					
					sendAppRequest(true);
					
					break;
				}

				case "FACEBOOK_POPULATE_FRIEND_REQUEST":
				{
					requestMessage = params.getString("arg0");
					// Same layout without a data argument, shifted down by one: with arg1 = 3, ids
					// come from arg2 to arg4.
					int numRecipients = params.getInt("arg1");
					requestRecipients = new ArrayList<String>(numRecipients);
					
					for (int i = 2; i < numRecipients + 2; ++i)
					{
					    String recip = params.getString("arg"+i);
					    if (null != recip)
					    {
					        requestRecipients.add(recip);
					    }
					}
					
					sendAppRequest(false);
					
					break;
				}

				case "FACEBOOK_INVITE_FRIENDS":	{
					sendGameRequest(params.getString("arg0"), params.getString("arg1"));	// titleStr, messageStr
					break;
				}

				case "FACEBOOK_HAS_PERMISSION": {
					NativeBindings.PostNativeResult(hasPermission(params.getString("arg0")));
					break;
				}
				
				case "FACEBOOK_REQUEST_READ_PERMISSIONS": {
					String perms = params.getString("arg0");
					// The callback name is stored before the request so requestPermissions can
					// release it at once if everything is already granted. With null perms the
					// name stays pending until a later token change or login outcome.
					pendingPermissionCallback = params.getString("arg1");
					if (perms != null) {
						// Permissions are space-separated: "email user_friends" becomes two
						// entries.
						requestPermissions(Arrays.asList(perms.split(" ")));
					}
					break;
				}
				
				case "FACEBOOK_GET_PROFILE_PICTURE": {
					downloadProfilePicture(
							params.getString("arg0"),		// id
							params.getString("arg1"), 		// path
							params.getString("arg2"));		// eventID
					break;
				}
			
				case "FACEBOOK_GET_NOTIFICATION_DATA": {
				    NativeBindings.PostNativeResult((null == notificationData) ? "" : notificationData);
				    notificationData = null;
					break;
				}
				
				case "FACEBOOK_GET_ATTRIBUTION_ID": {
				    NativeBindings.PostNativeResult("");
					break;
				}
			
				default:
				{
					return false;
				}
		}
		return true;
	}

	/**
	 * Request code 1 comes from the page launches above. Every result is also passed to the
	 * callback manager so login results reach the registered callback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			NativeBindings.SendNativeMessage("IN_APP_WEB_CLOSED", "FacebookWebViewClosed", true);
		}
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
		
	public void logOut() {
		LoginManager.getInstance().logOut();
	}
				
	public Boolean isLoggedIn()
	{
		return (AccessToken.getCurrentAccessToken() != null);
	}
	
	/**
	 * If logged in and every requested permission is already granted, no login flow starts and the
	 * pending callback is sent immediately. A missing permission, or no token, starts a
	 * read-permission login instead. Example: granted {public_profile, email}; requesting [email]
	 * sends the callback, while [email, user_friends] starts a login.
	 */
	public void requestPermissions(final List<String> permissions)
	{
		if (isLoggedIn())
		{
			// User already logged in via Facebook but maybe we require an additional permission set... 
			boolean foundFailure = false;
			Set<String> grantedPermissions = AccessToken.getCurrentAccessToken().getPermissions();
			for (String permission : permissions)
			{
				boolean found = false;
				for (String granted : grantedPermissions)
				{
					// compareTo returning 0 means the two strings are exactly equal.
					if (0 == permission.compareTo(granted))
					{
						found = true;
						break;
					}
				}
				if (!found)
				{
					foundFailure = true;
					break;
				}
			}
			if (!foundFailure)
			{
				sendPendingPermissionCallback();
				return;
			}
		}
		LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
	}
	
	private void sendAppRequest(boolean sendToFriend)
	{
		Bundle params = new Bundle();
		params.putString("message", requestMessage);
	
		// Duplicates are dropped while keeping first-seen order: [a, b, a] is sent as "a,b".
		List<String> uniqueRecipients = new ArrayList<String>();
		for (String recipient: requestRecipients)
		{
			if (uniqueRecipients.contains(recipient))
			{
				continue;
			}
			uniqueRecipients.add(recipient);
		}
		if (null != requestData)
		{
			params.putString("data", requestData);
		}
		if (!uniqueRecipients.isEmpty())
		{
			// The flag picks the key: "to" for FACEBOOK_SEND_FRIEND_REQUEST, "suggestions" for
			// FACEBOOK_POPULATE_FRIEND_REQUEST. An empty list sets neither.
			if (sendToFriend)
			{
				params.putString("to", TextUtils.join(",", uniqueRecipients.toArray()));
			}
			else
			{
				params.putString("suggestions", TextUtils.join(",", uniqueRecipients.toArray()));
			}
		}
		showWebDialog("apprequests", params);
	}
	
	private void showWebDialog(String method, Bundle params)
	{
		// The app id comes from the current token, so a logged-in user is required. The listener
		// drops the dialog reference when it completes.
		webDialog = (new WebDialog.Builder(activity,
							AccessToken.getCurrentAccessToken().getApplicationId(), method, params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {

							public void onComplete(Bundle values, FacebookException error) {
								webDialog = null;
							}
						})
						.build();
		
		Window webDialogWindow = webDialog.getWindow();
		// The window flag is set before show so the dialog opens full screen.
		webDialogWindow.setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		
		webDialog.show();
	}

	private void sendGameRequest(String titleStr, String messageStr)
	{
		GameRequestContent.Builder builder = new GameRequestContent.Builder();
		builder.setMessage(messageStr);
		// Limits the picker to people who do not yet use the app.
		builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
		builder.setTitle(titleStr);

		GameRequestContent content = builder.build();
		new GameRequestDialog(activity);
		GameRequestDialog.show(activity, content);
	}
	
	private void downloadProfilePicture(final String id, final String path, final String eventID) {
		// One file per id, so several users share the folder: id 42 is saved as profilePic42.png.
		final String urlString = "http://graph.facebook.com/" + id + "/picture?type=square";
		final String fileName = "profilePic" + id + ".png";
		final File outFileFolder = new File(path);

		// If the folder neither exists nor can be created, no message is sent for this eventID.
		if (outFileFolder.exists() || outFileFolder.mkdirs()) {

			final File outFile = new File(outFileFolder, fileName);
			final boolean outFileExists = outFile.exists();

			boolean needDownload = false;

			if (outFileExists) {

				// If the file is over a day old or can't be decoded, we download it again.

				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_YEAR, -1);
				final long oneDayAgoMillis = c.getTimeInMillis();

				try (FileInputStream in = new FileInputStream(outFile)) {
					// A file modified one day ago or earlier is fetched again, and so is one that
					// fails to decode; any read error also forces a download.
					if (oneDayAgoMillis >= outFile.lastModified() || BitmapFactory.decodeStream(in) == null) {
						needDownload = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					needDownload = true;
				}
			} else {
				needDownload = true;
			}

			if (!needDownload) {
				// A fresh cached file is reported at once, tagged with the caller's eventID.
				NativeBindings.SendNativeMessage("DOWNLOAD_IMAGE_FINISHED", true, outFile.getPath(), eventID);
			} else {

				if (outFileExists) {
					// The stale file is deleted before the downloader writes a new one to the same
					// path.
					outFile.delete();
				}

				imageDownloader.download(urlString, outFile, eventID);
			}
		}
	}
	
	private boolean hasPermission(String permission)
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (null == token)
		{
			return false;
		}
		return token.getPermissions().contains(permission);
	}
	
	private void loadFriends() {
		if (!isLoggedIn()) {
			return;
		}
	
		GraphRequest request = GraphRequest.newMyFriendsRequest(
			AccessToken.getCurrentAccessToken(),
			new GraphRequest.GraphJSONArrayCallback() {
				@Override
				public void onCompleted(JSONArray objects, GraphResponse response) {
					// On a Graph error no completion message is sent.
					if (response.getError() == null) {
						JSONObject joFriends = response.getJSONObject();
						try {
						    
							JSONArray iaFriends = joFriends.getJSONArray("data");

							String info = "";

							for (int i = 0; i < iaFriends.length(); ++i) {

								try {
									final JSONObject joFriend = iaFriends.getJSONObject(i);
									String name = joFriend.getString("name");
									String id = joFriend.getString("id");
                                    
									// "1" if the friend plays on a mobile device
									JSONArray iaDevices = joFriend.optJSONArray("devices");
									String onMobile = "0";
									if (iaDevices != null) {
										for (int j = 0; j < iaDevices.length(); ++j) {
											final String dev = iaDevices.getJSONObject(j).getString("os");
											if (dev.equals("iOS") || dev.equals("Android"))
											{
												onMobile = "1";
												break;
											}
										}
									}
									// Each friend adds three NUL-terminated fields, for example
									// "7\0Ann\0" followed by "1\0". A friend missing its name or
									// id is skipped without aborting the list.
									info += id;
									info += "\0";
									info += name;
									info += "\0";
									info += onMobile;
									info += "\0";
								}
								catch (JSONException e) { 
									e.printStackTrace();
								}
							}

							// The UTF-agnostic byte array is wrapped as the only element of the
							// argument array.
							NativeBindings.SendNativeMessage("FACEBOOK_LOAD_SOCIAL_FRIENDS_COMPLETE", new Object[]{info.getBytes()});
							
						}
						catch (JSONException e) { e.printStackTrace(); }
					}
				}
			}
		);
		
		Bundle parameters = new Bundle();
		// The fields parameter limits each friend object to name and devices, which the loop reads
		// along with id.
		parameters.putString("fields", "name,devices");
		request.setParameters(parameters);
		request.executeAsync();	
	}
				
	public void shareLink(String url, String appName, String subtitle, String description, String caption) {
		// When the dialog cannot show link content, nothing is shown and no result is reported.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle(caption)
					.setContentDescription(description)
					.setContentUrl(Uri.parse(url))
					.build();
			shareDialog.show(linkContent);
		}
	}
	
	// Requests the player's base data (name, email, id, etc) and notifies the native side
	private void fetchProfile() {
		
		// Without a token, no request is made and no message is sent.
		if (isLoggedIn()) {

			new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				"/me?fields=email,gender,locale,timezone,name",
				null,
				HttpMethod.GET,
				new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						
						// handle error

						if (response.getError() != null) {
							NativeBindings.SendNativeMessage("FACEBOOK_SERVER_ERROR");
						}
						else {
							// Stored only on success, so a failed refresh keeps the previous
							// profile.
							profileResponse = response;
							NativeBindings.SendNativeMessage("FACEBOOK_ABOUT_ME_UPDATED");
						}
					}
				}
			).executeAsync();
		}
	}
							
	/**
	 * Writing "Unknown" before the request means repeat calls made while it is pending return
	 * "Unknown" without sending another request, unless forceServerCheck is set. Example: uncached
	 * id "123" returns "Unknown", then the cache becomes "Liked" if any entry in data has id
	 * "123", otherwise "Unliked". A server error leaves it "Unknown".
	 */
	private String checkLiked(final String objectId, boolean forceServerCheck) {
		
		if (!forceServerCheck && likedCache.containsKey(objectId)) {
			return likedCache.get(objectId);
		}
		
		likedCache.put(objectId, "Unknown");

		if (isLoggedIn()) {

			GraphRequest request = (new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				"me/likes/",
				null,
				HttpMethod.GET,
				new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						
						// handle error

						if (response.getError() != null) {
							NativeBindings.SendNativeMessage("FACEBOOK_SERVER_ERROR");
						}
						else {
							String result = "Unliked";
							JSONObject joProfileData = response.getJSONObject();
							try {
								JSONArray iaLikes = joProfileData.getJSONArray("data");
								for (int i = 0, n=iaLikes.length(); i < n; ++i) {
									JSONObject like = iaLikes.getJSONObject(i);
									// Entries without an id are skipped.
									if (like.has("id")) {
										if (like.getString("id").equals(objectId)) {
											result = "Liked";
											break;
										}
									}
								}
							}
							catch (JSONException e) { 
								e.printStackTrace();
							}
							// If parsing fails, the result reached so far is still cached and
							// sent, defaulting to "Unliked".
							likedCache.put(objectId, result);
							NativeBindings.SendNativeMessage("FACEBOOK_LIKES_UPDATED", objectId, result);
						}
					}
				}
			));

			request.executeAsync();
		}
		return "Unknown";
	}
}
