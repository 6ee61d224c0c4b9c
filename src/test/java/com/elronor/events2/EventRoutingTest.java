/*
 * Exercises the event system's filters and routers. Each test gets a temporary directory and loads
 * a configuration built as an XML string by the helpers. tearDown resets the EventManager and
 * EventConfiguration singletons, the router builder and the referenced filters, then deletes the
 * directory, so each test starts with no routers or filter ids. The messaging tests also load the
 * install configuration and database schemas and connect a TE member. They create a consumed and
 * packaged message through packagedMessage and publish events about it for the metadata-driven
 * routers. Log-file results are read back through log, which finds a file by its configured name
 * whatever node-name prefix it carries.
 */
package com.elronor.events2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.events2.filter.AllFilter;
import com.elronor.events2.filter.ReferencedFilter;
import com.elronor.events2.router.EventRouterBuilder;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualData;
import com.elronor.tradingengine.startup.ClusterEventRouterStarter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Session;
import javax.persistence.EntityManager;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An events.xml with filters and log-file routers, loaded as the node loads
 * it; each event reaches only the routers whose filter passes it, a log file rolls at its size
 * limit, and the cluster router hands a TE's error events on to the control nodes. Also: a sent
 * AS2 MDN is written to its own file; a sent message's summary line; an event sent to
 * a JMS queue; a web-service call for a sent message.
 */
public class EventRoutingTest {

	private File dir;

	@Before
	public void setUp() throws Exception {
		// Log routers, the MDN router and the invocation file all write into this directory.
		dir = Files.createTempDirectory("events").toFile();
	}

	@After
	public void tearDown() throws Exception {
		EventManager.resetInstance();
		// Without these resets, routers and filter ids from one test would carry over into the
		// next test's configuration.
		EventConfiguration.resetInstance();
		EventRouterBuilder.resetRouters();
		ReferencedFilter.resetFilters();
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			// Files.walk lists a directory before its contents, so the reverse order deletes files
			// before the directories that hold them.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	private String router(String id, String file, String parameters, String filterRef) {
		// Builds a LogFileRouter writing to a file in dir. The parameters text is added as extra
		// attributes. A null filterRef adds no filter; in reloadDropsTheRoutersNoLongerConfigured,
		// such a router receives the published event.
		return "<EventRouter id='" + id + "' class='com.elronor.events2.router.LogFileRouter'>"
				+ "<Parameters file='" + new File(dir, file) + "' autoFlush='true' " + parameters + "/>"
				+ (filterRef == null ? "" : "<EventFilterRef ref='" + filterRef + "'/>") + "</EventRouter>";
	}

	private void startWith(String filters, String routers) throws EventSystemException {
		// The configuration is loaded before the manager starts.
		EventConfiguration.getInstance().load("<EventSystem><EventFilters>" + filters + "</EventFilters><EventRouters>"
				+ routers + "</EventRouters></EventSystem>");
		EventManager.getInstance().start();
	}

