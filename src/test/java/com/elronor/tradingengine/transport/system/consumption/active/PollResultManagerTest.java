/*
 * Two tests on the installed schemas. The first feeds the same three found files to the poll
 * result manager three times with a chunk size of 2, checks that it hands out 2, then 1, then 0
 * names, and then removes them. The second stores message attributes under two types and removes
 * those of one type. Each test loads the configuration and both schemas itself.
 */
package com.elronor.tradingengine.transport.system.consumption.active;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.uniqueMessageAttributes.MessageAttributesStorageHelper;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * The tables that hand-written SQL reads and writes, on the installed schemas on Derby: the poll
 * results of a consumer exchange point, handed out to the local node in chunks, and the
 * distinct message attributes that the reporter keeps.
 */
public class PollResultManagerTest {

	@Test
	public void handsOutPollResultsToTheLocalNodeInChunks() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		HttpExchangePoint pickup = new HttpExchangePoint();
		store.persist(pickup);
		store.getTransaction().commit();
		// The node joins only after the exchange point is committed. The finally block disconnects
		// it, so a later test can join again.
		ClusterInitHelper.connect("te1", "TE");
		try {
			PollResultManager manager = PollResultManager.getInstance();
			// With three found files and a chunk size of 2, the first merge hands out two names.
			// Which two is not fixed, because found() builds a HashSet.
			String[] first = manager.mergeNewPollResults(pickup, found(), 2);
			assertEquals(2, first.length);
			assertTrue(manager.isExistingPollResultsExist(pickup, 3));
			// the next poll finds the same three files: only the one not yet handed out comes back
			String[] second = manager.mergeNewPollResults(pickup, found(), 2);
			assertEquals(1, second.length);
			// The TreeSet sorts the names. The 2 names of the first chunk and the 1 of the second
			// then give three distinct names, so no file was handed out twice.
			TreeSet<String> all = new TreeSet<String>(Arrays.asList(first));
			all.add(second[0]);
			assertArrayEquals(new String[] {"a.edi", "b.edi", "c.edi"}, all.toArray());
			// A third merge of the same files finds all three already handed out and returns an
			// empty array.
			assertEquals(0, manager.mergeNewPollResults(pickup, found(), 2).length);

			// Removing every handed-out name leaves no poll results for the exchange point.
			manager.remove(pickup, all);
			assertFalse(manager.isExistingPollResultsExist(pickup, 1));
		} finally {
			ClusterInitHelper.disconnect();
		}
	}

	@Test
	public void keepsTheDistinctMessageAttributes() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// Clearing first keeps rows from earlier runs out of the distinct sets.
		MessageAttributesStorageHelper.removeAllInformation();
		// type 1: content MIME types, 3: document classes
		MessageAttributesStorageHelper.storeInformation("text/xml", 1);
		MessageAttributesStorageHelper.storeInformation("application/edi-x12", 1);
		MessageAttributesStorageHelper.storeInformation("X12", 3);
		// The expected string lists application/edi-x12 before text/xml, the reverse of the order
		// in which they were stored.
		assertEquals("[application/edi-x12, text/xml]", MessageAttributesStorageHelper.getAllDistinctInfo().get(1).toString());

		// After removal under type 1, that set is empty while X12 stays under type 3, so removal
		// touches only the given type.
		MessageAttributesStorageHelper.removeMessageInfoFromDB(List.of("text/xml", "application/edi-x12"), 1);
		assertTrue(MessageAttributesStorageHelper.getAllDistinctInfo().get(1).isEmpty());
		assertEquals("[X12]", MessageAttributesStorageHelper.getAllDistinctInfo().get(3).toString());
	}

	/**
	 * A new set is built on each call, so every merge receives the same three file descriptions.
	 */
	private static HashSet<ConsumptionFileDescription> found() {
		return new HashSet<ConsumptionFileDescription>(Arrays.asList(new ConsumptionFileDescription("a.edi", 1),
				new ConsumptionFileDescription("b.edi", 2), new ConsumptionFileDescription("c.edi", 3)));
	}
}
