/*
 * Stores a template named Orders through the MetadataTemplateManager singleton and shows that a
 * second template of that name is refused with MetadataTemplateException. It then applies the
 * stored template to a message whose own metadata gives the value for a %-delimited placeholder.
 */
package com.elronor.collaboration.metadatatemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elronor.collaboration.Message;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import org.junit.Test;

/**
 * On Derby: a stored metadata template, its values expanded against the message, is applied
 * to a message; a second template of the same name is refused.
 */
public class MetadataTemplateTest {

	@Test
	public void aStoredTemplateFillsAMessagesMetadata() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		MetadataTemplate template = new MetadataTemplate("Orders");
		template.addMetadata("DocumentClass", "orders");
		// %PoNumber% is replaced by the message's PoNumber value, so 4711 gives PO-4711.
		template.addMetadata("Reference", "PO-%PoNumber%");
		MetadataTemplateManager.getInstance().addMetadataTemplate(template);
		try {
			// The duplicate has no metadata at all; the name alone is enough for it to be refused.
			MetadataTemplateManager.getInstance().addMetadataTemplate(new MetadataTemplate("Orders"));
			fail("a second template named Orders was stored");
		} catch (MetadataTemplateException expected) {
		}

		Message message = new Message(null);
		message.setMetadata("PoNumber", "4711");
		// Reference already holds old; the expanded template value replaces it and is read back
		// through getCustomData.
		message.setMetadata("Reference", "old");
		MetadataTemplateManager.getInstance().populateMessageWithMetadatas(message, "Orders");
		assertEquals("orders", message.getDocumentClass());
		assertEquals("PO-4711", message.getCustomData("Reference"));
		// The PoNumber value that the expansion read stays as it was.
		assertEquals("4711", message.getMetadata("PoNumber"));
	}
}
