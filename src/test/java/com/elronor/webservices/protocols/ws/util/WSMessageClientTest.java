/*
 * Runs WSMessageClient with -send on a template file that points to a WSDL, a body file and a
 * security section, and captures what an in-process HTTP peer on the loopback interface receives.
 * send() writes the WSDL with the peer's actual port, writes the body and the template, runs the
 * client and returns the raw request. Three templates cover a username token, a body signed by a
 * named PSE, and a body encrypted for a named recipient certificate. The first test restores the
 * JVM's security provider list afterwards.
 */
package com.elronor.webservices.protocols.ws.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elronor.crossworks.Crossworks;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * The client sends the WS-Security message built from a template (a timestamped body with a
 * username token, signed or encrypted when the template says so) to the endpoint its WSDL names, a
 * loopback SOAP peer, and reads the peer's reply.
 */
public class WSMessageClientTest {

	/**
	 * A minimal SOAP reply returned by the peer, so the client has a well-formed response to read.
	 */
	private static final String REPLY = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soapenv:Header/><soapenv:Body><ack xmlns=\"urn:orders\">received</ack></soapenv:Body></soapenv:Envelope>";

	@Test
	public void sendsTheTemplatesMessageToItsEndpoint() throws Throwable {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		// Snapshot of the JVM's providers, so the finally block can rebuild the list after the
		// client has changed it.
		Provider[] jvmProviders = Security.getProviders();
		try {
			String received = send(Files.createTempDirectory("wsclient").toFile(),
					"<Security><UsernameToken><Username>ann</Username><Password>secret</Password></UsernameToken></Security>");
			assertTrue(received, received.contains("Widget"));
			assertTrue(received, received.contains("Timestamp"));
			// The template wrote a plain Username, but the envelope carries it with the wsse
			// prefix.
			assertTrue(received, received.contains("<wsse:Username>ann</wsse:Username>"));
		} finally {
			Crossworks.resetInstance();
			// Every current provider is removed, then the originals are re-added; addProvider
			// appends, so the original order comes back.
			for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
			for (Provider p : jvmProviders) Security.addProvider(p);
		}
	}

	/** A template that names a PSE and a Sign uri: the body goes out signed by the PSE's key. */
	@Test
	public void signsTheBodyTheTemplateNames() throws Throwable {
		File dir = Files.createTempDirectory("wsclient").toFile();
		try (SignedSendSetup setup = new SignedSendSetup(dir, "wsclient", null)) {
			// Marks this certificate as the PSE's preferred signing certificate before the
			// template names that PSE.
			setup.cert.setAsPreferredSigning();
			String received = send(dir, "<Security><PSE><FriendlyName>" + setup.pse.getFriendlyName()
					+ "</FriendlyName></PSE><Sign uri=\"#body-1\"/></Security>");
			// The reference URI comes from the template's Sign uri, which matches the Body id of
			// body-1 in send().
			assertTrue(received, received.contains("<ds:Reference URI=\"#body-1\">"));
			assertTrue(received, received.contains("SignatureValue"));
		}
	}

	/** A template that names a PSE and the recipient's certificate: the body goes out encrypted for it. */
	@Test
	public void encryptsTheElementsTheTemplateNames() throws Throwable {
		File dir = Files.createTempDirectory("wsclient").toFile();
		try (SignedSendSetup setup = new SignedSendSetup(dir, "wsrecipient", null)) {
			setup.cert.setAsPreferredSigning();
			// The recipient certificate is the setup's own, trusted in the same PSE.
			setup.pse.addTrustedCertificate(setup.cert.getCertificateId());
			// as CrossworksTool -certname names it
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			setup.cert.getManagedCertificate().setFriendlyName("wsrecipient");
			// Committed, not rolled back, so the client can find the certificate by the friendly
			// name the template gives.
			store.getTransaction().commit();
			String received = send(dir, "<Security><PSE><FriendlyName>" + setup.pse.getFriendlyName() + "</FriendlyName></PSE>"
					+ "<Encrypt algorithm=\"http://www.w3.org/2001/04/xmlenc#tripledes-cbc\"><XPath>/soap:Envelope/soap:Body/*</XPath>"
					+ "<RecipientEncryptionCert><FriendlyName>wsrecipient</FriendlyName></RecipientEncryptionCert></Encrypt></Security>");
			assertTrue(received, received.contains("<xenc:EncryptedData Id=\"enc\""));
			// The item text must not appear in plaintext once the body has been encrypted.
			assertFalse(received, received.contains("Widget"));
		}
	}

	/** Sends the template (a timestamped body, with the security given) to a loopback peer; what the peer read. */
	private static String send(File dir, String security) throws Throwable {
		// The handler runs on the server's thread, so an AtomicReference carries the request text
		// back to the test thread.
		AtomicReference<String> received = new AtomicReference<String>();
		// Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/orders", exchange -> {
			InputStream in = exchange.getRequestBody();
			received.set(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = REPLY.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The length given must equal the bytes written, because a positive length fixes the
			// response size.
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		peer.start();
		try {
			File wsdl = new File(dir, "orders.wsdl");
			// The soap:address is built from the port actually bound, which is how the client
			// reaches the peer.
			Files.write(wsdl.toPath(), ("<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
					+ " xmlns:tns=\"urn:orders\" targetNamespace=\"urn:orders\">"
					+ "<portType name=\"Orders\"/><binding name=\"OrdersBinding\" type=\"tns:Orders\"><soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/></binding>"
					+ "<service name=\"OrderService\"><port name=\"OrderPort\" binding=\"tns:OrdersBinding\">"
					+ "<soap:address location=\"http://127.0.0.1:" + peer.getAddress().getPort() + "/orders\"/></port></service></definitions>")
					.getBytes(StandardCharsets.UTF_8));
			File body = new File(dir, "order.xml");
			Files.write(body.toPath(), "<order xmlns=\"urn:orders\"><item>Widget</item></order>".getBytes(StandardCharsets.UTF_8));
			File template = new File(dir, "template.xml");
			Files.write(template.toPath(), ("<WSMessageTemplate><Timestamp>true</Timestamp><WSDL>" + wsdl.getPath() + "</WSDL>" + security
					+ "<Body id=\"body-1\"><URI>" + body.getPath() + "</URI></Body></WSMessageTemplate>").getBytes(StandardCharsets.UTF_8));

			// The client runs on this thread, so the peer has received the request, if any, before
			// the next line.
			new WSMessageClient().run(new String[] {"-send", "-template", template.getPath()});
			// Fails if the client returned without the peer receiving any request.
			assertNotNull(received.get());
			return received.get();
		} finally {
			// A delay of 0 stops the server without waiting for open exchanges.
			peer.stop(0);
		}
	}
}
