package com.dalrolia.clusterold.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server started the way start.sh starts it runs every step before the
 * licence check (logging, file registry, system, network and version information) and, with no
 * licence file, stops there with the licence error and exit status 0.
 */
public class BootTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void startStopsAtTheLicenceCheckWithoutALicence() throws Exception {
		Path install = dir.getRoot().toPath();
		Path conf = new File(System.getProperty("basedir", "."), "install/conf").toPath();
		try (Stream<Path> files = Files.walk(conf)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = install.resolve("conf").resolve(conf.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		File bin = install.resolve("bin").toFile();
		assertTrue(bin.mkdir() && install.resolve("logs").toFile().mkdir());

		Process p = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.utils=ALL-UNNAMED",
				"--add-exports", "java.xml.crypto/org.jcp.xml.dsig.internal.dom=ALL-UNNAMED",
				"-Ddalrolia.cluster.executive.enabled=false", "-Ddalrolia.cluster.logDir=../logs",
				"-Dderby.system.home=../db", "-cp", System.getProperty("java.class.path"), Boot.class.getName()))
				.directory(bin).redirectErrorStream(true).start();
		p.getOutputStream().close();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(output, p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(output, 0, p.exitValue());
		assertTrue(output, output.contains("The license file ../conf/license.xml could not be found."));
		String log = new String(Files.readAllBytes(install.resolve("logs/server.log")), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("The license file ../conf/license.xml could not be found."));
		assertTrue(new File(install.toFile(), "classes/META-INF").isDirectory());
	}
}
