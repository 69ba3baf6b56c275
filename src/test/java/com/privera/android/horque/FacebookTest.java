/*
 * Runs FACEBOOK_* commands against LocalGraph, which holds the profile, friends and likes, and
 * answers the login screens the SDK starts through Robolectric's activity results. Login and
 * permission requests, profile fields, friends, likes, page visits, share and request dialogs, and
 * profile-picture caching are checked through result() and received(). The picture tests start a
 * local HttpServer and point the http proxy properties at it, so requests for graph.facebook.com
 * land there and are recorded in served. stopServer stops that server and clears the properties
 * after each test; resetFacebook clears the graph and earlier messages before each one.
 */
package com.privera.android.horque;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.LocalGraph;
import com.facebook.login.LoginManager;
import com.privera.standin.ShadowNativeBindings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The FACEBOOK_* engine commands, through the Facebook stand-in's local graph. */
public class FacebookTest extends HorqueTestCase
{
	/**
	 * The picture bytes the local server sends and the cache tests write and compare.
	 */
	private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", Base64.DEFAULT);

	/**
	 * Stays null unless a test calls serve, so stopServer has nothing to stop otherwise.
	 */
	private HttpServer server = null;
	/**
	 * Filled by the server's handler thread while it holds the list's lock, then read by the test
	 * thread.
	 */
	private final List<String> served = new ArrayList<>();

	@Before
	public void resetFacebook()
	{
		// Runs pending main-looper work after the reset, then clears the messages, so each test
		// sees only its own lines.
		LocalGraph.reset();
		idle();
		ShadowNativeBindings.reset();
	}

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Answers the login screen the stand-in started. */
	private void answerLogin(int resultCode)
	{
		// Takes the screen the SDK started and checks it is the login action, so a missing or
		// different activity fails here.
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
		// No data intent is sent: the result code alone decides between cancel and grant.
		shadowOf(activity).receiveResult(login.intent, resultCode, null);
		idle();
	}

	/**
	 * Sends a query command and returns what it posted.
	 */
	private Object ask(String what, Object... args)
	{
		send(what, args);
		return result();
	}

	private boolean got(String line)
	{
		return received().contains(line);
	}

	@Test
	public void loginCancelledThenGrantedThenRevoked()
	{
		assertEquals(false, ask("FACEBOOK_IS_LOGGED_IN"));
		send("FACEBOOK_LOGIN");
		answerLogin(Activity.RESULT_CANCELED);
		// A cancelled login still sends FACEBOOK_LOGGED_IN, with flags false, true; the granted
		// login later gives true, false.
		assertTrue(got("SendNativeMessage FACEBOOK_LOGGED_IN [false, true]"));
		// A cancelled permission request answers its callback at once
		send("FACEBOOK_REQUEST_READ_PERMISSIONS", "user_friends", "onFriends");
		answerLogin(Activity.RESULT_CANCELED);
		assertTrue(got("SendNativeMessage FACEBOOK_PERMISSION_CALLBACK [onFriends]"));

		// Two permissions arrive in one space-separated string; granting them logs in and answers
		// onSocial.
		send("FACEBOOK_REQUEST_READ_PERMISSIONS", "user_friends user_likes", "onSocial");
		answerLogin(Activity.RESULT_OK);
		assertTrue(got("SendNativeMessage FACEBOOK_LOGGED_IN [true, false]"));
		assertTrue(got("SendNativeMessage FACEBOOK_PERMISSION_CALLBACK [onSocial]"));
		assertEquals(true, ask("FACEBOOK_HAS_PERMISSION", "user_likes"));
		assertEquals(false, ask("FACEBOOK_HAS_PERMISSION", "user_birthday"));
		// The OAuth answer is the current access token; after the revoke it is empty and the user
		// is logged out.
		assertEquals(AccessToken.getCurrentAccessToken().getToken(), ask("FACEBOOK_GET_OAUTH"));

		send("FACEBOOK_REVOKE_OAUTH");
		assertEquals(false, ask("FACEBOOK_IS_LOGGED_IN"));
		assertEquals("", ask("FACEBOOK_GET_OAUTH"));
	}

	@Test
	public void alreadyGrantedPermissionsSkipTheLogin()
	{
		send("FACEBOOK_LOGIN");
		answerLogin(Activity.RESULT_OK);
		ShadowNativeBindings.reset();

		send("FACEBOOK_LOGIN");
		// With a token already held, a second login starts no screen and sends nothing.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(received().isEmpty());

		send("FACEBOOK_REQUEST_READ_PERMISSIONS", "email", "onEmail");
		// This permission request also starts no screen and sends only its callback.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList("SendNativeMessage FACEBOOK_PERMISSION_CALLBACK [onEmail]"), received());
	}

