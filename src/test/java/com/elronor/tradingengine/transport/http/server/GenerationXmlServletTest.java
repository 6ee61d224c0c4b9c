package com.elronor.tradingengine.transport.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A trading-engine HTTP server, made from its settings as the server manager makes it,
 * takes a web-trader Generation XML form post at /genx and, in debug mode, answers with the
 * document it generates from the form's fields.
 */
public class GenerationXmlServletTest {

	@Test
	public void formPostIsTurnedIntoTheGeneratedDocument() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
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
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/genx").openConnection();
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write("senderID=ACME&receiverID=BOB&debug=1&genx%3A%2FOrder%2FItem=Widget".getBytes(StandardCharsets.US_ASCII));
			}
			assertEquals(200, connection.getResponseCode());
			String body;
			try (InputStream in = connection.getInputStream()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			assertTrue(body, body.contains("Widget"));
		} finally {
			server.stop();
		}
	}
}
