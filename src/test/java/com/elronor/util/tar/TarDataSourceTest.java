package com.elronor.util.tar;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A tar of files handed out as a data source stream. */
public class TarDataSourceTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** Closing one data source leaves the stream of another readable to its end. */
	@Test
	public void closeLeavesOtherInstancesStreamsOpen() throws Exception {
		File file = dir.newFile("a.txt");
		Files.write(file.toPath(), "payload".getBytes());
		TarDataSource reading = new TarDataSource(file, null), closed = new TarDataSource(file, null);
		InputStream in = reading.getInputStream();
		closed.close();
		assertEquals(1, Tar.countEntries(in));
	}
}
