/*
 * Exercises schema maintenance against in-memory Derby databases, giving each test its own
 * database name so tables never mix. schema() builds the catalog XML that drives
 * DatabaseInstaller, DatabaseCleaner and DatabaseUninstaller, and its timestamp decides whether an
 * installed component is upgraded. Connections run with auto-commit off, so each step is committed
 * explicitly. StrictCommitDriver wraps Derby and is chosen for CatalogImporter through the
 * cat_import_* system properties. recorder() captures the SQL of the MySQL and DB2 task managers
 * without a database, and registry() runs once to load the file registry and version information.
 */
package com.elronor.jdbc.dbmaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultIndexMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.jdbc.dbmaint.tasks.platforms.Db2DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.platforms.MySQLDatabaseTaskManager;
import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;
import com.elronor.util.VersionInformation;
import com.elronor.util.file.FileRegistry;

/**
 * Schema install and upgrade, the stored procedure installer main, clear and uninstall, the
 * catalog import of an exported catalog (with its foreign keys) and the record of the
 * upgrades that ran, on Derby.
 */
public class DbMaintenanceTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs once, before any test of the class.
	 */
	@BeforeClass
	public static void registry() throws Exception {
		File conf = InstallConf.conf();
		FileRegistry.resetInstance();
		FileRegistry.getInstance().initialize(new File(conf, "filereg.xml"), false);
		// The build's version.properties has no BuildNumber: its "(unknown)" in the version default
		// of InstalledComponents is cut to a bare word by the Derby task manager. A full version here.
		File lib = Files.createTempDirectory("lib").toFile();
		// deleteOnExit removes files in reverse order of registration, so the directory,
		// registered before its jar, is deleted after it, once it is empty.
		lib.deleteOnExit();
		new File(lib, "haboob.jar").deleteOnExit();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "haboob.jar")))) {
			jar.putNextEntry(new JarEntry("version.properties"));
			// ISO-8859-1 is the encoding that Properties.load reads from a byte stream.
			jar.write("Component=Server\nVersion=5.12.0.0.3\nBuildNumber=1\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// A null parent keeps the build's own version.properties out of sight; the loader sees
		// only the temporary jar, while platform classes still come from the bootstrap loader.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {lib.toURI().toURL()}, null));
		try {
			// Resetting and then calling getInstance builds the instance while the swapped context
			// loader is in place.
			VersionInformation.resetInstance();
			VersionInformation.getInstance();
		} finally {
			// Restored in finally, so the later tests run with the original loader even if loading
			// fails.
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	/**
	 * create=true makes the named in-memory database on first use and reuses it for the same name
	 * within the JVM; auto-commit is turned off so each test commits explicitly.
	 */
	private static Connection connect(String name) throws Exception {
		Connection c = DriverManager.getConnection("jdbc:derby:memory:" + name + ";create=true", "cyclone", "cyclone");
		c.setAutoCommit(false);
		return c;
	}

	/**
	 * Catalog of component Orders with two tables; extraColumn is spliced into Orders, so the same
	 * timestamp can be offered with and without a new column.
	 */
	private static ByteArrayInputStream schema(long timestamp, String extraColumn) {
		return new ByteArrayInputStream(("<Catalog component=\"Orders\" timestamp=\"" + timestamp + "\">"
				+ "<Table name=\"Orders\"><Column name=\"OID\" data_type=\"BIGINT\" primary_key=\"true\"/>"
				+ "<Column name=\"Partner\" data_type=\"VARCHAR\" column_size=\"64\" nullable=\"true\"/>" + extraColumn + "</Table>"
				+ "<Table name=\"OrderLines\"><Column name=\"OID\" data_type=\"BIGINT\" primary_key=\"true\"/></Table>"
				+ "</Catalog>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Derby stores unquoted names in upper case, so the lookup is upper-cased; the TreeSet keeps
	 * the names sorted, giving a stable failure message.
	 */
	private static Set<String> columns(Connection c, String table) throws Exception {
		Set<String> names = new TreeSet<String>();
		try (ResultSet rs = c.getMetaData().getColumns(null, null, table.toUpperCase(), "%")) {
			while (rs.next()) names.add(rs.getString("COLUMN_NAME").toUpperCase());
		}
		return names;
	}

	/**
	 * Asking only for type TABLE leaves out views and Derby's system tables.
	 */
	private static Set<String> tables(Connection c) throws Exception {
		Set<String> names = new TreeSet<String>();
		try (ResultSet rs = c.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
			while (rs.next()) names.add(rs.getString("TABLE_NAME").toUpperCase());
		}
		return names;
	}

	@Test
	public void installsThenUpgradesOnlyWhenTheSchemaIsNewer() throws Exception {
		try (Connection c = connect("install")) {
			new DatabaseInstaller(schema(1000, ""), c).execute();
			c.commit();
			assertTrue(tables(c).toString(), tables(c).containsAll(java.util.Arrays.asList("ORDERS", "ORDERLINES")));
			try (Statement st = c.createStatement()) {
				st.executeUpdate("INSERT INTO Orders (OID, Partner) VALUES (1, 'acme')");
			}
			c.commit();

			// the same timestamp: the new column is not added
			new DatabaseInstaller(schema(1000, "<Column name=\"Status\" data_type=\"INTEGER\" nullable=\"true\"/>"), c).execute();
			c.commit();
			// Same timestamp as the installed schema, so no upgrade runs and STATUS is absent.
			assertFalse(columns(c, "Orders").contains("STATUS"));

			// a newer schema adds the column and keeps the rows
			new DatabaseInstaller(schema(2000, "<Column name=\"Status\" data_type=\"INTEGER\" nullable=\"true\"/>"), c).execute();
			c.commit();
			assertTrue(columns(c, "Orders").toString(), columns(c, "Orders").contains("STATUS"));
			// The row inserted before the upgrade must survive the ALTER.
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT Partner FROM Orders WHERE OID = 1")) {
				assertTrue(rs.next());
				assertEquals("acme", rs.getString(1));
			}
			// Derby refuses to close a connection while a transaction is active, so each test
			// commits before the try block closes the connection.
			c.commit();
		}
	}

	@Test
	public void clearsRowsThenUninstallsTheTables() throws Exception {
		try (Connection c = connect("clean")) {
			new DatabaseInstaller(schema(1000, ""), c).execute();
			try (Statement st = c.createStatement()) {
				st.executeUpdate("INSERT INTO Orders (OID, Partner) VALUES (1, 'acme')");
				st.executeUpdate("INSERT INTO OrderLines (OID) VALUES (7)");
			}
			c.commit();
			// The cleaner must leave the tables in place but empty; Orders is checked for zero
			// rows.
			new DatabaseCleaner(schema(1000, ""), c).execute();
			c.commit();
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM Orders")) {
				rs.next();
				assertEquals(0, rs.getInt(1));
			}
			new DatabaseUninstaller(schema(1000, ""), c).execute();
			c.commit();
			// The table list is the failure message, so a failure shows what is left.
			assertFalse(tables(c).toString(), tables(c).contains("ORDERS"));
			assertFalse(tables(c).toString(), tables(c).contains("ORDERLINES"));
			// uninstalled, the component installs again from scratch
			new DatabaseInstaller(schema(1000, ""), c).execute();
			c.commit();
			assertTrue(tables(c).contains("ORDERS"));
			c.commit();
		}
	}

	/** Derby that refuses a commit in auto-commit mode, as MySQL Connector/J and jTDS do. */
	public static class StrictCommitDriver implements Driver {
		static {
			// Registers an instance when the class is initialized, so jdbc:strict: URLs resolve
			// through DriverManager from then on.
			try {
				DriverManager.registerDriver(new StrictCommitDriver());
			} catch (SQLException e) {
				// A failed registration makes the class unusable instead of silently leaving the
				// URL unresolved.
				throw new ExceptionInInitializerError(e);
			}
		}

		/**
		 * The most recent proxy handed out; it is static, so it stays reachable after the importer
		 * has finished with it.
		 */
		static Connection last;

		public Connection connect(String url, Properties info) throws SQLException {
			// Returning null for a foreign URL lets DriverManager try its other drivers.
			if (!acceptsURL(url)) return null;
			// Maps jdbc:strict:memory:x;create=true to jdbc:derby:memory:x;create=true, which
			// Derby's own driver then opens.
			Connection derby = DriverManager.getConnection("jdbc:derby:" + url.substring("jdbc:strict:".length()), info);
			return last = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
				// Auto-commit is read from the underlying connection at each commit, so a later
				// setAutoCommit(false) lets commits through.
				if (method.getName().equals("commit") && derby.getAutoCommit()) throw new SQLException("Can't call commit when autocommit=true");
				try {
					return method.invoke(derby, args);
				} catch (InvocationTargetException e) {
					// Unwrapping gives the caller the original SQLException rather than an
					// UndeclaredThrowableException from the proxy.
					throw e.getCause();
				}
			});
		}

		public boolean acceptsURL(String url) {
			return url.startsWith("jdbc:strict:");
		}

		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
			return new DriverPropertyInfo[0];
		}

		public int getMajorVersion() {
			return 1;
		}

		public int getMinorVersion() {
			return 0;
		}

		public boolean jdbcCompliant() {
			return false;
		}

		public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}
	}

	/** The catalog import, through a driver that refuses the commit of an auto-commit connection. */
	@Test
	public void catalogImporterRebuildsAnExportedCatalogWithForeignKeys() throws Exception {
		java.io.ByteArrayOutputStream catalog = new java.io.ByteArrayOutputStream();
		try (Connection c = connect("exported"); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE Orders (OID BIGINT NOT NULL PRIMARY KEY, Partner VARCHAR(64))");
			st.executeUpdate("CREATE TABLE OrderLines (OID BIGINT NOT NULL PRIMARY KEY, OrderOID BIGINT,"
					+ " CONSTRAINT FK_LINES_ORDERS FOREIGN KEY (OrderOID) REFERENCES Orders (OID))");
			c.commit();
			// The exported catalog, foreign key included, is buffered in memory for the import
			// below.
			new com.elronor.persistence.util.CatalogExporter().execute(c, catalog);
			c.commit();
		}
		// The import goes through StrictCommitDriver; the tables are then looked for in the memory
		// database named by the first argument of execute.
		System.setProperty("cat_import_driver", StrictCommitDriver.class.getName());
		System.setProperty("cat_import_url", "jdbc:strict:memory:{2};create=true");
		System.setProperty("cat_import_user", "cyclone");
		System.setProperty("cat_import_pass", "cyclone");
		new com.elronor.persistence.util.CatalogImporter().execute("imported", new ByteArrayInputStream(catalog.toByteArray()));
		try (Connection c = connect("imported")) {
			assertTrue(tables(c).toString(), tables(c).containsAll(java.util.Arrays.asList("ORDERS", "ORDERLINES")));
			// The foreign key of ORDERLINES must survive the round trip and still point at ORDERS.
			try (ResultSet rs = c.getMetaData().getImportedKeys(null, null, "ORDERLINES")) {
				assertTrue(rs.next());
				assertEquals("ORDERS", rs.getString("PKTABLE_NAME"));
			}
			c.commit();
		}
	}

	/** The catalog of a product database holds the installer's own table, which the installer keeps. */
	@Test
	public void catalogImporterKeepsTheInstallersComponentTable() throws Exception {
		try (Connection c = connect("components")) {
			// This overload imports over a connection that the test supplies; the catalog names
			// the installer's own table among its tables.
			new com.elronor.persistence.util.CatalogImporter().execute(c, new ByteArrayInputStream(("<Catalog component=\"cyclone\" timestamp=\"1\">"
					+ "<Table name=\"installedcomponents\"><Column name=\"Component\" data_type=\"VARCHAR\" column_size=\"255\" primary_key=\"true\"/></Table>"
					+ "<Table name=\"Orders\"><Column name=\"OID\" data_type=\"BIGINT\" primary_key=\"true\"/></Table></Catalog>").getBytes(StandardCharsets.UTF_8)));
			c.commit();
			assertTrue(tables(c).toString(), tables(c).contains("ORDERS"));
			// The installer's bookkeeping holds a row for the catalog's component, cyclone.
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT CurrentVersion FROM InstalledComponents WHERE Component = 'cyclone'")) {
				assertTrue(rs.next());
			}
			c.commit();
		}
	}

	/** A failed import is rolled back, so that Derby closes its connection. */
	@Test
	public void catalogImporterClosesTheConnectionOfAFailedImport() throws Exception {
		System.setProperty("cat_import_driver", StrictCommitDriver.class.getName());
		System.setProperty("cat_import_url", "jdbc:strict:memory:{2};create=true");
		System.setProperty("cat_import_user", "cyclone");
		System.setProperty("cat_import_pass", "cyclone");
		try {
			// The catalog declares Orders twice, so the second CREATE TABLE fails with an
			// SQLException.
			new com.elronor.persistence.util.CatalogImporter().execute("failed", new ByteArrayInputStream(("<Catalog component=\"failed\" timestamp=\"1\">"
					+ "<Table name=\"Orders\"><Column name=\"OID\" data_type=\"BIGINT\" primary_key=\"true\"/></Table>"
					+ "<Table name=\"Orders\"><Column name=\"OID\" data_type=\"BIGINT\" primary_key=\"true\"/></Table></Catalog>").getBytes(StandardCharsets.UTF_8)));
			// Reached only if execute returned; an AssertionError is not an SQLException, so it
			// passes the catch below.
			throw new AssertionError("a table was created twice");
		} catch (SQLException expected) {
		}
		// last is the proxy, so isClosed is forwarded to the Derby connection of the failed
		// import.
		assertTrue(StrictCommitDriver.last.isClosed());
	}

	/** An executor that quotes names with the given quote and records each statement in sql. */
	private static StatementExecutor recorder(String quote, java.util.List<String> sql) {
		// Hands out no connection, so only the statement text is captured, in the order the tasks
		// run.
		return new StatementExecutor() {
			public String getQuote() {
				return quote;
			}

			public void execute(String statement) {
				sql.add(statement);
			}

			public Connection getConnection() {
				return null;
			}
		};
	}

	/** The statement with which the MySQL task manager adds the column to its table. */
	private static String mySqlAddColumn(String table, String name, JdbcType type, int size, boolean nullable, String defaultValue) throws Exception {
		java.util.List<String> sql = new java.util.ArrayList<String>();
		StatementExecutor executor = recorder("`", sql);
		// The column belongs to a fresh table of an empty database description, so the task sees
		// no other tables.
		DefaultColumnMetaData column = new DefaultColumnMetaData(new DefaultTableMetaData(new DefaultDatabaseMetaData(), table), name);
		column.setJdbcType(type);
		column.setSize(size);
		column.setNullable(nullable);
		column.setDefaultValue(defaultValue);
		MySQLDatabaseTaskManager mgr = new MySQLDatabaseTaskManager();
		mgr.addCreateColumnTask(column);
		mgr.execute(executor);
		// Only the first statement recorded is returned.
		return sql.get(0);
	}

	/** On MySQL a quoted default, as InstalledComponents gives its versions, is declared as its text. */
	@Test
	public void mySqlDeclaresAQuotedDefaultAsItsText() throws Exception {
		// The single-quoted default '5.12.0.0.3' comes out in double quotes, and the non-nullable
		// column gets NOT NULL.
		assertEquals("ALTER TABLE `Versions` ADD `CurrentVersion` VARCHAR(32) NOT NULL DEFAULT \"5.12.0.0.3\"",
				mySqlAddColumn("Versions", "CurrentVersion", JdbcType.VARCHAR, 32, false, "'5.12.0.0.3'"));
	}

	/** On MySQL the NULL default of an upgrade item (MakeOftpEPHostPortNullable) is SQL NULL, not the text. */
	@Test
	public void mySqlDeclaresANullDefaultAsTheKeyword() throws Exception {
		// The nullable column gets no NOT NULL, and its NULL default stays unquoted.
		assertEquals("ALTER TABLE `OftpExchangePoints` ADD `Port` INTEGER DEFAULT NULL",
				mySqlAddColumn("OftpExchangePoints", "Port", JdbcType.INTEGER, 10, true, "NULL"));
	}

	/** On DB2 a column made nullable drops its NOT NULL: DB2 has no SET NULL. */
	@Test
	public void db2DropsTheNotNullOfAColumnMadeNullable() throws Exception {
		java.util.List<String> sql = new java.util.ArrayList<String>();
		DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), "OftpExchangePoints");
		DefaultColumnMetaData port = new DefaultColumnMetaData(table, "Port");
		port.setNullable(true);
		DefaultColumnMetaData host = new DefaultColumnMetaData(table, "Host");
		host.setNullable(false);
		Db2DatabaseTaskManager mgr = new Db2DatabaseTaskManager();
		// The statements are expected in the order the tasks are added: Port, then Host.
		mgr.addNullColConstraintTask(port);
		mgr.addNullColConstraintTask(host);
		mgr.execute(recorder("", sql));
		assertEquals(java.util.Arrays.asList("ALTER TABLE OftpExchangePoints ALTER COLUMN Port DROP NOT NULL",
				"ALTER TABLE OftpExchangePoints ALTER COLUMN Host SET NOT NULL"), sql);
	}

	/** On DB2 a long index name with one underscore or none, as a source database may give, is shortened too. */
	@Test
	public void db2ShortensALongIndexNameWithoutTwoUnderscores() throws Exception {
		java.util.List<String> sql = new java.util.ArrayList<String>();
		DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), "Orders");
		Db2DatabaseTaskManager mgr = new Db2DatabaseTaskManager();
		// One name with a single underscore and one with none, both too long to keep.
		for (String name : new String[] {"IX_ORDERSCUSTOMERID", "ORDERSCUSTOMERIDINDEX"}) {
			DefaultIndexMetaData index = new DefaultIndexMetaData(table, name);
			index.addColumn(new DefaultColumnMetaData(table, "CustomerID"));
			mgr.addCreateIndexTask(index, false);
		}
		mgr.execute(recorder("", sql));
		assertEquals(sql.toString(), 2, sql.size());
		// Both names come out as IX_ORDERSCUST followed by exactly two digits, on the same column.
		assertTrue(sql.get(0), sql.get(0).matches("CREATE INDEX IX_ORDERSCUST\\d\\d ON Orders\\(CustomerID\\)"));
		assertTrue(sql.get(1), sql.get(1).matches("CREATE INDEX IX_ORDERSCUST\\d\\d ON Orders\\(CustomerID\\)"));
	}

	/** The platform is that of each connection, as when the data mover moves from a Derby to an Oracle database. */
	@Test
	public void platformIsThatOfEachConnection() throws Exception {
		// Every Connection method returns a DatabaseMetaData proxy that answers "Oracle" to
		// getDatabaseProductName and 19 to any other call, so the major version is 19.
		Connection oracle = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
				(proxy, method, args) -> Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {java.sql.DatabaseMetaData.class},
						(md, m, a) -> m.getName().equals("getDatabaseProductName") ? (Object) "Oracle" : Integer.valueOf(19)));
		try (Connection derby = connect("platform")) {
			assertTrue(DatabasePlatform.isDerby(derby));
			assertTrue(DatabasePlatform.isOracle(oracle));
			assertEquals(19, DatabasePlatform.getDatabasePlatform(oracle).getMajorVersion());
			// Checked again after the Oracle lookup, so a platform remembered from the last
			// connection would fail here.
			assertTrue(DatabasePlatform.isDerby(derby));
			derby.commit();
		}
	}

	/** A table is cleared after the table whose foreign key references it. */
	@Test
	public void clearTableClearsTheReferencingTableFirst() throws Exception {
		java.util.List<String> sql = new java.util.ArrayList<String>();
		StatementExecutor executor = recorder("", sql);
		// The catalog is parsed from XML with dom4j; the foreign key of OrderLines references
		// Orders.OID.
		DefaultDatabaseMetaData catalog = new DefaultDatabaseMetaData(org.dom4j.DocumentHelper.parseText("<Catalog>"
				+ "<Table name=\"Orders\"><Column name=\"OID\" data_type=\"BIGINT\" primary_key=\"true\"/></Table>"
				+ "<Table name=\"OrderLines\"><Column name=\"OrderOID\" data_type=\"BIGINT\">"
				+ "<ForeignKey name=\"FK_LINES_ORDERS\" reference_table=\"Orders\" reference_column=\"OID\"/></Column></Table>"
				+ "</Catalog>").getRootElement());
		new com.elronor.jdbc.dbmaint.tasks.ClearTableTask(catalog.getTable("Orders")).execute(executor);
		// Deleting OrderLines first keeps its foreign key from blocking the delete from Orders.
		assertEquals(java.util.Arrays.asList("DELETE FROM OrderLines", "DELETE FROM Orders"), sql);
	}

	/** A catalog exported from MySQL gives its LONGBLOB columns as LONGVARBINARY. */
	@Test
	public void catalogImporterCreatesALongVarBinaryColumn() throws Exception {
		try (Connection c = connect("longvarbinary")) {
			new com.elronor.persistence.util.CatalogImporter().execute(c, new ByteArrayInputStream(("<Catalog component=\"cyclone\" timestamp=\"1\">"
					+ "<Table name=\"PgpCerts\"><Column name=\"OID\" data_type=\"BIGINT\" primary_key=\"true\"/>"
					+ "<Column name=\"Encoded\" data_type=\"LONGVARBINARY\" column_size=\"2147483647\" nullable=\"true\"/></Table>"
					+ "</Catalog>").getBytes(StandardCharsets.UTF_8)));
			try (java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO PgpCerts (OID, Encoded) VALUES (1, ?)")) {
				// The bytes 0, 1 and 0xff (which is -1 as a signed byte) must come back unchanged.
				ps.setBytes(1, new byte[] {0, 1, (byte) 0xff});
				ps.executeUpdate();
			}
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT Encoded FROM PgpCerts")) {
				assertTrue(rs.next());
				org.junit.Assert.assertArrayEquals(new byte[] {0, 1, (byte) 0xff}, rs.getBytes(1));
			}
			c.commit();
		}
	}

	@Test
	public void recordsEachUpgradeOnce() throws Exception {
		com.elronor.jdbc.dbmaint.meta.InstalledUpgrades upgrades = com.elronor.jdbc.dbmaint.meta.InstalledUpgrades.getInstance();
		// The nanoTime suffix gives a name that no earlier run in this JVM has recorded.
		String item = "com.example.upgrade.postupgrade.MoveOrders" + System.nanoTime();
		assertFalse(upgrades.hasUpgradeRan(item));
		upgrades.installUpgrade(item, 1000L, 2000L);
		assertTrue(upgrades.hasUpgradeRan(item));
		try {
			// Recording the same item a second time must fail with an SQLException.
			upgrades.installUpgrade(item, 3000L, 4000L);
			throw new AssertionError("an upgrade was recorded twice");
		} catch (java.sql.SQLException expected) {
		}
	}

	@Test
	public void storedProcedureInstallerReplacesAProcedure() throws Exception {
		File home = tmp.newFolder("install");
		File bin = new File(home, "bin");
		File conf = new File(home, "conf");
		// The installer runs from bin and reads the configuration files copied into conf.
		assertTrue(bin.mkdirs() && conf.mkdirs());
		File db = new File(home, "db/cyclone");
		for (File f : InstallConf.conf().listFiles()) {
			if (f.isFile()) Files.copy(f.toPath(), new File(conf, f.getName()).toPath());
		}
		String config = new String(Files.readAllBytes(new File(InstallConf.conf(), "datastoreconfig.xml").toPath()), StandardCharsets.UTF_8);
		// Points the datastore at an on-disk Derby database under the temporary folder instead of
		// the shared one.
		Files.write(new File(conf, "datastoreconfig.xml").toPath(),
				config.replace("<DatabaseName>cyclone</DatabaseName>", "<DatabaseName>" + db.getAbsolutePath() + "</DatabaseName>")
						.getBytes(StandardCharsets.UTF_8));
		String create = "CREATE PROCEDURE CLEANUP() LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL EXTERNAL NAME 'java.lang.System.gc'";
		File first = new File(home, "first.xml");
		Files.write(first.toPath(), ("<Procedures><Procedure><DropStatement>create or replace</DropStatement><CreateStatement>" + create
				+ "</CreateStatement></Procedure></Procedures>").getBytes(StandardCharsets.UTF_8));
		// The drop statement of first.xml is not a DROP; on this first run it meets no existing
		// procedure, and the process must exit with 0.
		MainRunner r = MainRunner.run(bin, "com.elronor.jdbc.dbmaint.StoredProcedureInstaller", first.getPath());
		assertEquals(r.output, 0, r.exitCode);
		assertFalse(r.output, r.output.contains("Exception"));

		// with the procedure there, a plain create fails; the drop statement lets it be replaced
		File second = new File(home, "second.xml");
		Files.write(second.toPath(), ("<Procedures><Procedure><DropStatement>DROP PROCEDURE CLEANUP</DropStatement><CreateStatement>" + create
				+ "</CreateStatement></Procedure></Procedures>").getBytes(StandardCharsets.UTF_8));
		r = MainRunner.run(bin, "com.elronor.jdbc.dbmaint.StoredProcedureInstaller", second.getPath());
		assertFalse(r.output, r.output.contains("Exception"));
		// With CLEANUP now in place, first.xml has to report an SQLException in its output.
		r = MainRunner.run(bin, "com.elronor.jdbc.dbmaint.StoredProcedureInstaller", first.getPath());
		assertTrue(r.output, r.output.contains("SQLException"));

		try (Connection c = DriverManager.getConnection("jdbc:derby:" + db.getAbsolutePath());
				Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM SYS.SYSALIASES WHERE ALIAS = 'CLEANUP'")) {
			rs.next();
			// Exactly one CLEANUP procedure remains after the replacement and the failed create.
			assertEquals(1, rs.getInt(1));
		} finally {
			try {
				DriverManager.getConnection("jdbc:derby:" + db.getAbsolutePath() + ";shutdown=true");
			} catch (java.sql.SQLException shutdown) { // Derby reports its shutdown as an exception
			}
		}
	}
}
