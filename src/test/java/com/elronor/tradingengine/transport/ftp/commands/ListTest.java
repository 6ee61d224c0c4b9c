package com.elronor.tradingengine.transport.ftp.commands;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.elronor.test.InstallConf;

/**
 * The LIST reply of a UNIX and of a Windows FTP server is split into file and directory
 * names with the installation's listServerPatterns.properties, found through the file registry;
 * the summary line and the "." and ".." entries are dropped.
 */
public class ListTest {

	@Test
	public void splitsUnixAndWindowsListingsIntoFilesAndDirectories() throws Exception {
		InstallConf.conf();
		String[] listing = {
				"total 12",
				"drwxr-xr-x   2 ftp      ftp          4096 Jan  5 09:30 .",
				"drwxr-xr-x   3 ftp      ftp          4096 Jan  5 09:30 ..",
				"-rw-r--r--   1 ftp      ftp          1234 Jan 15 10:15 order 1.x12",
				"-rw-r--r--+  1 partner  users          15 Mar  2  2023 invoice.edi",
				"drwxr-xr-x   2 ftp      ftp          4096 Dec 31  2022 archive",
				"01-15-21  10:15AM       <DIR>          sub dir",
				"01-15-21  10:16PM                 2048 report.csv",
				"01-15-2021  09:00       <DIR>          .",
		};
		java.util.List<String> files = new ArrayList<String>();
		java.util.List<String> dirs = new ArrayList<String>();
		for (String line : listing) {
			List.parseLine(line, files, dirs);
		}
		assertEquals(Arrays.asList("order 1.x12", "invoice.edi", "report.csv"), files);
		assertEquals(Arrays.asList("archive", "sub dir"), dirs);
	}
}
