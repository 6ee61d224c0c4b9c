/*
 * Each test runs one utility's main through MainRunner, from a temporary working directory, and
 * checks its exit code, its output and the files it leaves behind. The installBin helper builds a
 * bin/ working directory beside a conf/filereg.xml file. Tools that resolve the temp and common
 * directories through the registry then land under that temporary install. Tar, CharacterConvert
 * and Substituter are also called directly, to check archive layout, every byte of the tables and
 * escape handling.
 */
package com.elronor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.test.MainRunner;

/** The general command-line utilities, each started as a user starts it. */
public class CommandLineToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An install layout: bin/ is the working directory and ../conf/filereg.xml names the temp and common dirs. */
	private File installBin() throws Exception {
		File home = tmp.newFolder("install");
		File bin = new File(home, "bin");
		File conf = new File(home, "conf");
		assertTrue(bin.mkdirs() && conf.mkdirs());
		// basedir is the install home, so "temp" resolves to home/work/tmp and "commonPath" to
		// home/common, the paths that later tests look for.
		Files.write(new File(conf, "filereg.xml").toPath(), ("<?xml version=\"1.0\"?>\n<Files basedir=\"" + home.getAbsolutePath()
				+ "\">\n  <File name=\"temp\" path=\"work/tmp\"/>\n  <File name=\"commonPath\" path=\"common\"/>\n</Files>\n")
				.getBytes(StandardCharsets.UTF_8));
		return bin;
	}

	@Test
	public void dirTesterWritesAndKeepsBufferedAndUnbufferedFiles() throws Exception {
		File dir = tmp.newFolder("target");
		// With -length 1, each of the buffered and unbuffered files is 1024 × 1024 = 1 048 576
		// bytes. -keep leaves both in the target folder so their first and last bytes can be
		// checked.
		MainRunner r = MainRunner.run(tmp.getRoot(), "com.elronor.util.DirTester", "-length", "1", "-keep", dir.getPath());
		assertEquals(r.output, 0, r.exitCode);
		assertEquals(1024 * 1024, new File(dir, "_DirTester_buffered.txt").length());
		assertEquals(1024 * 1024, new File(dir, "_DirTester_unbuffered.txt").length());
		byte[] all = Files.readAllBytes(new File(dir, "_DirTester_buffered.txt").toPath());
		assertEquals('.', all[all.length - 1]);
		assertEquals('x', all[0]);
	}

	@Test
	public void dirTesterDefaultsToTheRegistryTempDirAndDeletesItsFiles() throws Exception {
		File bin = installBin();
		// Without a folder argument, DirTester uses the registry temp directory plus "cyclone".
		// Without -keep, the directory is left empty.
		MainRunner r = MainRunner.run(bin, "com.elronor.util.DirTester", "-length", "0");
		assertEquals(r.output, 0, r.exitCode);
		File cyclone = new File(bin.getParentFile(), "work/tmp/cyclone");
		assertTrue(r.output, r.output.contains(cyclone.getPath()));
		assertTrue(cyclone.isDirectory());
		assertEquals(0, cyclone.list().length);
	}

	@Test
	public void dirTesterRejectsBadArguments() throws Exception {
		// Three argument errors are checked: a non-numeric length, a second positional argument
		// and a -length flag with no value. The final check shows the rejected run created no file
		// "a".
		MainRunner r = MainRunner.run(tmp.getRoot(), "com.elronor.util.DirTester", "-length", "many");
		assertTrue(r.output, r.output.contains("Bad numeric value for -length argument: many"));
		r = MainRunner.run(tmp.getRoot(), "com.elronor.util.DirTester", "a", "b");
		assertTrue(r.output, r.output.contains("Unexpected extra argument: b"));
		r = MainRunner.run(tmp.getRoot(), "com.elronor.util.DirTester", "-length");
		assertTrue(r.output, r.output.contains("Missing argument following: -length"));
		assertFalse(new File(tmp.getRoot(), "a").exists());
	}

	@Test
	public void tarArchivesListsAndExtractsATree() throws Exception {
		File root = tmp.newFolder("root");
		File in = new File(root, "data/in");
		assertTrue(in.mkdirs());
		Files.write(new File(in, "order.edi").toPath(), "UNB+UNOA:1'".getBytes(StandardCharsets.ISO_8859_1));
		File tar = new File(tmp.getRoot(), "out.tar");
		// The archive arguments are the source directory, the base directory and the output file.
		// Entry names are taken relative to the base, which gives "data/in/order.edi".
		MainRunner r = MainRunner.run(tmp.getRoot(), "com.elronor.util.tar.Tar", "archive", new File(root, "data").getPath(), root.getPath(), tar.getPath());
		assertEquals(r.output, 0, r.exitCode);
		r = MainRunner.run(tmp.getRoot(), "com.elronor.util.tar.Tar", "list", tar.getPath());
		assertTrue(r.output, r.output.contains("data/in/order.edi"));
		File dest = new File(tmp.getRoot(), "dest");
		r = MainRunner.run(tmp.getRoot(), "com.elronor.util.tar.Tar", "extract", tar.getPath(), dest.getPath());
		assertEquals(r.output, 0, r.exitCode);
		assertEquals("UNB+UNOA:1'", new String(Files.readAllBytes(new File(dest, "data/in/order.edi").toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void tarExtractsAFileWhoseLongNameIsCutAtASlash() throws Exception {
		File root = tmp.newFolder("long");
		char[] name = new char[96];
		java.util.Arrays.fill(name, 'D');
		// "in/" and 96 characters of folder name make 99, so the header's cut name (100) ends with '/'.
		File in = new File(root, "in/" + new String(name));
		assertTrue(in.mkdirs());
		Files.write(new File(in, "order.edi").toPath(), "UNB+UNOA:1'".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(root, "in/z.edi").toPath(), "UNZ+1'".getBytes(StandardCharsets.ISO_8859_1));
		java.io.ByteArrayOutputStream tar = new java.io.ByteArrayOutputStream();
		// Archives in memory and extracts the same bytes, so the test does not depend on how the
		// command line handles files.
		com.elronor.util.tar.Tar.archive(new File(root, "in"), root, tar);
		File dest = tmp.newFolder("longDest");
		com.elronor.util.tar.Tar.extract(new java.io.ByteArrayInputStream(tar.toByteArray()), dest);
		assertEquals("UNB+UNOA:1'", new String(Files.readAllBytes(new File(dest, "in/" + new String(name) + "/order.edi").toPath()), StandardCharsets.ISO_8859_1));
		// z.edi follows the long-named folder in the same parent folder, and its contents must
		// still come out intact.
		assertEquals("UNZ+1'", new String(Files.readAllBytes(new File(dest, "in/z.edi").toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void tarRefusesIncompleteCommands() throws Exception {
		// Extracting from a missing tar exits with 1 and prints only the extract usage line, not
		// the archive one.
		MainRunner r = MainRunner.run(tmp.getRoot(), "com.elronor.util.tar.Tar", "extract", new File(tmp.getRoot(), "none.tar").getPath(), "d");
		assertEquals(1, r.exitCode);
		assertTrue(r.output, r.output.contains("Tar extract <src file> <dest dir>"));
		assertFalse(r.output, r.output.contains("Tar archive"));
		// Archive needs three arguments, as in the round-trip test, so two make it exit with 1.
		r = MainRunner.run(tmp.getRoot(), "com.elronor.util.tar.Tar", "archive", "a", "b");
		assertEquals(1, r.exitCode);
	}

	@Test
	public void characterConvertRoundTripsAsciiThroughEbcdic() throws Exception {
		File in = tmp.newFile("in.txt");
		Files.write(in.toPath(), "Hello, World 123!".getBytes(StandardCharsets.US_ASCII));
		File ebc = new File(tmp.getRoot(), "out.ebc");
		MainRunner r = MainRunner.run(tmp.getRoot(), "com.elronor.util.CharacterConvert", "-a2e", in.getPath(), ebc.getPath());
		assertEquals(r.output, 0, r.exitCode);
		// The ASCII-to-EBCDIC output must match the JDK's Cp037 encoding of the same text. -e2a
		// must then give back the original ASCII.
		assertArrayEquals("Hello, World 123!".getBytes("Cp037"), Files.readAllBytes(ebc.toPath()));
		File back = new File(tmp.getRoot(), "back.txt");
		r = MainRunner.run(tmp.getRoot(), "com.elronor.util.CharacterConvert", "-e2a", ebc.getPath(), back.getPath());
		assertEquals(r.output, 0, r.exitCode);
		assertEquals("Hello, World 123!", new String(Files.readAllBytes(back.toPath()), StandardCharsets.US_ASCII));
	}

	@Test
	public void characterConvertFailsWithoutItsFiles() throws Exception {
		MainRunner r = MainRunner.run(tmp.getRoot(), "com.elronor.util.CharacterConvert", "-a2e", "in.txt");
		assertEquals(1, r.exitCode);
		assertTrue(r.output, r.output.contains("You must supply an input file and output file following -a2e"));
		// The missing input is reported by name, and no output file is created.
		r = MainRunner.run(tmp.getRoot(), "com.elronor.util.CharacterConvert", "-e2a", "missing.ebc", "out.txt");
		assertEquals(1, r.exitCode);
		assertTrue(r.output, r.output.contains("Input file not found: missing.ebc"));
		assertFalse(new File(tmp.getRoot(), "out.txt").exists());
	}

	@Test
	public void characterTablesCoverEveryByte() {
		// Every value from 0 to 255 must map to a non-negative result in both directions. 256 is
		// out of range, so asciiToEbcdic returns -1.
		for (int b = 0; b < 256; b++) {
			assertTrue("ebcdic " + b, CharacterConvert.ebcdicToAscii(b) >= 0);
			assertTrue("ascii " + b, CharacterConvert.asciiToEbcdic(b) >= 0);
		}
		assertEquals(-1, CharacterConvert.asciiToEbcdic(256));
		assertTrue(CharacterConvert.isPrintableEbcdic(0xC1));
		assertFalse(CharacterConvert.isPrintableEbcdic(0x40 - 1));
	}

	@Test
	public void systemUtilPrintsJvmAndMemory() throws Exception {
		MainRunner r = MainRunner.run(tmp.getRoot(), "com.elronor.util.SystemUtil");
		assertEquals(r.output, 0, r.exitCode);
		// The output must include the running JVM's java.version value.
		assertTrue(r.output, r.output.contains(System.getProperty("java.version")));
	}

	@Test
	public void netUtilPrintsTheMachineName() throws Exception {
		MainRunner r = MainRunner.run(tmp.getRoot(), "com.elronor.util.GINetUtil");
		assertEquals(r.output, 0, r.exitCode);
		assertTrue(r.output, r.output.contains(java.net.InetAddress.getLocalHost().getHostName()));
	}

	@Test
	public void versionInformationReadsJarsFromTheJarsDirectory() throws Exception {
		File bin = installBin();
		File jars = new File(bin.getParentFile(), "jars");
		assertTrue(jars.mkdir());
		// The jar's version.properties entry gives a component and a version but no build number,
		// which the output shows as "(unknown)".
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(jars, "haboob.jar")))) {
			jar.putNextEntry(new ZipEntry("version.properties"));
			jar.write("Component=Haboob\nVersion=6.1.2\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		MainRunner r = MainRunner.run(bin, "com.elronor.util.VersionInformation");
		assertEquals(r.output, 0, r.exitCode);
		assertTrue(r.output, r.output.contains("***** haboob.jar"));
		assertTrue(r.output, r.output.contains("Version:  6.1.2"));
		assertTrue(r.output, r.output.contains("BuildNumber:  (unknown)"));
		assertFalse(r.output, r.output.contains("txm.jar"));
	}

	@Test
	public void fileRegistryHelperPrintsTheDirectoriesUnderCommon() throws Exception {
		File bin = installBin();
		MainRunner r = MainRunner.run(bin, "com.elronor.util.file.FileRegistryHelper");
		assertEquals(r.output, 0, r.exitCode);
		// The data directory is common/data under the install, with http and backup beneath it.
		// The helper only prints these paths and does not create the data directory.
		String data = new File(new File(bin.getParentFile(), "common"), "data").getPath();
		assertTrue(r.output, r.output.contains("getDataDir=" + data));
		assertTrue(r.output, r.output.contains("getHttpDir=" + new File(data, "http").getPath()));
		assertTrue(r.output, r.output.contains("getBackupDir=" + new File(data, "backup").getPath()));
		assertFalse(new File(data).exists());
	}

	@Test
	public void tempDirectoryCreatesCycloneUnderTheRegistryTemp() throws Exception {
		File bin = installBin();
		// TempDirectory creates registry temp/cyclone, the same folder that DirTester uses by
		// default.
		MainRunner r = MainRunner.run(bin, "com.elronor.util.file.TempDirectory");
		assertEquals(r.output, 0, r.exitCode);
		File cyclone = new File(bin.getParentFile(), "work/tmp/cyclone");
		assertTrue(r.output, r.output.contains(cyclone.getPath()));
		assertTrue(cyclone.isDirectory());
	}

	@Test
	public void listTimeZonesPrintsEveryId() throws Exception {
		MainRunner r = MainRunner.run(tmp.getRoot(), "com.elronor.util.ListTimeZones");
		assertEquals(r.output, 0, r.exitCode);
		// trim drops the final line break, and the regex splits on LF or CRLF, so the number of
		// lines must equal the number of available time zone IDs.
		assertEquals(TimeZone.getAvailableIDs().length, r.output.trim().split("\r?\n").length);
		assertTrue(r.output, r.output.contains("Europe/Berlin"));
	}

	@Test
	public void substituterDemoReplacesVariablesAndEscapes() throws Exception {
		MainRunner r = MainRunner.run(tmp.getRoot(), "com.elronor.util.Substituter");
		assertEquals(r.output, 0, r.exitCode);
		assertTrue(r.output, r.output.contains("<My name is Jane Sample and my phone number is 555-0100.>"));
		assertTrue(r.output, r.output.contains("<It cost $5.>"));
		assertTrue(r.output, r.output.contains("<It cost $$5."));
		// With '%' as the marker, "%a%-%%-%unset%" becomes "1-%-": %a% gives 1, %% gives a single
		// %, and the unset variable gives nothing.
		Substituter s = new Substituter('%');
		s.set("a", "1");
		assertEquals("1-%-", s.process("%a%-%%-%unset%"));
	}

	@Test
	public void rfc2047RoundTripsJapaneseText() throws Exception {
		// The text contains a space. Splitting the output on "It works!" with limit -1 gives one
		// more piece than the number of matches, so the check below expects exactly two matches.
		MainRunner r = MainRunner.run(tmp.getRoot(), "com.elronor.util.codec.RFC2047EncodedWord", "\u65e5\u672c\u8a9e text");
		assertEquals(r.output, 0, r.exitCode);
		assertTrue(r.output, r.output.contains("It works!"));
		assertFalse(r.output, r.output.contains("Failure!"));
		// Both the Base64 and the quoted-printable words round-trip; a space must not end a word.
		assertEquals(r.output, 2, r.output.split("It works!", -1).length - 1);
	}
}
