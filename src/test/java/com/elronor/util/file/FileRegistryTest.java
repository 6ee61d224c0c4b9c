/*
 * Checks the FileRegistry singleton as loaded from a filereg.xml. Relative paths are joined to the
 * basedir, the later of two entries with one name wins, and an unknown name gives null. A file on
 * the classpath is found in a folder whose name holds a space. A registry with no entries, or with
 * an entry that has no path, throws InitializationException. All tests share one instance, so it
 * is reset after each test and again before each initialize.
 */
package com.elronor.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file registry behind the command-line tools: how filereg.xml is read and checked. */
public class FileRegistryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void install() throws Exception {
		// cyclone.confDir is read once, when the registry class loads: set it first, as later tests expect
		com.elronor.test.InstallConf.conf();
	}

	@After
	public void reset() {
		// Drops the singleton so that the next test starts uninitialized; without this, one test's
		// registry would carry over into the next.
		FileRegistry.resetInstance();
	}

	private File filereg(String body) throws Exception {
		// newFile refuses a name that already exists, so each test writes at most one registry
		// file.
		File f = tmp.newFile("filereg.xml");
		Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void relativePathsJoinTheBasedirAndTheLastDuplicateWins() throws Exception {
		FileRegistry.resetInstance();
		FileRegistry.getInstance().initialize(filereg("<Files basedir=\"/opt/app\"><File name=\"keys\" path=\"conf/keys\"/>"
				+ "<File name=\"temp\" path=\"/var/t1\"/><File name=\"temp\" path=\"/var/t2\"/></Files>"), false);
		// conf/keys has no leading slash, so it is resolved under /opt/app.
		assertEquals(new File("/opt/app/conf/keys"), FileRegistry.getInstance().getFile("keys"));
		// temp appears twice; /var/t2 comes later and replaces /var/t1.
		assertEquals(new File("/var/t2"), FileRegistry.getInstance().getFile("temp"));
		// A name with no entry gives null, not an exception.
		assertEquals(null, FileRegistry.getInstance().getFile("none"));
	}

	@Test
	public void aClasspathFileInAFolderWithASpaceIsFound() throws Exception {
		File dir = tmp.newFolder("class path");
		File settings = new File(dir, "settings.txt");
		Files.write(settings.toPath(), "x".getBytes(StandardCharsets.UTF_8));
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// A new class loader over the folder becomes the thread's context loader, with the old one
		// as its parent, so settings.txt can be found as a resource whose URL escapes the space.
		Thread.currentThread().setContextClassLoader(new java.net.URLClassLoader(new java.net.URL[] {dir.toURI().toURL()}, old));
		try {
			// The expected value is the plain file path, so the space must come back unescaped.
			assertEquals(settings, FileRegistry.getInstance().getFile("settings.txt", null, true));
		} finally {
			// Restoring the loader keeps later tests on this thread from seeing the temporary
			// folder.
			Thread.currentThread().setContextClassLoader(old);
		}
	}

	@Test
	public void aRegistryWithoutFileEntriesIsRefused() throws Exception {
		FileRegistry.resetInstance();
		try {
			FileRegistry.getInstance().initialize(filereg("<Files basedir=\"/opt/app\"/>"), false);
			fail("an empty registry was accepted");
		} catch (FileRegistry.InitializationException expected) {
			// A refused load leaves the registry uninitialized.
			assertEquals(false, FileRegistry.getInstance().isInitialized());
		}
	}

	@Test
	public void anEntryWithoutPathIsRefused() throws Exception {
		FileRegistry.resetInstance();
		try {
			// The only entry has a name but no path attribute.
			FileRegistry.getInstance().initialize(filereg("<Files><File name=\"temp\"/></Files>"), false);
			fail("an entry without a path was accepted");
		} catch (FileRegistry.InitializationException expected) {
		}
	}
}
