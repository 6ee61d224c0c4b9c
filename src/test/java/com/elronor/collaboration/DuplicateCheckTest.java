/*
 * Stores messages in Derby, each with an unpackaged state that holds an AS2 1.1 protocol message
 * id and a sender, then asks UnpackagedMessageState.isDuplicate about them. received builds the
 * message unstored, and store commits it through its own entity manager, so the next check finds
 * it in the database.
 */
package com.elronor.collaboration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * On Derby: a received message is a duplicate when another stored message was unpackaged
 * with the same protocol message id, protocol and version, and, when asked, the same sender; the
 * message itself never counts.
 */
public class DuplicateCheckTest {

	private static Message received(String messageId, String sender) {
		Message message = new Message(null);
		message.setSenderRoutingId(sender);
		UnpackagedMessageState state = UnpackagedMessageState.createInstance(false);
		state.setMessageId(messageId);
		state.setMessagingProtocol("AS2", "1.1");
		message.setUnpackagedState(state, null);
		return message;
	}

	private static Message store(Message message) {
		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			manager.getTransaction().begin();
			manager.persist(message);
			manager.getTransaction().commit();
			return message;
		} finally {
			manager.close();
		}
	}

	@Test
	public void aSecondMessageWithTheSameProtocolIdIsADuplicate() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		Message first = store(received("<m-1@acme>", "ACME"));
		// Only the first message is stored and it is never counted against itself, so this is not
		// a duplicate.
		assertFalse(UnpackagedMessageState.isDuplicate(first, "<m-1@acme>", "AS2", "1.1", "ACME"));

		Message second = store(received("<m-1@acme>", "ACME"));
		assertTrue(UnpackagedMessageState.isDuplicate(second, "<m-1@acme>", "AS2", "1.1", "ACME"));
		// A null sender leaves the sender out of the match, so the first message still counts.
		assertTrue(UnpackagedMessageState.isDuplicate(second, "<m-1@acme>", "AS2", "1.1", null));
		// Here and below, changing only the sender, the version or the id finds no match.
		assertFalse(UnpackagedMessageState.isDuplicate(second, "<m-1@acme>", "AS2", "1.1", "OTHER"));
		assertFalse(UnpackagedMessageState.isDuplicate(second, "<m-1@acme>", "AS2", "1.2", "ACME"));
		assertFalse(UnpackagedMessageState.isDuplicate(second, "<m-2@acme>", "AS2", "1.1", "ACME"));
	}
}
