/*
 * Runs the tracker's QueryManager against messages stored on Derby. Every test loads the schemas
 * and tags its messages with values made unique by System.nanoTime, because the database is
 * shared. Searches go through TrackerQuery objects, and the results are read as oid lists, counts
 * or tracker message maps. The last test covers only how ProcessingStep orders itself in a
 * TreeSet.
 */
package com.elronor.tradingengine.messaging.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.NewMessageState;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStep;

import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * On Derby: the tracker's query finds a stored message by its core id and by its metadata,
 * and not by a value it lacks; its details are read back by oid.
 */
public class TrackerSearchTest {

	/**
	 * Commits the message in a manager of its own, closes that manager, and returns the now
	 * detached message with its jpa id set.
	 */
	private static Message store(String poNumber) {
		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			manager.getTransaction().begin();
			Message message = new Message(null);
			message.setCustomData("PoNumber", poNumber);
			manager.persist(message);
			manager.getTransaction().commit();
			return message;
		} finally {
			manager.close();
		}
	}

	@Test
	public void marksOnlyTheBareErrorOfAReceiptResponseUnknown() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		Message receipt = store("R" + System.nanoTime());
		EntityManager manager = PersistenceUtil.currentEntityManager();
		manager.getTransaction().begin();
		// The receipt is found again in the thread's current manager, so the changes below are
		// committed by that manager's transaction.
		receipt = manager.find(Message.class, receipt.getJpaId());
		receipt.setType(2);
		receipt.setCustomData("ediint.mdn.Disposition.Description", "ERROR: disk full; ERROR:");
		manager.getTransaction().commit();

		TrackerQuery byCoreId = new TrackerQuery();
		byCoreId.setCoreId(receipt.getCoreId());
		// The description ends with a bare "ERROR:"; only that last, empty error is completed with
		// "unknown", while "ERROR: disk full" keeps its text.
		assertEquals("ERROR: disk full; ERROR: unknown", QueryManager.getInstance().executeQuery(byCoreId)
				.getTrackerMessages(0, 10).get(0).get("message.receiptResponse"));
	}

	@Test
	public void findsAStoredMessageByCoreIdAndByMetadata() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// values of their own, as other tests share the database
		String po = "T" + System.nanoTime();
		Message first = store(po + "1");
		Message second = store(po + "2");

		TrackerQuery byCoreId = new TrackerQuery();
		byCoreId.setCoreId(second.getCoreId());
		// Searching by the second message's core id must return only its oid.
		assertEquals(Arrays.asList(second.getJpaId()), QueryManager.getInstance().executeQuery(byCoreId).getTrackerMessageOids());

		TrackerQuery byMetadata = new TrackerQuery();
		byMetadata.addMetaData("PoNumber", po + "1");
		assertEquals(Arrays.asList(first.getJpaId()), QueryManager.getInstance().executeQuery(byMetadata).getTrackerMessageOids());

		TrackerQuery either = new TrackerQuery();
		either.addMetaData("PoNumber", Arrays.asList(po + "1", po + "2"));
		// The expected order assumes first has the earlier origination time because it was stored
		// first.
		either.setSortField(TrackerQuery.DATE_ORIGINATION);
		either.setSortAscending(true);
		assertEquals(Arrays.asList(first.getJpaId(), second.getJpaId()), QueryManager.getInstance().executeQuery(either).getTrackerMessageOids());

		TrackerQuery none = new TrackerQuery();
		none.addMetaData("PoNumber", po + "3");
		assertEquals(0, QueryManager.getInstance().executeQuery(none).getNumResults());

		TrackerMessageDetails details = QueryManager.getInstance().getDetails(first.getJpaId());
		assertNotNull(details);
		// No message has oid -1, so getDetails returns null instead of throwing.
		assertNull(QueryManager.getInstance().getDetails(-1L));
		// the details close the thread's manager; the next search opens another
		QueryResults again = QueryManager.getInstance().executeQuery(byCoreId);
		assertEquals(second.getCoreId(), again.getTrackerMessages(0, 10).get(0).get("transaction.coreId"));
	}

	@Test
	public void findsAStoredMessageByAFilenameWithAnApostrophe() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// The apostrophe checks that a quote inside the searched filename still matches the stored
		// value.
		String filename = "o'neil" + System.nanoTime() + ".xml";
		EntityManager manager = PersistenceUtil.createEntityManager();
		manager.getTransaction().begin();
		Message message = new Message(null);
		message.setConsumptionFilename(filename);
		manager.persist(message);
		manager.getTransaction().commit();
		manager.close();

		TrackerQuery byFilename = new TrackerQuery();
		byFilename.setConsumptionFilename(filename);
		assertEquals(Arrays.asList(message.getJpaId()), QueryManager.getInstance().executeQuery(byFilename).getTrackerMessageOids());
	}

	@Test
	public void keepsEveryProcessingStepOfOneStateAndOrdersOneWithoutTime() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		String po = "S" + System.nanoTime();
		EntityManager manager = PersistenceUtil.currentEntityManager();
		// Both messages are loaded into the current manager so the processing steps refer to
		// managed messages.
		Message first = manager.find(Message.class, store(po + "1").getJpaId());
		Message second = manager.find(Message.class, store(po + "2").getJpaId());
		NewMessageState state = new NewMessageState();

		// two steps of one state, one of them without a transition time, beside a step of another message
		ProcessingStep delivery = new ProcessingStep("message.processingStep.delivery", state, null, null, first);
		ProcessingStep pull = new ProcessingStep("message.processingStep.triggeringPull", state, new Date(), null, first);
		ProcessingStep other = new ProcessingStep("message.processingStep.origination", state, new Date(), null, second);
		// A TreeSet drops any element that compares equal to one it already holds, so a size of 3
		// shows that no two of the steps compare equal, and that inserting the step without a time
		// did not throw.
		TreeSet<ProcessingStep> steps = new TreeSet<ProcessingStep>(Arrays.asList(delivery, pull, other));
		assertEquals(3, steps.size());
	}
}
