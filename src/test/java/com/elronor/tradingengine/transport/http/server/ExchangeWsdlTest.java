/*
 * Checks that the embedded HTTP server serves a web-services exchange point's WSDL with each
 * import rewritten to point at the exchange's remote URL. The test writes svc.wsdl, which imports
 * more/other.wsdl, and that document imports b.xsd by a relative name. It stores server settings,
 * the exchange point and a Webservices protocol naming svc.wsdl, then starts a ManagedHttpServer
 * from those settings. It then fetches ?wsdl and ?wsdl=more/other.wsdl and checks the rewritten
 * locations.
 */
package com.elronor.tradingengine.transport.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.webservices.collaboration.ws.Webservices;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Test;

/**
 * A GET of a web-services exchange point's WSDL, and of the WSDL and schema documents it
 * imports, is answered by the embedded HTTP server with each import pointing back at the
 * exchange's remote URL, relative to the folder of the document that names it.
 */
public class ExchangeWsdlTest {

	@After
	public void leaveTheCluster() {
		// startNode joins the cluster only when no node id is set, so disconnecting lets the next
		// test start its own node.
		MembershipManager.getInstance().disconnect();
	}

	@Test
	public void servesTheWsdlWithItsImportsPointingAtTheExchange() throws Exception {
		int port = MessageServiceTest.startNode();
		File wsdlDir = FileRegistryHelper.getInstance().getWsdlDir(true);
		String[][] documents = {
				{"svc.wsdl", "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
						+ " xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'><wsdl:import namespace='urn:o' location='more/other.wsdl'/>"
						+ "<wsdl:service name='S'><wsdl:port name='P' binding='b'><soap:address location='http://old/'/></wsdl:port></wsdl:service></wsdl:definitions>"},
				{"more/other.wsdl", "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:o'>"
						+ "<wsdl:types><xsd:schema><xsd:import namespace='urn:b' schemaLocation='b.xsd'/></xsd:schema></wsdl:types></wsdl:definitions>"}};
		for (String[] document : documents) {
			File file = new File(wsdlDir, document[0]);
			// The directory must exist before the write, because more/other.wsdl lives in a
			// subfolder.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), document[1].getBytes(StandardCharsets.UTF_8));
		}
		HttpServerSettings settings = new HttpServerSettings();
		settings.setLocalPort(port);
		HttpServerExchangePoint exchange = new HttpServerExchangePoint("ws", port);
		exchange.setServerSettings(settings);
		String remoteUrl = "http://b2b.example.com:" + port + "/exchange/ws";
		exchange.setRemoteUrl(remoteUrl);
		exchange.setEnabled(true);
		Webservices protocol = new Webservices();
		protocol.setWsdlFile("svc.wsdl");
		protocol.setExchangePoint(exchange);
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		store.persist(settings);
		store.persist(exchange);
		store.persist(protocol);
		store.getTransaction().commit();
		// The rows are committed and the manager closed before the server is made, so they are
		// stored by the time it serves.
		store.close();

		ManagedHttpServer server = new ManagedHttpServer();
		assertTrue(server.init(settings));
		assertTrue(server.start());
		try {
			String wsdl = get(port, exchange, "wsdl");
			assertTrue(wsdl, wsdl.contains("location=\"" + remoteUrl + "?wsdl=more/other.wsdl\""));
			assertTrue(wsdl, wsdl.contains("<soap:address location=\"" + remoteUrl + "\"/>"));
			String imported = get(port, exchange, "wsdl=more/other.wsdl");
			// b.xsd, named inside more/other.wsdl, resolves against that document's folder, giving
			// ?xsd=more/b.xsd rather than ?xsd=b.xsd.
			assertTrue(imported, imported.contains("schemaLocation=\"" + remoteUrl + "?xsd=more/b.xsd\""));
		} finally {
			server.stop();
		}
	}

	private static String get(int port, HttpServerExchangePoint exchange, String query) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/exchange/" + exchange.getPath() + "?" + query).openConnection();
		// The status is checked before the body is read, so a document the server does not serve
		// fails on the status code.
		assertEquals(200, connection.getResponseCode());
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
