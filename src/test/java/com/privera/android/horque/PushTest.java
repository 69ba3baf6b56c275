/*
 * Checks push support. Creating the activity clears the push token, and registration then sets it
 * again, which awaitToken polls for. The tests also deliver a Firebase messaging intent to the
 * GcmReceiver service. A message with a "message" extra is shown as a notification only while the
 * activity is paused; in front, or without that extra, nothing is shown.
 */
package com.privera.android.horque;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration at create, and data messages delivered to GcmReceiver the way Firebase does. */
public class PushTest extends HorqueTestCase
{
	private String awaitToken() throws InterruptedException
	{
		// Up to 250 tries of 20 ms (5 s), idling the main looper each time so that posted work can
		// set the token.
		for (int i = 0; i < 250 && NativeBindings.pushToken.isEmpty(); i++)
		{
			Thread.sleep(20);
			idle();
		}
		return NativeBindings.pushToken;
	}

	private List<Notification> deliver(String... keysAndValues)
	{
		// Extras come as key, value pairs; an odd last key would index past the array.
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "1234");
		for (int i = 0; i < keysAndValues.length; i += 2)
			intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		// startCommand hands the intent to the service as Firebase would deliver it.
		Robolectric.buildService(GcmReceiver.class, intent).create().startCommand(0, 1);
		return shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void tokenIsClearedAtCreateAndSetByRegistration() throws Exception
	{
		String token = awaitToken();
		assertFalse(token.isEmpty());
		// The stale value shows that create alone resets the token to empty, before start.
		NativeBindings.pushToken = "stale";
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(HorqueActivity.class).create();
		activity = controller.get();
		assertEquals("", NativeBindings.pushToken);
		// Registration gives back the same token as the first run.
		controller.start().postCreate(null).resume().visible();
		assertEquals(token, awaitToken());
	}

	@Test
	public void messageWhilePausedIsNotifiedAndOpensTheDeepLink()
	{
		controller.pause();
		List<Notification> shown = deliver("message", "Your energy is full", "DeepLink", "horque://energy");
		assertEquals(1, shown.size());
		Notification notification = shown.get(0);
		// A message without its own channel or title gets the "General Notifications" channel and
		// DefaultConfig's title.
		assertEquals("General Notifications", notification.getChannelId());
		assertEquals(DefaultConfig.defaultTitle, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your energy is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
		Intent opened = tap[tap.length - 1];
		assertEquals(HorqueActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("horque://energy", opened.getStringExtra("DeepLink"));
		controller.resume();
	}

	@Test
	public void messageWhileInFrontIsDropped()
	{
		// The activity is resumed and in front after setup, so no notification is posted.
		assertTrue(deliver("message", "Your energy is full").isEmpty());
	}

	@Test
	public void messageWithoutMessageIsIgnored()
	{
		controller.pause();
		// Paused, but there is no "message" extra, so nothing is shown.
		assertTrue(deliver("DeepLink", "horque://energy").isEmpty());
		controller.resume();
	}
}
