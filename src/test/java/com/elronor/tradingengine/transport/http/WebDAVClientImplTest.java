package com.elronor.tradingengine.transport.http;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.util.VirtualData;
import com.sun.net.httpserver.HttpServer;

/**
 * TR-17: the WebDAV client sends a file to a remote WebDAV server that honours locks as a server
 * does: the PUT under the lock that the client takes for it is accepted while the lock lasts.
 */
public class WebDAVClientImplTest {

	@Test
	public void sendsUnderALockThatLastsForThePut() throws Exception {
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		List<String> seen = new CopyOnWriteArrayList<String>();
		long[] lockExpires = new long[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/dav/in", exchange -> {
			exchange.getRequestBody().readAllBytes();
			String method = exchange.getRequestMethod();
			int status = 204;
			if ("LOCK".equals(method)) {
				// the lock lasts for the seconds the client asked for in its Timeout header
				String timeout = exchange.getRequestHeaders().getFirst("Timeout");
				lockExpires[0] = System.currentTimeMillis() + 1000 * Long.parseLong(timeout.substring("Second-".length()));
				exchange.getResponseHeaders().set("Lock-Token", "<opaquelocktoken:1>");
				status = 200;
			} else if ("PUT".equals(method)) {
				boolean locked = "(<opaquelocktoken:1>)".equals(exchange.getRequestHeaders().getFirst("If"))
						&& System.currentTimeMillis() < lockExpires[0];
				status = locked ? 201 : 412;
			}
			seen.add(method + " " + status);
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		try {
			WebDAVClientSettings settings = new WebDAVClientSettings();
			settings.setSSLEnabled(false);
			settings.setUrl(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/dav/in"));
			settings.setBasicAuthUser("partner");
			settings.setBasicAuthPassword("secret");
			settings.setConnectTimeoutMs(5000);
			settings.setReadTimeoutMs(5000);
			WebDAVClient client = WebDAVClientFactory.getInstance().createWebDAVClient(settings);
			client.connect();
			WebDAVMessage message = new WebDAVMessage();
			message.setFilename("order.edi");
			message.setData(new VirtualData("UNB+UNOA:1".getBytes(StandardCharsets.US_ASCII)));
			try {
				assertEquals(201, client.send(message).getIntegerValue());
			} finally {
				client.disconnect();
			}
			assertEquals("[LOCK 200, PUT 201, UNLOCK 204]", seen.toString());
		} finally {
			server.stop(0);
		}
	}
}
