/*
 * Starts a non-persistent in-process ActiveMQ broker and loads the database schemas. Inside one
 * transaction it persists two parties and a message, then sends that message through XibProducer.
 * After the commit, a separate XibJmsClient polls the same queue and checks the payload and
 * metadata of what it receives. The broker has to be running before either client connects.
 */
package com.elronor.xibconnector.exchangepoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.transport.jms.DefaultQueueUtil;
import com.elronor.tradingengine.transport.jms.JmsMessage;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.persistence.EntityManager;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * A message that XibProducer puts on the Integrator's queue (an in-process broker found
 * through JNDI) carries its core id as the Integrator's TransferCorrelationId, and what
 * XibJmsClient takes back from the queue carries that id as ExternalCycleIdValue.
 */
public class XibExchangeTest {

	@Test
	public void producedMessageComesBackWithItsCycleId() throws Exception {
		InstallConf.conf();
		// The schemas are loaded before the entity manager is first used at 264.
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		BrokerService broker = new BrokerService();
		broker.setBrokerName("xibtest");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		try {
			XibClientSettings settings = new XibClientSettings();
			settings.setQueueUtilClassName(DefaultQueueUtil.class.getName());
			// The list holds the provider URL and the ActiveMQ JNDI initial context factory.
			settings.setQueueUtilSettings(new ArrayList<String>(Arrays.asList("vm://xibtest?create=false",
					"org.apache.activemq.jndi.ActiveMQInitialContextFactory")));
			settings.setJmsQueueConnectionFactory("QueueConnectionFactory");
			// The dynamicQueues/ prefix makes ActiveMQ's JNDI context create the queue xib.in on
			// lookup.
			settings.setJmsQueue("dynamicQueues/xib.in");
			settings.setJmsMessageType("bytes");

			EntityManager store = PersistenceUtil.currentEntityManager();
			PartyManager parties = PartyManagerFactory.getPartyManager();
			// The persist and the send happen in the same transaction, which is committed only
			// after the sender disconnects.
			store.getTransaction().begin();
			Party community = SignedSendSetup.party(parties.createLocalParty(), "XibCommunity", "urn:test:party", store);
			Party partner = SignedSendSetup.party(parties.createRemoteParty(), "XibPartner", "urn:test:party", store);
			Message message = new Message(new VirtualData("ISA*00*".getBytes(StandardCharsets.US_ASCII)));
			message.setSenderAndReceiverParties(partner, community);
			message.setMetadata("DocumentType", "850");
			store.persist(message);
			XibProducer producer = new XibProducer(settings);
			XibJmsClient sender = (XibJmsClient) producer.connect();
			producer.send(sender, message);
			sender.disconnect();
			store.getTransaction().commit();

			XibJmsClient receiver = new XibJmsClient(settings);
			receiver.connect();
			JmsMessage received = null;
			for (int i = 0; i < 50 && received == null; i++) {
				received = receiver.retrieve();
				if (received == null) Thread.sleep(100);
			}
			receiver.delete();
			receiver.disconnect();
			assertEquals("ISA*00*", new String(new VirtualDataInputStream(received.getData()).readAllBytes(), StandardCharsets.US_ASCII));
			assertEquals("850", received.getMetadata("DocumentType"));
			// The core id assigned to the persisted message comes back as ExternalCycleIdValue.
			assertEquals(message.getCoreId(), received.getMetadata("ExternalCycleIdValue"));
			// The CYCLE_ID key itself must not appear on the received message.
			assertNull(received.getMetadata(XibMessageBuilder.CYCLE_ID));
			assertEquals("PayloadExchange", received.getMetadata("EventType"));
		} finally {
			// The broker is stopped in finally, even when an assertion fails.
			broker.stop();
		}
	}
}
