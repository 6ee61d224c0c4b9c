/*
 * Runs the CPA schema validator's main class through MainRunner in offline mode over two files: a
 * copy of the bundled CPA, and a copy with its Status removed and its default MSH channel pointing
 * at a channel that does not exist. The exit code must be zero even though one CPA fails. The
 * output is split at each "Processing CPA " marker and must hold one section per file, in the
 * order given: success for the first, and an error naming both faults for the second.
 */
package com.elronor.webservices.collaboration.profiles.cppa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.test.GeneratedConf;
import com.elronor.test.MainRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** "ebxmlCpaValidator -offline" checks CPAs against the schemas in conf/ebXML/schemas. */
public class CPPAXMLSchemaValidatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void acceptsAValidCpaAndRefusesABrokenOne() throws Exception {
		String cpa = new String(Files.readAllBytes(Paths.get(getClass().getResource("/ebxml/cpa.xml").toURI())), StandardCharsets.UTF_8);
		File good = write("good.xml", cpa);
		// no Status, and a channel reference that names no delivery channel
		File broken = write("broken.xml", cpa.replace("<tp:Status tp:value=\"agreed\"/>", "")
				.replace("tp:defaultMshChannelId=\"channelB\"", "tp:defaultMshChannelId=\"channelC\""));

		MainRunner r = MainRunner.run(GeneratedConf.bin(), CPPAXMLSchemaValidator.class.getName(), "-offline", "-cpa",
				good.toURI().toString(), broken.toURI().toString());
		assertEquals(r.output, 0, r.exitCode);
		assertFalse(r.output, r.output.contains("Error creating XML Schema validator"));
		// Three parts means whatever text comes before the first marker plus one section per CPA;
		// parts[0] is that leading text and is not checked.
		String[] parts = r.output.split("Processing CPA ");
		assertEquals(r.output, 3, parts.length);
		assertTrue(parts[1], parts[1].startsWith(good.toURI().toString()) && parts[1].contains("Successfully validated CPA."));
		assertTrue(parts[2], parts[2].contains("Error validating CPA " + broken.toURI()));
		assertTrue(parts[2], parts[2].contains("Status") && parts[2].contains("channelC"));
	}

	private File write(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
