package com.privera.android.horque;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.helpshift.util.HelpshiftInstance;
import com.privera.standin.ShadowNativeBindings;
import com.privera.standin.StoreStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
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
 *   @result OK|CANCELED|CODE  answers the last activity started for a result
 *   @wait MS           lets MS milliseconds pass
 *   @touch down|move|up X Y  a finger on the game's surface
 *   @lifecycle STEP... pause, stop, restart, start, resume, destroy
 *   @call METHOD arg...  a public method of the activity (typed arguments, or null)
 *   @sensor X Y Z      a rotation-vector reading
 *   @alarm             the next alarm goes off
 *   @http GET|POST PATH [BODY]  the engine's HTTP client asks an echo server on 127.0.0.1
 *   @freespace MB      free space on the data partition
 *   @launch [URI]      opens HorqueActivity anew (with a VIEW intent for URI)
 *   @native            prints NativeBindings' fields
 *   @store product SKU PRICE | @store approve SIGNATURE   the store gets a product, or approves the next purchase
 *   @close             closes the app's other screen that is open (the support screen), back to the game
 *   @online true|false the device's network comes or goes
 *   @reply ID          the support team replies to the user's issue ID
 *   @broadcast ACTION KEY VALUE  a broadcast with one extra (an install referrer)
 *   # ...              a comment
 * After each line it prints what the screen now shows.
 */
public class HorqueLauncher extends HorqueTestCase
{
	/**
	 * An optional type prefix before a quoted text, or any run without spaces; s:"a b" gives the
	 * word "s:a b", "a b" alone gives "a b".
	 */
	private static final Pattern TOKEN = Pattern.compile("([a-z]:)?\"([^\"]*)\"|\\S+");
	private final Set<Object> shown = new HashSet<>();
	private Intent lastForResult = null;
	private int lastRequestCode = 0;
	private String device = "";
	private HttpServer server = null;
	private long clientId = 0;
	private ActivityController<? extends Activity> opened = null;
	private String openedShows = "";

