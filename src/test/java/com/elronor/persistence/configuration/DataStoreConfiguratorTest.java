/*
 * Runs DataStoreConfigurator's main in a separate process through MainRunner, using a temporary
 * install whose bin folder is the working directory, and then inspects
 * ../conf/datastoreconfig.xml. A refused option is detected through the printed message and the
 * missing file. An accepted run is checked through fragments of the saved XML and the key file
 * written beside it.
 */
package com.elronor.persistence.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.test.MainRunner;

/**
 * The data store configurator, run from an install's bin folder, saves the database that
 * its options name to ../conf/datastoreconfig.xml, the password encrypted, and saves nothing when
 * an option is refused.
 */
public class DataStoreConfiguratorTest {

	/**
	 * Each test gets new install folders, so no saved configuration carries over from one test to
	 * the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savesTheNamedDatabaseAndRefusesABadOracleUser() throws Exception {
		// The bin folder is the working directory, and conf beside it is where the tool writes
		// through ../conf.
		File bin = tmp.newFolder("install", "bin");
		File conf = tmp.newFolder("install", "conf");
		File saved = new File(conf, "datastoreconfig.xml");
		String main = DataStoreConfigurator.class.getName();

		// An Oracle user name that starts with a digit, such as 1scott, is refused before anything
		// is written.
		MainRunner refused = MainRunner.run(bin, main, "-d", "ora", "-u", "1scott");
		assertTrue(refused.output, refused.output.contains("User name must start with a alpha character on Oracle"));
		assertFalse(saved.exists());

		// This is the full Oracle option set; ora is saved as connectionInfoRef OracleThin.
		MainRunner run = MainRunner.run(bin, main, "-d", "ora", "-h", "dbhost", "-p", "1521", "-n", "ORCL", "-u", "scott", "-pd", "tiger");
		assertEquals(run.output, 0, run.exitCode);
		String xml = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("connectionInfoRef=\"OracleThin\"") && xml.contains("<Host>dbhost</Host>")
				&& xml.contains("<Port>1521</Port>") && xml.contains("<DatabaseName>ORCL</DatabaseName>") && xml.contains("userName=\"scott\""));
		// Saving a password creates encryptor.key in conf.
		assertTrue(new File(conf, "encryptor.key").isFile());
		// The file holds neither the plain password nor its plain Base64 form, so the password is
		// stored encrypted.
		assertFalse(xml, xml.contains("tiger") || xml.contains(Encryptor.base64EncodeString("tiger")));
	}

	/** "-u" alone changes just the user name, under the name rules of the saved database. */
	@Test
	public void savesTheUserNameAlone() throws Exception {
		File bin = tmp.newFolder("install", "bin");
		File saved = new File(tmp.newFolder("install", "conf"), "datastoreconfig.xml");
		String main = DataStoreConfigurator.class.getName();
		// This first run saves an Oracle database, so the later -u runs are checked against
		// Oracle's name rules.
		MainRunner.run(bin, main, "-d", "ora", "-u", "scott");

		// A lone -u still applies the saved database's rules, so 1adams is refused just as it is
		// on Oracle.
		MainRunner refused = MainRunner.run(bin, main, "-u", "1adams");
		assertTrue(refused.output, refused.output.contains("User name must start with a alpha character on Oracle"));
		MainRunner run = MainRunner.run(bin, main, "-u", "adams");
		String xml = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// The database type is unchanged and only the user name is new.
		assertTrue(run.output + xml, xml.contains("connectionInfoRef=\"OracleThin\"") && xml.contains("userName=\"adams\""));
	}
}
