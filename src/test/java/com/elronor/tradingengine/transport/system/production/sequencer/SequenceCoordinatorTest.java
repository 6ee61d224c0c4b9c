package com.elronor.tradingengine.transport.system.production.sequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import org.junit.Test;

/**
 * A number of a sequence that comes again below the first number still outstanding leaves that
 * number waiting for its own message, so the timeout of a later number gives up on it and the
 * sequence moves on.
 */
public class SequenceCoordinatorTest {

	@Test
	public void aLowerNumberLeavesTheOutstandingOneToTimeOut() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		ISequenceCoordinator sequences = SequenceCoordinator.getInstance();
		sequences.start();
		try {
			String id = "lower-" + System.currentTimeMillis();
			for (long oid = 900000001; oid <= 900000003; oid++) {
				sequences.getNextSequenceNumber(id, oid);
			}
			sequences.sequenceCompleted(id, 1);
			// number 1 is resent while 2 is the first outstanding one
			assertTrue(sequences.isNextInSequence(id, 1, true, 100));
			// number 3 comes before 2 and waits; its timeout gives up on 2
			assertFalse(sequences.isNextInSequence(id, 3, false, 100));
			long deadline = System.currentTimeMillis() + 5000;
			while (sequences.getNextMessageOidInSequence(id) != 900000003 && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertEquals(900000003, sequences.getNextMessageOidInSequence(id));
		} finally {
			sequences.stop();
			ClusterSingleton.resetInstance(SequenceCoordinator.class);
		}
	}
}
