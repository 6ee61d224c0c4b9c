/*
 * Removes five named nodes from the shared action tree as a Collaboration upgrade step. The tree
 * is checked out with getActionTreeForUpdate and each node is looked up by name and detached. On
 * success the whole tree is handed back through updateActionTree. If any removal throws, the tree
 * is returned with releaseActionTree instead and the exception is passed on.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class RemoveActionNodes extends ComponentUpgradeItem {
    private static final Logger logger = Logger.getLogger(RemoveActionNodes.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion() {
        return "5.12.0.0.3.47290";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    /**
     * Removes some Action Tree nodes.
     *
     * {@inheritDoc}
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection)
            throws Exception {
        logger.info("Removing Action Tree nodes");
        // The tree taken here must be given back exactly once: through releaseActionTree when a
        // removal fails, or through updateActionTree when all of them succeed.
        ActionNode actionTree = ActionManager.getInstance().getActionTreeForUpdate();
        try {
            //remove nodes
            removeNode(actionTree, "Oftp2MdnEater");
            removeNode(actionTree, "Oftp1_3MdnEater");
            removeNode(actionTree, "PesitMdnEater");
            removeNode(actionTree, "SendMessageToB2BiConnector");
            removeNode(actionTree, "MessagePurge");
        }
        catch (Exception e) {
            ActionManager.getInstance().releaseActionTree(actionTree);
            logger.error("Error removing Action Tree nodes! " + e.getMessage());
            throw e;
        }

        ActionManager.getInstance().updateActionTree(actionTree);
        logger.info("Successfully completed removal of Action Tree nodes.");
    }

    /**
     * Only the first node matching the name is removed. A missing node is logged rather than
     * treated as an error, so running this step on a tree that is already cleaned only writes log
     * lines.
     */
    private void removeNode(ActionNode actionTree, String nodeName) throws Exception {
        ActionNode node = (ActionNode) actionTree.findFirstNode(nodeName);
        if (node != null) {
            node.removeSelf();
            logger.info("Removed " + nodeName + " node from the Action Tree.");
        }
        else {
            logger.info(nodeName + " node not found in Action Tree.");
        }
    }
}
