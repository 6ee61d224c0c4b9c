/*
 * Copies the build's X.400 master archive into the install conf, joins the cluster as node te1,
 * and stores X.420 subsystem settings whose name is unique to this run and whose four ports are
 * all free. The subsystemRuns helper then checks in order that init deploys the subsystem, that
 * start makes the user agent accept connections, and that stop frees its port again. The deployed
 * folder is deleted in a finally block, and the node leaves the cluster after each test.
 */
package com.elronor.tradingengine.transport.x400.management;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.transport.x400.OSITP;
import com.elronor.collaboration.transport.x400.X400SubsystemSettings;
import com.elronor.collaboration.transport.x400.X420SubsystemSettings;
import com.elronor.collaboration.transport.x400.X420UserAgent;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;

/**
 * A local X.420 subsystem is deployed from the install's master archive into the common
 * folder, started through its x400_servers script, whose user agent then takes connections on
 * its port, and stopped the same way.
 */
public class X400SubsystemTest {

	/**
	 * The system assigns an unused port to the socket, and the socket closes on return so that the
	 * subsystem can bind that port.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A completed TCP connect means something accepts on the port. Any exception, such as a
	 * refused connection, gives false.
	 */
	private static boolean listens(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Disconnecting here means the check on the local node id in the next test connects again.
	 */
	@After
	public void leaveTheCluster() {
		MembershipManager.getInstance().disconnect();
	}

	@Test
	public void subsystemStartsAndStopsThroughItsScript() throws Exception {
		File conf = InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// the build's archive, as the install's conf holds it
		Files.copy(new File("target/masterSubsystem_x400.zip").toPath(), new File(conf, "masterSubsystem_x400.zip").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		X400SubsystemSettings settings = X420SubsystemSettings.getInstance();
		// The nanoTime suffix gives each run its own deploy folder under subsystems/X400, so
		// deleting it cannot touch another run's folder.
		settings.setName("LOCAL" + System.nanoTime());
		// The starter, RFC 1006, OSITP and user agent ports are each taken from freePort.
		settings.setSysStarterPort(freePort());
		OSITP ositp = new OSITP();
		ositp.setRfc1006Port(freePort());
		ositp.setOsitpPort(freePort());
		settings.setOsitp(ositp);
		X420UserAgent userAgent = new X420UserAgent();
		int uaPort = freePort();
		userAgent.setPort(uaPort);
		userAgent.setPassword("secret");
		((X420SubsystemSettings) settings).setUserAgent(userAgent);
		// stored, as the server reads the subsystems it starts
		settings.getId();
		settings.persist();

		ManagedX400Subsystem subsystem = new ManagedX400Subsystem();
		// This is where init is expected to deploy the subsystem, under the registry's commonPath
		// folder.
		File deployed = new File(FileRegistry.getInstance().getFile("commonPath"), "subsystems/X400/" + settings.getName());
		try {
			subsystemRuns(subsystem, settings, deployed, uaPort);
		} finally {
			FileUtil.delete(deployed);
		}
	}

	private static void subsystemRuns(ManagedX400Subsystem subsystem, X400SubsystemSettings settings, File deployed, int uaPort)
			throws Exception {
		// init must both deploy an executable x400_servers script and write a tpConfig file that
		// ends with X25GW_PRESENT = 0 and RFC1006_PRESENT = 1. On failure, the assertion message
		// shows the file's content.
		assertTrue(subsystem.init(settings));
		assertTrue(new File(deployed, "x400_servers").canExecute());
		String tpConfig = new String(Files.readAllBytes(new File(deployed, "config/x400/tpConfig").toPath()));
		assertTrue(tpConfig, tpConfig.startsWith("# The transport provider") && tpConfig.endsWith("X25GW_PRESENT = 0\nRFC1006_PRESENT = 1\n"));
		assertTrue(subsystem.start());
		try {
			assertTrue(listens(uaPort));
		} finally {
			// The stop is asserted in a finally block, so the subsystem is stopped even if the
			// listening check fails.
			assertTrue(subsystem.stop());
		}
		// The half-second pause gives the stopped user agent time to release its port before the
		// check that it no longer accepts.
		Thread.sleep(500);
		assertFalse(listens(uaPort));
	}
}
