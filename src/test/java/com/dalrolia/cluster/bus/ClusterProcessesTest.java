package com.dalrolia.cluster.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import com.elronor.test.InstallConf;

import org.junit.After;
import org.junit.Test;

/**
 * Across node processes: JVMs started here join one
 * cluster over the cluster bus (ClusterNodeProcess) and see each other's nodes, run each other's
 * messages, share singletons and their calls, tokens and cache commits, and take manageTrading's
 * pause and its stop and start of a node, for good or for the moment, which ends its process with
 * its events log written out.
 */
public class ClusterProcessesTest {

	private static final long WAIT = 30000L;

	private final File conf;
	private final String ports = freePorts();
	private final String cluster = "test-" + UUID.randomUUID();
	private final List<Node> nodes = new ArrayList<Node>();

	public ClusterProcessesTest() throws IOException {
		// the install's configuration, which the node processes share
		conf = InstallConf.conf();
	}

	@After
	public void tearDown() {
		for (Node node : nodes) {
			node.process.destroyForcibly();
		}
	}

	@Test(timeout = 120000)
	public void eachProcessSeesTheOthersJoinChangeStateAndDie() throws Exception {
		Node cn = launch("cn1", "CN");
		Node te = launch("te1", "TE");
		cn.await("change te1 Connected");
		te.await("change cn1 Connected");
		te.send("start");
		cn.await("change te1 Started");
		// a node of another process is moved there
		cn.send("connected te1");
		te.await("change te1 Connected", 2);
		te.send("start");
		cn.await("change te1 Started", 2);
		// a listener may wait for a token when a process dies
		cn.send("failover");
		te.process.destroyForcibly();
		cn.await("change te1 Stopped");
		cn.await("failover for te1");
	}

	@Test(timeout = 120000)
	public void twoProcessesThatEachFormedAClusterSeeEachOtherWithinSeconds() throws Exception {
		Node cn = launch("cn1", "CN");
		// one that finds no other at its start, as when both start at once, forms a cluster of its own
		String[] range = ports.split("-");
		Node te = launch("te1", "TE", (Integer.parseInt(range[0]) + 1) + "-" + range[1]);
		long start = System.currentTimeMillis();
		cn.await("change te1 Connected");
		te.await("change cn1 Connected");
		assertTrue(System.currentTimeMillis() - start < 10000L);
	}

	@Test(timeout = 120000)
	public void aMessageRunsInTheOtherProcessAndItsResponseOrFailureComesBack() throws Exception {
		Node cn = launch("cn1", "CN");
		Node te = launch("te1", "TE");
		cn.await("change te1 Connected");
		cn.send("send te1");
		assertEquals("reply te1 " + te.process.pid(), cn.await("reply "));
		cn.send("send te1 fail");
		assertEquals("failed java.lang.IllegalStateException: refused on te1 " + te.process.pid(), cn.await("failed "));
	}

	@Test(timeout = 120000)
	public void aSingletonRunsInOneProcessAndMovesWhenItDies() throws Exception {
		Node cn = launch("cn1", "CN");
		Node te = launch("te1", "TE");
		cn.await("change te1 Connected");
		for (Node node : nodes) {
			node.send("singleton");
			node.send("start");
		}
		cn.await("change te1 Started");
		te.await("change cn1 Started");
		Thread.sleep(1000L);
		Node running = cn.has("singleton started") ? cn : te;
		Node other = running == cn ? te : cn;
		assertTrue(running.has("singleton started"));
		assertTrue(!other.has("singleton started"));
		running.process.destroyForcibly();
		other.await("singleton started");
	}

	@Test(timeout = 120000)
	public void aSingletonCalledFromAProcessThatDoesNotRunItAnswersFromTheOneThatDoes() throws Exception {
		Node cn = launch("cn1", "CN");
		Node te = launch("te1", "TE");
		cn.await("change te1 Connected");
		cn.send("tracker");
		cn.send("start");
		cn.poll("running", "running true");
		cn.send("startuptime");
		String time = cn.await("startup time ");
		te.send("startuptime");
		assertEquals(time, te.await("startup time "));
	}

	@Test(timeout = 120000)
	public void aSingletonWhoseProcessIsKilledStartsOnALiveProcessEveryTime() throws Exception {
		Node cn = launch("cn1", "CN");
		cn.send("tracker");
		cn.send("start");
		cn.poll("running", "running true");
		Node te1 = launch("te1", "TE");
		Node te2 = launch("te2", "TE");
		for (Node te : new Node[] { te1, te2 }) {
			te.await("change te2 Connected");
			te.send("tracker");
			te.send("start");
		}
		te2.await("change te1 Started");
		cn.process.destroyForcibly();
		// the one that takes it over starts it, and the other's call is answered there
		for (long end = System.currentTimeMillis() + WAIT; !te1.has("running true") && !te2.has("running true")
				&& System.currentTimeMillis() < end; Thread.sleep(200L)) {
			te1.send("running");
			te2.send("running");
		}
		Node holder = te1.has("running true") ? te1 : te2;
		Node other = holder == te1 ? te2 : te1;
		holder.send("startuptime");
		other.send("startuptime");
		assertEquals(holder.await("startup time "), other.await("startup time "));
	}

