/*
 * Loads events.xml and starts the event manager before packaging a consumed message through
 * RawSender, so the event for the packaged state is actually raised. That event runs against a
 * message built with a null protocol. The current state and its RAW protocol name are then
 * checked.
 */
package com.elronor.businessprotocols.raw;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.RoutingId;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.file.FileRegistry;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * With the install's events.xml loaded, as a node loads it: the packaged state's event takes
 * a snapshot of the message, which reads its compression type and requested receipt.
 */
public class RawSenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aConsumedMessageIsPackagedWithTheEventsConfigurationLoaded() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "raw", null)) {
			EventConfiguration.getInstance().load(FileRegistry.getInstance().getFile("events.xml"));
			EventManager.getInstance().start();
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Message message = setup.consumedMessage("<Order/>", null, RoutingId.getRoutingId("rawcommunity"),
						RoutingId.getRoutingId("rawpartner"));
				new RawSender().send(message);
				assertEquals(PackagedMessageState.TYPE, message.getCurrentStateType());
				assertEquals("RAW", message.getCurrentPackagingState().getMessagingProtocol());
			} finally {
				// Rollback comes first; then the event manager is stopped and both singletons are
				// reset, so later tests load their own configuration.
				store.getTransaction().rollback();
				EventManager.getInstance().stop();
				EventManager.resetInstance();
				EventConfiguration.resetInstance();
			}
		}
	}
}
