/*
 * Stores a polling exchange point with one order type, copies it, and stores the copy. It then
 * clears the persistence context and reads both back by id. The original still has exactly one
 * order type, and the copy's first order type is FDL.
 */
package com.elronor.collaboration.transport.ebics;

import static org.junit.Assert.assertEquals;

import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * A stored EBICS polling pickup copied and the copy stored: each keeps its own order types.
 */
public class EbicsPollingExchangePointTest {

	@Test
	public void aStoredCopyKeepsTheOriginalsOrderTypes() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		EbicsPollingExchangePoint original = new EbicsPollingExchangePoint();
		original.setEbicsOrderTypeNoParameters("FDL");
		store.getTransaction().begin();
		store.persist(original);
		store.getTransaction().commit();
		EbicsPollingExchangePoint copy = (EbicsPollingExchangePoint) original.copy();
		store.getTransaction().begin();
		store.persist(copy);
		store.getTransaction().commit();
		Long originalId = PersistenceUtil.getId(original);
		Long copyId = PersistenceUtil.getId(copy);
		// clear() detaches every managed entity, so the finds below load both exchange points from
		// the database rather than returning the objects already in memory.
		store.clear();
		assertEquals(1, store.find(EbicsPollingExchangePoint.class, originalId).getEbicsOrdersTypes().size());
		assertEquals("FDL", store.find(EbicsPollingExchangePoint.class, copyId).getEbicsOrdersTypes().get(0).getName());
	}
}
