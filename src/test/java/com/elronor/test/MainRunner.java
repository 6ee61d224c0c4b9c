package com.elronor.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a program's main class in its own JVM with the flags of bin/start.sh, in a given directory. */
public final class MainRunner {

	/** The exit status and what the program printed (standard output and error together). */
	public final int exitCode;
	public final String output;

	private MainRunner(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	public static MainRunner run(File dir, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.utils=ALL-UNNAMED",
				"--add-exports", "java.xml.crypto/org.jcp.xml.dsig.internal.dom=ALL-UNNAMED",
				"--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
				"--add-exports", "java.base/sun.security.rsa=ALL-UNNAMED",
				"--add-exports", "jdk.crypto.ec/sun.security.ec=ALL-UNNAMED",
				"--add-exports", "java.base/sun.security.ssl=ALL-UNNAMED",
				"--add-exports", "java.base/com.sun.crypto.provider=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		p.getOutputStream().close();
		byte[] out = p.getInputStream().readAllBytes();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError(mainClass + " did not end: " + new String(out, StandardCharsets.UTF_8));
		}
		return new MainRunner(p.exitValue(), new String(out, StandardCharsets.UTF_8));
	}
}
