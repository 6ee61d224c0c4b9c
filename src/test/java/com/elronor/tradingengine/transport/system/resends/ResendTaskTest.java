/*
 * Stores a file exchange point with backups and a raw delivery that allows two resends a minute
 * apart, then produces one packaged message by hand and runs its stored resend three times. Before
 * any of this, the task scheduler, the event manager and the producer coordinator are started.
 * After each step, assertState polls fresh reads of the message until its state, its counts of
 * Producing and ResendInitiated events, and its stored ResendInfo rows all match. The resend
 * helper takes its task from the message's stored ResendInfo, so each run needs the step before it
 * to have left one. Every singleton started here is stopped or reset before the setup closes.
 */
package com.elronor.tradingengine.transport.system.resends;

import static org.junit.Assert.assertEquals;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.State;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageEvent;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.persistence.providers.jpa.openjpa.CommitFailedException;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.transport.system.production.ProducerCoordinatorStarter;
import com.elronor.tradingengine.transport.system.production.ProducerTask;
import com.elronor.util.UnitOfTime;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.task.Task;
import com.elronor.util.task.TaskScheduler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Derby: a packaged message that asks for a receipt which never comes is resent from its
 * backup, through the ResendInfo that its production stored, as often as the partner's delivery
 * allows, and then no more.
 */
public class ResendTaskTest {

	/**
	 * Root of the signed-send setup and parent of the "out" folder the exchange point writes to;
	 * JUnit deletes it after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aMessageWhoseReceiptDoesNotComeIsResent() throws Exception {
		// The setup is closed by try-with-resources after the inner finally has stopped the
		// coordinator and reset the singletons, so teardown runs from the innermost services
		// outward.
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "resends", null)) {
			// The scheduler must be running because the resend hands the message back to
			// production as a scheduled task, and assertState waits for that task to finish.
			TaskScheduler.getInstance().start();
			// The event configuration is loaded from the registered events.xml before the manager
			// starts, so the manager starts with it.
			EventConfiguration.getInstance().load(FileRegistry.getInstance().getFile("events.xml"));
			EventManager.getInstance().start();
			// the node starts, and with it the producer coordinator that the resent production asks
			MembershipManager.getInstance().setState(MembershipManager.getInstance().getLocalNodeId(), State.Started);
			new ProducerCoordinatorStarter().start();
			try {
				EntityManager store = PersistenceUtil.currentEntityManager();
				store.getTransaction().begin();
				FileSystemExchangePoint out = new FileSystemExchangePoint();
				// Backups are switched on so that production keeps a copy of the packaged data,
				// which the resend reloads later.
				out.setPath(tmp.newFolder("out").getPath());
				out.setEnabled(true);
				out.setDoBackup(true);
				store.persist(out);
				RawMessageDelivery raw = new RawMessageDelivery();
				raw.setExchangePoint(out);
				ReliableMessaging reliable = new ReliableMessaging();
				// Two attempts allow two resends and no third. Each resend adds one Producing
				// event to the first production's one: 1, then 2, then 3.
				reliable.setResendAttempts(2);
				reliable.setResendInterval(UnitOfTime.createMinutes(1));
				raw.setReliableMessaging(reliable);
				raw.setEnabled(true);
				// The community, the partner and the raw delivery are all enabled so that
				// production finds a route to the exchange point.
				setup.community.setEnabled(true);
				setup.partner.setEnabled(true);
				setup.partner.addBusinessProtocol(raw);
				store.persist(raw);
				Message message = setup.consumedMessage("<Order/>", null, RoutingId.getRoutingId("resendscommunity"),
						RoutingId.getRoutingId("resendspartner"));
				// The binary collaboration is looked up from the message and set before the
				// message is packaged and stored.
				message.setBinaryCollaboration(CollaborationManager.getInstance().getBinaryCollaboration(message));
				PackagedMessageState packaged = PackagedMessageState.createInstance(false);
				// An unsigned receipt is requested. Because the test never delivers one, the
				// stored ResendInfo stays due and is not cleared by a receipt.
				packaged.setReceiptRequested(ReceiptType.UNSIGNED);
				message.setPackagedState(packaged, new VirtualData("<Order/>".getBytes(StandardCharsets.UTF_8)));
				store.persist(message);
				store.getTransaction().commit();

				// The first production stores one ResendInfo, expected as (Produced, 1 Producing,
				// 0 ResendInitiated, 1 row).
				produce(message);
				assertState(message, "Produced", 1, 0, 1);
				// no receipt comes: the due resend reloads the backup, puts the message into the Resending
				// state and hands it to production again, which the scheduler runs
				resend(message);
				// Each resend keeps the same single ResendInfo row while both event counts rise by
				// one.
				assertState(message, "Produced", 2, 1, 1);
				resend(message);
				assertState(message, "Produced", 3, 2, 1);
				// the resends are exhausted: no third, and the rejection meets the licence call
				try {
					// Any CommitFailedException from this third run is swallowed. The check that
					// follows decides the outcome: the counts stay at 3 and 2, and the stored
					// ResendInfo is gone.
					resend(message);
				} catch (CommitFailedException licence) {
				}
				assertState(message, "Produced", 3, 2, 0);
			} finally {
				// The producer coordinator is stopped first, then the event manager. The
				// singletons are reset so that the next test builds new ones, and the node leaves
				// the cluster.
				new ProducerCoordinatorStarter().stop();
				EventManager.getInstance().stop();
				EventManager.resetInstance();
				EventConfiguration.resetInstance();
				TaskScheduler.resetInstance();
				MembershipManager.getInstance().disconnect();
			}
		}
	}

	/**
	 * Runs the production on the test thread, calling preExecute and then execute directly instead
	 * of going through the scheduler.
	 */
	private static void produce(Message message) {
		ProducerTask task = new ProducerTask(message);
		task.preExecute();
		task.execute();
	}

