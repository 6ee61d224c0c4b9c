/*
 * Drives the data mover from outside, mostly in a separate JVM through MainRunner, with settings
 * written to a properties file in an installed bin folder. An export writes schema.xml and one
 * .dat file per table into a working directory, and an import reads them into another database.
 * Each embedded Derby database is shut down before another JVM opens it and after the test reads
 * it. Other tests call DataMover or DatabaseImporter in-process: to check settings, driver lookup,
 * log output and MySQL naming, the last against proxy JDBC objects that record the SQL they are
 * given. A nested main class works the Swing tabs in its own JVM.
 */
package com.elronor.persistence.util.exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.persistence.util.exporter.ui.dbinfo.DbInfo;
import com.elronor.persistence.util.exporter.ui.importschema.ImportSchema;
import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;

/** The data mover exports a Derby database to schema.xml and .dat files and imports them into another. */
public class DataMoverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The database is a directory path with Derby's embedded URL. Without create=true, opening a
	 * database that does not exist fails instead of making an empty one.
	 */
	private static Connection open(File db, boolean create) throws SQLException {
		return DriverManager.getConnection("jdbc:derby:" + db.getAbsolutePath() + (create ? ";create=true" : ""), "cyclone", "cyclone");
	}

	/**
	 * Derby lets one JVM at a time boot a database directory, so the test shuts it down before the
	 * data mover's JVM opens it.
	 */
	private static void shutdown(File db) {
		try {
			DriverManager.getConnection("jdbc:derby:" + db.getAbsolutePath() + ";shutdown=true");
		} catch (SQLException expected) { // Derby reports its shutdown as an exception
		}
	}

	/**
	 * Writes the settings the data mover reads into "<operation>.properties" in bin and returns
	 * that file. The Derby database is named by its absolute path, and user and password match
	 * those used by open.
	 */
	private File properties(File bin, String operation, File workDir, File db) throws Exception {
		Properties p = new Properties();
		p.setProperty(DataMover.WORKINGDIR, workDir.getAbsolutePath());
		p.setProperty(DataMover.OPERATION, operation);
		p.setProperty(DataMover.DB_TYPE, "Derby");
		p.setProperty(DataMover.DB_HOST, "localhost");
		p.setProperty(DataMover.DB_PORT, "0");
		p.setProperty(DataMover.DB_DBNAME, db.getAbsolutePath());
		p.setProperty(DataMover.DB_USERNAME, "cyclone");
		p.setProperty(DataMover.DB_PASSWORD, "cyclone");
		File f = new File(bin, operation + ".properties");
		try (FileOutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
		return f;
	}

	/**
	 * Builds a fresh install with empty bin and conf folders and copies in the plain files of the
	 * prepared conf folder. Each test that runs the mover gets its own home this way.
	 */
	private File installBin() throws Exception {
		File home = tmp.newFolder("install");
		File bin = new File(home, "bin");
		File conf = new File(home, "conf");
		assertTrue(bin.mkdirs() && conf.mkdirs());
		for (File f : InstallConf.conf().listFiles()) {
			if (f.isFile()) Files.copy(f.toPath(), new File(conf, f.getName()).toPath());
		}
		return bin;
	}

	@Test
	public void exportsAndImportsTheWholeDatabase() throws Exception {
		File bin = installBin();
		File source = new File(tmp.getRoot(), "source");
		try (Connection c = open(source, true); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE Orders (OID BIGINT NOT NULL PRIMARY KEY, Partner VARCHAR(64), Note CLOB)");
			st.executeUpdate("INSERT INTO Orders VALUES (1, 'acme', 'first order')");
			st.executeUpdate("INSERT INTO Orders VALUES (2, NULL, NULL)");
		}
		// The mover below runs in another JVM, so this one must release the database first.
		shutdown(source);
		File work = tmp.newFolder("work");
		MainRunner r = MainRunner.run(bin, "com.elronor.persistence.util.exporter.DataMover", properties(bin, "export", work, source).getPath());
		assertEquals(r.output, 0, r.exitCode);
		assertFalse(r.output, r.output.contains("Error In Moving Data"));
		assertTrue(r.output, new File(work, "schema.xml").isFile());
		// The data file is named after the table as Derby stores it, in upper case.
		assertTrue(r.output, new File(work, "ORDERS.dat").isFile());

		File target = new File(tmp.getRoot(), "target");
		// Creating and closing a connection is enough to make an empty target database for the
		// import.
		try (Connection c = open(target, true)) {
			// an empty database
		}
		shutdown(target);
		r = MainRunner.run(bin, "com.elronor.persistence.util.exporter.DataMover", properties(bin, "import", work, target).getPath());
		assertEquals(r.output, 0, r.exitCode);
		assertFalse(r.output, r.output.contains("Error In Moving Data"));
		// Opened without create, so a target the import had lost would fail here.
		try (Connection c = open(target, false); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT OID, Partner, Note FROM Orders ORDER BY OID")) {
			assertTrue(rs.next());
			assertEquals("acme", rs.getString(2));
			assertEquals("first order", rs.getString(3));
			assertTrue(rs.next());
			// Row 2 was inserted with NULLs and must come back as NULL, not as an empty string.
			assertEquals(null, rs.getString(2));
			assertFalse(rs.next());
		} finally {
			shutdown(target);
		}
	}

	/** The export ends its read transaction, so that Derby closes its connection. */
	@Test
	public void closesTheConnectionOfAnExport() throws Exception {
		File source = new File(tmp.getRoot(), "source");
		try (Connection c = open(source, true); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE Orders (OID BIGINT NOT NULL PRIMARY KEY)");
		}
		Properties p = new Properties();
		// The export runs in this JVM this time, so that the DBUtil logger below sees what it
		// logs.
		p.load(new java.io.FileInputStream(properties(installBin(), "export", tmp.newFolder("work"), source)));
		java.io.StringWriter log = new java.io.StringWriter();
		// Every message DBUtil logs while the export runs and the database shuts down goes into
		// this writer.
		org.apache.log4j.Logger.getLogger(com.dalrolia.haboob.util.DBUtil.class).addAppender(new org.apache.log4j.WriterAppender(new org.apache.log4j.SimpleLayout(), log));
		try {
			new DataMover(p).moveData();
		} finally {
			// This removes every appender of that logger, the added one included, so later tests
			// log as before.
			org.apache.log4j.Logger.getLogger(com.dalrolia.haboob.util.DBUtil.class).removeAllAppenders();
			shutdown(source);
		}
		// The export passes only if DBUtil logged nothing at all.
		assertEquals("", log.toString());
	}

	/** A stand-in for one JDBC object: the named methods give their values, others nothing. */
	@SuppressWarnings("unchecked")
	private static <T> T jdbc(Class<T> type, java.util.function.Function<String, Object> answers) {
		// Each call on the proxy asks answers for a key: the method name, plus a space and the
		// first argument when that argument is a String. For example, prepareStatement("INSERT
		// INTO x") asks for "prepareStatement INSERT INTO x".
		return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			Object answer = answers.apply(method.getName() + (args == null || !(args[0] instanceof String) ? "" : " " + args[0]));
			// An unanswered method with a primitive result gets false if it returns boolean and 0
			// otherwise, because a proxy may not return null there.
			return answer != null || !method.getReturnType().isPrimitive() ? answer : method.getReturnType() == boolean.class ? (Object) false : (Object) 0;
		});
	}

	/** On MySQL the schema is the database: an export's rows go into the target database, not into one named as the export's schema. */
	@Test
	public void importsIntoTheTargetDatabaseOnMySql() throws Exception {
		InstallConf.conf();
		File work = tmp.newFolder("work");
		// The schema has one table, CYCLONE.ORDERS, with a single BIGINT primary key column.
		Files.write(new File(work, "schema.xml").toPath(), ("<Catalog timestamp=\"1\"><Table schema=\"CYCLONE\" name=\"ORDERS\">"
				+ "<Column name=\"OID\" data_type=\"BIGINT\" primary_key=\"true\"/></Table></Catalog>").getBytes("UTF-8"));
		// The data file holds one serialized list with the single value 1.
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new FileOutputStream(new File(work, "ORDERS.dat")))) {
			out.writeObject(new java.util.ArrayList<Object>(java.util.Arrays.asList(1L)));
		}
		java.util.List<String> inserts = new java.util.ArrayList<String>();
		// Only the product name is answered, and "MySQL" is what makes the importer treat the
		// schema as the database.
		java.sql.DatabaseMetaData mysql = jdbc(java.sql.DatabaseMetaData.class, m -> m.equals("getDatabaseProductName") ? "MySQL" : null);
		Connection target = jdbc(Connection.class, m -> {
			// The text "prepareStatement " is 17 characters long, so the substring keeps just the
			// SQL text.
			if (m.startsWith("prepareStatement ")) inserts.add(m.substring(17));
			// The connection reports "cyclone3" as its current catalog, and every statement it
			// hands out is a proxy that answers nothing.
			return m.equals("getMetaData") ? mysql : m.equals("getCatalog") ? "cyclone3"
					: m.startsWith("createStatement") || m.startsWith("prepareStatement") ? jdbc(java.sql.PreparedStatement.class, x -> null) : null;
		});
		new DatabaseImporter().importDatabase(target, work.getPath(), false);
		// The insert names the connection's catalog cyclone3, not the schema CYCLONE from
		// schema.xml, and has one placeholder for the one column.
		assertEquals(java.util.Arrays.asList("INSERT INTO cyclone3.ORDERS VALUES (? )"), inserts);
	}

	@Test
	public void refusesIncompleteSettingsBeforeTouchingADatabase() throws Exception {
		File bin = installBin();
		File work = tmp.newFolder("work");
		Properties p = new Properties();
		// "copy" is not an operation the mover knows. The database path "none" points at nothing,
		// and it must still not exist afterwards.
		p.load(new java.io.FileInputStream(properties(bin, "copy", work, new File(tmp.getRoot(), "none"))));
		try {
			new DataMover(p).moveData();
			throw new AssertionError("an unknown operation was accepted");
		} catch (DataMoverException expected) {
			assertEquals("Invalid Operation Specified", expected.getMessage());
		}
		p.setProperty(DataMover.OPERATION, "export");
		// With the operation fixed, the unknown database type is the next thing refused.
		p.setProperty(DataMover.DB_TYPE, "Informix");
		try {
			new DataMover(p).moveData();
			throw new AssertionError("an unknown database type was accepted");
		} catch (DataMoverException expected) {
			assertEquals("Invalid Source Database Type", expected.getMessage());
		}
		assertFalse(new File(tmp.getRoot(), "none").exists());
	}

	/** The drivers of the other platforms are in the runtime; with none listening, the connection is refused. */
	@Test
	public void findsTheDriverOfEachPlatform() throws Exception {
		int port;
		// The socket is opened on a free port and closed at once, so nothing is listening there
		// during the connection attempts.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Ten seconds bounds each login attempt, so a driver that does not get an answer cannot
		// hang the test.
		DriverManager.setLoginTimeout(10);
		for (String type : new String[] {DataMover.MSSQLSERVER_DB, DataMover.ORACLE_DB, DataMover.DB2_DB, DataMover.MYSQL_DB}) {
			try {
				// Each type must find its driver and then fail to connect. The test accepts only
				// the mover's own exception with a message that starts with the type.
				new DataMover(new Properties()).getConnection(type, null, "cyclone", "127.0.0.1", "" + port, "cyclone", "cyclone").close();
				throw new AssertionError(type + " connected to a closed port");
			} catch (DataMoverException expected) {
				assertTrue(type + ": " + expected.getMessage(), expected.getMessage().startsWith("Failed to obtain a database Connection for type: " + type));
			}
		}
	}
	/** An import into Derby shuts the engine down; the tabs connect again afterwards. */
	@Test
	public void theImportTabLeavesDerbyToConnectAgain() throws Exception {
		File bin = installBin();
		File work = tmp.newFolder("work");
		Files.write(new File(work, "schema.xml").toPath(), ("<Catalog timestamp=\"1\"><Table schema=\"CYCLONE\" name=\"ORDERS\">"
				+ "<Column name=\"OID\" data_type=\"BIGINT\" primary_key=\"true\"/></Table></Catalog>").getBytes("UTF-8"));
		// The tab class runs in its own JVM with the working directory and the target database
		// path as arguments. Its printed table list is the result.
		MainRunner r = MainRunner.run(bin, ImportTab.class.getName(), work.getPath(), new File(tmp.getRoot(), "target").getPath());
		// ORDERS in the list shows that the tab's connection worked again after the import shut
		// Derby down.
		assertTrue(r.output, r.output.contains("tables: [ORDERS]"));
	}

	/** In its own JVM: fills the Database Info tab as a user does, runs Import Schema Only, then lists the tables through that tab's connection. */
	public static class ImportTab {
		public static void main(String[] args) throws Exception {
			// Headless mode lets the Swing panels be built without a display.
			System.setProperty("java.awt.headless", "true");
			com.elronor.util.file.FileRegistry.getInstance().initialize(com.elronor.util.file.FileRegistry.DEFAULT_FILE_REGISTRY, false);
			// The fields are found by position: the first component of the Database Info panel
			// holds them.
			java.awt.Container fields = (java.awt.Container) DbInfo.getInstance().getDbInfoMainPanel().getComponent(0);
			((JTextField) fields.getComponent(7)).setText(args[1] + ";create=true");
			((JTextField) fields.getComponent(11)).setText("cyclone");
			((JTextField) fields.getComponent(15)).setText(args[0]);
			// The same action command as the button, so the import runs as if the user had clicked
			// it.
			ImportSchema.getInstance().actionPerformed(new java.awt.event.ActionEvent(fields, 0, "importSchemaOnly"));
			java.util.List<String> tables = new java.util.ArrayList<String>();
			// Lists the tables of schema CYCLONE through the connection that DbInfo hands out
			// after the import.
			try (Connection c = DbInfo.getInstance().getConnection();
					ResultSet rs = c.getMetaData().getTables(null, "CYCLONE", "%", null)) {
				while (rs.next()) tables.add(rs.getString("TABLE_NAME"));
				// Derby will not close a connection while its transaction is active, and the
				// metadata read started one.
				c.rollback();
			}
			// The parent test reads this line from the JVM's output.
			System.out.println("tables: " + tables);
		}
	}
}
