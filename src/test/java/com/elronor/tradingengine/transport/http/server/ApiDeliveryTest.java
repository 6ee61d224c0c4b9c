/*
 * Checks that producing a message over an API exchange point reaches an application's Message
 * Service. The test serves a deployment whose service class is Application from an API HTTP server
 * on a free port. It then stores two parties, an API exchange point aimed at that server, and an
 * outbound message, and produces the message. Application's handler writes the call's message into
 * the static field received, which the assertions then read. The server must be started and the
 * rows committed before produce runs.
 */
package com.elronor.tradingengine.transport.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.api.ApiExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.transport.api.webservice.MessageService;
import com.elronor.tradingengine.transport.api.webservice.MessageServiceSoapBindingSkeleton;
import com.elronor.tradingengine.transport.api.webservice.types.MessageDeliveryStatus;
import com.elronor.tradingengine.transport.api.webservice.types.MessageId;
import com.elronor.tradingengine.transport.api.webservice.types.MetadataItem;
import com.elronor.tradingengine.transport.system.production.ProducerFactory;
import com.elronor.tradingengine.transport.system.production.producers.Producer;
import com.elronor.util.VirtualData;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.persistence.EntityManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A message produced over an API exchange point reaches the application's Message Service
 * (here served by Axis on an API HTTP server, as an application would serve it) as a sendMessage
 * call carrying its payload and metadata.
 */
public class ApiDeliveryTest {

	/**
	 * Static because the test never holds the Application instance that the deployment makes, so
	 * the handler leaves the delivered message here; it keeps its value across tests run in the
	 * same JVM.
	 */
	static com.elronor.tradingengine.transport.api.webservice.types.Message received;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** The application's service: keeps what it is sent and answers that it took it. */
	public static class Application extends MessageServiceSoapBindingSkeleton {
		public Application() {
			// Every call on the proxy, whatever its method, takes its first argument as the
			// message and answers a status with id APP-1 and status 100.
			super((MessageService) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class[] {MessageService.class},
					(proxy, method, args) -> {
						received = (com.elronor.tradingengine.transport.api.webservice.types.Message) args[0];
						MessageDeliveryStatus status = new MessageDeliveryStatus();
						status.setMessageId(new MessageId("APP-1"));
						status.setMessageStatus(100);
						return status;
					}));
		}
	}

	@After
	public void leaveTheCluster() {
		// startNode joins the cluster only when there is no local node id, so leaving here lets
		// the next test join afresh.
		MembershipManager.getInstance().disconnect();
	}

	@Test
	public void aMessageIsDeliveredToTheApplicationsMessageService() throws Exception {
		// Loads the install configuration and schemas, joins as node te1 if needed, and answers a
		// port found free by opening and closing a ServerSocket on port 0.
		int port = MessageServiceTest.startNode();
		// the application: the Message Service's deployment with the application's class
		File webInf = dir.newFolder("app", "WEB-INF");
		// The descriptor is read through a File made from its URI, so it must sit on disk on the
		// test classpath rather than inside a jar.
		String wsdd = new String(Files.readAllBytes(new File(getClass().getResource("/api/WEB-INF/server-config.wsdd").toURI()).toPath()),
				StandardCharsets.UTF_8);
		// Swapping the skeleton's class name for Application's makes the deployment serve this
		// test's service in its place.
		Files.write(new File(webInf, "server-config.wsdd").toPath(), wsdd.replace(MessageServiceSoapBindingSkeleton.class.getName(),
				Application.class.getName()).getBytes(StandardCharsets.UTF_8));
		File config = dir.newFile("jettyApp.xml");
		Files.write(config.toPath(), ("<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\"><Set name=\"handler\">"
				+ "<New class=\"org.eclipse.jetty.servlet.ServletContextHandler\"><Set name=\"resourceBase\">" + webInf.getParent()
				+ "</Set><Call name=\"addServlet\"><Arg>org.apache.axis.transport.http.AxisServlet</Arg><Arg>/services/*</Arg></Call>"
				+ "</New></Set></Configure>").getBytes(StandardCharsets.UTF_8));
		ManagedHttpServer server = MessageServiceTest.startServer(config, port);
		try {
			EntityManager store = PersistenceUtil.currentEntityManager();
			PartyManager parties = PartyManagerFactory.getPartyManager();
			// A single transaction stores the parties, the exchange point and the message, and it
			// commits before produce so they are all stored when the producer runs.
			store.getTransaction().begin();
			Party community = SignedSendSetup.party(parties.createLocalParty(), "ApiCommunity", "urn:test:party", store);
			Party partner = SignedSendSetup.party(parties.createRemoteParty(), "ApiPartner", "urn:test:party", store);
			ApiExchangePoint exchange = new ApiExchangePoint();
			exchange.setUrl("http://127.0.0.1:" + port + "/services/MessageService");
			exchange.setEnabled(true);
			store.persist(exchange);
			Message message = new Message(new VirtualData("UNB+UNOA:1".getBytes(StandardCharsets.US_ASCII)));
			message.setSenderAndReceiverParties(community, partner);
			message.setDirection("Outbound");
			message.setMetadata("DocumentType", "INVOIC");
			store.persist(message);
			store.getTransaction().commit();

			// The producer is chosen by the exchange point, and the exchange point's URL is this
			// test's own server.
			Producer producer = ProducerFactory.getInstance().getProducer(exchange);
			producer.produce(message);

			// The assertions read received right after produce returns, so they rely on the
			// delivery call having finished by then.
			assertEquals("UNB+UNOA:1", new String(received.getPayload().getContent(), StandardCharsets.US_ASCII));
			Map<String, String> metadata = new HashMap<>();
			for (MetadataItem item : received.getMessageMetadata().getMetadataItems().getItem()) metadata.put(item.getName(), item.getValue());
			assertEquals("INVOIC", metadata.get("DocumentType"));
			// Besides the message's own DocumentType, the delivered metadata carries the message's
			// core id and the receiving party's name.
			assertEquals(message.getCoreId(), metadata.get("CoreId"));
			assertEquals("ApiPartner", metadata.get("ReceiverPartyName"));
		} finally {
			server.stop();
		}
	}
}
