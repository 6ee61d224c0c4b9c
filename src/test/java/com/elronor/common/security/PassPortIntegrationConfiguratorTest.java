/*
 * Runs the configurator's main through MainRunner, from a bin folder that sits beside the
 * install's conf folder, and checks its exit code and output or the defaults file it writes. One
 * test checks that each given option lands in its own XML element and that options not given are
 * absent. The other test checks three ways of failing with status 1.
 */
package com.elronor.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.dalrolia.passportintegration.configuration.PassPortIntegrationConfigurator;
import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;

/** The access-manager integration defaults are written to the install's conf folder. */
public class PassPortIntegrationConfiguratorTest {

	private static final String MAIN = PassPortIntegrationConfigurator.class.getName();

	/**
	 * bin is a sibling of conf and is created when missing. The result of mkdirs is ignored, since
	 * it is false when the folder already exists.
	 */
	private static File bin() throws Exception {
		File bin = new File(InstallConf.conf().getParentFile(), "bin");
		bin.mkdirs();
		return bin;
	}

	/**
	 * Returns the text of the first element with that name, or null when there is none. The \s*
	 * parts around the lazy group trim surrounding whitespace, and DOTALL lets that whitespace
	 * include line breaks. For example, "<amPort>\n  9443\n</amPort>" gives "9443".
	 */
	private static String value(String xml, String element) {
		Matcher m = Pattern.compile("<" + element + ">\\s*(.*?)\\s*</" + element + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void writesTheGivenOptions() throws Exception {
		File defaults = new File(InstallConf.conf(), "passportintegrationdefaults.xml");
		// The assertions below expect TRUE to be written as true and no to be written as false.
		MainRunner r = MainRunner.run(bin(), MAIN, "-s", "am1.example.com,am2.example.com", "-ami", "TRUE",
				"-sso", "no", "-amp", "9443", "-amcn", "node 1");
		assertEquals(r.output, 0, r.exitCode);
		String xml = new String(Files.readAllBytes(defaults.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PassPortIntegrationDefaults>\n"));
		assertEquals("am1.example.com,am2.example.com", value(xml, "serverHostNames"));
		assertEquals("true", value(xml, "isAmIntegrated"));
		assertEquals("false", value(xml, "isSSOIntegrated"));
		assertEquals("9443", value(xml, "amPort"));
		assertEquals("node 1", value(xml, "amComponentName"));
		// The options not given must not appear at all, not even as empty elements.
		assertFalse(xml, xml.contains("amComponentGroup"));
		assertFalse(xml, xml.contains("sharedSecret"));
	}

	@Test
	public void badOptionValuesOrNoEncryptionKeyEndWithStatusOne() throws Exception {
		// "port" is not a number, so the error is expected together with the usage text.
		MainRunner r = MainRunner.run(bin(), MAIN, "-amp", "port");
		assertEquals(1, r.exitCode);
		assertTrue(r.output, r.output.contains("Illegal numeric value 'port' for option: -amp"));
		assertTrue(r.output, r.output.contains("Usage: PassPortIntegrationConfigurator"));
		// -ss with no argument after it.
		r = MainRunner.run(bin(), MAIN, "-ss");
		assertEquals(1, r.exitCode);
		assertTrue(r.output, r.output.contains("No value for option: -ss"));
		// the shared secret is only written encrypted, under the installation's transform key
		r = MainRunner.run(bin(), MAIN, "-ss", "s3cret");
		assertEquals(1, r.exitCode);
		assertTrue(r.output, r.output.contains("Unable to encrypt shared secret: The shared key, system property tools.transform.key, is not set"));
	}
}
