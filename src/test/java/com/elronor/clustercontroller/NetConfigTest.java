/*
 * Runs NetConfig in a separate JVM on the test's class path, with a temporary working directory
 * and standard input fed from a file. It then inspects the exit status, the captured output and
 * the m1_environment script that NetConfig writes. The last test writes names for the real host,
 * copies install/bin/start.sh beside them and runs it with a java on PATH that only echoes its
 * arguments, to see the node's command line.
 */
package com.elronor.clustercontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NetConfig with its answers piped in: each prompt reads the next line, and the program ends at the
 * end of the input instead of asking again for ever.
 */
public class NetConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int run(String input) throws Exception {
		File in = tmp.newFile();
		Files.write(in.toPath(), input.getBytes(StandardCharsets.US_ASCII));
		// Standard output and error both go to out.txt, whose text serves as the message of each
		// assertEquals. The machine name m1 gives the m1_environment file read by the tests.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), NetConfig.class.getName(), "m1").directory(tmp.getRoot())
				.redirectInput(in).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.txt")).start();
		// The 60-second limit turns a program that keeps prompting after its input runs out into
		// an assertion error instead of a hung build.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("netConfig did not end at the end of its input");
		}
		return p.exitValue();
	}

	private String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void pipedAnswersGoToThePromptsInTurn() throws Exception {
		// Three lines answer the short name, long name and network name prompts in that order.
		int status = run("shorty\nlong.example.com\nnet1\n");
		assertEquals(file("out.txt"), 0, status);
		String script = file("m1_environment");
		assertTrue(script, script.contains("CYC_SHORT_NETWORK_NAME=shorty"));
		assertTrue(script, script.contains("CYC_LONG_NETWORK_NAME=long.example.com"));
		assertTrue(script, script.contains("CYC_NETWORK_NAME=net1"));
	}

	@Test
	public void endsAtTheEndOfItsInput() throws Exception {
		// The long name has no domain, and the question whether to keep it gets no answer.
		int status = run("shorty\nlong\n");
		// Exit status 1, an end-of-input message and no environment file together show that the
		// run stopped before writing anything.
		assertEquals(file("out.txt"), 1, status);
		assertTrue(file("out.txt"), file("out.txt").contains("end of input"));
		assertFalse(new File(tmp.getRoot(), "m1_environment").exists());
	}

	/** The names written for this machine reach the node that bin/start.sh starts (a stand-in java prints its arguments). */
	@Test
	public void theStartScriptHandsTheWrittenNamesToTheNode() throws Exception {
		File bin = tmp.newFolder("bin");
		File java = new File(tmp.newFolder("fake"), "java");
		// A shell script named java that prints its arguments. Its folder goes first on PATH
		// below, so start.sh launches it and the output is the node's command line.
		Files.write(java.toPath(), "#!/bin/sh\necho \"$@\"\n".getBytes(StandardCharsets.US_ASCII));
		assertTrue(java.setExecutable(true));
		Files.copy(new File(System.getProperty("basedir", "."), "install/bin/start.sh").toPath(), new File(bin, "start.sh").toPath());
		// NetConfig gets the host name reported by uname -n and is run in bin. The environment
		// file it writes is therefore named for this machine and lies beside the copied start.sh.
		String machine = new String(new ProcessBuilder("uname", "-n").start().getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), NetConfig.class.getName(), machine, "shorty", "long.example.com", "net1")
				.directory(bin).redirectErrorStream(true).start().waitFor());
		ProcessBuilder start = new ProcessBuilder("sh", new File(bin, "start.sh").getPath(), "TE", "te1").redirectErrorStream(true);
		start.environment().put("PATH", java.getParent() + File.pathSeparator + System.getenv("PATH"));
		String args = new String(start.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The trailing space in each expected string stops a longer value, such as shorty2, from
		// passing as a prefix match.
		assertTrue(args, args.contains("-Ddalrolia.network.machineName=" + machine + " "));
		assertTrue(args, args.contains("-Ddalrolia.network.shortName=shorty -Ddalrolia.network.longName=long.example.com -Ddalrolia.network.name=net1 "));
	}
}
