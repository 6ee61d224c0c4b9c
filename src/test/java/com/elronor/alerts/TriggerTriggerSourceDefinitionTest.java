package com.elronor.alerts;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;

import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

/**
 * A link between a trigger and a source definition, stored on its own, is found by its trigger as
 * the in-process alerts look it up.
 */
public class TriggerTriggerSourceDefinitionTest {

	@Test
	public void aStoredLinkIsFoundByItsTrigger() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		store.persist(new TriggerTriggerSourceDefinition(77001L, 77002L, 3));
		store.getTransaction().commit();
		store.close();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), TriggerTriggerSourceDefinition.class);
		query.appendEQ("triggerOID", Long.valueOf(77001L));
		List<?> links = query.execute();
		assertEquals(1, links.size());
		TriggerTriggerSourceDefinition link = (TriggerTriggerSourceDefinition) links.get(0);
		assertEquals("77002", link.getTriggerSrcDefOID());
		assertEquals(3, link.getSequenceNum());
	}
}
