package com.elronor.tradingengine.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;

import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.http.WebDAVExchangePoint;
import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.WebDAVConsumer;
import com.elronor.util.VirtualData;
import com.sun.net.httpserver.HttpServer;

/**
 * The WebDAV client sends a file to a remote WebDAV server that honours locks as a server
 * does: the PUT under the lock that the client takes for it is accepted while the lock lasts; and
 * through an HTTP proxy that asks for its credentials, each request names its target URL in full
 * (the file name escaped in it, and a received file named by its URL is named unescaped; a poll
 * lists the folder's files, not the folder nor its subfolders),
 * and an HTTPS target is reached through the CONNECT tunnel that the client asks the proxy for.
 * A consumed file is deleted from the server only when the exchange point deletes after download.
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
			assertEquals(201, send(settings("http://127.0.0.1:" + server.getAddress().getPort() + "/dav/in")));
			assertEquals("[LOCK 200, PUT 201, UNLOCK 204]", seen.toString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void receivesAFileUnderItsNameUnescaped() throws Exception {
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/dav/in", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// a server that names no displayname, as Apache's mod_dav
			byte[] body = ("PROPFIND".equals(exchange.getRequestMethod())
					? "<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>/dav/in/order%201.edi</D:href><D:propstat><D:prop>"
							+ "<D:getcontentlength>10</D:getcontentlength></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response></D:multistatus>"
					: "UNB+UNOA:1").getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders("PROPFIND".equals(exchange.getRequestMethod()) ? 207 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		assertEquals("order 1.edi", fromServer(server, client -> client.receive("/dav/in/order%201.edi").getFilename()));
	}

	@Test
	public void listsTheFilesOfTheFolderAndNoFolder() throws Exception {
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/dav/in", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// the folder, a subfolder and a file, with path hrefs and no iscollection, as Apache's mod_dav lists them
			String folder = "<D:resourcetype><D:collection/></D:resourcetype>";
			byte[] body = ("<D:multistatus xmlns:D=\"DAV:\">" + response("/dav/in/", folder) + response("/dav/in/sub/", folder)
					+ response("/dav/in/order.edi", "<D:resourcetype/>") + "</D:multistatus>").getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(207, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		assertEquals("[/dav/in/order.edi]", fromServer(server,
				client -> client.list().stream().map(f -> f.getFileName()).collect(Collectors.toList()).toString()));
	}

	private interface ClientCall {
		String on(WebDAVClient client) throws Exception;
	}

	/** Starts the server, calls a client connected to its /dav/in folder and answers what the call got. */
	private static String fromServer(HttpServer server, ClientCall call) throws Exception {
		server.start();
		try {
			WebDAVClient client = WebDAVClientFactory.getInstance().createWebDAVClient(
					settings("http://127.0.0.1:" + server.getAddress().getPort() + "/dav/in"));
			client.connect();
			try {
				return call.on(client);
			} finally {
				client.disconnect();
			}
		} finally {
			server.stop(0);
		}
	}

	private static String response(String href, String resourceType) {
		return "<D:response><D:href>" + href + "</D:href><D:propstat><D:prop>" + resourceType
				+ "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>";
	}

	@Test
	public void sendsThroughAnHttpProxyWithItsCredentials() throws Exception {
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		List<String> seen = new CopyOnWriteArrayList<String>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			String credentials = "Basic " + Base64.getEncoder().encodeToString("proxyuser:proxypass".getBytes(StandardCharsets.US_ASCII));
			int status = !credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization")) ? 407
					: exchange.getRequestURI().getHost() == null ? 400 : "PUT".equals(exchange.getRequestMethod()) ? 201 : 204;
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		proxy.start();
		try {
			WebDAVClientSettings settings = settings("http://partner.invalid:8080/dav/in");
			settings.setUseLock(false);
			settings.setProxy(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getAddress().getPort()));
			settings.setProxyUser("proxyuser");
			settings.setProxyPassword("proxypass");
			assertEquals(201, send(settings));
			assertEquals("[PUT http://partner.invalid:8080/dav/in/order%201.edi 201]", seen.toString());
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	public void opensAConnectTunnelThroughTheProxyForHttps() throws Exception {
		// the TLS protocols that the handshake offers come from the install's tuning parameters
		InstallConf.conf();
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		List<String> seen = new CopyOnWriteArrayList<String>();
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try (Socket socket = proxy.accept()) {
					socket.setSoTimeout(5000);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						seen.add(line);
					}
					socket.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					seen.add(e.toString());
				}
			});
			answer.setDaemon(true);
			answer.start();
			WebDAVClientSettings settings = settings("https://partner.invalid:8443/dav/in");
			settings.setSSLEnabled(true);
			settings.setProxy(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getLocalPort()));
			settings.setProxyUser("proxyuser");
			settings.setProxyPassword("proxypass");
			try {
				WebDAVClientFactory.getInstance().createWebDAVClient(settings).connect();
				fail("connected without a PSE");
			} catch (UnableToConnectException e) {
				// the tunnel stands; the TLS handshake through it needs trust anchors that this client has none of
				assertTrue(e.getMessage(), e.getMessage().contains("PSE is null"));
			}
			answer.join();
		}
		assertEquals("[CONNECT partner.invalid:8443 HTTP/1.0, Proxy-Authorization: Basic "
				+ Base64.getEncoder().encodeToString("proxyuser:proxypass".getBytes(StandardCharsets.US_ASCII)) + "]", seen.toString());
	}

	@Test
	public void deletesAConsumedFileOnlyWhenTheExchangePointDeletesAfterDownload() throws Exception {
		InstallConf.conf();
		// the client's cipher suites come from the database
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		List<String> seen = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/dav/in", exchange -> {
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			for (boolean deleteAfterDownload : new boolean[] {true, false}) {
				WebDAVExchangePoint exchangePoint = new WebDAVExchangePoint();
				exchangePoint.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/dav/in");
				exchangePoint.setDeleteAfterDownload(deleteAfterDownload);
				exchangePoint.setConsumptionProps(new ConsumptionProperties());
				WebDAVConsumer consumer = new WebDAVConsumer(exchangePoint);
				consumer.connect();
				consumer.delete("/dav/in/order.edi");
				consumer.disconnect();
			}
		} finally {
			server.stop(0);
		}
		assertEquals("[DELETE /dav/in/order.edi]", seen.toString());
	}

	private static WebDAVClientSettings settings(String url) throws Exception {
		WebDAVClientSettings settings = new WebDAVClientSettings();
		settings.setSSLEnabled(false);
		settings.setUrl(new URL(url));
		settings.setBasicAuthUser("partner");
		settings.setBasicAuthPassword("secret");
		settings.setConnectTimeoutMs(5000);
		settings.setReadTimeoutMs(5000);
		return settings;
	}

	/** Sends "order 1.edi" with the client of the settings; answers the PUT's status. */
	private static int send(WebDAVClientSettings settings) throws Exception {
		WebDAVClient client = WebDAVClientFactory.getInstance().createWebDAVClient(settings);
		client.connect();
		WebDAVMessage message = new WebDAVMessage();
		message.setFilename("order 1.edi");
		message.setData(new VirtualData("UNB+UNOA:1".getBytes(StandardCharsets.US_ASCII)));
		try {
			return client.send(message).getIntegerValue();
		} finally {
			client.disconnect();
		}
	}
}