	/** The log the router writes: the node name goes before the configured file name. */
	private String log(String file) throws Exception {
		// The test does not know the node name, so it matches the file by its suffix and requires
		// exactly one.
		File[] logs = dir.listFiles((d, name) -> name.endsWith("_" + file));
		assertEquals(file, 1, logs.length);
		return new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void eachRouterGetsTheEventsItsFilterPasses() throws Exception {
		// "warnings" passes events at Warning level. "quietSystem" refers to "warnings" inside a
		// NotFilter and so passes Administration.System events that are not warnings.
		// StartupInitiated, logged as High, therefore goes only to system.log, and
		// SystemLoadExceeded, a Warning, only to warn.log.
		startWith("<EventFilter id='warnings'><EventLevelFilter level='Warning'/></EventFilter>"
				+ "<EventFilter id='quietSystem'><AndFilter><EventTypeFilter type='Administration.System'/>"
				+ "<NotFilter><EventFilterRef ref='warnings'/></NotFilter></AndFilter></EventFilter>",
				router("warn", "warn.log", "", "warnings") + router("system", "system.log", "", "quietSystem"));
		assertEquals(2, EventManager.getInstance().getAllOutboundEventRouters().size());
		Event.publish(EventType.Administration_System_StartupInitiated);
		Event.publish(EventType.Administration_System_SystemLoadExceeded, "too busy");
		// The manager is stopped before the logs are read.
		EventManager.getInstance().stop();

		String warn = log("warn.log");
		assertTrue(warn, warn.contains("Warning Administration.System.SystemLoadExceeded"));
		assertTrue(warn, warn.contains("too busy"));
		assertFalse(warn, warn.contains("StartupInitiated"));
		String system = log("system.log");
		assertTrue(system, system.contains("High Administration.System.StartupInitiated"));
		assertFalse(system, system.contains("SystemLoadExceeded"));
	}

	@Test
	public void reloadDropsTheRoutersNoLongerConfigured() throws Exception {
		startWith("", router("one", "one.log", "", null) + router("two", "two.log", "", null));
		// This second load, while the manager runs, holds only router "one", and the running
		// manager drops router "two".
		EventConfiguration.getInstance().load("<EventSystem><EventRouters>" + router("one", "one.log", "", null)
				+ "</EventRouters></EventSystem>");
		assertEquals(1, EventManager.getInstance().getAllOutboundEventRouters().size());
		Event.publish(EventType.Administration_System_StartupCompleted);
		EventManager.getInstance().stop();
		assertTrue(log("one.log").contains("StartupCompleted"));
		// two.log was created at the first start, since log finds it, but it gets no event after
		// the reload.
		assertFalse(log("two.log").contains("StartupCompleted"));
	}

	@Test
	public void errorMessageEventsOfATeReachTheControlNodes() throws Exception {
		// the router reads the events that alert definitions name from alerts.xml, which
		// install/conf doesn't hold yet: an empty one names none
		File alerts = new File(InstallConf.conf(), "alerts.xml");
		// Records whether this test created alerts.xml, so that finally deletes only a file this
		// test wrote.
		boolean written = !alerts.exists();
		if (written) {
			Files.write(alerts.toPath(), "<AlertDefinitions/>".getBytes(StandardCharsets.UTF_8));
		}
		MembershipManager.getInstance().connect("te1", "TE");
		// One TE member and one CN member, so the cluster router has a control node to send to.
		MembershipManager.getInstance().connect("cn1", "CN");
		try {
			startWith("", "");
			// The cluster router is started after the manager, once membership is connected.
			new ClusterEventRouterStarter().start();
			final List<Event> seen = new CopyOnWriteArrayList<Event>();
			EventManager.getInstance().subscribe(new EventSubscriber() {
				public void onEvent(Event event) {
					seen.add(event);
				}
			}, AllFilter.getInstance());
			Event.publish(EventType.Messaging_Message_MessageUnpackaged_Error, "bad signature");
			Event.publish(EventType.Messaging_Message_MessageUnpackaged, "fine");
			// Waits up to 100 × 50 ms = 5 s for three events.
			for (int i = 0; i < 100 && seen.size() < 3; i++) {
				Thread.sleep(50);
			}
			// This extra wait lets any unexpected fourth event arrive and be counted.
			Thread.sleep(200);
			// The three are the two local publications plus one cluster copy of the error event;
			// the non-error event is not passed on.
			assertEquals(seen.toString(), 3, seen.size());
			int remote = 0;
			for (Event event : seen) {
				// The copy delivered through the cluster is the event marked as not local.
				if (!event.isLocal()) {
					remote++;
					assertEquals(EventType.Messaging_Message_MessageUnpackaged_Error, event.getEventType());
				}
			}
			assertEquals(1, remote);
		} finally {
			MembershipManager.getInstance().disconnect();
			if (written) {
				alerts.delete();
			}
		}
	}

	/** An event stored by the database router still carries its detail for the subscribers after it. */
	@Test
	public void aStoredEventKeepsItsDetailForTheLaterSubscribers() throws Exception {
		InstallConf.conf();
		// The database router needs the shared tables.
		new SchemaLoader().start("sharedSchemas");
		startWith("", "<EventRouter id='db' class='com.elronor.events2.router.PersistenceRouter'/>");
		final List<Event> seen = new CopyOnWriteArrayList<Event>();
		EventManager.getInstance().subscribe(new EventSubscriber() {
			public void onEvent(Event event) {
				seen.add(event);
			}
		}, AllFilter.getInstance(), EventManager.MIN_PRIORITY);
		Event.publish(EventType.Administration_System_SystemLoadExceeded, "stored and passed on");
		EventManager.getInstance().stop();
		assertEquals(1, seen.size());
		// After the router stored it, the event object still holds its detail, shown here in its
		// toString form.
		assertEquals("DetailMessage(stored and passed on)", String.valueOf(seen.get(0).getExtendedContent()));
		EntityManager store = PersistenceUtil.createEntityManager();
		try {
			// The stored row is read back by the event's id through a new entity manager.
			Event stored = store.createQuery("select e from Event e where e.id = :id", Event.class)
					.setParameter("id", seen.get(0).getId()).getSingleResult();
			assertEquals("stored and passed on", stored.getExtendedContent().getValue());
		} finally {
			store.close();
		}
	}

	@Test
	public void badConfigurationsAreRefused() {
		// Each case must fail at load or start. The cases are a filter cycle a→b→a, an event type
		// that does not exist, the level 'WARNING' where the other tests use 'Warning', a router
		// class that is not a router, and a rollTimes value the log router refuses.
		String[][] cases = {
			{ "<EventFilter id='a'><EventFilterRef ref='b'/></EventFilter><EventFilter id='b'><EventFilterRef ref='a'/></EventFilter>",
				router("r", "r.log", "", "a") },
			{ "<EventFilter id='a'><EventTypeFilter type='No.Such.Type'/></EventFilter>", router("r", "r.log", "", "a") },
			{ "<EventFilter id='a'><EventLevelFilter level='WARNING'/></EventFilter>", router("r", "r.log", "", "a") },
			{ "", "<EventRouter id='r' class='java.lang.String'/>" },
			{ "", router("r", "r.log", "rollTimes='1330'", null) },
		};
		for (String[] bad : cases) {
			try {
				startWith(bad[0], bad[1]);
				fail("accepted " + bad[0] + bad[1]);
			} catch (EventSystemException expected) {
			}
			// Resets as tearDown does, so the next case sees no routers or filters left from the
			// failed one.
			EventManager.resetInstance();
			EventRouterBuilder.resetRouters();
			ReferencedFilter.resetFilters();
		}
	}

	@Test
	public void logRollsAtItsSizeLimitAndKeepsTheBackupCount() throws Exception {
		// Sets a 100-byte size limit with two backup files kept.
		startWith("", router("roll", "roll.log", "maxFileSize='100' maxBackupFiles='2'", null));
		for (int i = 0; i < 6; i++) {
			Event.publish(EventType.Administration_System_SystemLoadExceeded, "detail of event number " + i);
		}
		EventManager.getInstance().stop();
		String[] names = dir.list();
		java.util.Arrays.sort(names);
		// Six events make the log roll more than twice, yet only the current file plus .1 and .2
		// remain. Sorting places the base name first, followed by its .1 and .2 backups.
		assertEquals(3, names.length);
		assertTrue(names[0], names[0].endsWith("_roll.log"));
		assertEquals(names[0] + ".1", names[1]);
		assertEquals(names[0] + ".2", names[2]);
		// The newest event is in the current file.
		assertTrue(log("roll.log").contains("event number 5"));
	}

	/**
	 * A message of the type (1 a request, 2 a response) from a new community to a new partner,
	 * consumed from the file system and then packaged as AS2 with the message id.
	 */
	private static Message packagedMessage(String community, String partner, int type, String messageId) throws Exception {
		// The parties and the message are persisted and committed in one transaction of the
		// current entity manager.
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		PartyManager parties = PartyManagerFactory.getPartyManager();
		Party sender = parties.createLocalParty();
		sender.setPartyName(community);
		store.persist(sender);
		Party receiver = parties.createRemoteParty();
		receiver.setPartyName(partner);
		store.persist(receiver);
		Message message = new Message(null);
		message.setSenderAndReceiverParties(sender, receiver);
		message.setType(type);
		message.setDirection("Outbound");
		message.setContent(new VirtualData("disposition".getBytes(StandardCharsets.UTF_8)));
		// The message moves through its states in order, from the consumption exchange point to
		// consuming and then consumed.
		message.setConsumptionExchangePoint(new FileSystemExchangePoint());
		message.setConsumingState();
		message.setConsumedState();
		store.persist(message);
		store.getTransaction().commit();
		// true is passed for type 2, the response. The MDN test packages its receipt this way.
		PackagedMessageState packaged = PackagedMessageState.createInstance(type == 2);
		packaged.setMessagingProtocol("AS2", "1.2");
		packaged.setMessageId(messageId);
		// In aSentMdnGetsItsFileAndTheNodesGuidsKeepTheirPrefix the test publishes no event of its
		// own, so the MDN router's file comes from this step.
		message.setPackagedState(packaged, new VirtualData("packaged".getBytes(StandardCharsets.UTF_8)));
		return message;
	}

	/** The summary router writes one line for a sent message, with what its events told of it. */
	@Test
	public void aSentMessageGetsOneSummaryLine() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// Processors for Messaging.Message and Messaging.Packaging events give the summary router
		// their metadata.
		EventConfiguration.getInstance().load("<EventSystem><MetadataProcessors><MetadataProcessorList id='Messaging'>"
				+ "<MetadataProcessor type='Messaging.Message' class='com.elronor.collaboration.events.MessagingMessageMetadataProcessor'/>"
				+ "<MetadataProcessor type='Messaging.Packaging' class='com.elronor.collaboration.events.MessagingPackagingMetadataProcessor'/>"
				+ "</MetadataProcessorList></MetadataProcessors><EventRouters><EventRouter id='sum' "
				+ "class='com.elronor.collaboration.events.MessageSummaryLogFileRouter'><Parameters file='" + new File(dir, "summary.log")
				+ "'/><MetadataProcessorListRef ref='Messaging'/></EventRouter></EventRouters></EventSystem>");
		EventManager.getInstance().start();
		MembershipManager.getInstance().connect("te1", "TE");
		try {
			Message message = packagedMessage("sumcommunity", "sumpartner", 1, "<sum-1@community>");
			// The signature event comes before the sent event, and the summary line ends with
			// "Signed".
			Event.publish(EventType.Messaging_Packaging_SignatureCompleted, message);
			Event.publish(EventType.Messaging_Message_MessageSent, message);
			EventManager.getInstance().stop();
		} finally {
			MembershipManager.getInstance().disconnect();
		}
		String[] lines = log("summary.log").split("\r?\n");
		// The log holds three lines, and the sent message's summary is the second.
		assertEquals(3, lines.length);
		assertTrue(lines[1], lines[1].contains(" Sent Request  CoreId(") && lines[1].contains(" From(sumcommunity) To(sumpartner) Protocol(AS2)")
				&& lines[1].endsWith(" MessageId(<sum-1@community>) Signed"));
	}

