package com.elronor.tradingengine.transport.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.elronor.api.ApiInvocationException;
import com.elronor.api.messaging.MessageDeliveryStatus;
import com.elronor.api.messaging.SimpleMessage;
import com.elronor.api.messaging.SimplePayload;
import com.elronor.api.metadata.CoreMetadataBag;
import com.elronor.api.metadata.MetadataItem;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerSettings;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.api.ApiMessage;
import com.elronor.tradingengine.transport.api.MessageServiceImpl;
import com.elronor.tradingengine.transport.api.webservice.MessageServiceClient;
import com.elronor.tradingengine.transport.api.webservice.MessageServiceConnection;
import com.elronor.tradingengine.transport.api.webservice.MessageServiceNotifyFinalMessage;
import com.elronor.tradingengine.transport.api.webservice.types.MessageId;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.util.TuningParameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.AxisFault;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An API HTTP server, made from its settings as the server manager makes it, serves
 * the Message Service at the address an API server exchange point gives, and the client's status
 * call reaches the service's implementation (up to its licence check, which a test can't pass).
 * A send on such a server's request thread waits for its message and answers the message's id;
 * another sender's message completing on the same service leaves it waiting.
 */
public class MessageServiceTest {

	static String coreId;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void leaveTheCluster() {
		MembershipManager.getInstance().disconnect();
	}

	static int startNode() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// the service runs on a started TE node
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void statusCallReachesTheMessageService() throws Exception {
		int port = startNode();
		ApiServerSettings settings = new ApiServerSettings();
		settings.setLocalPort(port);
		ManagedHttpServer server = new ManagedHttpServer();
		assertTrue(server.init(settings));
		assertTrue(server.start());
		String address = "http://127.0.0.1:" + port + "/services/MessageService";
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address + "?wsdl").openConnection();
			String wsdl;
			try (InputStream in = connection.getInputStream()) {
				wsdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"submitMessage\" parameterOrder=\"message\">"));
			try {
				new MessageServiceClient(new URL(address), null).getSubmittedMessageStatus(new MessageId("unknown-1"));
				fail("the service stops at the licence that a started node loads");
			} catch (AxisFault e) {
				// the call ran into the service's implementation; the licence check there stays in force
				assertEquals(e.dumpToString(), "Server.userException", e.getFaultCode().getLocalPart());
			}
		} finally {
			server.stop();
		}
	}

	/** Sends a message on the request's thread as the service's binding does, behind the dispatch that asks the licence. */
	public static class SendServlet extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
			try {
				MessageDeliveryStatus status = new MessageServiceImpl() {
					@Override
					protected String dispatchMessage(ExchangePoint exchangePoint, ApiMessage apiMessage) {
						return coreId;
					}
				}.sendPayload(new SimplePayload("UNB+UNOA:1".getBytes(StandardCharsets.US_ASCII)));
				rsp.getWriter().print(status.getMessageStatus() + " " + (status.getMessageId() == null ? status.getMessageStatusDescription() : status.getMessageId().getMessageId()));
			} catch (ApiInvocationException e) {
				throw new IOException(e);
			}
		}
	}

	@Test
	public void sendOnARequestThreadAnswersTheMessageId() throws Exception {
		int port = startNode();
		// the send waits for its message no longer than this; the stored message is then in process
		TuningParameters.getInstance().set("wsApiExchange.replytimeout", "10");
		ApiServerExchangePoint exchange = new ApiServerExchangePoint();
		exchange.setServerSettings(new ApiServerSettings());
		Message message = new Message(null);
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		store.persist(exchange);
		store.persist(message);
		store.getTransaction().commit();
		store.close();
		coreId = message.getCoreId();
		final File config = dir.newFile("jettyApi.xml");
		Files.write(config.toPath(), ("<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\"><Set name=\"handler\">"
				+ "<New class=\"org.eclipse.jetty.servlet.ServletContextHandler\"><Call name=\"addServlet\"><Arg>"
				+ SendServlet.class.getName() + "</Arg><Arg>/send</Arg></Call></New></Set></Configure>").getBytes(StandardCharsets.UTF_8));

		// the API server with a context that sends instead of the Message Service's
		ManagedHttpServer server = startServer(config, port);
		try {
			HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/send").openConnection();
			post.setRequestMethod("POST");
			try (InputStream in = post.getInputStream()) {
				assertEquals("100 " + coreId, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void aSendWaitsForItsOwnMessageNotAnothers() throws Exception {
		startNode();
		TuningParameters.getInstance().set("wsApiExchange.replytimeout", "60000");
		ApiServerExchangePoint exchange = new ApiServerExchangePoint();
		exchange.setServerSettings(new ApiServerSettings());
		Message message = new Message(null);
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		store.persist(exchange);
		store.persist(message);
		store.getTransaction().commit();
		store.close();
		final String id = message.getCoreId();
		final MessageServiceImpl service = new MessageServiceImpl() {
			@Override
			protected String dispatchMessage(ExchangePoint exchangePoint, ApiMessage apiMessage) {
				return id;
			}
		};
		final SimpleMessage sent = new SimpleMessage();
		sent.setPayload(new SimplePayload("UNB+UNOA:1".getBytes(StandardCharsets.US_ASCII)));
		sent.setMessageMetadata(new CoreMetadataBag());
		EventedThread sender = new EventedThread(new Runnable() {
			@Override
			public void run() {
				try {
					service.sendMessage(sent);
				} catch (ApiInvocationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		sender.start();
		// the sender holds the service's monitor from registering its connection until it waits
		String connectionId = null;
		while (connectionId == null || ConnectionCache.getInstance().find(connectionId) == null) {
			Thread.sleep(10);
			MetadataItem item = sent.getMessageMetadata().getMetadataItem("WSIntegrationConnectionId");
			connectionId = item == null ? null : item.getValue();
		}
		// another sender's message on this service completes
		new MessageServiceConnection("other", service).close();
		sender.join(1000);
		assertTrue(sender.isAlive());
		new MessageServiceNotifyFinalMessage(connectionId).execute();
		sender.join(10000);
		assertFalse(sender.isAlive());
	}

	/** Starts an API HTTP server on the port, made from settings whose Jetty configuration is the file. */
	static ManagedHttpServer startServer(final File config, int port) {
		ApiServerSettings settings = new ApiServerSettings() {
			@Override
			public String getConfigPath() {
				return config.getPath();
			}
		};
		settings.setLocalPort(port);
		ManagedHttpServer server = new ManagedHttpServer();
		assertTrue(server.init(settings));
		assertTrue(server.start());
		return server;
	}
}
