package com.elronor.tradingengine.transport.system.retrymanager;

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
import com.elronor.tradingengine.transport.system.production.ProducerTask;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.task.TaskScheduler;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TR-04 on Derby: a delivery that keeps failing is retried, through RetryTask and the retry
 * schedule that the first failure made, as many times as its exchange point allows and no more.
 */
public class RetryTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aDeliveryIsRetriedAsOftenAsItsExchangePointAllows() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "retries", null)) {
			TaskScheduler.getInstance().start();
			EventConfiguration.getInstance().load(FileRegistry.getInstance().getFile("events.xml"));
			EventManager.getInstance().start();
			try {
				EntityManager store = PersistenceUtil.currentEntityManager();
				store.getTransaction().begin();
				// the delivery folder is a file, so every delivery fails
				FileSystemExchangePoint out = new FileSystemExchangePoint();
				out.setPath(tmp.newFile("out").getPath());
				out.setEnabled(true);
				out.setRetries(2);
				store.persist(out);
				RawMessageDelivery raw = new RawMessageDelivery();
				raw.setExchangePoint(out);
				Message message = setup.consumedMessage("<Order/>", raw, RoutingId.getRoutingId("retriescommunity"),
						RoutingId.getRoutingId("retriespartner"));
				store.persist(message);
				store.getTransaction().commit();

				ProducerTask first = new ProducerTask(message);
				first.preExecute();
				first.execute();

				// the first retry fails too and schedules the second
				RetryTask retry = new RetryTask(message, null, -1);
				retry.preExecute();
				retry.execute();
				EntityManager reader = PersistenceUtil.createEntityManager();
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
