/*
 * Drives the Play Games commands and checks three kinds of outcome: the value `result()` returns,
 * the messages `received()` has collected, or the intent the activity last started for a result.
 * Sign-in state lasts for the whole test. Most tests therefore sign in first, because achievement
 * updates, screens and video capture sent while signed out leave nothing started. Request code 666
 * marks the Play Games screens and 777 marks video capture. The permission test changes
 * Robolectric's grant and rationale state and reads the answers back.
 */
package com.privera.android.horque;

import android.Manifest;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Play Games: the GOOGLE_GAME_SERVICES_* commands through GameServicesHandler,
 * the internal.d classes and the Play Games stand-in, and the permission commands
 * of HorqueSKUActivity.
 */
public class GamesTest extends HorqueTestCase
{
	/** The screen the last command started for a result, with its request code. */
	private ShadowActivity.IntentForResult started()
	{
		// The loop drains the shadow's queue of activities started for a result and keeps only the
		// newest. Each call therefore consumes what earlier commands started, and it returns null
		// when nothing was started, which the signed-out test checks.
		ShadowActivity.IntentForResult last = null, next;
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null)
			last = next;
		return last;
	}

	@Test
	public void signInReachesEngineAndSignOutEndsIt()
	{
		send("GOOGLE_GAME_SERVICES_SIGN_IN");
		String signedIn = received().get(received().size() - 1);
		// The player id must be "g" followed by exactly twenty digits, and the name "Player"
		// followed by four, e.g. "GoogleGameServicesSignedIn [g01234567890123456789, Player
		// 0042]".
		assertTrue(signedIn, signedIn.matches("GoogleGameServicesSignedIn \\[g\\d{20}, Player \\d{4}\\]"));
		send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN");
		assertEquals(true, result());
		send("GOOGLE_GAME_SERVICES_REFRESH_AUTH_CODE");
		String code = (String)result();
		// A second refresh must yield a different code. Only the first code is checked for the
		// "4/" prefix.
		send("GOOGLE_GAME_SERVICES_REFRESH_AUTH_CODE");
		assertTrue(code.startsWith("4/") && !code.equals(result()));
		send("GOOGLE_GAME_SERVICES_SIGN_OUT");
		send("GOOGLE_GAME_SERVICES_IS_SIGNED_IN");
		// Sign-out posts one message, and the IS_SIGNED_IN query after it answers false through
		// PostNativeResult, so the last two messages are compared in that order.
		assertEquals(Arrays.asList("GoogleGameServicesSignedOut", "PostNativeResult [false]"), received().subList(received().size() - 2, received().size()));
	}

	@Test
	public void autoSignInOnlyForPlayerWhoSignedInBefore()
	{
		// With no earlier sign-in in this test, auto sign-in must leave the player signed out.
		send("GOOGLE_GAME_SERVICES_AUTO_SIGN_IN");
		assertFalse(activity.isSignedIn());
		send("GOOGLE_GAME_SERVICES_SIGN_IN");
		// Play Games answering 10001 (reconnect required) to one of its screens disconnects.
		activity.onActivityResult(666, 10001, null);
		assertFalse(activity.isSignedIn());
		assertEquals("GoogleGameServicesSignedOut", received().get(received().size() - 1));
		// The manual sign-in above happened before the disconnect, and that is enough for auto
		// sign-in to succeed now.
		send("GOOGLE_GAME_SERVICES_AUTO_SIGN_IN");
		assertTrue(received().get(received().size() - 1).startsWith("GoogleGameServicesSignedIn [g"));
	}

	@Test
	public void achievementUnlockedShowsOnAchievementsScreen()
	{
		send("GOOGLE_GAME_SERVICES_SIGN_IN");
		// Progress is sent as a float; exactly 1 counts as unlocked.
		send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "first_win", 1f);
		send("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS");
		ShadowActivity.IntentForResult screen = started();
		assertEquals(666, screen.requestCode);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
		assertEquals(Arrays.asList("first_win"), screen.intent.getStringArrayListExtra("com.google.android.gms.games.UNLOCKED_ACHIEVEMENTS"));
	}

	@Test
	public void achievementBelowOneIsNotUnlocked()
	{
		send("GOOGLE_GAME_SERVICES_SIGN_IN");
		// 0.99 is just below the threshold. The extra must still be present, as an empty list, or
		// `isEmpty()` would fail on null.
		send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "first_win", 0.99f);
		send("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS");
		assertTrue(started().intent.getStringArrayListExtra("com.google.android.gms.games.UNLOCKED_ACHIEVEMENTS").isEmpty());
	}

	@Test
	public void signedOutPlayerGetsNoUnlockAndNoScreens()
	{
		send("GOOGLE_GAME_SERVICES_UPDATE_ACHIEVEMENT", "first_win", 1f);
		send("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS");
		send("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARDS");
		send("GOOGLE_GAME_SERVICES_START_VID_REC");
		// None of the three commands may start a screen while signed out.
		assertNull(started());
		send("GOOGLE_GAME_SERVICES_SIGN_IN");
		send("GOOGLE_GAME_SERVICES_SHOW_ACHIEVEMENTS");
		// The update sent while signed out is dropped, not applied once the player signs in.
		assertTrue(started().intent.getStringArrayListExtra("com.google.android.gms.games.UNLOCKED_ACHIEVEMENTS").isEmpty());
	}

	@Test
	public void scoreSubmittedTruncatedShowsOnLeaderboards()
	{
		send("GOOGLE_GAME_SERVICES_SIGN_IN");
		// 12.7 must arrive as 12, truncated rather than rounded to 13.
		send("GOOGLE_GAME_SERVICES_SUBMIT_SCORE", "high_score", 12.7f);
		send("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARD", "high_score");
		ShadowActivity.IntentForResult screen = started();
		assertEquals(666, screen.requestCode);
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", screen.intent.getAction());
		assertEquals("high_score", screen.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
		assertEquals(12L, screen.intent.getLongExtra("com.google.android.gms.games.BEST_SCORE", 0));
		send("GOOGLE_GAME_SERVICES_SHOW_LEADERBOARDS");
		screen = started();
		assertEquals(666, screen.requestCode);
		// The all-leaderboards screen carries a bundle of best scores keyed by leaderboard id.
		assertEquals(12L, screen.intent.getBundleExtra("com.google.android.gms.games.BEST_SCORES").getLong("high_score"));
	}

	@Test
	public void videoCaptureStartsWhenSignedIn()
	{
		send("GOOGLE_GAME_SERVICES_SIGN_IN");
		send("GOOGLE_GAME_SERVICES_START_VID_REC");
		ShadowActivity.IntentForResult screen = started();
		// Video capture uses its own request code, 777, distinct from the 666 of the Play Games
		// screens.
		assertEquals(777, screen.requestCode);
		assertEquals("com.google.android.gms.games.VIDEO_CAPTURE", screen.intent.getAction());
	}

	@Test
	public void permissionCommandsAnswerFromPermissionState()
	{
		// Index 0 is answered from GET_ACCOUNTS: false until the shadow application grants it.
		send("GGS_HAS_PERMISSION", 0);
		assertEquals(false, result());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		send("GGS_HAS_PERMISSION", 0);
		assertEquals(true, result());
		// With the rationale flag set, the request counts as visible and repeating.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
		send("PERMISSION_REQUEST_IS_VISIBLE_AND_REPEATING");
		assertEquals(true, result());
		send("GOTO_SETTINGS");
		ShadowActivity.IntentForResult screen = started();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.intent.getAction());
		// The settings screen is aimed at this app through a "package:" URI.
		assertEquals("package:" + activity.getPackageName(), screen.intent.getDataString());
	}
}
