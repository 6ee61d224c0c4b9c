package com.elronor.persistence.util;

import static org.junit.Assert.assertEquals;

import com.elronor.common.system.SystemProperty;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/** The node's persistence start: an EntityManager from the project's provider, on the installed schemas. */
public class PersistenceUtilTest {

	@Test
	public void storesAnEntityAndReadsItBackInAnotherManager() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		EntityManager manager = PersistenceUtil.createEntityManager();
		long id;
		try {
			manager.getTransaction().begin();
			SystemProperty property = new SystemProperty("test.property", "stored");
			manager.persist(property);
			manager.getTransaction().commit();
			id = property.getJpaId();
		} finally {
			manager.close();
		}
		manager = PersistenceUtil.createEntityManager();
		try {
			assertEquals("stored", manager.find(SystemProperty.class, id).getValueAsString());
		} finally {
			manager.close();
		}
	}
}
