package com.elronor.collaboration.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.AS2;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerSettings;
import com.elronor.collaboration.transport.x400.X420SubsystemSettings;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * An HTTP exchange point added to a partner's AS2 protocol, named by the exchange point manager
 * and stored on the installed schemas, found back through the manager by party and by name.
 */
public class ExchangePointManagerTest {

	@Test
	public void findsAnExchangePointAddedToAPartyBack() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		ExchangePointManager manager = ExchangePointManager.getInstance();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		RemoteParty partner = PartyManagerFactory.getPartyManager().createRemoteParty();
		partner.setPartyName("Partner2");
		partner.addRoutingId(new RoutingId(null, "partner2"));
		Contact contact = new Contact();
		contact.setName("Bob");
		partner.setContact(contact);
		store.persist(partner);
		AS2 protocol = new AS2();
		partner.addBusinessProtocol(protocol);
		HttpExchangePoint exchange = new HttpExchangePoint();
		exchange.setUrl("http://localhost:4080/exchange");
		protocol.setExchangePoint(exchange);
		manager.populateExchangePointName(exchange);
		store.persist(protocol);
		store.persist(exchange);
		PartyId partnerId = partner.getId();
		String name = exchange.getFriendlyName();
		store.getTransaction().commit();

		ExchangePoint found = manager.getExchangePoint(partnerId);
		assertEquals(name, found.getFriendlyName());
		assertEquals("http://localhost:4080/exchange", found.getUrl());
		assertEquals("Partner2", manager.getExchangePointByFriendlyName(name).getOwningParty().getPartyName());
	}

	/** Integration deliveries filtered by two class names: either class matches. */
	@Test
	public void integrationDeliveriesFilteredByTwoClassesFindBoth() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		HttpExchangePoint http = new HttpExchangePoint();
		http.setIntegration(true);
		FileSystemExchangePoint file = new FileSystemExchangePoint();
		file.setIntegration(true);
		store.persist(http);
		store.persist(file);
		store.getTransaction().commit();

		assertEquals(2, ExchangePointManager.getInstance().getIntegrationProducerExchangePoints(Arrays.asList(
				HttpExchangePoint.class.getName(), FileSystemExchangePoint.class.getName())).size());
	}

	/**
	 * A message consumed at a stored server exchange point reaches it by cascade at flush without
	 * changing it: no saved notice, which would restart its server; a rename still notifies. Each
	 * step has its own entity manager, as a receiving thread and the administration have.
	 */
	@Test
	public void aMessageConsumedAtAnExchangePointLeavesItUnsaved() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		ExchangePointListenerRegistry registry = ExchangePointListenerRegistry.getInstance();
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		HttpServerExchangePoint in = new HttpServerExchangePoint();
		store.persist(in);
		store.getTransaction().commit();
		store.close();
		flush(registry);
		store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		Message received = new Message(null);
		received.setConsumptionExchangePoint(store.find(HttpServerExchangePoint.class, in.getJpaId()));
		store.persist(received);
		store.getTransaction().commit();
		store.close();
		assertNull(registry.debounceThread);
		store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		store.find(HttpServerExchangePoint.class, in.getJpaId()).setFriendlyName("renamed");
		store.getTransaction().commit();
		store.close();
		flush(registry);
	}

	/**
	 * The removal of an embedded server's last exchange point removes the server, and a
	 * subsystem is removed; each removal publishes its Removed event after the commit.
	 */
	@Test
	public void removedServerAndSubsystemPublishTheirRemovedEvents() throws Exception {
		File conf = InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		MllpServerSettings settings = new MllpServerSettings();
		settings.setLocalPort(4090);
		MllpServerExchangePoint server = new MllpServerExchangePoint();
		server.setServerSettings(settings);
		server.setConsumptionProps(new ConsumptionProperties());
		store.persist(settings);
		store.persist(server);
		store.getTransaction().commit();
		X420SubsystemSettings subsystem = (X420SubsystemSettings) X420SubsystemSettings.getInstance();
		subsystem.setName("REMOVED");
		subsystem.persist();
		String text = eventsLoggedDuring(conf, () -> {
			store.getTransaction().begin();
			store.remove(server);
			store.getTransaction().commit();
			subsystem.remove();
		});
		store.close();
		assertTrue(text, text.contains("Administration.Configuration.EmbeddedServer.Removed"));
		assertTrue(text, text.contains("Administration.Configuration.Subsystem.Removed"));
	}

	/**
	 * A pickup and two server exchange points on one embedded server removed in one
	 * transaction, as a partner's removal removes them; the last one's post-remove action removes
	 * the server in a transaction of its own, and each removal is still published once.
	 */
	@Test
	public void exchangePointsRemovedInOneTransactionArePublishedOnce() throws Exception {
		File conf = InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		FileSystemExchangePoint pickup = new FileSystemExchangePoint();
		pickup.setPath(conf.getParent());
		pickup.setConsumptionProps(new ConsumptionProperties());
		HttpServerSettings settings = new HttpServerSettings();
		settings.setLocalPort(4091);
		HttpServerExchangePoint first = new HttpServerExchangePoint();
		first.setPath("first");
		first.setServerSettings(settings);
		HttpServerExchangePoint second = new HttpServerExchangePoint();
		second.setPath("second");
		second.setServerSettings(settings);
		store.persist(pickup);
		store.persist(settings);
		store.persist(first);
		store.persist(second);
		store.getTransaction().commit();
		String text = eventsLoggedDuring(conf, () -> {
			store.getTransaction().begin();
			store.remove(pickup);
			store.remove(first);
			store.remove(second);
			store.getTransaction().commit();
		});
		store.close();
		assertEquals(text, 3, text.split("Administration\\.Configuration\\.ExchangePoint\\.Removed", -1).length - 1);
		assertTrue(text, text.contains("Administration.Configuration.EmbeddedServer.Removed"));
	}

	private interface Removal {
		void run() throws Exception;
	}

	/**
	 * Runs the removal with the event system started from events.xml, as the node starts it, and
	 * returns what the events log got from that start on.
	 */
	private static String eventsLoggedDuring(File conf, Removal removal) throws Exception {
		EventConfiguration.getInstance().load(FileRegistry.getInstance().getFile("events.xml"));
		EventManager.getInstance().start();
		try {
			removal.run();
		} finally {
			EventManager.getInstance().stop();
			EventManager.resetInstance();
			EventConfiguration.resetInstance();
		}
		File[] logs = new File(conf.getParentFile(), "logs").listFiles((dir, name) -> name.endsWith("_events.log"));
		String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		return text.substring(text.lastIndexOf("Logging.Started"));
	}

	/** Ends the pending notice's wait at once, as an interrupt does, after checking there is one. */
	private static void flush(ExchangePointListenerRegistry registry) throws InterruptedException {
		Thread pending = registry.debounceThread;
		assertNotNull(pending);
		pending.interrupt();
		pending.join();
	}
}
