package com.elronor.webservices.protocols.ws.util;

import static org.junit.Assert.assertTrue;

import com.elronor.crossworks.Crossworks;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * TR-82: the client sends the WS-Security message built from a template (a timestamped body) to
 * the endpoint its WSDL names, a loopback SOAP peer, and reads the peer's reply.
 */
public class WSMessageClientTest {

	private static final String REPLY = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soapenv:Header/><soapenv:Body><ack xmlns=\"urn:orders\">received</ack></soapenv:Body></soapenv:Envelope>";

	@Test
	public void sendsTheTemplatesMessageToItsEndpoint() throws Throwable {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		Provider[] jvmProviders = Security.getProviders();
		AtomicReference<String> received = new AtomicReference<String>();
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/orders", exchange -> {
			received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = REPLY.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		peer.start();
		File dir = Files.createTempDirectory("wsclient").toFile();
		try {
			File wsdl = new File(dir, "orders.wsdl");
			Files.write(wsdl.toPath(), ("<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
					+ " xmlns:tns=\"urn:orders\" targetNamespace=\"urn:orders\">"
					+ "<portType name=\"Orders\"/><binding name=\"OrdersBinding\" type=\"tns:Orders\"><soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/></binding>"
					+ "<service name=\"OrderService\"><port name=\"OrderPort\" binding=\"tns:OrdersBinding\">"
					+ "<soap:address location=\"http://127.0.0.1:" + peer.getAddress().getPort() + "/orders\"/></port></service></definitions>")
					.getBytes(StandardCharsets.UTF_8));
			File body = new File(dir, "order.xml");
			Files.write(body.toPath(), "<order xmlns=\"urn:orders\"><item>Widget</item></order>".getBytes(StandardCharsets.UTF_8));
			File template = new File(dir, "template.xml");
			Files.write(template.toPath(), ("<WSMessageTemplate><Timestamp>true</Timestamp><WSDL>" + wsdl.getPath() + "</WSDL>"
					+ "<Body id=\"body-1\"><URI>" + body.getPath() + "</URI></Body></WSMessageTemplate>").getBytes(StandardCharsets.UTF_8));

			new WSMessageClient().run(new String[] {"-send", "-template", template.getPath()});

			assertTrue(received.get(), received.get() != null && received.get().contains("Widget"));
			assertTrue(received.get(), received.get().contains("Timestamp"));
		} finally {
			peer.stop(0);
			Crossworks.resetInstance();
			for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
			for (Provider p : jvmProviders) Security.addProvider(p);
		}
	}
}
