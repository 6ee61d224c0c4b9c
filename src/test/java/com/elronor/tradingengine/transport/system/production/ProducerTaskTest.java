package com.elronor.tradingengine.transport.system.production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageEvent;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.transport.system.retrymanager.RetryManagerImpl;
import com.elronor.tradingengine.transport.system.retrymanager.RetrySchedulerTask;
import com.elronor.tradingengine.transport.system.retrymanager.RetryTask;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.task.TaskScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Derby: a message whose delivery fails is interrupted and scheduled for a
 * retry, and the send failure's details, an XML document of its error and exchange point, are
 * stored with the message's events in the same transaction; the reloaded message holds its events
 * in order; each retry that fails schedules the next, as often as the exchange point allows.
 */
public class ProducerTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aFailedDeliveryIsScheduledForARetry() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "retry", null)) {
			TaskScheduler.getInstance().start();
			EventConfiguration.getInstance().load(FileRegistry.getInstance().getFile("events.xml"));
			EventManager.getInstance().start();
			try {
				EntityManager store = PersistenceUtil.currentEntityManager();
				store.getTransaction().begin();
				// the delivery folder is a file, so the folder delivery fails and may be retried
				FileSystemExchangePoint out = new FileSystemExchangePoint();
				out.setPath(tmp.newFile("out").getPath());
				out.setEnabled(true);
				out.setRetries(2);
				store.persist(out);
				RawMessageDelivery raw = new RawMessageDelivery();
				raw.setExchangePoint(out);
				Message message = setup.consumedMessage("<Order/>", raw, RoutingId.getRoutingId("retrycommunity"),
						RoutingId.getRoutingId("retrypartner"));
				store.persist(message);
				store.getTransaction().commit();

				ProducerTask task = new ProducerTask(message);
				task.preExecute();
				task.execute();

				EntityManager reader = PersistenceUtil.createEntityManager();
				try {
					Message stored = reader.find(Message.class, message.getJpaId());
					assertEquals("Retry Scheduled", stored.getCurrentStateType());
					assertEquals("1", stored.getMetadata("NextRetryNum"));
					// The reloaded message holds its events, in the order they were added
					List<String> types = new ArrayList<String>();
					for (MessageEvent event : stored.getEvents()) {
						types.add(event.getEventType());
					}
					assertEquals(Arrays.asList("Messaging.Message.Consuming", "Messaging.Message.MessageReceived",
							"Messaging.Message.Producing", "Messaging.Transport.SendFailure.OutputConnectionLost",
							"Messaging.Message.Interrupted"), types);
				} finally {
					reader.close();
				}

				// the first retry fails too and schedules the second
				RetryTask retry = new RetryTask(message, null, -1);
				retry.preExecute();
				retry.execute();
				reader = PersistenceUtil.createEntityManager();
				try {
					Message stored = reader.find(Message.class, message.getJpaId());
					assertEquals("Retry Scheduled", stored.getCurrentStateType());
					assertEquals("2", stored.getMetadata("NextRetryNum"));
					int producings = 0;
					for (MessageEvent event : stored.getEvents()) {
						if (event.getEventType().equals("Messaging.Message.Producing")) {
							producings++;
						}
					}
					assertEquals(2, producings);
				} finally {
					reader.close();
				}

				// the last retry fails and allows no other; its rejection then meets the licence call
				retry = new RetryTask(message, null, -1);
				retry.preExecute();
				retry.execute();
				RetrySchedulerTask schedule = RetryManagerImpl.getInstance().getRetrySchedulerTask(message.getIdentity());
				assertEquals(2, schedule.getNumRetries());
				assertFalse(schedule.shouldReschedule());
			} finally {
				EventManager.getInstance().stop();
				EventManager.resetInstance();
				EventConfiguration.resetInstance();
				TaskScheduler.resetInstance();
				RetryManagerImpl.resetInstance();
				MembershipManager.getInstance().disconnect();
			}
		}
	}
}
