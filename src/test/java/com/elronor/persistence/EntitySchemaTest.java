/*
 * Both tests install the shared schemas and then the trading engine schemas through SchemaLoader
 * before using the persistence layer. The first persists a new Message in one entity manager and
 * finds it by id in a second one, so the read comes from the database rather than the first
 * manager's cache. It then checks the message's core id and state. The second resolves the mapping
 * of every registered class, lists every table and column reported by the JDBC metadata, and
 * reports each mapped column the database lacks.
 */
package com.elronor.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.NewMessageState;
import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.persistence.util.PersistenceClassUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.apache.openjpa.jdbc.meta.MappingRepository;
import org.apache.openjpa.jdbc.schema.Column;
import org.apache.openjpa.jdbc.schema.Schema;
import org.apache.openjpa.jdbc.schema.Table;
import org.apache.openjpa.meta.MetaDataModes;
import org.apache.openjpa.persistence.OpenJPAEntityManagerFactorySPI;
import org.junit.Test;

/**
 * The trading engine schemas the node installs after the shared ones, on Derby: a message with its
 * state is stored and read back through the persistence layer, which fails on any table or column
 * its mapping names and the schema lacks.
 */
public class EntitySchemaTest {

	@Test
	public void storesAMessageWithItsStateOnTheInstalledSchemas() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// Loading the trading engine schemas a second time checks that installing onto an already
		// installed database does not fail.
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager manager = PersistenceUtil.createEntityManager();
		long id;
		String coreId;
		try {
			manager.getTransaction().begin();
			Message message = new Message(null);
			manager.persist(message);
			manager.getTransaction().commit();
			// Read after commit, once the insert has run.
			id = message.getJpaId();
			coreId = message.getCoreId();
		} finally {
			manager.close();
		}
		// A second entity manager ensures the find below loads the row from the database.
		manager = PersistenceUtil.createEntityManager();
		try {
			Message message = manager.find(Message.class, id);
			assertEquals(coreId, message.getCoreId());
			// A newly stored message must carry exactly one state, a NewMessageState, as its
			// current one.
			assertTrue(message.getCurrentState() instanceof NewMessageState);
			assertEquals(1, message.getAllStates().size());
		} finally {
			manager.close();
		}
	}

	@Test
	public void installsEveryTableAndColumnTheEntityMappingsName() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		MappingRepository repository = (MappingRepository) ((OpenJPAEntityManagerFactorySPI) PersistenceUtil
				.getGlobalEntityManagerFactory()).getConfiguration().getMetaDataRepositoryInstance();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (String name : PersistenceClassUtil.getClassNames()) {
			// Resolving each mapping fills the repository's schema group with the tables and
			// columns the mappings name, which the loop below reads.
			repository.getMapping(Class.forName(name, false, loader), loader, true).resolve(MetaDataModes.MODE_MAPPING_INIT);
		}
		Set<String> installed = new TreeSet<String>();
		try (Connection c = InterchangeDataSource.getInstance().getConnection();
				ResultSet rs = c.getMetaData().getColumns(null, null, "%", "%")) {
			while (rs.next()) installed.add((rs.getString("TABLE_NAME") + "." + rs.getString("COLUMN_NAME")).toUpperCase());
		}
		List<String> missing = new ArrayList<String>();
		for (Schema schema : repository.getSchemaGroup().getSchemas()) {
			for (Table table : schema.getTables()) {
				for (Column column : table.getColumns()) {
					// Built in the same TABLE.COLUMN upper-case form as the installed set.
					String key = (table.getIdentifier().getName() + "." + column.getIdentifier().getName()).toUpperCase();
					if (!installed.contains(key)) missing.add(key);
				}
			}
		}
		assertEquals("mapped columns the installed schemas lack", "[]", missing.toString());
	}
}