	@Test
	public void run() throws Exception
	{
		// Robolectric has no rotation-vector sensor by default; without it @sensor would find
		// none.
		shadowOf((SensorManager)activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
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
			// Everything after the command word, so @click can take a button text with spaces.
			String rest = line.substring(words.get(0).length()).trim();
			switch (words.get(0))
			{
				case "@click": click(rest); break;
				case "@back":
					// to the dialog's focused view (before the keyboard) or the game's top view, then the activity
					Dialog top = ShadowDialog.getLatestDialog();
					View focus = top != null && top.isShowing() ? top.getCurrentFocus() : activity.rootLayout.getChildAt(activity.rootLayout.getChildCount() - 1);
					KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
					if (focus == null || !(focus.onKeyPreIme(KeyEvent.KEYCODE_BACK, back) || focus.onKeyUp(KeyEvent.KEYCODE_BACK, back)))
						activity.onBackPressed();
					break;
				case "@result":
					// screen capture consent comes with the projection's token
					if (lastForResult != null)
						lastForResult.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
					// -1 and 0 are RESULT_OK and RESULT_CANCELED; with nothing started, request
					// code 0 and no data are sent.
					activity.onActivityResult(lastRequestCode, rest.equals("OK") ? -1 : rest.equals("CANCELED") ? 0 : Integer.parseInt(rest), lastForResult);
					break;
				case "@wait":
					long ms = Long.parseLong(rest);
					// Real time for background threads, capped at 2 s, while the main looper's
					// clock moves by the full MS.
					Thread.sleep(Math.min(ms, 2000));
					shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
					break;
				case "@touch":
					// The list index matches ACTION_DOWN 0, ACTION_UP 1 and ACTION_MOVE 2; an
					// unknown word gives -1. Child 0 is the game's surface.
					activity.rootLayout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, Arrays.asList("down", "up", "move").indexOf(words.get(1)), Float.parseFloat(words.get(2)), Float.parseFloat(words.get(3)), 0));
					break;
				case "@lifecycle":
					for (String step : rest.split(" +"))
						controller.getClass().getMethod(step).invoke(controller);
					break;
				case "@call":
					System.out.println("call> " + call(words));
					break;
				case "@sensor":
					SensorManager sensors = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
					float[] xyz = { Float.parseFloat(words.get(1)), Float.parseFloat(words.get(2)), Float.parseFloat(words.get(3)) };
					shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), xyz).build());
					break;
				case "@alarm":
					ShadowAlarmManager alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
					alarms.fireAlarm(alarms.peekNextScheduledAlarm());
					break;
				case "@http": http(words); break;
				case "@close": close(); break;
				case "@online":
					ConnectivityManager connectivity = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
					shadowOf(connectivity).setActiveNetworkInfo(Boolean.parseBoolean(rest) ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
					// Receivers only learn of the change through the broadcast; false means no
					// active network.
					activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
					break;
				case "@reply": HelpshiftInstance.receiveReply(Integer.parseInt(rest)); break;
				case "@broadcast":
					activity.sendBroadcast(new Intent(words.get(1)).putExtra(words.get(2), words.get(3)));
					break;
				case "@store":
					if (words.get(1).equals("product"))
						StoreStandIn.addProduct(words.get(2), words.get(3));
					else if (words.get(1).equals("approve"))
						StoreStandIn.approveNextPurchase(words.get(2));
					break;
				case "@freespace":
					// Robolectric's blocks are 4096 bytes, so 256 blocks are 1 MB: "@freespace 10"
					// gives 2560 free blocks.
					ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 256 * Integer.parseInt(rest), 256 * Integer.parseInt(rest));
					break;
				case "@launch":
					// Only the live instance is torn down, so an activity already destroyed is not
					// destroyed twice.
					if (HorqueActivity.getInstance() == activity)
						controller.pause().stop().destroy();
					launch(rest.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
					break;
				case "@native":
					for (Field field : NativeBindings.class.getFields())
						if (Modifier.isStatic(field.getModifiers()))
							System.out.println("native: " + field.getName() + " = " + field.get(null));
					break;
				default:
					Object[] args = new Object[words.size() - 1];
					for (int i = 1; i < words.size(); i++)
						args[i - 1] = parse(words.get(i));
					HorqueActivity.sendMessage(words.get(0), 0, args);
			}
			// Lets posted work run before the screen is read.
			idle();
			show();
		}
		if (server != null)
			server.stop(0);
	}

	private Object call(List<String> words) throws Exception
	{
		// "null" passes null; other words are typed as in engine commands.
		Object[] args = new Object[words.size() - 2];
		for (int i = 0; i < args.length; i++)
			args[i] = words.get(i + 2).equals("null") ? null : parse(words.get(i + 2));
		for (Method method : HorqueActivity.class.getMethods())
		{
			// The first public method with that name and argument count wins; argument types are
			// not checked before invoke.
			if (method.getName().equals(words.get(1)) && method.getParameterCount() == args.length)
				return method.invoke(activity, args);
		}
		return "no method " + words.get(1);
	}

	/** The engine's HTTP client asks an echo server on 127.0.0.1; waits (10 s at most) for the end. */
	private void http(List<String> words) throws Exception
	{
		// The echo server starts once, on the first @http, and is stopped after the script.
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				byte[] echo = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
				exchange.sendResponseHeaders(200, echo.length);
				exchange.getResponseBody().write(echo);
				exchange.close();
			});
			server.start();
		}
		long id = ++clientId;
		String body = words.size() > 3 ? parse(words.get(3)).toString() : "";
		HorqueActivity.sendHttpRequest(id, "http://127.0.0.1:" + server.getAddress().getPort(), words.get(2), words.get(1), body.getBytes(), new Integer[0], new String[0], new String[0]);
		// The comma keeps id 1 from matching "HTTPPostComplete [10,"; 200 waits of 50 ms make the
		// 10 s limit.
		for (int i = 0; i < 200 && !ShadowNativeBindings.received().toString().contains("HTTPPostComplete [" + id + ","); i++)
			Thread.sleep(50);
	}

	private static Object parse(String word)
	{
		// Any word whose second character is ':' loses its first two; an unknown letter leaves the
		// text as a string.
		String value = word.length() > 1 && word.charAt(1) == ':' ? word.substring(2) : word;
		switch (word.length() > 1 && word.charAt(1) == ':' ? word.charAt(0) : 's')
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
			// Every standard button with that text is clicked; with no dialog nothing happens.
			if (view instanceof Button && text.contentEquals(((Button)view).getText()))
				view.performClick();
		}
	}

	/** Prints what appeared on the screen since the last look. */
	private void show()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// shown keeps each dialog, toast, notification, alarm and view printed once.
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
		// Each started screen is opened; since open() closes the one before, only the last stays
		// open.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null)
		{
			System.out.println("screen: started " + describe(started));
			open(started);
		}
		if (opened != null)
		{
			List<String> views = new ArrayList<>();
			visible(opened.get().getWindow().getDecorView(), views);
			if (!views.toString().equals(openedShows))
				System.out.println("screen: " + opened.get().getClass().getSimpleName() + " shows " + (openedShows = views.toString()));
		}
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult;
		// Drains the queue, keeping the last one for @result to answer.
		while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null)
		{
			lastForResult = forResult.intent;
			lastRequestCode = forResult.requestCode;
		}
		// a screen started through an IntentSender (the store's purchase screen)
		org.robolectric.shadows.ShadowActivity.IntentSenderRequest sender = shadowOf(activity).getLastIntentSenderRequest();
		if (sender != null && shown.add(sender))
		{
			lastForResult = shadowOf(((RoboIntentSender)sender.intentSender).getPendingIntent()).getSavedIntent();
			lastRequestCode = sender.requestCode;
		}
		for (int i = 0; i < activity.rootLayout.getChildCount(); i++)
		{
			View child = activity.rootLayout.getChildAt(i);
			// Child 0, the game's surface, is recorded but never printed; an anonymous view has an
			// empty simple name, so its superclass is named.
			if (shown.add(child) && i > 0)
				System.out.println("screen: view " + (child.getClass().isAnonymousClass() ? child.getClass().getSuperclass() : child.getClass()).getSimpleName() + " added");
		}
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications())
		{
			if (shown.add(notification))
				System.out.println("screen: notification [" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "] [" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "] channel " + notification.getChannelId()
						+ (notification.contentIntent != null ? " tap {" + describe(shadowOf(notification.contentIntent).getSavedIntent()) + "}" : ""));
		}
		AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
		{
			if (shown.add(alarm))
				System.out.println("screen: alarm at " + new java.util.Date(alarm.getTriggerAtMs()));
		}
		// the device's state, printed when it changes
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		String now = "keep screen on " + activity.rootLayout.getChildAt(0).getKeepScreenOn()
				+ ", clipboard " + (clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : "empty")
				+ ", vibrated " + shadowOf((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() + " ms"
				+ ", displays " + ((DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays().length
				+ ", alarms " + shadowOf(alarms).getScheduledAlarms().size() + ", notifications " + shadowOf(notifications).getAllNotifications().size()
				+ ", task moved back " + shadowOf(activity).isTaskMovedToBack() + ", finishing " + activity.isFinishing();
		// Printed only when something changed since the last look.
		if (!now.equals(device))
			System.out.println("device: " + (device = now));
	}

	/** Android opens the app's other screens over the game, which stops meanwhile. */
	private void open(Intent intent)
	{
		Class<?> screen;
		try
		{
			// A class that cannot be loaded, or an intent without a component, is skipped.
			screen = Class.forName(intent.getComponent().getClassName());
		}
		catch (Exception e)
		{
			return;
		}
		if (screen == HorqueActivity.class || !Activity.class.isAssignableFrom(screen))
			return;
		// Only one other screen is open at a time; the game is paused and stopped beneath it.
		close();
		controller.pause().stop();
		opened = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup();
	}

	private void close()
	{
		if (opened == null)
			return;
		opened.pause().stop().destroy();
		opened = null;
		openedShows = "";
		// The game comes back from stopped, as after any other screen.
		controller.restart().resume();
	}

	/** The ids and texts of the visible views. */
	private static void visible(View view, List<String> views)
	{
		// An invisible view hides its whole subtree, so its children are not walked.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Ids of the app's own resources (package 0x7f) only; NO_ID and framework ids are left
		// out.
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f)
			views.add(view.getResources().getResourceEntryName(view.getId()) + (view instanceof TextView ? " \"" + ((TextView)view).getText() + "\"" : ""));
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				visible(((ViewGroup)view).getChildAt(i), views);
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
				// An Intent extra is described nested in braces, as a notification's tap target.
				text.append(' ').append(key).append('=').append(value instanceof Intent ? "{" + describe((Intent)value) + "}" : value);
			}
		}
		return text.toString();
	}
}
