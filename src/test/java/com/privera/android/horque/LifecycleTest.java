package com.privera.android.horque;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceView;

import com.privera.standin.ShadowNativeBindings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.Locale;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LifecycleTest extends HorqueTestCase
{
	@Test
	public void lifecycleAndSurfaceReachTheEngine()
	{
		// SetAssetManager and the pre-create call come ahead of OnCreate and OnStart.
		assertTrue(received().toString().contains("SetAssetManager [true], OnPreCreate, OnCreate, OnStart"));
		// OnResume is last: it waits for the surface size and the focus that launch supplies after
		// setup.
		assertTrue(received().toString().endsWith("OnSurfaceChanged [null, 320, 470], OnResume]"));
		ShadowNativeBindings.reset();
		shadowOf((SurfaceView)activity.rootLayout.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(1, 800, 480);
		// A destroyed surface is reported as a 0 by 0 size.
		activity.surfaceDestroyed(null);
		controller.pause().stop().restart().resume();
		// A message still waiting is delivered on destroy.
		HorqueActivity.sendMessage("CAN_LAUNCH_SMS", 60000);
		controller.pause().stop().destroy();
		assertEquals(asList("OnSurfaceChanged [null, 800, 480]", "OnSurfaceChanged [null, 0, 0]", "OnPause", "OnStop", "OnRestart", "OnStart", "OnResume",
				"OnPause", "OnStop", "OnDestroy", "SendNativeMessage CAN_DEVICE_LAUNCH_SMS [false]"), received());
	}

	@Test
	public void resumesOnlyWhenResumedAndFocused()
	{
		// Pausing and then losing focus lets the next assertions show that resume alone does not
		// reach the engine.
		controller.pause().windowFocusChanged(false);
		ShadowNativeBindings.reset();
		controller.resume();
		assertFalse(received().contains("OnResume"));
		controller.windowFocusChanged(true);
		assertTrue(received().contains("OnResume"));
	}

	@Test
	public void nativeStateIsReadOncePerProcess() throws Exception
	{
		// firstRun is static, so it is set back by reflection to make this activity repeat the
		// once-per-process reads.
		Field firstRun = HorqueActivity.class.getDeclaredField("firstRun");
		firstRun.setAccessible(true);
		firstRun.set(null, true);
		HorqueActivity fresh = Robolectric.buildActivity(HorqueActivity.class).setup().get();
		assertEquals(fresh.getFilesDir().getAbsolutePath(), NativeBindings.internalDir);
		assertEquals(fresh.getCacheDir().getAbsolutePath(), NativeBindings.externalCacheDir);
		assertEquals(Locale.getDefault().toString(), NativeBindings.locale);
		assertEquals("1.0", NativeBindings.versionName);
		assertEquals(fresh.getResources().getDisplayMetrics().widthPixels, NativeBindings.screenWidth);
		NativeBindings.locale = "xx";
		Robolectric.buildActivity(HorqueActivity.class).setup();
		// firstRun is now false, so the second create leaves the changed locale alone.
		assertEquals("xx", NativeBindings.locale);
	}

	@Test
	public void tooLittleStorageBlocksWithExit()
	{
		// Only 10 available blocks, against the 262144 that the base class registers.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 10, 10);
		HorqueActivity starved = Robolectric.buildActivity(HorqueActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		// The dialog can't be cancelled, so its neutral button is the only way out, and it
		// finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(starved.isFinishing());
	}

	@Test
	public void deepLinksFillTheEngineField()
	{
		// Both a VIEW intent's data uri and a "DeepLink" string extra end up in
		// NativeBindings.deepLink.
		Robolectric.buildActivity(HorqueActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("horque://shop"))).setup();
		assertEquals("horque://shop", NativeBindings.deepLink.toString());
		Robolectric.buildActivity(HorqueActivity.class, new Intent().putExtra("DeepLink", "horque://gift")).setup();
		assertEquals("horque://gift", NativeBindings.deepLink.toString());
	}
}
