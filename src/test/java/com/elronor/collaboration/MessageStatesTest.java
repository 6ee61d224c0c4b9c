/*
 * Stores messages in Derby and reads them back through fresh entity managers. This checks the
 * state history, the transitions a final state allows, metadata, custom and resubmit data, the
 * business protocol taken from an unpackaged state, and the delivered state's data string. install
 * loads the schemas once for the class and joins the membership manager as a TE node when no local
 * node id is set. store commits each message and returns its generated id, so a test can load the
 * message in a new manager and see what was stored.
 */
package com.elronor.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On Derby: a stored message walks through its states, a final state refuses any
 * but its allowed next ones, and its metadata, custom data and resubmit data are kept. Entering a
 * final state asks the licence, so that path is not run here.
 */
public class MessageStatesTest {

	@BeforeClass
	public static void install() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// a consuming message records the node that holds it, as a started TE node has joined
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
	}

	private static long store(Message message) {
		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			manager.getTransaction().begin();
			manager.persist(message);
			manager.getTransaction().commit();
			// The JPA id is read after commit, once the stored row has been given one.
			return message.getJpaId();
		} finally {
			manager.close();
		}
	}

	/**
	 * Lists the state types in the order getAllStates returns them, so the history compares as one
	 * string.
	 */
	private static List<String> types(Message message) {
		List<String> types = new ArrayList<String>();
		for (MessageState state : message.getAllStates()) types.add(state.getType());
		return types;
	}

	@Test
	public void statesAreKeptInTheOrderTheyWereEntered() throws Exception {
		Message message = new Message(null);
		long id = store(message);
		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			message = manager.find(Message.class, id);
			message.setConsumingState();
			message.setActionedState();
			message.setInterruptedState("node stopped");
			assertFalse(message.isFinalState());
		} finally {
			manager.close();
		}
		// A second entity manager loads the message afresh, so the checks see the stored states
		// rather than the instance already in memory.
		manager = PersistenceUtil.createEntityManager();
		try {
			message = manager.find(Message.class, id);
			// A new message starts in New, so three state calls give four entries; Interrupted is
			// the fourth, with index 3.
			assertEquals("[New, Consuming, Actioned, Interrupted]", types(message).toString());
			assertEquals(InterruptedMessageState.TYPE, message.getCurrentStateType());
			assertEquals(3L, message.getCurrentState().getIndex());
			assertEquals(ActionedMessageState.TYPE, message.getState(ActionedMessageState.TYPE).getType());
		} finally {
			manager.close();
		}
	}

	@Test
	public void finalStatesRefuseAllButTheirOwnNextStates() {
		Message message = new Message(null);
		MessageState ignored = new IgnoredMessageState("duplicate");
		ignored.setMessage(message);
		// Ignored is a final state: it refuses Producing but allows Resubmitting, its own next
		// state.
		assertFalse(ignored.canTransitionTo(new ProducingMessageState()));
		assertTrue(ignored.canTransitionTo(new ResubmittingMessageState(message)));
		MessageState producing = new ProducingMessageState();
		producing.setMessage(message);
		// Producing is not final and may move on to Actioned.
		assertTrue(producing.canTransitionTo(new ActionedMessageState()));
	}

	@Test
	public void aMessageWithoutBinaryCollaborationEntersProducing() throws Exception {
		// as a protocol's ack or receipt is produced, with no binary collaboration of its own
		Message message = new Message(null);
		long id = store(message);
		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			message = manager.find(Message.class, id);
			message.setProducingState();
			assertEquals(ProducingMessageState.TYPE, message.getCurrentStateType());
			// With no binary collaboration, the producing state has no current exchange point.
			assertNull(message.getCurrentState().getCurrentExchangePoint());
		} finally {
			manager.close();
		}
	}

	@Test
	public void metadataCustomDataAndResubmitDataAreReadBack() throws Exception {
		Message message = new Message(null);
		message.setMetadata("ConsumptionFilename", "orders.edi");
		message.setMetadata("PoNumber", "4711");
		message.setCustomData("Batch", "B-9");
		message.setCustomData("Drop", "x");
		// Setting Drop to a blank removes it, which is why Drop reads back as null and only
		// PoNumber and Batch remain in the custom data map.
		message.setCustomData("Drop", " ");
		message.setResubmitInfo(new ResubmitInfo(3, "Actioned"));
		long id = store(message);
		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			message = manager.find(Message.class, id);
			// ConsumptionFilename is metadata but not custom data; PoNumber, set as metadata,
			// reads back as custom data, and Batch, set as custom data, reads back as metadata.
			assertEquals("orders.edi", message.getConsumptionFilename());
			assertEquals("orders.edi", message.getMetadata("ConsumptionFilename"));
			assertNull(message.getCustomData("ConsumptionFilename"));
			assertEquals("4711", message.getCustomData("PoNumber"));
			assertEquals("B-9", message.getMetadata("Batch"));
			assertNull(message.getMetadata("Drop"));
			assertEquals(2, message.getCustomDataMap().size());
			assertEquals("Actioned", message.getResubmitInfo().getMessageState());
			// The resubmit metadata holds custom entries such as PoNumber but not
			// ConsumptionFilename.
			assertEquals("4711", message.getResubmitMetadata().get("PoNumber").getValue());
			assertNull(message.getResubmitMetadata().get("ConsumptionFilename"));
		} finally {
			manager.close();
		}
	}

	@Test
	public void anUnpackagedStateGivesTheMessageItsBusinessProtocol() throws Exception {
		Message message = new Message(null);
		UnpackagedMessageState state = UnpackagedMessageState.createInstance(false);
		state.setMessageId("<m-9@acme>");
		state.setMessagingProtocol("AS2", "1.2");
		message.setUnpackagedState(state, null);
		long id = store(message);
		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			message = manager.find(Message.class, id);
			// The protocol and version come from the unpackaged state, not from anything set on
			// the message itself.
			assertEquals("AS2", message.getCurrentBusinessProtocol());
			assertEquals("1.2", message.getCurrentBusinessProtocolVersion());
			assertEquals("<m-9@acme>", message.getCurrentPackagingState().getMessageId());
		} finally {
			manager.close();
		}
	}

	@Test
	public void aDeliveredStateKeepsItsResponseInItsData() {
		// set as Message.setDeliveredState sets them, then read back from the stored data
		DeliveredMessageState delivered = new DeliveredMessageState();
		delivered.setPositiveResponse(false);
		delivered.setResponseCoreId("core-1");
		DeliveredMessageState read = new DeliveredMessageState();
		read.setData(delivered.getData());
		read.setPositiveResponse(true);
		// The data has the form "positive;coreId": setting the response after setData replaces
		// only the first field, so false becomes true and core-1 is kept.
		assertEquals("true;core-1", read.getData());
	}
}