	/** An event goes to a JMS queue found through JNDI, as XML in a bytes message named by its type. */
	@Test
	public void anEventIsSentToAJmsQueueAsXml() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		// An in-memory broker named "events"; create=false in the vm URLs connects to this broker
		// and does not start a second one.
		BrokerService broker = new BrokerService();
		broker.setBrokerName("events");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		try {
			startWith("", "<EventRouter id='jms' class='com.elronor.events2.router.JmsOutboundRouter'><Parameters "
					+ "providerUrl='vm://events?create=false' contextFactory='org.apache.activemq.jndi.ActiveMQInitialContextFactory' "
					+ "jmsConnectionFactory='QueueConnectionFactory' queueName='dynamicQueues/events' messageType='BytesMessage'/></EventRouter>");
			Event.publish(EventType.Administration_System_SystemLoadExceeded, "too busy");
			EventManager.getInstance().stop();
			Connection connection = new ActiveMQConnectionFactory("vm://events?create=false").createConnection();
			try {
				connection.start();
				Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				// The consumer waits up to 5 s for the routed message.
				BytesMessage sent = (BytesMessage) session.createConsumer(session.createQueue("events")).receive(5000);
				assertEquals("Administration.System.SystemLoadExceeded", sent.getStringProperty("EventType"));
				byte[] body = new byte[(int) sent.getBodyLength()];
				sent.readBytes(body);
				assertTrue(new String(body, StandardCharsets.UTF_8).contains("<DetailMessage>too busy</DetailMessage>"));
			} finally {
				connection.close();
			}
		} finally {
			broker.stop();
		}
	}

	/**
	 * For a sent message the web-service router calls the first operation of its invocation,
	 * found in the service's WSDL, with a fixed and a metadata argument and the configured user.
	 */
	@Test
	public void aSentMessageCallsTheConfiguredWebServiceOperation() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		final List<String> calls = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system choose a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		final String wsdl = "<definitions targetNamespace='urn:notify' xmlns:tns='urn:notify' xmlns='http://schemas.xmlsoap.org/wsdl/' "
				+ "xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
				+ "<message name='notifyRequest'><part name='note' type='xsd:string'/><part name='docClass' type='xsd:string'/></message>"
				+ "<message name='notifyResponse'><part name='notifyReturn' type='xsd:string'/></message>"
				+ "<portType name='NotifyPort'><operation name='notify'><input message='tns:notifyRequest'/><output message='tns:notifyResponse'/></operation></portType>"
				+ "<binding name='NotifyBinding' type='tns:NotifyPort'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
				+ "<operation name='notify'><soap:operation soapAction=''/><input><soap:body use='literal' namespace='urn:notify'/></input>"
				+ "<output><soap:body use='literal' namespace='urn:notify'/></output></operation></binding><service name='NotifyService'>"
				+ "<port name='NotifyPort' binding='tns:NotifyBinding'><soap:address location='http://localhost:" + "PORT/notify'/></port></service></definitions>";
		server.createContext("/notify", exchange -> {
			String answer;
			if ("GET".equals(exchange.getRequestMethod())) {
				// A GET is answered with the WSDL, its soap:address filled in with the server's
				// real port. Every other request is recorded as a call, with its Authorization
				// header and body.
				answer = wsdl.replace("PORT", String.valueOf(server.getAddress().getPort()));
			} else {
				calls.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				answer = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
						+ "<ns1:notifyResponse xmlns:ns1='urn:notify'><notifyReturn>ok</notifyReturn></ns1:notifyResponse></soapenv:Body></soapenv:Envelope>";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The length is known in advance because the whole answer is in bytes.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		File config = new File(dir, "invocation.xml");
		// The invocation calls notify with the fixed value "sent" as its first argument and the
		// DocumentClass metadata as its second, authenticated as the configured user.
		Files.write(config.toPath(), ("<WSInvocationRouterConfig wsdl='http://localhost:" + server.getAddress().getPort() + "/notify?wsdl'>"
				+ "<Authenticate><Username>alice</Username><Password>secret</Password></Authenticate><Invocation id='one' timeout='10'>"
				+ "<Operation name='notify'><Arg><Value>sent</Value></Arg><Arg><Mapping>DocumentClass</Mapping></Arg></Operation></Invocation>"
				+ "</WSInvocationRouterConfig>").getBytes(StandardCharsets.UTF_8));
		// The filter limits the web-service router to MessageSent events.
		EventConfiguration.getInstance().load("<EventSystem><MetadataProcessors><MetadataProcessorList id='Messaging'>"
				+ "<MetadataProcessor type='Messaging.Message' class='com.elronor.collaboration.events.MessagingMessageMetadataProcessor'/>"
				+ "</MetadataProcessorList></MetadataProcessors><EventFilters><EventFilter id='sent'><EventTypeFilter type='Messaging.Message.MessageSent'/>"
				+ "</EventFilter></EventFilters><EventRouters><EventRouter id='ws' class='com.elronor.webservices.events.router.WSInvocationRouter'>"
				+ "<Parameters configFile='" + config + "' integrationOnly='false'/><MetadataProcessorListRef ref='Messaging'/>"
				+ "<EventFilterRef ref='sent'/></EventRouter></EventRouters></EventSystem>");
		EventManager.getInstance().start();
		MembershipManager.getInstance().connect("te1", "TE");
		try {
			Message message = packagedMessage("wscommunity", "wspartner", 1, "<ws-1@community>");
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			// The metadata is set and committed before the event is published.
			message.setMetadata("DocumentClass", "X12");
			store.getTransaction().commit();
			Event.publish(EventType.Messaging_Message_MessageSent, message);
			EventManager.getInstance().stop();
		} finally {
			MembershipManager.getInstance().disconnect();
			server.stop(0);
		}
		assertEquals(calls.toString(), 1, calls.size());
		String call = calls.get(0);
		// The Basic authorization header is the Base64 of username:password.
		assertTrue(call, call.startsWith("Basic " + java.util.Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8))));
		// The arguments travel in the WSDL's parts: note carries "sent" and docClass carries X12.
		assertTrue(call, call.contains(":notify") && call.contains(">sent</note>") && call.contains(">X12</docClass>"));
	}

	@Test
	public void aSentMdnGetsItsFileAndTheNodesGuidsKeepTheirPrefix() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EventConfiguration.getInstance().load("<EventSystem><MetadataProcessors><MetadataProcessorList id='Mdn'>"
				+ "<MetadataProcessor type='Messaging.Message' class='com.elronor.events2.metadata.MdnReceiptMetadataProcessor'/>"
				+ "</MetadataProcessorList></MetadataProcessors><EventRouters><EventRouter id='mdn' "
				+ "class='com.elronor.events2.router.MdnReceiptEventRouter'><Parameters filePath='" + dir + "'/>"
				+ "<MetadataProcessorListRef ref='Mdn'/></EventRouter></EventRouters></EventSystem>");
		EventManager.getInstance().start();
		MembershipManager.getInstance().connect("te1", "TE");
		// The node's prefix is saved so that finally can restore the shared GUIDGenerator.
		String nodePrefix = GUIDGenerator.getInstance().getDefaultPrefix();
		GUIDGenerator.getInstance().setDefaultPrefix("te1");
		try {
			// packaged as EdiintProtocolSender packages a receipt
			packagedMessage("mdncommunity", "mdnpartner", 2, "<mdn-1@community>");
			EventManager.getInstance().stop();
			String[] names = dir.list();
			assertEquals(1, names.length);
			// The router names its file starting with MDNSent and writes the MDN's message id
			// first.
			assertTrue(names[0], names[0].startsWith("MDNSent"));
			assertTrue(new String(Files.readAllBytes(new File(dir, names[0]).toPath()), StandardCharsets.UTF_8)
					.startsWith("MDN Message Id: <mdn-1@community>"));
			// GUIDs made after setDefaultPrefix begin with "te1".
			assertTrue(GUIDGenerator.getInstance().getGUID().startsWith("te1"));
		} finally {
			GUIDGenerator.getInstance().setDefaultPrefix(nodePrefix);
			MembershipManager.getInstance().disconnect();
		}
	}
}
