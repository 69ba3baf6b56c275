package com.privera.android.horque;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The engine's HTTP client against a server on 127.0.0.1 that records each request it gets. */
public class HttpTest extends HorqueTestCase
{
	private HttpServer server;
	private String host;
	private final List<String> requests = new CopyOnWriteArrayList<>();

	@Before
	public void startServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = ("answer to " + path).getBytes(StandardCharsets.UTF_8);
			if (path.equals("/old"))
			{
				exchange.getResponseHeaders().set("Location", host + "/packed");
				exchange.sendResponseHeaders(302, -1);
			}
			else
			{
				if (path.equals("/packed"))
				{
					ByteArrayOutputStream packed = new ByteArrayOutputStream();
					try (OutputStream zip = new GZIPOutputStream(packed)) { zip.write(answer); }
					answer = packed.toByteArray();
					exchange.getResponseHeaders().set("Content-Encoding", "gzip");
				}
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
			}
			exchange.close();
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
		System.clearProperty("horque.refuseHttpData");
	}

	/** Waits (at most 10 s) until the engine received a line starting with start. */
	private List<String> await(String start) throws InterruptedException
	{
		for (int i = 0; i < 200 && received().stream().noneMatch(line -> line.startsWith(start)); i++)
			Thread.sleep(50);
		return received();
	}

	@Test
	public void getFollowsTheRedirectAndUnpacks() throws InterruptedException
	{
		HorqueActivity.sendHttpRequest(1, host, "old", "GET", new byte[0], new Integer[0], new String[0], new String[0]);
		List<String> engine = await("HTTPPostComplete [1,");
		assertTrue(engine.contains("HTTPPostData [1, answer to /packed]"));
		assertTrue(engine.contains("HTTPPostComplete [1, false, 200]"));
	}

	@Test
	public void postSendsJsonOrMultipartParts() throws InterruptedException
	{
		HorqueActivity.sendHttpRequest(2, host, "save", "POST", "{\"level\":3}".getBytes(), new Integer[0], new String[0], new String[0]);
		assertTrue(await("HTTPPostComplete [2,").contains("HTTPPostComplete [2, false, 200]"));
		assertEquals("POST /save application/json\n{\"level\":3}", requests.get(0));
		HorqueActivity.sendHttpRequest(3, host, "upload", "POST", "abcdefg".getBytes(), new Integer[] { 0, 3 }, new String[] { "a.txt", "b.png" }, new String[0]);
		assertTrue(await("HTTPPostComplete [3,").contains("HTTPPostData [3, answer to /upload]"));
		String upload = requests.get(1);
		assertTrue(upload, upload.startsWith("POST /upload multipart/form-data; boundary=*H*O*T*H*E*A*D*"));
		assertTrue(upload, upload.contains("filename=\"a.txt\"\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: binary\r\n\r\nabc\r\n"));
		assertTrue(upload, upload.contains("filename=\"b.png\"\r\nContent-Type: image/png\r\nContent-Transfer-Encoding: binary\r\n\r\ndefg\r\n"));
	}

	@Test
	public void aRefusingEngineStopsTheTransfer() throws InterruptedException
	{
		System.setProperty("horque.refuseHttpData", "true");
		HorqueActivity.sendHttpRequest(4, host, "news", "GET", new byte[0], new Integer[0], new String[0], new String[0]);
		assertTrue(await("HTTPPostData [4,").contains("HTTPPostData [4, answer to /news]"));
		Thread.sleep(300);
		assertFalse(received().toString().contains("HTTPPostComplete"));
	}
}
