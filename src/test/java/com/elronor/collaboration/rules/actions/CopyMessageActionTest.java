package com.elronor.collaboration.rules.actions;

import static org.junit.Assert.assertArrayEquals;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import org.junit.Test;

/**
 * A copy action as constructed, one copy and no per-copy metadata, hands on the original message.
 */
public class CopyMessageActionTest {

	@Test
	public void oneCopyWithoutPerCopyMetadataReturnsTheOriginal() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		MessageContext context = new MessageContext(new Message(null));
		assertArrayEquals(new MessageContext[] { context }, new CopyMessageAction().doAction(context));
	}
}
