/*
 * The first test runs SchemaLoader twice in-process against the configured data source and checks
 * for four shared tables, so a second start on an installed database must not fail. The second
 * builds a temporary install: a copy of install/conf, empty bin, logs and jars folders, and a jar
 * holding only version.properties. It runs SchemaLoader's main in a child JVM from bin, then opens
 * the resulting embedded database directly to check the installed components and a sample of
 * tables.
 */
package com.elronor.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.test.InstallConf;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The node's schema install of the shared component schemas, on Derby, with install/conf. */
public class SchemaLoaderTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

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

	/**
	 * The schema loader run as the README runs it, from the bin folder of an install laid out as the build lays
	 * it out: with no argument every component folder is loaded, with the product version read
	 * from ../jars/haboob.jar.
	 */
	@Test
	public void mainLoadsEveryComponentOfTheInstall() throws Exception {
		Path install = dir.getRoot().toPath();
		// basedir is the module root when the build sets it; otherwise paths resolve from the
		// working directory.
		Path conf = new File(System.getProperty("basedir", "."), "install/conf").toPath();
		try (Stream<Path> files = Files.walk(conf)) {
			// Files.walk visits a directory before its contents, so each target folder exists
			// before files are copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = install.resolve("conf").resolve(conf.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		Files.createDirectories(install.resolve("bin"));
		Files.createDirectories(install.resolve("logs"));
		Files.createDirectories(install.resolve("jars"));
		// The jar holds only version.properties taken from the test class path, the entry the
		// loader reads the product version from.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(install.resolve("jars/haboob.jar")));
				InputStream in = getClass().getClassLoader().getResourceAsStream("version.properties")) {
			jar.putNextEntry(new JarEntry("version.properties"));
			in.transferTo(jar);
		}

		// The child JVM reuses this test's class path. --add-exports opens an internal XML package
		// to unnamed modules, and derby.system.home=../db places the database in install/db.
		Process p = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.utils=ALL-UNNAMED",
				"-Dderby.system.home=../db", "-cp", System.getProperty("java.class.path"), SchemaLoader.class.getName()))
				.directory(install.resolve("bin").toFile()).redirectErrorStream(true).start();
		// Closing stdin gives the child end of input at once, so nothing it reads from there can
		// block.
		p.getOutputStream().close();
		// Output is read to its end before waitFor, so a full pipe cannot stall the child; the
		// text also serves as the failure message.
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(output, p.waitFor(300, TimeUnit.SECONDS));
		assertEquals(output, 0, p.exitValue());

		// The database lies under install/db because the child ran from bin with ../db as Derby's
		// home.
		String url = "jdbc:derby:" + install.resolve("db/cyclone");
		Set<String> components = new TreeSet<String>();
		Set<String> tables = new TreeSet<String>();
		try (Connection c = DriverManager.getConnection(url, "cyclone", "cyclone")) {
			try (ResultSet rs = c.createStatement().executeQuery("SELECT Component FROM InstalledComponents")) {
				while (rs.next()) components.add(rs.getString(1));
			}
			try (ResultSet rs = c.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
				while (rs.next()) tables.add(rs.getString("TABLE_NAME").toUpperCase());
			}
		} finally {
			try {
				// Shutting down releases the embedded database's files before the temporary folder
				// is deleted.
				DriverManager.getConnection(url + ";shutdown=true");
			} catch (SQLException e) { // Derby reports the shutdown of a database as an SQLException
			}
		}
		// InstalledComponents must list exactly these components, compared in the TreeSet's sorted
		// order.
		assertEquals("[Alerts, B2Bi, Cachet, CertExchange, ClusterAdmin, Collaboration, Common, EdiintCem, Events2, Filters, "
				+ "OftpScx, PassPortIntegration, Persistence, RosettaNet, Submit2Tx, TradingEngine, Valence, Webservices]",
				components.toString());
		for (String table : new String[] {"SSO_USERS", "CERTS", "MESSAGES", "POLLRESULTACTIVITY", "MESSAGEDISTINCTINFO"}) {
			assertTrue(table + " in " + tables, tables.contains(table));
		}
	}
}
