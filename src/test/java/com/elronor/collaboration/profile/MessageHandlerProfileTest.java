/*
 * Checks a round trip through the shared ActionManager singleton: a tree holding one reject action
 * is installed, exported to an element, replaced by an empty tree, then imported back. The test
 * passes when exactly one node with the original reason reappears under CustomActionNodes.
 */
package com.elronor.collaboration.profile;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.actions.RejectMessageAction;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import org.dom4j.Element;
import org.junit.After;
import org.junit.Test;

/**
 * A message processing action that ExportMessageHandler writes into a community
 * profile comes back through ImportMessageHandler, which reads its operation attribute.
 */
public class MessageHandlerProfileTest {

	/**
	 * Builds root with a CustomActionNodes child and optionally one action beneath it; a null
	 * action yields an empty group for the import to fill.
	 */
	private static ActionNode tree(ActionNode action) {
		ActionNode root = new ActionNode("root");
		ActionNode custom = new ActionNode("CustomActionNodes");
		root.addChildNode(custom);
		if (action != null) custom.addChildNode(action);
		return root;
	}

	@After
	public void resetTree() {
		// ActionManager holds its tree in a singleton, so resetting after each test keeps this
		// tree out of other tests.
		ActionManager.resetInstance();
	}

	@Test
	public void anExportedRejectActionIsImportedAgain() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		ActionNode reject = new ActionNode("reject1");
		reject.addAction(new RejectMessageAction("bad sender"));
		ActionManager.getInstance().setNewActionTree(tree(reject), false);
		Element handler = new ExportMessageHandler(new ProfileIoUtil(new ImportExportDetails(), false)).getMessageHandler();

		// Emptying the tree before importing ensures the node found afterwards can only come from
		// the exported element.
		ActionManager.getInstance().setNewActionTree(tree(null), false);
		new ImportMessageHandler().importMessageHandler(handler, new ImportExportDetails(), ImportMode.REPLACE);

		DecisionNode[] imported = ActionManager.getInstance().getActionTree().findFirstNode("CustomActionNodes").getChildNodes();
		assertEquals(1, imported.length);
		assertEquals("bad sender", ((RejectMessageAction) ((ActionNode) imported[0]).getAction(0)).getReason());
	}
}