	@Test(timeout = 120000)
	public void aTokenIsHeldByOneProcessAtATime() throws Exception {
		Node cn = launch("cn1", "CN");
		Node te = launch("te1", "TE");
		cn.await("change te1 Connected");
		cn.send("token purge 5000");
		cn.await("token purge");
		te.send("token purge 500");
		te.await("timeout purge");
		cn.send("return purge");
		te.send("token purge 5000");
		te.await("token purge");
		// the token of a process that dies goes to the next in line
		cn.send("token purge 20000");
		te.process.destroyForcibly();
		cn.await("token purge", 2);
		// as it does when the oldest process, which keeps the lock table, dies
		Node tx = launch("tx1", "TX");
		tx.send("token purge 20000");
		Thread.sleep(500L);
		cn.process.destroyForcibly();
		tx.await("token purge");
	}

	@Test(timeout = 120000)
	public void manageTradingPausesConsumptionOnTheTradingEngine() throws Exception {
		Node cn = launch("cn1", "CN");
		Node te = launch("te1", "TE");
		cn.await("change te1 Connected");
		te.send("pausing");
		te.send("start");
		// the pause singleton starts on the trading engine and tells it that pickups run
		te.poll("checker", "checker Disabled");
		Node tool = launch("manageTrading", "TOOL");
		tool.send("manageTrading consumption pause");
		tool.await("executed true");
		te.send("checker");
		te.await("checker Enabled");
	}

	@Test(timeout = 120000)
	public void manageTradingStopsATradingEngineInItsProcessAndStartsItInANewOne() throws Exception {
		stopAndStart("");
	}

	@Test(timeout = 120000)
	public void manageTradingStartsATradingEngineThatItStoppedForTheMomentOnly() throws Exception {
		stopAndStart(" nonPersistent");
	}

	private void stopAndStart(String mode) throws Exception {
		String name = InetAddress.getLocalHost().getHostName() + "_te";
		File events = new File(conf.getParentFile(), "logs/" + name + "_events.log");
		Node cn = launch("cn1", "CN");
		Node te = launch(name, "TE");
		te.send("events");
		te.send("start");
		cn.await("change " + name + " Started");
		Node tool = launch("manageTrading", "TOOL");
		tool.send("define TE");
		assertEquals("defined " + name, tool.await("defined "));
		tool.send("manageTrading processing stop" + mode);
		tool.await("executed true");
		// the node's process carries the stop out and ends with it, its events written out
		assertTrue(te.process.waitFor(WAIT, TimeUnit.MILLISECONDS));
		assertTrue(new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8).contains("StartupInitiated"));
		// the install copy's logs folder is shared by the tests of this JVM
		events.delete();
		tool.await("change " + name + " Stopped");
		tool.send("manageTrading processing start" + mode);
		// the node's new process meets its licence check
		tool.await("Error in license initialization");
		tool.await("executed true", 2);
	}

	@Test(timeout = 120000)
	public void aCommitReachesTheCachesOfTheOtherProcesses() throws Exception {
		Node cn = launch("cn1", "CN");
		Node te = launch("te1", "TE");
		cn.await("change te1 Connected");
		te.send("cache");
		te.await("cache");
		cn.send("cache");
		cn.await("cache");
		cn.send("commit order-1");
		te.await("commit [order-1]");
	}

	private Node launch(String name, String type) throws IOException, InterruptedException {
		return launch(name, type, ports);
	}

	private Node launch(String name, String type, String ports) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ClusterNodeProcess.class.getName(), name, type, conf.getPath(), ports, cluster);
		builder.redirectError(ProcessBuilder.Redirect.appendTo(new File("target", "cluster-processes.log")));
		Node node = new Node(builder.start());
		nodes.add(node);
		node.await("connected");
		return node;
	}

	/**
	 * The first of five ports that are free on the loopback address now, as "first-last".
	 */
	private static String freePorts() {
		for (int attempt = 0; attempt < 100; attempt++) {
			int first = ThreadLocalRandom.current().nextInt(20000, 40000);
			try {
				for (int port = first; port < first + 5; port++) {
					new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
				}
				return first + "-" + (first + 4);
			} catch (IOException e) { // taken: try another range
			}
		}
		throw new IllegalStateException("No free ports");
	}

	/** A node process, with the lines it printed. */
	private static final class Node {
		private final Process process;
		private final PrintWriter input;
		private final List<String> lines = new ArrayList<String>();

		Node(Process process) {
			this.process = process;
			this.input = new PrintWriter(process.getOutputStream(), true);
			Thread reader = new Thread(() -> {
				try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = out.readLine()) != null;) {
						synchronized (lines) {
							lines.add(line);
							lines.notifyAll();
						}
					}
				} catch (IOException e) { // the process ended
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		void send(String command) {
			input.println(command);
		}

		/**
		 * Sends the command until it prints the line.
		 */
		void poll(String command, String line) throws InterruptedException {
			for (long end = System.currentTimeMillis() + WAIT; !has(line) && System.currentTimeMillis() < end; Thread.sleep(200L)) {
				send(command);
			}
			await(line);
		}

		boolean has(String start) {
			synchronized (lines) {
				return lines.stream().anyMatch(line -> line.startsWith(start));
			}
		}

		String await(String start) throws InterruptedException {
			return await(start, 1);
		}

		/**
		 * Waits for the count-th line that begins with start, and gives it.
		 */
		String await(String start, int count) throws InterruptedException {
			long end = System.currentTimeMillis() + WAIT;
			synchronized (lines) {
				while (true) {
					int found = 0;
					for (String line : lines) {
						if (line.startsWith(start) && ++found == count) {
							return line;
						}
					}
					if (System.currentTimeMillis() > end) {
						fail("No line " + start + " (" + count + ") in " + lines);
					}
					lines.wait(500L);
				}
			}
		}
	}
}
