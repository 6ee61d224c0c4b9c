/*
 * Checks the CSV records that LogCsvTransactionHandler writes to its log4j logger by attaching an
 * appender to that logger and searching the captured text. The first test goes through the whole
 * path: it loads both schema sets, connects as TE node te2, registers AuditListener and stores a
 * partner with its protocol and exchange point. The second test hands a hand-built
 * AuditedTransaction straight to the handler. Both tests attach the appender before anything is
 * audited and remove it in a finally block, so the shared logger keeps no appender after the test.
 */
package com.elronor.persistence.audit;

import static org.junit.Assert.assertTrue;

import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.collaboration.AS2;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.providers.jpa.openjpa.audit.AuditListener;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.io.StringWriter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManager;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * With the install's audit_config.xml on a TE node: auditing is on, and a partner with its
 * exchange point (an audited class without attributes) stored in one transaction are written as
 * CSV records to the audit log.
 */
public class AuditConfigTest {

	@Test
	public void writesThePartnerAndItsExchangePointAsCsvRecords() throws Throwable {
		// The install configuration and both schema sets must be ready before any entity manager
		// or audit repository is used.
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// This list is thread-safe because log4j calls the appender on whichever thread logs, and
		// here that is the worker thread started below.
		final List<String> records = new CopyOnWriteArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				// Only the rendered message text is kept, with no layout applied, so the
				// assertions see the bare CSV line.
				records.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				// No layout is needed because append reads the message itself.
				return false;
			}
		};
		Logger log = Logger.getLogger(LogCsvTransactionHandler.class);
		// The level is set to INFO so the handler's records pass the logger's level check.
		log.setLevel(Level.INFO);
		log.addAppender(appender);
		System.setProperty("cyclone.runningJUnit", "true");
		ClusterInitHelper.connect("te2", "TE");
		try {
			// Dropping the cached repository makes getInstance build a new one after the node has
			// connected. The finally block resets it again so later tests don't inherit it.
			AuditRepository.resetInstance();
			assertTrue(AuditRepository.getInstance().isAuditingEnabled());
			// as PersistenceUtil does when it starts with auditing on
			PersistenceUtil.addListener(AuditListener.class);
			// a new thread, so that its entity manager is made with the listener
			final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
			// The worker runs the whole transaction and stores any Throwable in failure, because
			// an exception thrown on another thread would not fail the test.
			Thread thread = new Thread(() -> {
				try {
					EntityManager store = PersistenceUtil.currentEntityManager();
					store.getTransaction().begin();
					RemoteParty partner = PartyManagerFactory.getPartyManager().createRemoteParty();
					partner.setPartyName("Partner3");
					partner.addRoutingId(new RoutingId(null, "partner3"));
					Contact contact = new Contact();
					contact.setName("Eve");
					partner.setContact(contact);
					// The partner is persisted before the protocol and exchange point are
					// attached. All three are committed together, so one audited transaction holds
					// both expected records.
					store.persist(partner);
					AS2 protocol = new AS2();
					partner.addBusinessProtocol(protocol);
					HttpExchangePoint exchange = new HttpExchangePoint();
					exchange.setUrl("http://localhost:4080/exchange");
					protocol.setExchangePoint(exchange);
					store.persist(protocol);
					store.persist(exchange);
					store.getTransaction().commit();
				} catch (Throwable t) {
					failure.set(t);
				}
			});
			thread.start();
			thread.join();
			// Rethrows the worker's failure on the test thread; join above ensures the worker has
			// finished first.
			if (failure.get() != null) throw failure.get();
		} finally {
			// Cleanup runs even when the worker failed, so the listener, the node connection, the
			// repository and the appender don't carry over into other tests.
			PersistenceUtil.removeListener(AuditListener.class);
			ClusterInitHelper.disconnect();
			AuditRepository.resetInstance();
			log.removeAppender(appender);
		}
		String all = String.join("\n", records);
		// Record types are written as TradingPartner and HttpPartnerDelivery, not as the Java
		// class names, and the partner's name fills the column after the type.
		assertTrue(all, all.contains(",TradingPartner,Partner3,Added,"));
		// The exchange point has no attributes, so its name column holds the literal null.
		assertTrue(all, all.contains(",HttpPartnerDelivery,null,Added,"));
	}

	/** A name with a comma in it, as a surname-first name, stays one column of its CSV record. */
	@Test
	public void quotesANameWithAComma() {
		StringWriter written = new StringWriter();
		// The pattern %m%n writes each record as its bare message plus a line break, so the
		// captured text holds only the CSV lines.
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), written);
		Logger log = Logger.getLogger(LogCsvTransactionHandler.class);
		log.setLevel(Level.INFO);
		log.addAppender(appender);
		try {
			// The action NEW appears as Added in the record, as the final assertion expects.
			AuditedObject contact = new AuditedObject("7", "Contact", null, AuditedAction.NEW);
			AuditAttributeMap attributes = new AuditAttributeMap();
			// The friendlyName attribute fills the name column here, and its comma is what makes
			// the record need quoting.
			attributes.put("friendlyName", "Smith, Eve");
			contact.setAdditionalAttributes(attributes);
			AuditedTransaction transaction = new AuditedTransaction(UUID.randomUUID(), "admin");
			transaction.addAuditedObject(contact);
			new LogCsvTransactionHandler().handle(transaction);
		} finally {
			log.removeAppender(appender);
		}
		// The value containing a comma is wrapped in double quotes, which keeps it a single column
		// between Contact and Added.
		assertTrue(written.toString(), written.toString().contains(",Contact,\"Smith, Eve\",Added,"));
	}
}
