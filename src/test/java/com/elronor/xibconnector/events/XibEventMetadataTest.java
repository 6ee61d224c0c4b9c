package com.elronor.xibconnector.events;

import static org.junit.Assert.assertSame;

import com.elronor.collaboration.events.MessageSnapshot;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.event.EventType;
import com.elronor.events2.metadata.MetadataProcessorDescriptors;
import com.elronor.events2.metadata.TextMetadataProcessor;
import com.elronor.events2.router.EventRouterBuilder;
import com.elronor.test.InstallConf;
import com.elronor.util.file.FileRegistry;
import com.elronor.xibconnector.events.jms.JmsOutboundEventHandler;

import org.junit.After;
import org.junit.Test;

/**
 * With install/conf/events.xml loaded as the node loads it, the "Messaging" metadata
 * processors that the Integrator event routers take by id hand the JMS event handler the message
 * snapshot of a sent message's event.
 */
public class XibEventMetadataTest {

	@After
	public void tearDown() {
		EventConfiguration.resetInstance();
		EventRouterBuilder.resetRouters();
	}

	@Test
	public void theShippedMessagingListGivesTheHandlerTheSnapshot() throws Exception {
		InstallConf.conf();
		EventConfiguration.getInstance().load(FileRegistry.getInstance().getFile("events.xml"));
		MessageSnapshot snapshot = new MessageSnapshot();
		TextMetadataProcessor processor = (TextMetadataProcessor) MetadataProcessorDescriptors.getInstance("Messaging")
				.getProcessor(EventType.Messaging_Message_MessageSent, snapshot);
		assertSame(snapshot, JmsOutboundEventHandler.getInstance().getMessageSnapshot(EventType.Messaging_Message_MessageSent, processor));
	}
}
