package com.elronor.tradingengine.transport.http.server;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.jackrabbit.webdav.DavLocatorFactory;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceFactory;
import org.apache.jackrabbit.webdav.DavSessionProvider;
import org.apache.jackrabbit.webdav.WebdavRequest;
import org.apache.jackrabbit.webdav.server.AbstractWebdavServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVSubdirectory;
import com.elronor.collaboration.transport.http.WebDAVUser;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;

/**
 * A file that a WebDAV user puts into a subdirectory of an embedded WebDAV server exchange
 * point becomes a message of that exchange point; a wrong password is refused with 401 and a
 * folder of no exchange point with 403. The servlet holds the WebDAV servlet's session provider,
 * locator and resource factory, as its init sets them behind the licence call.
 */
public class WebDAVResourceTest {

	public static class AfterLicence extends AbstractWebdavServlet {
		/**
		 * The string given here is the same one the test's WebDAVUser is created with at its
		 * second argument.
		 */
		private DavSessionProvider sessions = new WebDAVSession("trading");
		private DavLocatorFactory locators = new WebDAVResourceLocator("/webdav");
		private DavResourceFactory resources = new WebDAVResource();

		/**
		 * A resource that does not exist yet always passes, so the first PUT of invoice.edi is not
		 * turned away by If-header checks; an existing resource has to match the request's If
		 * header.
		 */
		protected boolean isPreconditionValid(WebdavRequest request, DavResource resource) {
			return !resource.exists() || request.matchesIfHeader(resource);
		}
		public DavSessionProvider getDavSessionProvider() { return sessions; }
		public void setDavSessionProvider(DavSessionProvider provider) { sessions = provider; }
		public DavLocatorFactory getLocatorFactory() { return locators; }
		public void setLocatorFactory(DavLocatorFactory factory) { locators = factory; }
		public DavResourceFactory getResourceFactory() { return resources; }
		public void setResourceFactory(DavResourceFactory factory) { resources = factory; }
		/**
		 * Value of the Basic challenge that the servlet sends with a 401, built from WebDAV.REALM.
		 */
		public String getAuthenticateHeaderValue() { return "Basic realm=\"" + WebDAV.REALM + "\""; }
	}

	@After
	public void leaveTheCluster() {
		// Runs after each test because the test joins the cluster unconditionally.
		MembershipManager.getInstance().disconnect();
	}

	@Test
	public void aFilePutIntoAnExchangeFolderIsReceived() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		MembershipManager.getInstance().connect("te1", "TE");
		// Port 0 lets Jetty choose a free port; the real port is only known after start, which is
		// why it is read from the first connector afterwards.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new AfterLicence()), "/webdav/*");
		server.setHandler(context);
		server.start();
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();

		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		HttpServerSettings settings = new HttpServerSettings();
		// The exchange point's server settings record the port Jetty actually bound.
		settings.setLocalPort(port);
		WebDAVUser user = new WebDAVUser(null, "trading", "alice", "secret");
		store.persist(user);
		WebDAVSubdirectory inbox = new WebDAVSubdirectory(user, "/inbox");
		store.persist(inbox);
		WebDAVServerExchangePoint exchange = new WebDAVServerExchangePoint();
		exchange.setPath("dav");
		exchange.setServerSettings(settings);
		// A modifiable ArrayList wraps the element, unlike the list List.of returns.
		exchange.setWebDAVSubdirectories(new ArrayList<>(List.of(inbox)));
		ConsumptionProperties props = new ConsumptionProperties();
		props.setBusinessProtocolType("RAW");
		props.setBusinessProtocolVersion("1.0");
		exchange.setConsumptionProps(props);
		exchange.setEnabled(true);
		exchange.setDoBackup(true);
		store.persist(settings);
		store.persist(exchange);
		store.getTransaction().commit();
		try {
			// The refused requests are sent first, so the later check can expect exactly one
			// received message, the one from the 204 request.
			assertEquals(401, put(port, "/webdav/inbox/invoice.edi", "alice:wrong"));
			assertEquals(403, put(port, "/webdav/invoice.edi", "alice:secret"));
			assertEquals(204, put(port, "/webdav/inbox/invoice.edi", "alice:secret"));
		} finally {
			// The server stops before the received messages are read, so no further request can
			// add to them.
			server.stop();
		}

		List<Message> received = SignedSendSetup.receivedAt(exchange);
		assertEquals(1, received.size());
		assertEquals("invoice.edi", received.get(0).getConsumptionFilename());
		assertEquals("UNB+ORDER", new String(VirtualData.valueOf(received.get(0).getContent()), StandardCharsets.US_ASCII));
	}

	/**
	 * Sends the fixed body "UNB+ORDER" as the given user and returns the status code; the same
	 * body is what the test expects as message content.
	 */
	private static int put(int port, String path, String userAndPassword) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setRequestMethod("PUT");
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.US_ASCII)));
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write("UNB+ORDER".getBytes(StandardCharsets.US_ASCII));
		}
		// getResponseCode returns 401 and 403 as numbers instead of throwing, which lets the test
		// compare them.
		return connection.getResponseCode();
	}
}