	/** Runs the task of the message's stored resend, as the scheduler runs it when it is due. */
	private static void resend(Message message) {
		// A separate entity manager reads only the committed rows. It is closed before the task
		// runs, so the task does its own persistence work.
		EntityManager reader = PersistenceUtil.createEntityManager();
		Task task;
		try {
			// If no ResendInfo is stored for the message, get(0) throws IndexOutOfBoundsException
			// and the step fails.
			List<ResendInfo> infos = PersistenceUtil.createLegacyQuery(reader, ResendInfo.class).appendEQ("messageId", message.getIdentity()).execute();
			task = infos.get(0).getTask();
		} finally {
			reader.close();
		}
		// postExecute sits in a finally block, so it runs even when execute throws, for example on
		// the third run.
		task.preExecute();
		try {
			task.execute();
		} finally {
			task.postExecute();
		}
	}

	/**
	 * Counts the ResendInfo rows for the message's identity, using a short-lived entity manager
	 * that is closed in the finally block.
	 */
	private static long resendInfos(Message message) {
		EntityManager reader = PersistenceUtil.createEntityManager();
		try {
			return PersistenceUtil.createLegacyQuery(reader, ResendInfo.class).appendEQ("messageId", message.getIdentity()).execute().size();
		} finally {
			reader.close();
		}
	}

	/** Waits up to 30 s for the state, the counts of productions and resends, and the stored resends. */
	private static void assertState(Message message, String state, int producings, int resends, int resendInfos) throws InterruptedException {
		// The deadline is set once, then the checks are retried every 100 ms. A check that fails
		// for the first time after 30 000 ms rethrows its AssertionError. A check that passes
		// returns at once.
		for (long deadline = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
			try {
				checkState(message, state, producings, resends, resendInfos);
				return;
			} catch (AssertionError e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
			}
		}
	}

	/**
	 * The ResendInfo count is checked first, then the message is read through its own entity
	 * manager. Its events are reduced to type names so that Collections.frequency can count the
	 * Producing and ResendInitiated events.
	 */
	private static void checkState(Message message, String state, int producings, int resends, int resendInfos) {
		assertEquals(resendInfos, resendInfos(message));
		EntityManager reader = PersistenceUtil.createEntityManager();
		try {
			Message stored = reader.find(Message.class, message.getJpaId());
			List<String> types = new ArrayList<String>();
			for (MessageEvent event : stored.getEvents()) {
				types.add(event.getEventType());
			}
			assertEquals(state, stored.getCurrentStateType());
			assertEquals(producings, Collections.frequency(types, "Messaging.Message.Producing"));
			assertEquals(resends, Collections.frequency(types, "Messaging.Message.ResendInitiated"));
		} finally {
			reader.close();
		}
	}
}
