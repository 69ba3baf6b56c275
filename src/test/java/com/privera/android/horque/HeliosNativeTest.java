package com.privera.android.horque;

import android.os.Build;

import com.android.privera.hhganalytics.HeliosNative;
import com.privera.standin.ShadowHeliosNative;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Java half of libhelios: device facts and the HTTP transport, against a server on 127.0.0.1. */
public class HeliosNativeTest extends HorqueTestCase
{
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws IOException
	{
		// Reset first so that `received()` holds only this test's callbacks.
		ShadowHeliosNative.reset();
		// Port 0 lets the system pick a free port. `base` is built from the real port once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The echo answers with method, X-Game header and body joined by spaces, so a GET with no
		// body gives "GET horque " with a trailing space.
		server.createContext("/echo", exchange -> reply(exchange, 200, null, (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes()));
		server.createContext("/moved", exchange -> {
			// The lambda reads `base` when a request arrives, by which time it has been set below.
			exchange.getResponseHeaders().add("Location", base + "/echo");
			reply(exchange, 302, null, new byte[0]);
		});
		server.createContext("/gzip", exchange -> {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			// Closing the GZIP stream writes its trailer, which must happen before `toByteArray()`
			// takes the bytes.
			try (GZIPOutputStream out = new GZIPOutputStream(packed)) { out.write("unpacked".getBytes()); }
			reply(exchange, 200, "gzip", packed.toByteArray());
		});
		server.createContext("/missing", exchange -> reply(exchange, 404, null, "no such event".getBytes()));
		server.createContext("/large", exchange -> {
			// 100000 'x' bytes give the refusal test a long body to cut off.
			byte[] body = new byte[100000];
			Arrays.fill(body, (byte)'x');
			reply(exchange, 200, null, body);
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void reply(HttpExchange exchange, int status, String encoding, byte[] body) throws IOException
	{
		if (encoding != null)
			exchange.getResponseHeaders().add("Content-Encoding", encoding);
		// For this server a length of -1 means no body, while 0 would mean chunked, so an empty
		// body such as the 302's is sent as -1.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
	}

	@After
	public void stopServer()
	{
		server.stop(0);
		// Both properties are global to the JVM and would otherwise change later tests.
		System.clearProperty("helios.refuseData");
		System.clearProperty("horque.limitAdTracking");
	}

	@Test
	public void onCreateGathersTheDeviceFactsAndTheAdId() throws Exception
	{
		// Each device fact is compared with what Robolectric's own activity, resources and package
		// manager report.
		assertEquals(activity.getFilesDir().getAbsolutePath(), HeliosNative.getCacheDir());
		assertEquals(Build.MODEL, HeliosNative.getDeviceModel());
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, HeliosNative.getDeviceDisplayWidth());
		assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, HeliosNative.getAppVersion());
		assertFalse(HeliosNative.getAdId().isEmpty());
		// With ad tracking limited, calling `onCreate` again must replace the ad id with an empty
		// string.
		System.setProperty("horque.limitAdTracking", "true");
		HeliosNative.onCreate(activity);
		assertEquals("", HeliosNative.getAdId());
	}

	@Test
	public void requestsSendTheirHeadersAndBodyAndStreamTheAnswer()
	{
		String[] headers = { "X-Game: horque" };
		HeliosNative.issueRequest(1, base + "/echo", "GET", headers, null);
		HeliosNative.issueRequest(2, base + "/echo", "POST", headers, "{\"event\":1}".getBytes());
		HeliosNative.issueRequest(3, base + "/echo", "PUT", headers, "put".getBytes());
		// Request 4 ends at /echo, and its echo still shows "horque", so the redirect is followed
		// with the X-Game header sent again.
		HeliosNative.issueRequest(4, base + "/moved", "GET", headers, null);
		// The gzip body must reach `onData` already decoded, as "unpacked".
		HeliosNative.issueRequest(5, base + "/gzip", "GET", headers, null);
		assertEquals(Arrays.asList(
			"onData 1 GET horque ", "onComplete 1 false 200",
			"onData 2 POST horque {\"event\":1}", "onComplete 2 false 200",
			"onData 3 PUT horque put", "onComplete 3 false 200",
			"onData 4 GET horque ", "onComplete 4 false 200",
			"onData 5 unpacked", "onComplete 5 false 200"), ShadowHeliosNative.received());
	}

	@Test
	public void anErrorStatusStillDeliversItsBody()
	{
		HeliosNative.issueRequest(6, base + "/missing", "GET", new String[0], null);
		// A 404 still delivers its body to `onData`, and the status arrives only through
		// `onComplete`.
		assertEquals(Arrays.asList("onData 6 no such event", "onComplete 6 false 404"), ShadowHeliosNative.received());
	}

	@Test
	public void aRefusalMidStreamStopsWithoutCompletion()
	{
		System.setProperty("helios.refuseData", "true");
		HeliosNative.issueRequest(7, base + "/large", "GET", new String[0], null);
		// Exactly one callback is expected: the first chunk of x's, with no later data and no
		// `onComplete`.
		assertEquals(1, ShadowHeliosNative.received().size());
		assertTrue(ShadowHeliosNative.received().get(0).startsWith("onData 7 x"));
	}
}
