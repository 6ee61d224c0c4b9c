package com.elronor.persistence.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.test.MainRunner;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Up to its licence call: the upgrade command takes no arguments or a user and password,
 * asks until it is answered Y or N, and ends at N before it reads any setting.
 */
public class SchemaInstallerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refusesOneArgumentAndEndsAtNo() throws Exception {
		MainRunner refused = MainRunner.run(tmp.getRoot(), SchemaInstaller.class.getName(), "dbUser");
		assertTrue(refused.output, refused.output.contains("Invalid options."));
		assertFalse(refused.output, refused.output.contains("[Y/N]"));

		MainRunner declined = MainRunner.run(tmp.getRoot(), "maybe\nn\n", new ArrayList<String>(), SchemaInstaller.class.getName());
		assertEquals(declined.output, 0, declined.exitCode);
		assertEquals(declined.output, 2, declined.output.split("\\[Y/N\\]", -1).length - 1);
		assertFalse(declined.output, declined.output.contains("Error in schema upgrade"));
	}
}
