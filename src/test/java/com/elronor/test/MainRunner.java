package com.elronor.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
		return run(dir, "", new ArrayList<String>(), mainClass, args);
	}

	/**
	 * As run, with the input as the program's standard input and the options (such as
	 * "-Dname=value") before the main class; the output goes through a file, so that a program
	 * that never ends is stopped after 60 seconds.
	 */
	public static MainRunner run(File dir, String input, List<String> options, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.utils=ALL-UNNAMED",
				"--add-exports", "java.xml.crypto/org.jcp.xml.dsig.internal.dom=ALL-UNNAMED",
				"--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
				"--add-exports", "java.base/sun.security.rsa=ALL-UNNAMED",
				"--add-exports", "jdk.crypto.ec/sun.security.ec=ALL-UNNAMED",
				"--add-exports", "java.base/sun.security.ssl=ALL-UNNAMED",
				"--add-exports", "java.base/com.sun.crypto.provider=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path")));
		command.addAll(options);
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		File in = File.createTempFile("input", ".txt");
		File out = File.createTempFile("output", ".txt");
		try {
			Files.write(in.toPath(), input.getBytes(StandardCharsets.UTF_8));
			Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectInput(in).redirectOutput(out).start();
			boolean ended = p.waitFor(60, TimeUnit.SECONDS);
			if (!ended) p.destroyForcibly().waitFor();
			String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			if (!ended) throw new AssertionError(mainClass + " did not end: " + output);
			return new MainRunner(p.exitValue(), output);
		} finally {
			in.delete();
			out.delete();
		}
	}
}