	@Test
	public void profileIsFetchedAfterLogin()
	{
		LocalGraph.setProfileField("name", "Ada Lovelace");
		LocalGraph.setProfileField("email", "ada@example.com");
		LocalGraph.setProfileField("gender", "female");
		LocalGraph.setProfileField("locale", "en_GB");
		LocalGraph.setProfileField("timezone", 1);
		LocalGraph.setProfileField("birthday", "12/10/1815");
		send("FACEBOOK_LOGIN");
		answerLogin(Activity.RESULT_OK);
		assertTrue(got("SendNativeMessage FACEBOOK_ABOUT_ME_UPDATED"));

		String id = AccessToken.getCurrentAccessToken().getUserId();
		// Id, name, email, gender, locale and timezone are joined with \0; the numeric timezone 1
		// comes back as the text "1".
		assertEquals(id + "\0Ada Lovelace\0ada@example.com\0female\0en_GB\0" + "1", ask("FACEBOOK_GET_GRAPH_DATA"));
		assertEquals("Ada Lovelace", ask("FACEBOOK_GET_USER_NAME"));
		assertEquals(id, ask("FACEBOOK_GET_USER_ID"));
		assertEquals("ada@example.com", ask("FACEBOOK_GET_USER_EMAIL"));
		assertEquals("female", ask("FACEBOOK_GET_USER_GENDER"));
		assertEquals("en_GB", ask("FACEBOOK_GET_USER_LOCALE"));
		assertEquals("1", ask("FACEBOOK_GET_USER_TZONE"));
		// The profile request does not ask for the birthday
		assertEquals("", ask("FACEBOOK_GET_USER_BDAY"));
	}

	@Test
	public void missingProfileFieldsPostAnEmptyRecord()
	{
		// The local user has no email or gender
		send("FACEBOOK_LOGIN");
		answerLogin(Activity.RESULT_OK);
		// With email and gender missing, the whole record is empty, yet the name query still
		// answers.
		assertEquals("", ask("FACEBOOK_GET_GRAPH_DATA"));
		assertEquals("", ask("FACEBOOK_GET_USER_EMAIL"));
		assertFalse(((String) ask("FACEBOOK_GET_USER_NAME")).isEmpty());
	}

	@Test
	public void socialFriendsComeWithTheirDevices()
	{
		LocalGraph.addFriend("201", "Bea", "Windows", "Android");
		LocalGraph.addFriend("202", "Cy");
		send("FACEBOOK_REQUEST_READ_PERMISSIONS", "user_friends", "onFriends");
		answerLogin(Activity.RESULT_OK);

		send("FACEBOOK_LOAD_SOCIAL_FRIENDS");
		// Each friend is id, name and a device flag, each ended by \0: Bea, with devices listed,
		// gives 1; Cy, with none, gives 0.
		byte[] bytes = ("201\0Bea\0" + "1\0" + "202\0Cy\0" + "0\0").getBytes();
		assertTrue(got("SendNativeMessage FACEBOOK_LOAD_SOCIAL_FRIENDS_COMPLETE [" + Arrays.toString(bytes) + "]"));
	}

	@Test
	public void likedIdIsUnknownNowAndAnsweredLater()
	{
		LocalGraph.addLike("300", "Horque");
		send("FACEBOOK_REQUEST_READ_PERMISSIONS", "user_likes", "onLikes");
		answerLogin(Activity.RESULT_OK);

		// The first query answers Unknown and starts a lookup; FACEBOOK_LIKES_UPDATED then brings
		// Liked, which the next query returns.
		assertEquals("Unknown", ask("FACEBOOK_IS_ID_LIKED", "300", false));
		assertTrue(got("SendNativeMessage FACEBOOK_LIKES_UPDATED [300, Liked]"));
		assertEquals("Liked", ask("FACEBOOK_IS_ID_LIKED", "300", false));
	}

	@Test
	public void serverErrorWhenTheTokenIsRevokedBeforeTheAnswer()
	{
		send("FACEBOOK_REQUEST_READ_PERMISSIONS", "user_likes", "onLikes");
		answerLogin(Activity.RESULT_OK);

		// Both commands are posted before any idle, so the token is revoked before the like lookup
		// answers; that answer becomes a server error and no likes update.
		HorqueActivity.sendMessage("FACEBOOK_IS_ID_LIKED", 0, "300", true);
		HorqueActivity.sendMessage("FACEBOOK_REVOKE_OAUTH", 0);
		idle();
		assertTrue(got("SendNativeMessage FACEBOOK_SERVER_ERROR"));
		assertFalse(received().toString().contains("FACEBOOK_LIKES_UPDATED"));
	}

	@Test
	public void likePageOpensTheFacebookAppAndReportsItsReturn()
	{
		PackageInfo facebookApp = new PackageInfo();
		facebookApp.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebookApp);

