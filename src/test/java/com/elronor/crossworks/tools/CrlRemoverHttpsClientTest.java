/*
 * A loopback HTTP server plays the REST API. Its login endpoint records the request with its
 * Authorization header and sets an AuthToken cookie. Its purge endpoint records the Cookie it
 * receives and answers with the status the test picks. The tests then check the recorded requests
 * in arrival order, the tool's exit code and its output.
 */
package com.elronor.crossworks.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.elronor.test.MainRunner;
import com.sun.net.httpserver.HttpServer;

/**
 * The tool logs in with basic authentication and starts the purge of expired CRLs with the
 * token it got. The REST side is not in this tree, so the test answers as that API does.
 */
public class CrlRemoverHttpsClientTest {

	private HttpServer server;
	/**
	 * Handlers add entries from the server's threads while the test reads them, so the list is
	 * synchronized.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private int serve(final int purgeStatus) throws Exception {
		// Port 0 lets the system choose a free port, which serve returns.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/rest/v1/login", ex -> {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization"));
			ex.getResponseHeaders().add("Set-Cookie", "AuthToken=t0k3n; Path=/");
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.createContext("/rest/v1/system/crls/expired", ex -> {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Cookie"));
			ex.sendResponseHeaders(purgeStatus, -1);
			ex.close();
		});
		server.start();
		return server.getAddress().getPort();
	}

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	private MainRunner run(int port) throws Exception {
		// The password contains a colon, and the expected header shows it is sent unchanged after
		// "admin:".
		return MainRunner.run(new File("."), CrlRemoverHttpsClient.class.getName(), "http",
				InetAddress.getLoopbackAddress().getHostAddress(), String.valueOf(port), "admin", "pa:ss");
	}

	@Test
	public void logsInAndStartsThePurge() throws Exception {
		MainRunner r = run(serve(204));
		assertEquals(r.output, 0, r.exitCode);
		assertEquals("POST /rest/v1/login Basic " + Base64.getEncoder().encodeToString("admin:pa:ss".getBytes()),
				requests.get(0));
		// The token is sent back as the full Set-Cookie value, with its Path attribute included.
		assertEquals("DELETE /rest/v1/system/crls/expired AuthToken=t0k3n; Path=/", requests.get(1));
		assertTrue(r.output, r.output.contains("login successful"));
		assertTrue(r.output, r.output.contains("purge task successfully started"));
	}

	@Test
	public void aUserWithoutTheRightIsToldSo() throws Exception {
		// A 403 from the purge gives exit code 1 even though the login succeeded.
		MainRunner r = run(serve(403));
		assertEquals(r.output, 1, r.exitCode);
		assertTrue(r.output, r.output.contains("admin is not authorized to perform this task"));
	}
}
