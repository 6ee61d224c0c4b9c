/*
 * Checks how the HTTP service starter, ModifyUIPorts and PasswordEncrypt read and rewrite the
 * control node's entries in conf/startup.xml. The file's bytes are kept before each test and
 * written back after it, so tests that replace or rewrite it leave the install copy unchanged.
 * writeCn replaces the whole file with a CN section holding the given entries and empty TE and TX
 * sections. ModifyUIPorts and PasswordEncrypt are driven through reflection on their private
 * members.
 */
package com.elronor.clustercontroller.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.configuration.Encryptor;
import com.elronor.test.InstallConf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The control node's UI server entries in conf/startup.xml, as the CN start and uisslconfig treat them. */
public class StartupXmlServicesTest {

	private File startupXml;
	private byte[] original;

	@Before
	public void keepStartupXml() throws Exception {
		// The conf folder returned by InstallConf.conf is the one the tests rewrite.
		startupXml = new File(InstallConf.conf(), "startup.xml");
		original = Files.readAllBytes(startupXml.toPath());
	}

	@After
	public void restoreStartupXml() throws Exception {
		Files.write(startupXml.toPath(), original);
	}

	private void writeCn(String services) throws Exception {
		Files.write(startupXml.toPath(), ("<Startup><CN>" + services + "</CN><TE/><TX/></Startup>")
				.getBytes(StandardCharsets.UTF_8));
	}

	/** The first start takes the HTTP port from startup.xml and moves the entry out of it. */
	@Test
	public void httpServiceTakesItsFirstPortFromStartupXml() throws Exception {
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		int port;
		// Binding port 0 and closing the socket gives a port that is free at that moment for the
		// server to take.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		writeCn("<Service class='com.elronor.clustercontroller.httpserver.HttpServerStarter' param='port=" + port + "'/>");
		HttpServiceStarter starter = new HttpServiceStarter();
		starter.start();
		try {
			assertEquals(String.valueOf(port), starter.getValueAsString("httpUIPort"));
			// Connecting proves the server listens on the port that was read from the entry.
			new Socket("127.0.0.1", port).close();
			String text = new String(Files.readAllBytes(startupXml.toPath()), StandardCharsets.UTF_8);
			// Once the port has been taken, the entry is gone from startup.xml, so its port text
			// no longer appears.
			assertFalse(text, text.contains("port=" + port));
		} finally {
			starter.stop();
		}
	}

	/** modifyUIPorts (behind its licence and login) sets the port of the shipped entry. */
	@Test
	public void modifyUIPortsSetsThePortOfTheShippedEntry() throws Exception {
		Field port = ModifyUIPorts.class.getDeclaredField("port");
		port.setAccessible(true);
		// The field is static, so null serves as the target; the value is a string.
		port.set(null, "6090");
		Method update = ModifyUIPorts.class.getDeclaredMethod("updateStartupXML");
		update.setAccessible(true);
		// without an HTTP server entry the tool reports it and ends the JVM
		update.invoke(null);
		// This test reads the shipped file kept in keepStartupXml, not a file made by writeCn.
		String text = new String(Files.readAllBytes(startupXml.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("param=\"port=6090\""));
	}

	/** The passwords of an existing HTTPS entry are written back encrypted. */
	@Test
	public void passwordEncryptRewritesAnExistingHttpsEntry() throws Exception {
		writeCn("<Service class='com.elronor.clustercontroller.httpserver.HttpsServerStarter' "
				+ "param='port=7443 keystore=ui.keys keystoreType=JKS keystorePassword=secret1 keyPassword=secret2'/>");
		// The constructor is private, so reflection makes the instance that processServiceXMLTags
		// runs on.
		Constructor<PasswordEncrypt> constructor = PasswordEncrypt.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		Method process = PasswordEncrypt.class.getDeclaredMethod("processServiceXMLTags");
		process.setAccessible(true);
		InputStream in = System.in;
		// Six empty lines accept the default at each prompt, keeping the entry's existing values.
		System.setIn(new ByteArrayInputStream("\n\n\n\n\n\n".getBytes(StandardCharsets.UTF_8))); // each default
		try {
			process.invoke(constructor.newInstance());
		} finally {
			System.setIn(in);
		}
		String text = new String(Files.readAllBytes(startupXml.toPath()), StandardCharsets.UTF_8);
		assertFalse(text, text.contains("secret"));
		// Both encrypted attributes must be single-quoted and adjacent; decrypting them gives back
		// secret1 and secret2.
		Matcher m = Pattern.compile("encryptedKeystorePassword='([^']+)'\\s+encryptedKeyPassword='([^']+)'").matcher(text);
		assertTrue(text, m.find());
		assertEquals("secret1", Encryptor.decryptString(m.group(1)));
		assertEquals("secret2", Encryptor.decryptString(m.group(2)));
		// The entry's port survives the rewrite.
		assertTrue(text, text.contains("port=7443"));
	}
}
