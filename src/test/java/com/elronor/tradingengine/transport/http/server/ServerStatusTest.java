package com.elronor.tradingengine.transport.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.test.InstallConf;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

/**
 * A trading-engine HTTP server serves the status page at /serverstatus, which asks the
 * system throttle; on a TE node that meets the licence call (500) as the throttle starts.
 */
public class ServerStatusTest {

	@Test
	public void statusPageIsServedAndAsksTheSystemThrottle() throws Exception {
		InstallConf.conf();
		boolean joined = MembershipManager.getInstance().getLocalNodeId() == null;
		if (joined) MembershipManager.getInstance().connect("te1", "TE");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		HttpServerSettings settings = new HttpServerSettings();
		settings.setLocalPort(port);
		ManagedHttpServer server = new ManagedHttpServer();
		assertTrue(server.init(settings));
		assertTrue(server.start());
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/serverstatus").openConnection();
			assertEquals(500, connection.getResponseCode());
		} finally {
			server.stop();
			if (joined) MembershipManager.getInstance().disconnect();
		}
	}
}
