package com.elronor.custom.inlineprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.inlineprocessing.InlineProcessor;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.ActionException;
import com.elronor.collaboration.rules.actions.InlineProcessingAction;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * An inline processor plug-in named in the action tree by its class is run by the
 * InlineProcessingAction on the message it handles (the shipped SetCi4StyleMessageId sets the
 * EDIINT message id that the AS2 sender takes), and a named class that is no MessageProcessor
 * fails the action.
 */
public class InlineProcessorPluginTest {

	@Test
	public void theActionRunsTheNamedPlugInOnTheMessage() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		Message message = new Message(new VirtualData("UNB+UNOA:1".getBytes(StandardCharsets.US_ASCII)));
		message.setMetadata("SenderRoutingId", "AS2A");
		message.setMetadata("EdiControlId", "000123");
		new InlineProcessingAction(new InlineProcessor(SetCi4StyleMessageId.class.getName(), null, "CI4 ids"))
				.execute(new MessageContext(message));
		String id = message.getMetadata("ediint.MessageIdOverride");
		assertTrue(id, id.matches("<#AS2A#000123#a[^@]*AS2A#@[^>]*>"));

		try {
			new InlineProcessingAction(new InlineProcessor(String.class.getName(), null, "not a plug-in"))
					.execute(new MessageContext(message));
			fail("a class that is no MessageProcessor was run");
		} catch (ActionException e) {
			assertEquals("java.lang.String does not implement com.elronor.api.inlineprocessing.MessageProcessor", e.getCause().getMessage());
		}
	}
}
