package com.privera.android.horque;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.*;

/** The engine's HTTP client against a server on 127.0.0.1 that notes each request. */
public class HttpTest extends HorqueTestCase
{
	private HttpServer server;
	private String host;
	/**
	 * Written by the server's handler thread and read by the test thread, so a list that can be
	 * shared across threads is used.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the system choose a free port; host is built from the port actually bound
		// once the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(exchange.getRequestBody().readAllBytes()));
			byte[] answer = ("answer to " + path).getBytes();
			if (path.equals("/packed"))
			{
				ByteArrayOutputStream packed = new ByteArrayOutputStream();
				try (GZIPOutputStream zip = new GZIPOutputStream(packed)) { zip.write(answer); }
				answer = packed.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			// Every answer gets this header, but only the 302 for /old makes the client follow it;
			// host is read per request, after startServer has set it.
			exchange.getResponseHeaders().set("Location", host + "/packed");
			// The length is taken after any gzip step, so for /packed it is the compressed size.
			exchange.sendResponseHeaders(path.equals("/old") ? 302 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
		// Cleared so a refusal set by one test cannot reach the tests that run after it.
		System.clearProperty("horque.refuseHttpData");
	}

	/** Waits (at most 10 s) for the engine to receive a line starting with start. */
	private List<String> await(String start) throws InterruptedException
	{
		// 200 tries of 50 ms give the 10 s limit; on timeout the log is still returned, so the
		// caller's assertion reports the failure.
		for (int i = 0; i < 200 && received().stream().noneMatch(line -> line.startsWith(start)); i++)
			Thread.sleep(50);
		return received();
	}

	/** The engine's call; parts are the offsets of the multipart parts, named a.txt and b.png. */
	private void request(long id, String path, String method, String body, Integer... parts)
	{
		// For example, body "abcdefg" with parts 0 and 3 is sent as a.txt holding "abc" and b.png
		// holding "defg", as postSendsJsonOrMultipartParts checks.
		HorqueActivity.sendHttpRequest(id, host, path, method, body.getBytes(), parts, new String[] { "a.txt", "b.png" }, new String[0]);
	}

	@Test
	public void getFollowsTheRedirectAndUnpacks() throws InterruptedException
	{
		// Starting at /old exercises both the redirect and the gzip step, because the redirect
		// lands on /packed.
		request(1, "old", "GET", "");
		List<String> engine = await("HTTPPostComplete [1,");
		assertTrue(engine.contains("HTTPPostData [1, answer to /packed]"));
		assertTrue(engine.contains("HTTPPostComplete [1, false, 200]"));
	}

	@Test
	public void postSendsJsonOrMultipartParts() throws InterruptedException
	{
		request(2, "save", "POST", "{\"level\":3}");
		assertTrue(await("HTTPPostComplete [2,").contains("HTTPPostComplete [2, false, 200]"));
		// A POST without parts goes out as application/json with the body unchanged.
		assertEquals("/save application/json\n{\"level\":3}", requests.get(0));
		request(3, "upload", "POST", "abcdefg", 0, 3);
		assertTrue(await("HTTPPostComplete [3,").contains("HTTPPostData [3, answer to /upload]"));
		String upload = requests.get(1);
		assertTrue(upload, upload.startsWith("/upload multipart/form-data; boundary=*H*O*T*H*E*A*D*"));
		assertTrue(upload, upload.contains("filename=\"a.txt\"\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: binary\r\n\r\nabc\r\n"));
		assertTrue(upload, upload.contains("filename=\"b.png\"\r\nContent-Type: image/png\r\nContent-Transfer-Encoding: binary\r\n\r\ndefg\r\n"));
	}

	@Test
	public void aRefusingEngineStopsTheTransfer() throws InterruptedException
	{
		System.setProperty("horque.refuseHttpData", "true");
		request(4, "news", "GET", "");
		assertTrue(await("HTTPPostData [4,").contains("HTTPPostData [4, answer to /news]"));
		// Leaves time for an HTTPPostComplete that must not arrive once the engine has refused the
		// data.
		Thread.sleep(300);
		assertFalse(received().toString().contains("HTTPPostComplete"));
	}
}
