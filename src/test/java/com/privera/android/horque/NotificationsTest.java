/*
 * Checks local notifications scheduled by engine commands. The commands define a channel and
 * schedule alarms either some seconds ahead or at a time of day a number of days ahead. Firing an
 * alarm and idling the main looper shows a notification whose tap reopens HorqueActivity with the
 * stored deep link. Resuming the activity clears every shown notification and every pending alarm.
 */
package com.privera.android.horque;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends HorqueTestCase
{
	@Test
	public void scheduledNotificationsShowAndResumingClearsThem()
	{
		AlarmManager alarms = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifications = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		send("LOCAL_NOTIFICAION_CHANNEL_DEFINE", "daily", "Daily rewards");
		assertEquals("Daily rewards", notifications.getNotificationChannel("daily").getName());

		long now = System.currentTimeMillis();
		send("APPEND_LOCAL_NOTIFICATION_SECONDS", "Horque", "Your reward is ready", 60, -1, "horque://reward", "daily");
		// Schedules 1 day ahead at 09:30.
		send("APPEND_LOCAL_NOTIFICATION_TIME", "Horque", "Come back", 1, 9, 30, "", "daily");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// The expected trigger is tomorrow at 09:30:00.000 in local time, with seconds and
		// milliseconds zeroed.
		tomorrow.set(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE), 9, 30, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(2, scheduled.size());
		// The 5000 ms tolerance covers the time between reading now and the command running.
		assertEquals(now + 60000, scheduled.get(0).getTriggerAtMs(), 5000);
		assertEquals(tomorrow.getTimeInMillis(), scheduled.get(1).getTriggerAtMs());

		shadowOf(alarms).fireAlarm(scheduled.get(0));
		// The alarm's work is posted to the main thread, so the notification exists only after
		// idling.
		idle();
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Horque", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your reward is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("daily", shown.getChannelId());
		assertEquals(R.drawable.notification, shown.getSmallIcon().getResId());
		assertNotNull(shown.getLargeIcon());
		Intent[] tap = shadowOf(shown.contentIntent).getSavedIntents();
		assertEquals(HorqueActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
		assertEquals("horque://reward", tap[tap.length - 1].getStringExtra("DeepLink"));
		// Alarms shown beside the first leave its deep link as it was.
		send("APPEND_LOCAL_NOTIFICATION_SECONDS", "Horque", "Your energy is full", 30, -1, "horque://energy", "daily");
		// Fires the 09:30 alarm and the new 30 second alarm, so 3 notifications are shown in all.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			shadowOf(alarms).fireAlarm(alarm);
		idle();
		assertEquals(3, shadowOf(notifications).getAllNotifications().size());
		tap = shadowOf(shown.contentIntent).getSavedIntents();
		assertEquals("horque://reward", tap[tap.length - 1].getStringExtra("DeepLink"));

		// Resuming the activity removes both the shown notifications and the pending alarms.
		controller.pause().resume();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}
}
