package com.elronor.tradingengine.transport.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.test.MainRunner;

/**
 * The listing timer writes its batches and lists the
 * folder after each; a file is only listed once a second listing has seen it unchanged.
 */
public class FileSystemClientPerformanceTesterTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void listsOnlyFilesSeenUnchangedByAnEarlierListing() throws Exception {
		// the installation's layout: run from bin, with the file registry and tuning file in ../conf
		File bin = dir.newFolder("bin");
		File conf = dir.newFolder("conf");
		Files.write(new File(conf, "filereg.xml").toPath(), ("<Files basedir=\"../conf\">"
				+ "<File name=\"tuning.properties\" path=\"tuning.properties\"/></Files>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(conf, "tuning.properties").toPath(), new byte[0]);
		File data = new File(dir.getRoot(), "data");

		MainRunner run = MainRunner.run(bin, FileSystemClientPerformanceTester.class.getName(), data.getPath(), "3", "2");
		assertEquals(run.output, 0, run.exitCode);
		StringBuilder counts = new StringBuilder();
		Matcher m = Pattern.compile("Returned (\\d+) file names").matcher(run.output);
		while (m.find()) {
			counts.append(m.group(1)).append(' ');
		}
		assertEquals(run.output, "0 0 3 6 ", counts.toString());
		assertFalse(data.exists() && data.list().length > 0);
	}
}
