/*
 * Checks the traffic between the activity and the engine for device input and system services.
 * Touches, the back key and memory callbacks turn into engine messages. Engine commands drive
 * keep-screen-on, the clipboard, vibration, the advertising id, gravity listening, screen
 * recording and the video overlay. Memory and screen-size queries read their answers from the
 * system. Robolectric shadows inject the sensor events, activity results, memory info and screen
 * qualifiers, and the tests then compare received() or the view tree.
 */
package com.privera.android.horque;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.privera.standin.ShadowNativeBindings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;


import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends HorqueTestCase
{
	/** A touch with one pointer (ids 0, 1, ...) per x, y pair. */
	private static MotionEvent touch(int action, int... xy)
	{
		// One PointerProperties and one PointerCoords per x, y pair: touch(ACTION_MOVE, 11, 21,
		// 31, 41) gives id 0 at (11, 21) and id 1 at (31, 41); an odd last value is dropped by the
		// integer division.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Down and event times, meta state and button state are zero, both precisions are 1, and
		// device id, edge flags, source and flags are zero.
		return MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchKeysAndLowMemoryReachTheEngine()
	{
		// The first child of rootLayout is the surface that takes touches and holds
		// keep-screen-on.
		View surface = activity.rootLayout.getChildAt(0);
		ShadowNativeBindings.reset();
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// The action carries pointer index 1, so only the new pointer, id 1 at (30, 40), is
		// reported down; pointer 0 is not sent again.
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		// A move reports every pointer, one TOUCH_MOVE each, in pointer order.
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		activity.onBackPressed();
		// Both the trim at level 15 and onLowMemory send LOW_MEMORY, which is why the message
		// appears twice.
		activity.onTrimMemory(15);
		activity.onLowMemory();
		assertEquals(asList("SendNativeMessage TOUCH_TOUCH [10, 20, 0, true]", "SendNativeMessage TOUCH_TOUCH [30, 40, 1, true]",
				"SendNativeMessage TOUCH_MOVE [11, 21, 0]", "SendNativeMessage TOUCH_MOVE [31, 41, 1]", "SendNativeMessage TOUCH_TOUCH [11, 21, 0, false]",
				"SendNativeMessage TOUCH_BACK", "SendNativeMessage LOW_MEMORY", "SendNativeMessage LOW_MEMORY"), received());
	}

	@Test
	public void deviceUtilitiesDoWhatTheEngineAsks() throws InterruptedException
	{
		send("DISABLE_IDLE_TIMER", true);
		assertTrue(activity.rootLayout.getChildAt(0).getKeepScreenOn());
		send("COPY_TO_CLIPBOARD", "HORQUE-42");
		assertEquals("HORQUE-42", ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		send("VIBRATE", 300L);
		assertEquals(300, shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		send("FINISH");
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		// The first call starts the lookup; a later one gets the id.
		send("GET_ADVERTISING_ID");
		// Polls up to 100 times at 50 ms, about five seconds, while the answer is still empty.
		for (int i = 0; i < 100 && "".equals(result()); i++)
		{
			Thread.sleep(50);
			send("GET_ADVERTISING_ID");
		}
		assertNotEquals("", result());
		send("IS_AD_TRACKING_LIMITED");
		assertEquals(false, result());
	}

	@Test
	public void gravityListeningReportsOrientationChanges()
	{
		SensorManager sensors = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		// Registers a rotation-vector sensor so that BEGIN_GRAVITY_LISTENING has one to listen to.
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(rotation);
		send("BEGIN_GRAVITY_LISTENING");
		ShadowNativeBindings.reset();
		// upright, upright again, upside down, on its side
		for (float[] vector : new float[][] { { 0.7071f, 0, 0 }, { 0.7071f, 0, 0 }, { -0.7071f, 0, 0 }, { 0, 0.7071f, 0 } })
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, vector).build());
		// Four events give three messages: the repeated upright reading sends nothing, so only
		// changes are reported.
		assertEquals(asList("SendNativeMessage DEVICE_ORIENT_UP", "SendNativeMessage DEVICE_ORIENT_DOWN", "SendNativeMessage DEVICE_ORIENT_LANDSCAPE"), received());
		send("END_GRAVITY_LISTENING");
		// Ending removes the listener, leaving none registered.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void screenRecordingFollowsTheCaptureConsent()
	{
		send("REQ_VID_PERMISSIONS");
		// The command started the capture-consent screen for a result; the test answers it twice,
		// first cancelled, then granted.
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		assertTrue(received().contains("SendNativeMessage REC_PERMISSION_DENIED"));
		// Consent comes with the projection's token.
		Intent consent = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, consent);
		DisplayManager displays = (DisplayManager)activity.getSystemService(Context.DISPLAY_SERVICE);
		// After consent there is a second display; stopping the recording leaves one again.
		assertEquals(2, displays.getDisplays().length);
		send("START_VID_REC");
		send("STOP_VID_REC");
		assertEquals(1, displays.getDisplays().length);
		send("SHOW_VID_OVERLAY");
		// The overlay is added as the VideoView second child; hiding it leaves only the surface.
		assertTrue(activity.rootLayout.getChildAt(1) instanceof VideoView);
		send("HIDE_VID_OVERLAY");
		assertEquals(1, activity.rootLayout.getChildCount());
	}

	@Test
	public void memoryAndScreenSizeAnswerFromTheSystem()
	{
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// availMem 100 is below the threshold of 200, so memory is low; used memory is total minus
		// available, 1000 - 100 = 900.
		memory.availMem = 100;
		memory.threshold = 200;
		memory.totalMem = 1000;
		shadowOf((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertTrue(activity.isLowMemory());
		assertEquals(100, activity.getAvailableMemory());
		assertEquals(900, activity.getUsedMemory());
		assertFalse(activity.isLargeScreen());
		// The default screen is not large; the w800dp-h1280dp qualifiers make it large.
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
		assertTrue(activity.isLargeScreen());
	}
}
