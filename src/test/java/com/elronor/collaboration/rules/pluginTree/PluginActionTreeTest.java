/*
 * Writes a plug-in action tree into pluginActionTree.xml in the install's conf folder. It then
 * grafts that tree onto a root with a CustomMetadataNodes child and runs X12 messages through the
 * root. A message carrying the X12 content type and document type 855 gets the plug-in's document
 * type name and a PoNumber read by XPath. A message with no content type comes back as one context
 * with no document type.
 */
package com.elronor.collaboration.rules.pluginTree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The plug-in sub-tree of the action tree: a plug-in tree written into the install's
 * pluginActionTree.xml, found through the file registry, identifies an X12 payload. The EDI
 * parser that sets the document type asks the licence, so the message carries it already.
 */
public class PluginActionTreeTest {

	/**
	 * A single IdentifyEdiPayloadsAction for 855 documents: it names them PO Ack and copies the
	 * value found at //BAK03 into PoNumber.
	 */
	private static final String TREE = "<PluginActionTree><ActionNode name=\"Identify\">"
			+ "<Action class=\"com.elronor.collaboration.rules.actions.IdentifyEdiPayloadsAction\">"
			+ "<Parameter name=\"ediDocumentType\" value=\"855\"/><Parameter name=\"identityXpath\" value=\"//BAK\"/>"
			+ "<Parameter name=\"documentTypeName\" value=\"PO Ack\"/><Parameter name=\"attributeXpaths\" type=\"map\">"
			+ "<Entry name=\"PoNumber\" value=\"//BAK03\"/></Parameter></Action></ActionNode></PluginActionTree>";

	/**
	 * An interchange with one 855 transaction set. Its BAK segment has PO123 as its third element,
	 * which //BAK03 should yield.
	 */
	private static final String X12 = "ISA*00*          *00*          *ZZ*SENDERX        *ZZ*RECEIVERY      "
			+ "*230101*1200*U*00401*000000001*0*P*>~GS*PR*SENDERX*RECEIVERY*20230101*1200*1*X*004010~ST*855*0001~"
			+ "BAK*00*AD*PO123*20230101~SE*3*0001~GE*1*1~IEA*1*000000001~";

	private static ActionNode installedTree() throws Exception {
		File conf = InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// Written after InstallConf.conf() prepares the install and before addPluginActionTree,
		// which finds the file through the file registry.
		Files.write(new File(conf, "pluginActionTree.xml").toPath(), TREE.getBytes(StandardCharsets.UTF_8));
		ActionNode root = new ActionNode("root");
		// A CustomMetadataNodes child is added before the graft. The assertTrue below stops a test
		// at setup when the graft fails, rather than later in its assertions.
		root.addChildNode(new ActionNode("CustomMetadataNodes"));
		assertTrue(PluginActionTree.addPluginActionTree(root));
		return root;
	}

	@Test
	public void theInstallsPluginTreeIdentifiesAnEdiPayload() throws Exception {
		ActionNode root = installedTree();

		Message message = new Message(null);
		message.setContent(new VirtualData(X12.getBytes(StandardCharsets.US_ASCII)));
		message.setMetadata("ContentMimeType", "application/EDI-X12");
		// The document type is set here already, since the EDI parser that would set it asks the
		// licence.
		message.setMetadata("ediint.DocumentType", "855");
		root.executeActions(new MessageContext(message));
		assertEquals("PO Ack", message.getMetadata("DocumentType"));
		assertEquals("PO123", message.getMetadata("PoNumber"));
	}

	@Test
	public void aMessageWithoutContentTypePassesThroughUnidentified() throws Exception {
		ActionNode root = installedTree();

		Message message = new Message(null);
		message.setContent(new VirtualData(X12.getBytes(StandardCharsets.US_ASCII)));
		// A single returned context and a null DocumentType show the message went through without
		// being identified.
		assertEquals(1, root.executeActions(new MessageContext(message)).length);
		assertNull(message.getMetadata("DocumentType"));
	}
}