		send("FACEBOOK_LIKE_PAGE", "horque");
		ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("fb://page/horque", page.intent.getDataString());
		shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);
		assertTrue(got("SendNativeMessage IN_APP_WEB_CLOSED [FacebookWebViewClosed, true]"));
	}

	@Test
	public void visitPageWithoutTheFacebookAppOpensTheWebView()
	{
		send("FACEBOOK_VISIT_PAGE", "horque");
		// Advances the main looper by 10 ms so the web view is added; it is the last child of
		// rootLayout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		WebView web = (WebView) activity.rootLayout.getChildAt(activity.rootLayout.getChildCount() - 1);
		assertEquals("https://www.facebook.com/horque", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void shareAndInviteShowTheirContent()
	{
		send("FACEBOOK_SHARE", "https://example.com/horque", "Horque", "Sub", "Beat my score", "Horque night");
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		// The message joins the fifth argument, the fourth, then the link, one per line.
		assertEquals("Horque night\nBeat my score\nhttps://example.com/horque", shadowOf(share).getMessage().toString());

		send("FACEBOOK_INVITE_FRIENDS", "Play Horque", "Come play with me");
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Play Horque", shadowOf(invite).getTitle().toString());
		assertTrue(shadowOf(invite).getMessage().toString().startsWith("Come play with me\n"));
	}

	@Test
	public void friendRequestsDropDuplicateRecipients()
	{
		send("FACEBOOK_LOGIN");
		answerLogin(Activity.RESULT_OK);

		send("FACEBOOK_SEND_FRIEND_REQUEST", "Join me", "gift", 3, "201", "202", "201");
		AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(request).getMessage().toString();
		// Duplicates are dropped in first-seen order, so 201, 202, 201 becomes 201,202; 3 is the
		// count of recipient ids that follow.
		assertTrue(message, message.endsWith("\nto: 201,202") && message.contains("\ndata: gift"));
		request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button closes the request dialog.
		assertFalse(request.isShowing());

		// Populate only suggests the recipients
		send("FACEBOOK_POPULATE_FRIEND_REQUEST", "Hi", 2, "203", "203");
		// 2 is the count of ids that follow; the repeated 203 is listed once.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("\nsuggestions: 203"));
	}

	@Test
	public void freshCachedPictureAnswersAtOnce() throws Exception
	{
		File folder = new File(activity.getCacheDir(), "pics");
		folder.mkdirs();
		File picture = new File(folder, "profilePic42.png");
		// A picture written just now is fresh, so the command answers true with its path and no
		// request is made.
		Files.write(picture.toPath(), PNG);

		send("FACEBOOK_GET_PROFILE_PICTURE", "42", folder.getPath(), "ev1");
		assertTrue(got("SendNativeMessage DOWNLOAD_IMAGE_FINISHED [true, " + picture.getPath() + ", ev1]"));
	}

	@Test
	public void missingPictureIsDownloaded() throws Exception
	{
		serve(200);
		File folder = new File(activity.getCacheDir(), "pics");

		send("FACEBOOK_GET_PROFILE_PICTURE", "42", folder.getPath(), "ev2");
		File picture = new File(folder, "profilePic42.png");
		awaitLine("SendNativeMessage DOWNLOAD_IMAGE_FINISHED [true, " + picture.getPath() + ", ev2]");
		// One request, for user 42's square picture on graph.facebook.com, and the downloaded
		// bytes are saved under the cache name.
		assertEquals(Arrays.asList("graph.facebook.com /42/picture?type=square"), served);
		assertArrayEquals(PNG, Files.readAllBytes(picture.toPath()));
	}

	@Test
	public void stalePictureIsDroppedAndFetchedAgain() throws Exception
	{
		serve(404);
		File folder = new File(activity.getCacheDir(), "pics");
		folder.mkdirs();
		File picture = new File(folder, "profilePic42.png");
		Files.write(picture.toPath(), PNG);
		// Backdated 2 * 24 * 3600 * 1000 = 172,800,000 ms, so the cached file is stale; it is
		// deleted and fetched again, and the 404 answer is reported as false.
		picture.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);

		send("FACEBOOK_GET_PROFILE_PICTURE", "42", folder.getPath(), "ev3");
		awaitLine("SendNativeMessage DOWNLOAD_IMAGE_FINISHED [false, " + picture.getPath() + ", ev3]");
		assertEquals(1, served.size());
		assertFalse(picture.exists());
	}

	@Test
	public void notificationDataAndAttributionIdAreEmpty()
	{
		// Both queries answer with an empty string.
		assertEquals("", ask("FACEBOOK_GET_NOTIFICATION_DATA"));
		assertEquals("", ask("FACEBOOK_GET_ATTRIBUTION_ID"));
	}

	/** A picture server on 127.0.0.1 that the HTTP proxy settings send graph.facebook.com to. */
	private void serve(final int status) throws Exception
	{
		// Port 0 lets the system pick a free port, which the proxy port property reads back after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			synchronized (served)
			{
				// Records the Host header with the path and query, for example "graph.facebook.com
				// /42/picture?type=square".
				served.add(exchange.getRequestHeaders().getFirst("Host") + " " + exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
			}
			// A length of -1 sends no body, so statuses other than 200 answer with headers only.
			exchange.sendResponseHeaders(status, status == 200 ? PNG.length : -1);
			if (status == 200)
				exchange.getResponseBody().write(PNG);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private void awaitLine(String line) throws InterruptedException
	{
		// Polls up to 100 times at 50 ms, about five seconds; on failure the final assert prints
		// every received line.
		for (int i = 0; i < 100 && !got(line); i++)
			Thread.sleep(50);
		assertTrue(received().toString(), got(line));
	}
}
