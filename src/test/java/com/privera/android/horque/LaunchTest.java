package com.privera.android.horque;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.privera.standin.ShadowMediaScanner;
import com.privera.standin.ShadowNativeBindings;

import org.junit.Test;

import java.io.File;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends HorqueTestCase
{
	private Intent started()
	{
		// Each call takes the next recorded launch off Robolectric's queue, so consecutive calls
		// see consecutive launches.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The intent a chooser offers. */
	private Intent chosen()
	{
		return started().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private String last()
	{
		List<String> lines = received();
		// Fails with an index error if the engine received nothing.
		return lines.get(lines.size() - 1);
	}

	@Test
	public void webOpensInTheBrowserOrInApp()
	{
		send("LAUNCH_WEBBROWSER", "https://example.com/news");
		assertEquals("https://example.com/news", started().getDataString());
		send("LAUNCH_WEB_IN_APP", "https://example.com/help", "help");
		// The web view is added after the game surface, which stays at index 0. Back removes the
		// web view and reports the tag "help" with true.
		WebView web = (WebView)activity.rootLayout.getChildAt(1);
		assertEquals("https://example.com/help", shadowOf(web).getLastLoadedUrl());
		web.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, activity.rootLayout.getChildCount());
		assertEquals("SendNativeMessage IN_APP_WEB_CLOSED [help, true]", last());
	}

	@Test
	public void mailReportsItsReturnOrThatNothingCanSend()
	{
		send("LAUNCH_EMAILCLIENT", "support@example.com", "Help", "<b>Stuck</b>");
		assertArrayEquals(new String[] { "support@example.com" }, chosen().getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Pausing and resuming stands for coming back from the mail app; that resume is what
		// reports EMAIL_CLIENT_FINISHED [true].
		controller.pause().resume();
		assertTrue(received().contains("SendNativeMessage EMAIL_CLIENT_FINISHED [true]"));
		// From here on, a start that no installed activity can handle throws, so the second mail
		// command finds nothing to send with and reports false.
		shadowOf(activity.getApplication()).checkActivities(true);
		send("LAUNCH_EMAILCLIENT", "support@example.com", "Help", "Stuck");
		assertEquals("SendNativeMessage EMAIL_CLIENT_FINISHED [false]", last());
	}

	@Test
	public void smsAndWhatsAppFollowTheDevice()
	{
		// Clears the log written during launch, so the final assertion lists only this test's
		// answers, in order.
		ShadowNativeBindings.reset();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		send("CAN_LAUNCH_SMS");
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		send("CAN_LAUNCH_SMS");
		send("LAUNCH_SMS", "Join me");
		Intent sms = started();
		assertEquals("sms:", sms.getDataString());
		assertEquals("Join me", sms.getStringExtra("sms_body"));
		send("WHATSAPP_CAN_SEND_MESSAGE");
		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		shadowOf(activity.getPackageManager()).installPackage(whatsApp);
		send("WHATSAPP_CAN_SEND_MESSAGE");
		send("WHATSAPP_SEND_MESSAGE", "Join me");
		assertEquals("com.whatsapp", started().getPackage());
		// The SMS checks answer with SendNativeMessage, while the WhatsApp checks answer with
		// PostNativeResult.
		assertEquals(asList("SendNativeMessage CAN_DEVICE_LAUNCH_SMS [false]", "SendNativeMessage CAN_DEVICE_LAUNCH_SMS [true]",
				"PostNativeResult [false]", "PostNativeResult [true]"), received());
	}

	@Test
	public void imagesAndTheScannedVideoAreShared()
	{
		// A file uri would end the app on Android 7 and later
		send("SHARE_IMG", "/sdcard/shot.png");
		Uri image = chosen().getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", image.getScheme());
		assertEquals("/sdcard/shot.png", ShadowMediaScanner.pathOf(image));
		send("SHARE_VID");
		Intent video = chosen();
		assertEquals("video/*", video.getType());
		// SHARE_VID takes no path and shares video.mp4 from the external cache directory.
		assertEquals(new File(activity.getExternalCacheDir(), "video.mp4").getPath(), ShadowMediaScanner.pathOf(video.getParcelableExtra(Intent.EXTRA_STREAM)));
	}
}
