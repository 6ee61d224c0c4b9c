/*
 * Starts single core starters by finding them in ServiceStarterItem's table and instantiating them
 * by reflection, after this JVM joins the membership manager under a node name. One test checks
 * that GUIDs begin with the node name and that the virtual data directory sits in the node's
 * folder. The other routes events to a log file and checks that a TE node's start and stop are
 * logged but the control node is not. The teardown disconnects membership and resets the event
 * singletons, so each test starts fresh.
 */
package com.elronor.clustercontroller.controlnode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarterItem;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.events2.event.Event;
import com.elronor.events2.router.EventRouterBuilder;
import com.elronor.test.InstallConf;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * Core starters that need no database, taken from the node's starter table and
 * started as Node.startCoreServices starts them.
 */
public class NodeStartersTest {

	@After
	public void tearDown() {
		// Membership and all three event singletons are process-wide, so without this reset one
		// test's node, router or configuration would carry into the next.
		MembershipManager.getInstance().disconnect();
		EventManager.resetInstance();
		EventConfiguration.resetInstance();
		EventRouterBuilder.resetRouters();
	}

	/** Starts the table's starter of that class name under a TE licence, as the node does. */
	private static void start(String simpleName) throws Exception {
		// Each entry gives its starter name under a TE licence; null names are skipped. The
		// leading dot in the match keeps a class whose simple name merely ends the same way from
		// being taken. The first match is built with its no-argument constructor and started.
		for (ServiceStarterItem item : ServiceStarterItem.getServiceStarterItems()) {
			String name = item.getStarterName(true, false);
			if (name != null && name.endsWith("." + simpleName)) {
				((ServiceStarter) Class.forName(name).getConstructor((Class[]) null).newInstance((Object[]) null)).start();
				return;
			}
		}
		throw new AssertionError(simpleName + " is not in the starter table");
	}

	@Test
	public void initializersNameGuidsAfterTheNodeAndMakeItsVirtualDataDirectory() throws Exception {
		InstallConf.conf();
		// Connecting as te_1 before the starters run gives them the node name that both assertions
		// below expect, as the GUID prefix and as a folder in the temp path.
		MembershipManager.getInstance().connect("te_1", "TE");
		start("GuidGeneratorStarter");
		start("VirtualDataStarter");
		assertTrue(GUIDGenerator.getInstance().getGUID().startsWith("te_1"));
		File temp = VirtualData.getLocalTempDir();
		assertNotNull(temp);
		assertTrue(temp.getPath(), temp.isDirectory() && temp.getPath().endsWith("te_1" + File.separator + "VirtualData"));
		// the node's folder in the shared temp directory goes with the test
		com.elronor.util.file.FileUtil.delete(temp.getParentFile());
	}

	@Test
	public void nodeStatusChangesArePublishedAsEvents() throws Exception {
		File conf = InstallConf.conf();
		File log = new File(conf.getParentFile(), "logs/nodes_status.log");
		// The router writes to a file named from %nodeName%, in a logs folder beside the install's
		// conf directory.
		EventConfiguration.getInstance().load("<EventSystem><EventRouters><EventRouter id='nodes' "
				+ "class='com.elronor.events2.router.LogFileRouter'><Parameters file='" + log.getParent()
				+ "/%nodeName%_status.log'/></EventRouter></EventRouters></EventSystem>");
		EventManager.getInstance().start();
		// The control node connects before the publisher starts, and no cn1 line is expected. te_2
		// connects afterwards and goes through Started then Stopped, which should yield the
		// startup and shutdown events.
		MembershipManager.getInstance().connect("cn1", "CN");
		start("NodeInformationEventPublisherStarter");
		NodeId te = MembershipManager.getInstance().connect("te_2", "TE");
		MembershipManager.getInstance().setState(te, State.Started);
		MembershipManager.getInstance().setState(te, State.Stopped);
		// The event manager is stopped before the file is read. The file name is built from
		// Event.getLocalNode(), the value that replaces %nodeName%.
		EventManager.getInstance().stop();
		File written = new File(log.getParent(), Event.getLocalNode() + "_status.log");
		String text = new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Administration.System.Node.StartupCompleted DetailMessage(te_2)"));
		assertTrue(text, text.contains("Administration.System.Node.ShutdownCompleted DetailMessage(te_2)"));
		assertFalse(text, text.contains("cn1"));
	}
}
