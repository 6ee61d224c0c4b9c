/*
 * Checks that the catalog exporter writes a catalog's tables and indexes into its XML and reports
 * what it finds wrong with them. The test builds two tables in an in-memory Derby database and
 * exports them. Orders has a primary key and an index. AuditTrail has no key and one column name
 * of 37 characters. The export must then carry exactly one error and one warning.
 */
package com.elronor.persistence.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

/** A catalog is exported as XML meta objects, with its tables checked for primary keys and name lengths. */
public class CatalogExporterTest {

	@Test
	public void exportsTheCatalogAndReportsTablesWithoutPrimaryKey() throws Exception {
		com.elronor.test.InstallConf.conf();
		// The exporter takes its driver, URL, user and password from these system properties, so
		// they must be set before execute runs.
		System.setProperty("cat_export_driver", "org.apache.derby.jdbc.EmbeddedDriver");
		System.setProperty("cat_export_url", "jdbc:derby:memory:{2};create=true");
		System.setProperty("cat_export_user", "cyclone");
		System.setProperty("cat_export_pass", "cyclone");
		// The user and password match the exporter's settings, and the database name "catalog" is
		// the one later passed to execute.
		try (Connection c = DriverManager.getConnection("jdbc:derby:memory:catalog;create=true", "cyclone", "cyclone");
				Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE Orders (OID BIGINT NOT NULL PRIMARY KEY, Partner VARCHAR(64))");
			st.executeUpdate("CREATE INDEX IX_ORDERS_01 ON Orders (Partner)");
			st.executeUpdate("CREATE TABLE AuditTrail (Entry VARCHAR(64), ThisColumnNameIsLongerThanThirtyChars INT)");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CatalogExporter exporter = new CatalogExporter();
		exporter.execute("catalog", out);
		String xml = out.toString("UTF-8");
		// Derby stores unquoted names in upper case, so either spelling of the table name is
		// accepted.
		assertTrue(xml, xml.contains("ORDERS") || xml.contains("Orders"));
		assertTrue(xml, xml.contains("IX_ORDERS_01"));
		// The one error must name AuditTrail, the only table without a primary key.
		assertEquals(exporter.getExportDetails().getErrors().toString(), 1, exporter.getExportDetails().getErrors().size());
		assertTrue(exporter.getExportDetails().getErrors().get(0), exporter.getExportDetails().getErrors().get(0).toUpperCase().contains("AUDITTRAIL"));
		// One warning is expected; the only name over thirty characters is AuditTrail's long
		// column name.
		assertEquals(exporter.getExportDetails().getWarnings().toString(), 1, exporter.getExportDetails().getWarnings().size());
	}
}
