/*
 * Drives the ad and attribution commands through send(), then checks what reaches the engine
 * through received() and result(), along with the SDK's own log lines captured by Robolectric's
 * ShadowLog. The SUPERSONIC_* commands cover init, rewarded-video caching and showing with a
 * per-placement cap, and interstitial load, show and close. The KOCHAVA_* commands cover consent,
 * the device id and the install referrer broadcast. Two system properties switch on the dev-server
 * key and the placement cap. Several tests call ShadowNativeBindings.reset() after init, so the
 * compared list holds only the messages of the step under test.
 */
package com.privera.android.horque;

import android.content.Intent;
import android.os.Bundle;

import com.kochava.base.Tracker;
import com.privera.android.horque.modules.SupersonicBridge;
import com.privera.standin.ShadowNativeBindings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdsTest extends HorqueTestCase
{
	/**
	 * System properties outlive a test in the same JVM, so without clearing them a cap or the
	 * dev-server setting would carry over into the tests that follow.
	 */
	@After
	public void clearSettings()
	{
		System.clearProperty("horque.devServer");
		System.clearProperty("horque.ironsource.placementCap");
	}

	/** The messages of the stand-in SDK with this log tag. */
	private static List<String> logs(String tag)
	{
		// Keeps only the message texts, in log order, so callers can use contains() and
		// Collections.frequency on them.
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void initUsesTheDevServerKeyAndMakesAVideoAvailable()
	{
		// With this property on, init uses the horque-dev app key; the user id in the expected log
		// line comes from the command's argument.
		System.setProperty("horque.devServer", "true");
		send("SUPERSONIC_INIT", "player-7");
		assertTrue(logs("IronSource").contains("init: appKey horque-dev, userId player-7, consent true, ad units [REWARDED_VIDEO, INTERSTITIAL]"));
		send("SUPERSONIC_IS_VIDEO_AVAILABLE");
		assertEquals(true, result());
	}

	@Test
	public void initBeforeCreateDoesNotInitialize()
	{
		// A bridge built directly here, not through the activity, still accepts the command
		// (handleMessage returns true), yet the video stays unavailable afterwards.
		Bundle init = new Bundle();
		init.putString("what", "SUPERSONIC_INIT");
		init.putString("arg0", "player-7");
		assertTrue(new SupersonicBridge().handleMessage(init));
		send("SUPERSONIC_IS_VIDEO_AVAILABLE");
		assertEquals(false, result());
	}

	@Test
	public void cacheVideoAnswersAtOnceAndIsNeverCaching()
	{
		// Before init the cache request fails at once; after init it succeeds at once, and the
		// caching query then answers false.
		send("SUPERSONIC_CACHE_VIDEO", "Home");
		send("SUPERSONIC_INIT", "");
		send("SUPERSONIC_CACHE_VIDEO", "Home");
		send("SUPERSONIC_IS_CACHING_VIDEO");
		// Only the last three entries are compared, because init adds messages of its own before
		// them.
		assertEquals(asList("SendNativeMessage SUPERSONIC_VIDEO_CACHE_FAILED", "SendNativeMessage SUPERSONIC_VIDEO_CACHED", "PostNativeResult [false]"),
				received().subList(received().size() - 3, received().size()));
	}

	@Test
	public void showVideoBeginsRewardsAndEnds()
	{
		send("SUPERSONIC_INIT", "");
		// Clears init's messages so the list holds exactly the show's begin, watched and ended
		// messages, in that order.
		ShadowNativeBindings.reset();
		send("SUPERSONIC_SHOW_VIDEO", "Home");
		assertEquals(asList("SendNativeMessage SUPERSONIC_VIDEO_BEGIN", "SendNativeMessage SUPERSONIC_VIDEO_WATCHED", "SendNativeMessage SUPERSONIC_VIDEO_ENDED"), received());
	}

	@Test
	public void aPlacementShownAsOftenAsItsCapFailsToCache()
	{
		// A cap of 1 is used up by one showing of Home, so caching Home then fails while Shop, not
		// yet shown, still caches.
		System.setProperty("horque.ironsource.placementCap", "1");
		send("SUPERSONIC_INIT", "");
		send("SUPERSONIC_SHOW_VIDEO", "Home");
		ShadowNativeBindings.reset();
		send("SUPERSONIC_CACHE_VIDEO", "Home");
		send("SUPERSONIC_CACHE_VIDEO", "Shop");
		assertEquals(asList("SendNativeMessage SUPERSONIC_VIDEO_CACHE_FAILED", "SendNativeMessage SUPERSONIC_VIDEO_CACHED"), received());
	}

	@Test
	public void aLoadedInterstitialIsAvailableAndShowsUntilClosed()
	{
		send("SUPERSONIC_INIT", "");
		ShadowNativeBindings.reset();
		// The load makes the interstitial available; showing it sends CLOSED, and the second
		// availability check answers false.
		send("SUPERSONIC_LOAD_INTERSTITIAL");
		send("SUPERSONIC_IS_INTERSTITIAL_AVAILABLE");
		send("SUPERSONIC_SHOW_INTERSTITIAL", "Level");
		send("SUPERSONIC_IS_INTERSTITIAL_AVAILABLE");
		assertEquals(asList("SendNativeMessage SUPERSONIC_INTERSTITIAL_LOADED", "PostNativeResult [true]",
				"SendNativeMessage SUPERSONIC_INTERSTITIAL_CLOSED", "PostNativeResult [false]"), received());
	}

	@Test
	public void showingWithNoInterstitialReadyClosesAtOnce()
	{
		send("SUPERSONIC_INIT", "");
		ShadowNativeBindings.reset();
		// With nothing loaded, showing still sends CLOSED, so the engine is not left waiting for
		// one.
		send("SUPERSONIC_SHOW_INTERSTITIAL", "Level");
		assertEquals(asList("SendNativeMessage SUPERSONIC_INTERSTITIAL_CLOSED"), received());
	}

	@Test
	public void anInterstitialThatFailsToShowStillCloses()
	{
		send("SUPERSONIC_INIT", "");
		send("SUPERSONIC_LOAD_INTERSTITIAL");
		// With the game paused there is no activity for the SDK to show over
		controller.pause();
		ShadowNativeBindings.reset();
		send("SUPERSONIC_SHOW_INTERSTITIAL", "Level");
		assertEquals(asList("SendNativeMessage SUPERSONIC_INTERSTITIAL_CLOSED"), received());
	}

	@Test
	public void grantingConsentClearsThePromptAndIsRenewedOnStatusChanges()
	{
		// Consent starts unanswered, so the tracker asks for a prompt.
		assertTrue(Tracker.isConsentShouldPrompt());
		send("KOCHAVA_GRANT_USER_CONSENT");
		assertTrue(Tracker.isConsentGrantedOrNotRequired());
		assertFalse(Tracker.isConsentShouldPrompt());
		// Consent withdrawn elsewhere changes the status; the module grants it again.
		Tracker.setConsentGranted(false);
		// The renewed grant is checked only after pending main-looper work has run.
		idle();
		assertTrue(Tracker.isConsentGrantedOrNotRequired());
	}

	@Test
	public void consentAlreadyGrantedIsNotRequiredAgain()
	{
		send("KOCHAVA_GRANT_USER_CONSENT");
		send("KOCHAVA_GRANT_USER_CONSENT");
		// The second command finds consent already granted, so the SDK logs the grant just once.
		assertEquals(1, Collections.frequency(logs("KochavaTracker"), "Consent granted"));
	}

	@Test
	public void getDeviceIdPostsThisDevicesId()
	{
		send("KOCHAVA_GET_DEVICE_ID");
		// The posted id must begin with KA and match the tracker's own device id.
		assertTrue(((String)result()).startsWith("KA"));
		assertEquals(Tracker.getDeviceId(), result());
	}

	@Test
	public void anInstallReferrerBroadcastReachesTheTracker()
	{
		// The broadcast is delivered asynchronously; idle() lets the receiver run before the log
		// is checked.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
		idle();
		assertTrue(logs("KochavaTracker").contains("Install referrer recorded: utm_source=ads"));
	}
}
