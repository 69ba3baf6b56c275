/*
 * Sends HELPSHIFT_* commands and then either inspects the intent the activity starts or builds the
 * `SupportActivity` from it with Robolectric and checks which views are visible. Custom data sent
 * between INIT_CUSTOM_DATA and END_CUSTOM_DATA travels as extras on the next show intent. Network
 * state is switched through the ConnectivityManager shadow. Setup time is passed by idling the
 * main looper for `HelpshiftInstance.SETUP_TIME_MS`. Closing the support screen and receiving a
 * reply are both expected to post a message back to the engine.
 */
package com.privera.android.horque;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.helpshift.support.SupportActivity;
import com.helpshift.util.HelpshiftInstance;
import com.privera.android.horque.modules.HelpshiftBridge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpshift support: install, the FAQ screens, custom data, the conversation screen with
 * its user setup, and the notification count.
 */
public class HelpshiftTest extends HorqueTestCase
{
	private Intent started()
	{
		// Takes the next started activity off the shadow's queue, so each intent is seen once; it
		// returns null when nothing was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private ActivityController<SupportActivity> open(Intent intent)
	{
		// `setup()` carries the support screen through creation to a resumed, visible state, so
		// its views can be checked at once.
		return Robolectric.buildActivity(SupportActivity.class, intent).setup();
	}

	private void setOnline(boolean online)
	{
		ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device read as offline.
		shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private static boolean shown(SupportActivity screen, int id)
	{
		View view = screen.findViewById(id);
		// A view missing from the hierarchy counts as not shown.
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	@Test
	public void badCredentialsAreLoggedAndTheAppRuns()
	{
		String apiKey = DefaultConfig.helpshiftApiKey;
		// The key is emptied to force failed credentials, and `finally` restores it even if
		// install throws, so later tests get the real key.
		DefaultConfig.helpshiftApiKey = "";
		try
		{
			HelpshiftBridge.installHelpshift((HorqueApplication)RuntimeEnvironment.getApplication());
		}
		finally
		{
			DefaultConfig.helpshiftApiKey = apiKey;
		}
		// The failure must be logged under the "Horque" tag rather than thrown.
		assertTrue(ShadowLog.getLogsForTag("Horque").stream().anyMatch(l -> l.msg.startsWith("invalid install credentials")));
		send("HELPSHIFT_SHOW_FAQ");
		// After a failed install, SHOW_FAQ starts no screen and the game activity keeps running.
		assertNull(started());
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void showFaqAndFaqSection()
	{
		send("HELPSHIFT_SHOW_FAQ");
		Intent faqs = started();
		assertEquals(SupportActivity.class.getName(), faqs.getComponent().getClassName());
		assertEquals("faqs", faqs.getStringExtra("hs-mode"));

		send("HELPSHIFT_SHOW_FAQ_SECTION", "payments");
		SupportActivity screen = open(started()).get();
		// The section name must reach the text of the FAQ view.
		assertEquals("FAQ section payments", ((TextView)screen.findViewById(com.helpshift.R.id.hs__faq_view)).getText().toString());
	}

	@Test
	public void customDataGoesWithTheNextShowCall()
	{
		send("HELPSHIFT_INIT_CUSTOM_DATA");
		send("HELPSHIFT_SET_CUSTOM_DATA", "level", "12");
		send("HELPSHIFT_SET_CUSTOM_TAG", "vip");
		send("HELPSHIFT_SET_CUSTOM_CONTACTUS", "hide");
		send("HELPSHIFT_END_CUSTOM_DATA");
		send("HELPSHIFT_SHOW_FAQ");
		Intent intent = started();
		// "hide" maps to NEVER, and the intent is also expected to carry requireEmail as true.
		assertEquals("NEVER", intent.getStringExtra("enableContactUs"));
		assertTrue(intent.getBooleanExtra("requireEmail", false));
		assertEquals("12", intent.getBundleExtra("hs-custom-metadata").getString("level"));
		// Tags travel as a string list under "hs-tags" inside the custom metadata bundle.
		assertEquals(Arrays.asList("vip"), intent.getBundleExtra("hs-custom-metadata").getStringArrayList("hs-tags"));
	}

	@Test
	public void otherContactUsValuesLeaveTheSetting()
	{
		send("HELPSHIFT_INIT_CUSTOM_DATA");
		send("HELPSHIFT_SET_CUSTOM_CONTACTUS", "show");
		// An unrecognised value leaves the earlier one in place, so "show" survives as ALWAYS.
		send("HELPSHIFT_SET_CUSTOM_CONTACTUS", "sometimes");
		send("HELPSHIFT_END_CUSTOM_DATA");
		send("HELPSHIFT_SHOW_CONVERSATION");
		assertEquals("ALWAYS", started().getStringExtra("enableContactUs"));
	}

	@Test
	public void conversationSetsUpTheUserAndClosingEndsTheSession()
	{
		send("HELPSHIFT_SHOW_CONVERSATION");
		ActivityController<SupportActivity> support = open(started());
		SupportActivity screen = support.get();
		// Right after opening, setup is in progress: the spinner is visible and the offline error
		// is not.
		assertTrue(shown(screen, com.helpshift.R.id.progressbar));
		assertTrue(!shown(screen, com.helpshift.R.id.offline_error_view));

		// Idling for the full setup time completes it. The spinner is then removed from the
		// hierarchy, not just hidden.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(HelpshiftInstance.SETUP_TIME_MS));
		assertTrue(shown(screen, com.helpshift.R.id.hs__conversation_view));
		assertNull(screen.findViewById(com.helpshift.R.id.progressbar));

		// Destroying the support screen must tell the engine that the session ended.
		support.pause().stop().destroy();
		assertTrue(received().contains("SendNativeMessage HELPSHIFT_SESSION_ENDED"));
	}

	@Test
	public void offlineSetupRetriesWhenTheNetworkReturns()
	{
		// Going offline before the screen opens makes it show the offline error instead of the
		// spinner.
		setOnline(false);
		send("HELPSHIFT_SHOW_CONVERSATION");
		SupportActivity screen = open(started()).get();
		assertTrue(shown(screen, com.helpshift.R.id.offline_error_view));
		assertTrue(!shown(screen, com.helpshift.R.id.progressbar));

		setOnline(true);
		// The shadow only changes what ConnectivityManager reports; the broadcast is what lets the
		// screen notice. `idle()` then runs its receiver, and setup starts again.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(shown(screen, com.helpshift.R.id.progressbar));
		assertTrue(!shown(screen, com.helpshift.R.id.offline_error_view));

		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(HelpshiftInstance.SETUP_TIME_MS));
		assertTrue(shown(screen, com.helpshift.R.id.hs__conversation_view));
	}

	@Test
	public void newReplyIsCountedAndReported()
	{
		// A reply on issue 42 must notify the engine and raise the unread count to 1.
		HelpshiftInstance.receiveReply(42);
		assertTrue(received().contains("SendNativeMessage HELPSHIFT_NOTIFICATION_RECEIVED"));
		send("HELPSHIFT_GET_NOTIFICATION_COUNT");
		assertEquals(1, result());
	}
}
