package com.dalrolia.transport.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyHelper;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

/**
 * The HTTP servers made through Jetty serve each request with a fresh entity manager, as a new
 * thread would: the removal of a partner, rolled back at the licence call, leaves nothing managed
 * for the next request on that pool thread, even one sent on the same connection, whose removal of
 * the partner meets the licence call in turn instead of failing at flush.
 */
public class JettyTest {

	static Long partyId;

	/** Removes the partner as the profile service does; answers the serving thread and the outcome. */
	public static class RemoveServlet extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String outcome = "removed";
			try {
				PartyHelper.removeParty(PersistenceUtil.currentEntityManager().find(Party.class, partyId));
			} catch (Exception e) {
				outcome = e.getMessage();
			}
			response.getWriter().print(Thread.currentThread().getId() + " " + outcome);
		}
	}

	@Test
	public void aRemovalRolledBackOnAThreadLeavesTheNextRequestAFreshEntityManager() throws Exception {
		File conf = InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		RemoteParty partner = PartyManagerFactory.getPartyManager().createRemoteParty();
		partner.setPartyName("Beta");
		partner.addRoutingId(new RoutingId(null, "beta"));
		store.persist(partner);
		store.getTransaction().commit();
		partyId = Long.valueOf(partner.getId().toString());

		File config = new File(conf, "jettyRemove.xml");
		Files.writeString(config.toPath(), "<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\"><Set name=\"handler\">"
				+ "<New class=\"org.eclipse.jetty.servlet.ServletContextHandler\"><Call name=\"addServlet\">"
				+ "<Arg>" + RemoveServlet.class.getName() + "</Arg><Arg>/*</Arg></Call></New></Set></Configure>");
		HttpServerSettings settings = new HttpServerSettings();
		settings.setTransportType("HTTP");
		settings.setConfigFile(config);
		try (ServerSocket socket = new ServerSocket(0)) {
			settings.setPort(socket.getLocalPort());
		}
		// the connector's acceptors and selectors (Jetty's defaults) and a single worker
		ServerConnector connector = new ServerConnector(new Server());
		settings.setMaxThreads(1 + connector.getAcceptors() + connector.getSelectorManager().getSelectorCount());
		settings.setMinThreads(settings.getMaxThreads());
		HttpServletEngine engine = HttpServletEngine.createServer(settings);
		engine.start();
		try (Socket client = new Socket("127.0.0.1", settings.getPort())) {
			// two requests sent at once on one connection, served by the one worker in one pool job
			String request = "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n";
			client.getOutputStream().write((request + request).getBytes(StandardCharsets.US_ASCII));
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			String first = body(in);
			assertTrue(first, first.endsWith("Error removing party 'Beta'; java.lang.IllegalStateException: The LicenseManager has not been initialized"));
			assertEquals(first, body(in));
		} finally {
			engine.stop();
		}
	}

	/** An engine stopped and then started again listens and serves once more. */
	@Test
	public void anEngineStartedAgainAfterStopServes() throws Exception {
		HttpServerSettings settings = new HttpServerSettings();
		settings.setTransportType("HTTP");
		try (ServerSocket socket = new ServerSocket(0)) {
			settings.setPort(socket.getLocalPort());
		}
		HttpServletEngine engine = HttpServletEngine.createServer(settings);
		engine.start();
		engine.stop();
		engine.start();
		try (Socket client = new Socket("127.0.0.1", settings.getPort())) {
			client.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			String status = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			assertTrue(status, status.startsWith("HTTP/1.1 404"));
		} finally {
			engine.stop();
		}
	}

	/** The body of the next response on the connection. */
	private static String body(BufferedReader in) throws IOException {
		int length = 0;
		for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		char[] body = new char[length];
		for (int read = 0; read < length; ) {
			read += in.read(body, read, length - read);
		}
		return new String(body);
	}
}
