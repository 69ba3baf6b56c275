package com.privera.android.horque;

import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceView;

import com.privera.standin.ShadowNativeBindings;
import com.privera.standin.StoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts HorqueActivity the way Android does (created, started, resumed and focused) on a device
 * with enough free storage, and sends engine commands to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HorqueTestCase
{
	protected ActivityController<HorqueActivity> controller;
	protected HorqueActivity activity;

	@Before
	public void startActivity()
	{
		ShadowNativeBindings.reset();
		// 1 GB free on the data partition
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 262144, 262144);
		// The Play store's billing service
		Intent bind = new Intent(StoreStandIn.BIND_ACTION).setPackage(StoreStandIn.STORE_PACKAGE);
		// Binding the billing intent then reaches StoreStandIn's binder in this process; without
		// this, bindService finds no store.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(StoreStandIn.STORE_PACKAGE, StoreStandIn.class.getName()), StoreStandIn.binder(RuntimeEnvironment.getApplication()));
		// Robolectric turns every compat change on; a targetSdk 28 app does not get screen capture's callback rule.
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
		launch(null);
	}

	/** Opens HorqueActivity with the intent (none: from the launcher icon). */
	protected void launch(Intent intent)
	{
		// setup() runs create, start, postCreate, resume and visible, in that order.
		controller = Robolectric.buildActivity(HorqueActivity.class, intent).setup();
		activity = controller.get();
		// The window lays out the surface, then takes the focus.
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		shadowOf((SurfaceView)activity.rootLayout.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
		// Focus comes after the surface size: the engine's OnResume waits until the activity is
		// both resumed and focused.
		controller.windowFocusChanged(true);
	}

	@After
	public void finishActivity()
	{
		// An activity that is no longer the current instance is not paused, stopped or destroyed
		// here.
		if (HorqueActivity.getInstance() == activity)
			controller.pause().stop().destroy();
		StoreStandIn.reset();
	}

	/** Sends one engine command and runs what it posts to the main thread. */
	protected void send(String what, Object... args)
	{
		HorqueActivity.sendMessage(what, 0, args);
		idle();
	}

	protected void idle()
	{
		// The main looper is paused in Robolectric, so anything posted to it runs only when this
		// is called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the engine stand-in received. */
	protected List<String> received()
	{
		return ShadowNativeBindings.received();
	}

	protected Object result()
	{
		return ShadowNativeBindings.lastResult();
	}
}
