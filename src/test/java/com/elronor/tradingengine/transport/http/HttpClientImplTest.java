/*
 * Runs the HTTP client against a JDK HttpServer on an ephemeral loopback port whose handlers
 * record what each request carried in a shared map that the tests then assert on. Each test builds
 * its client through the helper that sets the URL, basic credentials, chunking and timeouts and
 * connects it before use. The tests cover plain and chunked posts, listing, fetching and deleting
 * staged files, a 404 fetch, a restart that first sends HEAD, and a dropped connection.
 */
package com.elronor.tradingengine.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dalrolia.transport.restarts.RestartId;
import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.util.VirtualData;
import com.sun.net.httpserver.HttpServer;

/**
 * The HTTP client posts a packaged message (its MIME headers, then the body) to a partner
 * server on loopback, plain or chunked, with basic authentication, and reads the answer; a
 * restartable message first asks the partner how much of it arrived.
 */
public class HttpClientImplTest {

	private static final String BODY = "ISA*00*          *00*payload~";

	private HttpServer server;
	/**
	 * Written by the server's handler threads and read by the test thread. A missing request
	 * header is stored as the string "null", because String.valueOf is applied to it.
	 */
	private final Map<String, String> seen = new ConcurrentHashMap<String, String>();

	@Before
	public void startServer() throws Exception {
		// the system property that the database would hold: no outbound DMZ proxy
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		// Port 0 lets the system pick a free port; the client reads it back from getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/exchange/as2", exchange -> {
			seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			seen.put("auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			seen.put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
			seen.put("encoding", String.valueOf(exchange.getRequestHeaders().getFirst("Transfer-Encoding")));
			seen.put("range", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
			seen.put("etag", String.valueOf(exchange.getRequestHeaders().getFirst("ETag")));
			// A HEAD is the restart probe, so it gets a length and no body, and the POST branch
			// below is skipped.
			if ("HEAD".equals(exchange.getRequestMethod())) {
				// the partner holds the first ten bytes of the body from an earlier attempt
				exchange.getResponseHeaders().set("Content-Length", "10");
				// A length of -1 tells HttpServer that no response body follows.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
				return;
			}
			byte[] answer = "received".getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.createContext("/staged", exchange -> {
			String path = exchange.getRequestURI().getPath();
			seen.put("staged", exchange.getRequestMethod() + " " + path);
			// The bare folder path answers a CRLF-separated name list, a DELETE answers nothing,
			// and any other file path answers a header block, a blank line and BODY.
			byte[] answer = path.equals("/staged")
					? "a.edi\r\nb.edi\r\n".getBytes(StandardCharsets.ISO_8859_1)
					: "DELETE".equals(exchange.getRequestMethod()) ? new byte[0]
					: ("Content-Type: application/edifact\r\n\r\n" + BODY).getBytes(StandardCharsets.ISO_8859_1);
			// Only a name ending in missing.edi gets 404, which the client must turn into
			// FileNotFoundException; an empty answer is sent with length -1 and so has no body.
			exchange.sendResponseHeaders(path.endsWith("missing.edi") ? 404 : 200, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.createContext("/dropped", exchange -> {
			// The exception leaves the exchange without response headers, so the server closes the
			// connection and the client reads no answer.
			throw new IllegalStateException("the partner drops the connection without an answer");
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private HttpClient client(boolean chunked) throws Exception {
		// Every test except the staged and dropped ones posts to the AS2 context.
		return client(chunked, "/exchange/as2");
	}

	private HttpClient client(boolean chunked, String path) throws Exception {
		HttpClientSettings settings = new HttpClientSettings();
		settings.setUrl(new URL("http://127.0.0.1:" + server.getAddress().getPort() + path));
		settings.setBasicAuthUser("partner");
		settings.setBasicAuthPassword("secret");
		settings.setSendChunked(chunked);
		settings.setConnectTimeoutMs(5000);
		settings.setReadTimeoutMs(5000);
		settings.setResponseTimeoutMs(5000);
		HttpClient client = HttpClientFactory.getInstance().createHttpClient(settings);
		client.connect();
		return client;
	}

	private static VirtualData packaged() {
		// The MIME header block travels as the Content-Type request header, so the server receives
		// only BODY.
		return new VirtualData(("Content-Type: application/edi-x12\r\n\r\n" + BODY).getBytes(StandardCharsets.ISO_8859_1));
	}

	private HttpMessage post(boolean chunked) throws Exception {
		HttpClient client = client(chunked);
		try {
			HttpMessage message = new HttpMessage();
			message.setData(packaged());
			return client.send(message);
		} finally {
			client.disconnect();
		}
	}

	/** Polling a staged HTTP folder: list it, fetch a file with its headers, delete it. */
	@Test
	public void listsFetchesAndDeletesStagedFiles() throws Exception {
		// each poll and each fetch is a connection of its own ("Connection: close")
		HttpClient client = client(false, "/staged");
		try {
			assertEquals(Arrays.asList("a.edi", "b.edi"), Arrays.asList(client.list()));
			client.disconnect();
			client.connect();
			HttpMessage fetched = client.consume("a.edi");
			String text = new String(VirtualData.valueOf(fetched.getData()), StandardCharsets.ISO_8859_1);
			assertTrue(text, text.startsWith("Content-Type: application/edifact\r\n"));
			assertTrue(text, text.endsWith("\r\n\r\n" + BODY));
			client.delete("a.edi");
			assertEquals("DELETE /staged/a.edi", seen.get("staged"));
			client.disconnect();
			client.connect();
			try {
				client.consume("missing.edi");
				fail("a missing file was fetched");
			} catch (FileNotFoundException expected) {
				// 404
			}
		} finally {
			client.disconnect();
		}
	}

	@Test
	public void asksHowMuchArrivedAndSendsOnlyTheRest() throws Exception {
		HttpMessage message = new HttpMessage();
		message.setRestartId(new RestartId("msg-1", false));
		HttpClient client = client(false);
		try {
			// The message has a restart id but no data yet, so this send only asks how much
			// arrived: the HEAD carries the id as a quoted ETag, and the reply length of 10
			// becomes the restart position.
			client.send(message);
		} finally {
			client.disconnect();
		}
		assertEquals("\"msg-1\"", seen.get("etag"));
		assertEquals(10, message.getRestartPos());

		message.setData(packaged());
		client = client(false);
		try {
			assertFalse(client.send(message).getResponseCode().isHttpErrorResponse());
		} finally {
			client.disconnect();
		}
		// BODY is 29 characters, so the resumed post carries its last 19 with the range bytes
		// 10-28/29.
		assertEquals(BODY.substring(10), seen.get("body"));
		assertEquals("bytes 10-" + (BODY.length() - 1) + "/" + BODY.length(), seen.get("range"));
	}

	/** Fetching a file disconnects even when the partner drops the connection without an answer. */
	@Test
	public void fetchingAFileDisconnectsWhenTheAnswerCannotBeRead() throws Exception {
		// After the failed fetch the client must hold no input stream, so a half-read answer is
		// not left open.
		HttpClientBase client = (HttpClientBase) client(false, "/dropped/");
		client.disconnect(); // getFileInputStream connects by itself
		try {
			client.getFileInputStream("a.edi");
			fail("a file was fetched from a dropped connection");
		} catch (Exception expected) {
			assertEquals(null, client.getInputStream());
		} finally {
			client.disconnect();
		}
	}

	@Test
	public void postsPlainAndChunkedWithBasicAuthentication() throws Exception {
		// Each request overwrites the recorded values, so every pass checks only its own post; a
		// plain post carries no Transfer-Encoding and is recorded as "null".
		for (boolean chunked : new boolean[] {false, true}) {
			HttpMessage response = post(chunked);
			assertFalse(response.getResponseCode().isHttpErrorResponse());
			assertEquals(BODY, seen.get("body"));
			assertEquals("application/edi-x12", seen.get("type"));
			assertEquals("Basic " + Base64.getEncoder().encodeToString("partner:secret".getBytes(StandardCharsets.ISO_8859_1)), seen.get("auth"));
			assertEquals(chunked ? "chunked" : "null", seen.get("encoding"));
			assertTrue(new String(VirtualData.valueOf(response.getData()), StandardCharsets.ISO_8859_1).endsWith("received"));
		}
	}
}
