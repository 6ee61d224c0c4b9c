/*
 * Repairs and extends the stored rule trees for each local party, in two passes that run in a
 * fixed order: first the collaboration tree, then the action tree. Each pass takes its tree with a
 * get...ForUpdate call, changes it in memory, and hands it back. It is written back with an update
 * call if anything changed, or returned unchanged with a release call otherwise. The collaboration
 * pass adds missing per-party nodes under the normal and receipt processing branches. The action
 * pass lets a per-party MessageValidationConfig decide whether validation actions must be added.
 */
package com.elronor.collaboration.rules.upgrade.componentupgrade;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessageValidationConfig;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.BuildingBlockType;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.lang.Copyable;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class CollaborationUpgrade extends ComponentUpgradeItem {
    private static final Logger logger = Logger.getLogger(CollaborationUpgrade.class.getName());

    public String getVersion() {
        return "5.6.0.0.0.2803";
    }

    public String getSchemaName() {
        return "Collaboration";
    }

    /**
     * proxyFixUpgrade runs first; if it throws, the message validation pass is never attempted.
     */
    public void executeUpgrade(EntityManager entityManager, Connection connection)
            throws Exception {
        proxyFixUpgrade();
        messageValidationUpgrade();
    }

    private void messageValidationUpgrade() throws PartyManagerException {
        // The tree is held for update from here, so every normal exit below hands it back through
        // updateActionTree or releaseActionTree.
        ActionNode tree = ActionManager.getInstance().getActionTreeForUpdate();
        try {
            boolean treeModified = false;
            PartyManager manager = PartyManagerFactory.getPartyManager();
            // The collection is untyped, so each element is cast to LocalParty in the loop.
            Collection partys = manager.getLocalParties();

            for (Object party : partys) {
                LocalParty localParty = (LocalParty) party;
                // The config is keyed by the party id as a string and inspects the same tree it
                // may later add actions to.
                MessageValidationConfig config = MessageValidationConfig.create(localParty.getId().toString(), tree);
                if (config.isUpgradeNeeded()) {
                    treeModified = true;
                    config.addActions(tree);
                }
            }

            // Writes back only when at least one party needed actions; otherwise the tree is
            // released unchanged.
            if (treeModified) {
                ActionManager.getInstance().updateActionTree(tree);
            } else {
                ActionManager.getInstance().releaseActionTree(tree);
            }

        }
        catch (PartyManagerException e) {
            // Any in-memory additions are discarded by releasing the tree before the exception is
            // rethrown.
            logger.error(null, e);
            ActionManager.getInstance().releaseActionTree(tree);
            throw e;
        }
    }

    private void proxyFixUpgrade() {
        CollaborationNode tree = CollaborationManager.getInstance().getCollaborationTreeForUpdate();
        boolean treeModified = false;

        try {
            logger.debug("Checking collaboration tree for proper community nodes...");

            // Both branches are looked up once and reused for every party.
            CollaborationNode normalProcessing = (CollaborationNode) tree.findFirstNode("NormalMessageProcessing");
            CollaborationNode receiptProcessing = (CollaborationNode) tree.findFirstNode("MdnProcessing");

            PartyManager manager = PartyManagerFactory.getPartyManager();
            Collection partys = manager.getLocalParties();

            for (Object party : partys) {
                LocalParty localParty = (LocalParty) party;
                // Party nodes are named by the party id as a string, so a party with id 42 is
                // found as the node "42" in each branch.
                CollaborationNode partyNormalNode = (CollaborationNode) normalProcessing.findFirstNode(localParty.getId().toString());
                CollaborationNode partyReceiptNode = (CollaborationNode) receiptProcessing.findFirstNode(localParty.getId().toString());

                // If we don't find a node for the party, create a new node.
                if (partyNormalNode == null) {
                    // A missing normal node is created empty, so partyNormalNode is never null
                    // when its building blocks are read below.
                    logger.error("Could not find collaboration node in the NormalMessageProcessing tree for "+localParty.getPartyName()+".  Fixing error by creating a node.");
                    partyNormalNode = new CollaborationNode(localParty.getId().toString());
                    normalProcessing.addChildNode(partyNormalNode);
                    treeModified = true;
                }

                if (partyReceiptNode == null) {
                    // The new receipt node inherits only firewall settings from the normal node;
                    // all other building blocks are left out.
                    logger.info("Adding missing collaboration node in MdnProcessing tree for "+localParty.getPartyName()+".");
                    partyReceiptNode = new CollaborationNode(localParty.getId().toString());
                    if (partyNormalNode.getBuildingBlocks() != null) {
                        for (Object o : partyNormalNode.getBuildingBlocks().keySet()) {
                            // make copies of the firewall buildling blocks already configured if they exist
                            String buildingBlockName = (String) o;
                            if (buildingBlockName.equals(BuildingBlockType.FirewallNavigation.toString())) {
                                logger.info("Copying firewall navigation building block for "+localParty.getPartyName()+".");
                                // The block is passed through Copyable.copy rather than added as
                                // the same reference held by the normal node.
                                Object buildingBlock = ((Copyable) partyNormalNode.getBuildingBlocks().get(buildingBlockName)).copy();
                                partyReceiptNode.addBuildingBlock(BuildingBlockType.FirewallNavigation, buildingBlock);
                            } else if (buildingBlockName.equals(BuildingBlockType.FirewallNavigation_Credentials.toString())) {
                                logger.info("Copying firewall navigation credentials building block for "+localParty.getPartyName()+".");
                                Object buildingBlock = ((Copyable) partyNormalNode.getBuildingBlocks().get(buildingBlockName)).copy();
                                partyReceiptNode.addBuildingBlock(BuildingBlockType.FirewallNavigation_Credentials, buildingBlock);
                            }
                        }
                    }
                    receiptProcessing.addChildNode(partyReceiptNode);
                    treeModified = true;
                }

            }

        }
        catch (PartyManagerException e) {
            // local parties could not be read; keep whatever was changed so far
            logger.error(null, e);
            // The checked exception is wrapped so the method needs no throws clause; it still
            // aborts executeUpgrade.
            throw new RuntimeException(e);
        }
        finally {
            // Runs on success and on any exception. Nodes already added before a failure are
            // therefore still written back, and an untouched tree is released.
            if (treeModified) {
                CollaborationManager.getInstance().updateCollaborationTree(tree);
            } else {
                CollaborationManager.getInstance().releaseCollaborationTree(tree);
            }
        }
    }
}
