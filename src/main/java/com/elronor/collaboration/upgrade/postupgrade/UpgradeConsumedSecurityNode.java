/*
 * Rebuilds the ConsumedSecurity node of the action tree held by ActionManager. The upgrade takes
 * the tree for update and removes the first existing ConsumedSecurity node, if one is found. It
 * then adds a fresh node holding a ConsumedMessageSecurityAction directly after the
 * EmailRequestEater node and hands the tree back through updateActionTree. On any failure the tree
 * is released instead and the exception is rethrown.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.actions.ConsumedMessageSecurityAction;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/*
 * Replaces the ConsumedSecurity node on the Action Tree with a new one
 * placed after the EmailRequestEater node.
 */
public class UpgradeConsumedSecurityNode extends PostUpgradeItem {
	private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.postupgrade.UpgradeConsumedSecurityNode");
	
	public String getVersion() {
		return "5.11.2.0.1.42146";
	}

	public String getSchemaName() {
		return "Collaboration";
	}
	
	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
		logger.info("Upgrading ConsumedSecurity node on the Action Tree.");
		// The tree obtained for update must end in either updateActionTree or releaseActionTree.
		// The try block makes sure one of the two is called.
		ActionNode tree = ActionManager.getInstance().getActionTreeForUpdate();
		try {
			// Only the first node with this name is removed. A new node is added below whether or
			// not an old one existed.
			ActionNode currentConsumedSecurityNode = (ActionNode) tree.findFirstNode("ConsumedSecurity");
			if (currentConsumedSecurityNode != null) {
				currentConsumedSecurityNode.removeSelf();
				logger.info("Removed ConsumedSecurity node from the Action Tree.");
			}
			else{
				logger.info("ConsumedSecurity node not found in Action Tree.");
			}
			createConsumedSecurityNode(tree);
			ActionManager.getInstance().updateActionTree(tree);
		}
		catch (Exception e) {
			// This also runs if updateActionTree itself throws, so the tree is not left held after
			// a failure.
			ActionManager.getInstance().releaseActionTree(tree);
			logger.error("Failed to upgrade ConsumedSecurity node on the Action Tree.", e);
			throw e;
		}
		logger.info("Completed upgrade of ConsumedSecurity node on the Action Tree.");
	}
	
	/**
	 * Builds a node with a single ConsumedMessageSecurityAction and inserts it after the child
	 * named EmailRequestEater.
	 */
	private void createConsumedSecurityNode(ActionNode tree){
		ActionNode consumedSecurityNode = new ActionNode("ConsumedSecurity");
		consumedSecurityNode.addAction(new ConsumedMessageSecurityAction());
		
		tree.addChildNodeAfter("EmailRequestEater", consumedSecurityNode);	
		logger.info("Added new ConsumedSecurity node to the Action Tree.");
	}

}
