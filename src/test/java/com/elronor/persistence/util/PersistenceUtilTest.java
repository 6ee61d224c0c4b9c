package com.elronor.persistence.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.common.system.SystemProperties;
import com.elronor.common.system.SystemProperty;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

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

	/** The store and load hooks: a map's entries are rebuilt on load, a persistent value is stored by its id. */
	@Test
	public void readsAPersistentMapBackWithItsEntries() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			manager.getTransaction().begin();
			PersistableMap map = new PersistableMap("test.map");
			map.put("text", "plain");
			map.put("entity", new SystemProperty("test.map.value", "held"));
			manager.persist(map);
			manager.getTransaction().commit();
		} finally {
			manager.close();
		}
		PersistableMap map = PersistableMap.getPersistableMap("test.map");
		assertEquals("plain", map.get("text"));
		assertEquals("held", ((SystemProperty) map.get("entity")).getValueAsString());
	}

	/** A map sent in its serialized form, as to a remote client, arrives with its entries. */
	@Test
	public void readsAMapBackFromItsSerializedForm() throws Exception {
		PersistableMap map = new PersistableMap("test.sent");
		map.put("text", "plain");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(map);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals("plain", ((PersistableMap) in.readObject()).get("text"));
		}
	}

	/** A value set is read back through the cache, and setting it again updates the one row. */
	@Test
	public void readsASystemPropertyBackAfterSettingIt() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		SystemProperties.setValue("test.setting", "first");
		assertEquals("first", SystemProperties.getProperty("test.setting"));
		SystemProperties.setValue("test.setting", "second");
		assertEquals("second", SystemProperties.getProperty("test.setting"));
		assertEquals(1, PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), SystemProperty.class)
				.appendEQ("propertyName", "test.setting").execute().size());
	}

	/** The schema installer's Derby restarts: the thread's manager works again after each one. */
	@Test
	public void restartsDerbyTwiceBetweenSchemaLoads() throws Exception {
		InstallConf.conf();
		for (int i = 0; i < 2; i++) {
			new SchemaLoader().start("sharedSchemas");
			GIDBUtil.shutDownDerby();
		}
		assertTrue(PersistenceUtil.currentEntityManager().isOpen());
		PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), SystemProperty.class).execute();
	}
}
