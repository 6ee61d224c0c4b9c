/*
 * Stores an AS4 inbound group with a 30-minute expiration time and starts the sequence expiration
 * manager with a check interval of 1. It waits until the SequenceMessageExpiration thread is found
 * in a timed wait. Then it takes the token named after the group's id with a 2000 ms limit and
 * returns it.
 */
package com.elronor.collaboration.transport.rm;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.webservices.protocols.as4.AS4InboundGroup;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * On Derby: the sequence expiration pass leaves AS4 inbound groups, whose expiration time
 * is a joining interval, to the AS4 join expiration.
 */
public class SequenceExpirationManagerTest {

	@Test
	public void anExpirationPassLeavesTheTokenOfAnAS4GroupFree() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		SystemProperties.setValue("wsrm.sequenceExpirationCheck.interval", "1");
		EntityManager manager = PersistenceUtil.currentEntityManager();
		manager.getTransaction().begin();
		AS4InboundGroup group = new AS4InboundGroup("urn:test-group");
		// 30 * 60 * 1000 ms is 30 minutes, a joining interval rather than a point in time.
		group.setExpirationTime(30 * 60 * 1000L);
		group.persist();
		manager.getTransaction().commit();
		SequenceExpirationManager expiration = new SequenceExpirationManager();
		expiration.start();
		try {
			Thread pass = null;
			// Polls every 50 ms until the thread exists and is in TIMED_WAITING, taken as the sign
			// that it is idle between passes. The loop has no time limit of its own.
			while (pass == null || pass.getState() != Thread.State.TIMED_WAITING) {
				Thread.sleep(50);
				pass = Thread.getAllStackTraces().keySet().stream()
						.filter(thread -> thread.getName().equals("SequenceMessageExpiration")).findFirst().orElse(null);
			}
			TokenManager.getInstance().getToken("urn:test-group", 2000);
			TokenManager.getInstance().returnToken("urn:test-group");
		} finally {
			// Stops the manager in every case, so its thread does not keep running into later
			// tests.
			expiration.stop();
		}
	}
}
