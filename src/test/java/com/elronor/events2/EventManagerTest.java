package com.elronor.events2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.test.InstallConf;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The node's event system start with install/conf/events.xml: a published event reaches its log router. */
public class EventManagerTest {

	@Test
	public void startsPublishesToTheConfiguredLogAndStops() throws Exception {
		File conf = InstallConf.conf();
		EventConfiguration.getInstance().load(FileRegistry.getInstance().getFile("events.xml"));
		EventManager.getInstance().start();
		try {
			Event.publish(EventType.Administration_System_StartupInitiated);
		} finally {
			EventManager.getInstance().stop();
		}
		// the router names the file after the node: logs/<node name>_events.log
		File[] logs = new File(conf.getParentFile(), "logs").listFiles((dir, name) -> name.endsWith("_events.log"));
		assertEquals(1, logs.length);
		String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Administration.System.StartupInitiated"));
	}
}
