package com.elronor.collaboration.rules.upgrade.componentupgrade;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This upgrade will only have an effect if a node exists that has a selection criteria configured but no actions under that selection criteria.
 */
public class FromToAddressUpgrade extends ComponentUpgradeItem

{
    private static final Logger logger = Logger.getLogger(FromToAddressUpgrade.class);

    public String getVersion() {
        return "5.11.0.0.0.5611";
    }

    public String getSchemaName() {
        return "Collaboration";
    }

    /**
     * If there is an action node at the selection criteria node that defines a sender routing or a receiver routing
     * action but that action node does not contain any subactions then clear out the selection criteria.
     * @param entityManager an entity manager
     * @param connection a connection
     * @throws Exception
     */
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        // The action tree is checked out for update, so every path must end in updateActionTree or
        // releaseActionTree.
        ActionNode tree = ActionManager.getInstance().getActionTreeForUpdate();

        try {
            Collection<ExchangePoint> eps = ExchangePointManager.getInstance().getExchangePoints();
            Collection<ExchangePoint> localEps = new ArrayList<ExchangePoint>();
            // Only exchange points with a non-null owning party that is local are considered.
            for(ExchangePoint ep : eps) {
                Party party = ep.getOwningParty();
                if(party != null && ep.getOwningParty().isLocal()) {
                    localEps.add(ep);
                }
            }
            // Without any local exchange point there is nothing to check, so the tree is released
            // untouched.
            if(localEps.isEmpty()) {
                ActionManager.getInstance().releaseActionTree(tree);
                return;
            }

            boolean modifyTree = false;
            // Sender and receiver are checked separately for each exchange point, and both may be
            // cleared.
            for (ExchangePoint localEp: localEps) {
                if(selectionCriteriaAndNoActions(tree, localEp, "sender")) {
                    modifyTree = true;
                }
                if(selectionCriteriaAndNoActions(tree, localEp, "receiver")) {
                    modifyTree = true;
                }
            }

            if (modifyTree) {
                ActionManager.getInstance().updateActionTree(tree);
            } else {
                ActionManager.getInstance().releaseActionTree(tree);
            }

        } catch (Exception e) {
            // Any failure releases the tree without writing back criteria cleared in memory, and
            // the exception is propagated.
            ActionManager.getInstance().releaseActionTree(tree);
            throw e;
        }
    }

    /**
     * Follows SenderReceiver, then the exchange point id, then the sender or receiver child.
     * Returns true only when it cleared a selection criteria.
     */
    private boolean selectionCriteriaAndNoActions(ActionNode tree, ExchangePoint localEp, String senderReceiverType) {
        DecisionNode senderReceiverNode = tree.findFirstNode("SenderReceiver");
        DecisionNode firstSenderReceiverNode = senderReceiverNode.findFirstNode(localEp.getIdAsString());
        if (firstSenderReceiverNode == null) {
            logger.info("Could not find any SenderReceiver node for the exchangepoint " + localEp.getUrl() + ". Skipping the upgrade for this exchangepoint");
            return false;
        }
        DecisionNode decisionNode = firstSenderReceiverNode.findFirstNode(senderReceiverType);
        if (decisionNode == null) {
            logger.info("Could not find any SenderReceiver node of type " + senderReceiverType + ". Skipping upgrade for the exchangepoint " + localEp.getUrl());
            return false;
        }
        // A node is cleared only when it has criteria and zero actions. The node itself stays in
        // the tree. The cast requires the decision node to be an ActionNode.
        if (decisionNode.getSelectionCriteria() != null && ((ActionNode) decisionNode).getActions().length == 0) {
            logger.info("Found action node " + decisionNode.getName() + "with selection criteria set but no actions defined");
            decisionNode.setSelectionCriteria(null);
            return true;
        }
        return false;
    }
}
