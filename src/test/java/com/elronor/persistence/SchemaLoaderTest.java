package com.elronor.persistence;

import static org.junit.Assert.assertTrue;

import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.test.InstallConf;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** The node's schema install of the shared component schemas, on Derby, with install/conf. */
public class SchemaLoaderTest {

	@Test
	public void installsTheSharedSchemasAndAgainOnTheNextStart() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("sharedSchemas");
		Set<String> tables = new TreeSet<String>();
		try (Connection c = InterchangeDataSource.getInstance().getConnection();
				ResultSet rs = c.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
			while (rs.next()) tables.add(rs.getString("TABLE_NAME").toUpperCase());
		}
		for (String table : new String[] {"NODEDEFINITIONS", "SYSTEMPROPERTIES", "COUNTERSOID", "COUNTERS"}) {
			assertTrue(table + " in " + tables, tables.contains(table));
		}
	}
}
