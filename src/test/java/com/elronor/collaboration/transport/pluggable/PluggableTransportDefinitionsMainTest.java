package com.elronor.collaboration.transport.pluggable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;

/**
 * Run from the installation's bin folder, the listing finds pluggabletransports.xml
 * through the file registry and reads it: the two in-tree pluggable client transports.
 */
public class PluggableTransportDefinitionsMainTest {

	@Test
	public void listsTheInstalledDefinitions() throws Exception {
		File bin = new File(InstallConf.conf().getParentFile(), "bin");
		bin.mkdirs();
		MainRunner run = MainRunner.run(bin, PluggableTransportDefinitions.class.getName());
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("Found 2 pluggable transport definitions in pluggabletransports.xml:"));
	}
}
