/*
 * Plays the Integrator on a loopback socket that reads a whole request and then answers that the
 * package does not exist, and checks that removeContainerFromServer still returns true.
 */
package com.dalrolia.b2bi.mapproxy.api;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Removing a container that the Integrator no longer holds counts as removed.
 */
public class CustomImportClientAPITest {

	@Test
	public void removalOfAContainerTheIntegratorDoesNotHoldSucceeds() throws Exception {
		// Loopback only, with a backlog of 1: a single client connection is expected.
		try (ServerSocket integrator = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try (Socket s = integrator.accept()) {
					InputStream in = s.getInputStream();
					// The reply comes only after the client ends its output, so the call cannot
					// return before the request is complete.
					while (in.read() != -1) {
						// the request is read to its end
					}
					OutputStream out = s.getOutputStream();
					// A tab-separated ERROR line naming the package; the client has to read it as
					// already removed.
					out.write("ERROR\tPackage orders_1 doesn't exist\n".getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			answer.start();
			CustomImportClientAPI api = new CustomImportClientAPI(
					InetAddress.getLoopbackAddress().getHostAddress(), integrator.getLocalPort());
			assertTrue(api.removeContainerFromServer("orders_1"));
			// Joining makes sure the fake server finished its reply before the socket closes.
			answer.join();
		}
	}
}
