package com.elronor.collaboration.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elronor.collaboration.ActionedMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.actions.AssignMetadataAction;
import com.elronor.collaboration.rules.actions.PlainTextParserAction;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * On Derby: an action tree is stored, loaded back and run on messages; a child node's
 * actions run only on the messages its selection criteria accept, and every message leaves
 * actioned. The default trees that the collaboration manager installs at start ask the licence,
 * so a tree is stored here directly.
 */
public class ActionTreeTest {

	private static Message message(String poNumber) {
		Message message = new Message(null);
		message.setMetadata("PoNumber", poNumber);
		return message;
	}

	@Test
	public void aStoredTreeRunsTheActionsOfTheNodesAMessageMatches() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		ActionNode root = new ActionNode("root");
		root.addAction(new AssignMetadataAction("Seen", "yes"));
		ActionNode big = new ActionNode("big");
		big.setSelectionCriteria(new CompareOperator(Operation.EQUALS, new MetadataOperand("PoNumber"), new ValueOperand("4711")));
		big.addAction(new AssignMetadataAction("Big", "yes"));
		root.addChildNode(big);
		ActionManager.getInstance().setNewActionTree(root, false);
		ActionManager.resetInstance();

		Message[] out = ActionManager.getInstance().executeActions(message("4711"));
		assertEquals(1, out.length);
		assertEquals("yes", out[0].getMetadata("Seen"));
		assertEquals("yes", out[0].getMetadata("Big"));
		assertEquals(ActionedMessageState.TYPE, out[0].getCurrentStateType());

		out = ActionManager.getInstance().executeActions(message("1"));
		assertEquals("yes", out[0].getMetadata("Seen"));
		assertNull(out[0].getMetadata("Big"));
	}

	/** The tree that runs messages is a copy of the stored one, and a plain-text parser keeps its line mode in it. */
	@Test
	public void aPlainTextParserInLineModeFindsALaterLine() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		ActionNode root = new ActionNode("root");
		PlainTextParserAction parser = new PlainTextParserAction("PoRef", "^REF:\\S+");
		parser.setLineMode(true);
		root.addAction(parser);
		ActionManager.getInstance().setNewActionTree(root, false);
		ActionManager.resetInstance();

		Message message = new Message(null);
		message.setContent(new VirtualData("ORDER 4711\nREF:PO-123\n".getBytes(StandardCharsets.US_ASCII)));
		ActionManager.getInstance().getActionTree().executeActions(new MessageContext(message));
		assertEquals("REF:PO-123", message.getMetadata("PoRef"));
	}
}
