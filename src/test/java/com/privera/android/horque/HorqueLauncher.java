package com.privera.android.horque;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric creates HorqueApplication and starts HorqueActivity, then the engine
 * script named by the system property "script" is played, one command a line:
 *   WHAT arg...        an engine command; arguments are typed s:text i:1 l:1 f:1.5 d:1.5 b:true,
 *                      and s:"a text with spaces"
 *   @click TEXT        clicks the button TEXT of the dialog on screen
 *   @back              presses Back
 *   @result OK|CANCELED  answers the last activity started for a result
 *   @wait MS           lets MS milliseconds pass
 *   # ...              a comment
 * After each line it prints what the screen now shows.
 */
public class HorqueLauncher extends HorqueTestCase
{
	private static final Pattern TOKEN = Pattern.compile("([a-z]:)?\"([^\"]*)\"|\\S+");
	private final Set<Object> shown = new HashSet<>();
	private Intent lastForResult = null;
	private int lastRequestCode = 0;

	@Test
	public void run() throws Exception
	{
		show();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "examples/start.script"))))
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("script> " + line);
			List<String> words = new ArrayList<>();
			Matcher m = TOKEN.matcher(line);
			while (m.find())
				words.add(m.group(2) != null ? (m.group(1) != null ? m.group(1) : "") + m.group(2) : m.group());
			String rest = line.substring(words.get(0).length()).trim();
			switch (words.get(0))
			{
				case "@click": click(rest); break;
				case "@back": activity.onBackPressed(); break;
				case "@result":
					activity.onActivityResult(lastRequestCode, rest.equals("OK") ? -1 : 0, lastForResult);
					break;
				case "@wait":
					long ms = Long.parseLong(rest);
					Thread.sleep(Math.min(ms, 2000));
					shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
					break;
				default:
					Object[] args = new Object[words.size() - 1];
					for (int i = 1; i < words.size(); i++)
						args[i - 1] = parse(words.get(i));
					HorqueActivity.sendMessage(words.get(0), 0, args);
			}
			idle();
			show();
		}
	}

	private static Object parse(String word)
	{
		String value = word.length() > 2 && word.charAt(1) == ':' ? word.substring(2) : word;
		switch (word.length() > 2 && word.charAt(1) == ':' ? word.charAt(0) : 's')
		{
			case 'i': return Integer.valueOf(value);
			case 'l': return Long.valueOf(value);
			case 'f': return Float.valueOf(value);
			case 'd': return Double.valueOf(value);
			case 'b': return Boolean.valueOf(value);
			default: return value;
		}
	}

	private void click(String text)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null)
			return;
		for (int id : new int[] { android.R.id.button1, android.R.id.button2, android.R.id.button3 })
		{
			View view = dialog.findViewById(id);
			if (view instanceof Button && text.contentEquals(((Button)view).getText()))
				view.performClick();
		}
	}

	/** Prints what appeared on the screen since the last look. */
	private void show()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && shown.add(dialog))
		{
			StringBuilder text = new StringBuilder();
			if (dialog instanceof AlertDialog)
			{
				for (CharSequence part : new CharSequence[] { shadowOf((AlertDialog)dialog).getTitle(), shadowOf((AlertDialog)dialog).getMessage() })
				{
					if (part != null && part.length() > 0)
						text.append(" [").append(part).append(']');
				}
			}
			for (int id : new int[] { android.R.id.button1, android.R.id.button2, android.R.id.button3 })
			{
				View view = dialog.findViewById(id);
				if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView)view).getText().length() > 0)
					text.append(" [").append(((TextView)view).getText()).append(']');
			}
			System.out.println("screen: dialog" + text);
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && shown.add(ShadowToast.getLatestToast()))
			System.out.println("screen: toast \"" + toast + "\"");
		Intent started;
		while ((started = shadowOf(activity).getNextStartedActivity()) != null)
			System.out.println("screen: started " + describe(started));
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult;
		while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null)
		{
			lastForResult = forResult.intent;
			lastRequestCode = forResult.requestCode;
		}
		for (int i = 0; i < activity.rootLayout.getChildCount(); i++)
		{
			View child = activity.rootLayout.getChildAt(i);
			if (shown.add(child) && i > 0)
				System.out.println("screen: view " + (child.getClass().isAnonymousClass() ? child.getClass().getSuperclass() : child.getClass()).getSimpleName() + " added");
		}
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications())
		{
			if (shown.add(notification))
				System.out.println("screen: notification [" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "] [" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "] channel " + notification.getChannelId());
		}
		AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
		{
			if (shown.add(alarm))
				System.out.println("screen: alarm at " + new java.util.Date(alarm.getTriggerAtMs()));
		}
	}

	private static String describe(Intent intent)
	{
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getComponent() != null)
			text.append(' ').append(intent.getComponent().getShortClassName());
		if (intent.getData() != null)
			text.append(' ').append(intent.getData());
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			for (String key : extras.keySet())
			{
				Object value = extras.get(key);
				text.append(' ').append(key).append('=').append(value instanceof Intent ? "{" + describe((Intent)value) + "}" : value);
			}
		}
		return text.toString();
	}
}
