/*
 * Runs PasswordEncrypt as a separate Java process against a throwaway install with bin and conf
 * folders. Its answers come from a file as standard input, and its combined output is captured.
 * Each call to run builds a fresh home and keeps the copied startup.xml in a field, so the test
 * can read the rewritten file afterwards.
 */
package com.elronor.clustercontroller.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PasswordEncrypt with its answers piped in: the confirmation and each setting read the next line, and a
 * password that never comes ends the tool at the end of the input.
 */
public class PasswordEncryptTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by run and read by each test after it, so a test must call run first.
	 */
	private File startup;

	private String run(String input) throws Exception {
		File home = tmp.newFolder();
		File bin = new File(home, "bin");
		File conf = new File(home, "conf");
		assertTrue(bin.mkdirs() && conf.mkdirs());
		// The registry maps startup.xml under ../conf, which resolves from the child's working
		// directory bin.
		Files.write(new File(conf, "filereg.xml").toPath(),
				"<Files basedir=\"../conf\"><File name=\"startup.xml\" path=\"startup.xml\"/></Files>".getBytes(StandardCharsets.UTF_8));
		startup = new File(conf, "startup.xml");
		// Copies the shipped file relative to the test JVM's working directory, so the test must
		// run from the project root.
		Files.copy(new File("install/conf/startup.xml").toPath(), startup.toPath());
		File in = new File(home, "in.txt");
		File out = new File(home, "out.txt");
		Files.write(in.toPath(), input.getBytes(StandardCharsets.US_ASCII));
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), PasswordEncrypt.class.getName()).directory(bin).redirectInput(in)
				.redirectErrorStream(true).redirectOutput(out).start();
		// Sixty seconds bounds a process still waiting for input; on timeout it is killed and the
		// test fails instead of hanging.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("uisslconfig did not end at the end of its input");
		}
		// The exit code is joined to the output, for example "0 ...", so a test checks the prefix
		// and shows the whole output on failure.
		return p.exitValue() + " " + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void addsAnHttpsServiceFromPipedAnswers() throws Exception {
		String result = run("yes\n8443\nui.p12\nPKCS12\nstorepw\nkeypw\ntrue\n");
		assertTrue(result, result.startsWith("0 "));
		String xml = new String(Files.readAllBytes(startup.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("class=\"com.elronor.clustercontroller.httpserver.HttpsServerStarter\""));
		assertTrue(xml, xml.contains("port=8443"));
		assertTrue(xml, xml.contains("keystore=ui.p12"));
		assertTrue(xml, xml.contains("clientAuthentication=true"));
		assertTrue(xml, xml.contains("encryptedKeystorePassword="));
		assertFalse(xml, xml.contains("storepw"));
	}

	@Test
	public void endsWhenTheInputEndsBeforeAPassword() throws Exception {
		String result = run("yes\n8443\n");
		// The input ends after the port, before any password, so the tool exits with 1 without
		// adding the HTTPS entry.
		assertEquals(result, '1', result.charAt(0));
		assertFalse(new String(Files.readAllBytes(startup.toPath()), StandardCharsets.UTF_8).contains("HttpsServerStarter"));
	}
}
