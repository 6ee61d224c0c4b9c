/*
 * For each local party, empties the party's receiver node under the IntegrationDeliveryRouting
 * branch of the collaboration tree, then walks that party's integration deliveries. The tree is
 * checked out once per party and always handed back, through either update or release. An exchange
 * point changed during the walk commits in its own short transaction.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.transport.IntegrationDelivery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * For each local party, removes all nodes under the party's receiver node in the
 * "IntegrationDeliveryRouting" branch of the collaboration tree and then regenerates
 * the nodes for each enabled delivery that has a delivery criteria.
 */
public class UpgradeCollaborationTreeIfInvalidDeliveryCriteria extends ComponentUpgradeItem
{

   private static final Logger logger = Logger.getLogger(UpgradeCollaborationTreeIfInvalidDeliveryCriteria.class);

   @Override
   public String getVersion()
   {
      return "5.12.0.0.3.46754";
   }


   @Override
   public String getSchemaName()
   {
      return "Collaboration";
   }

   @Override
   public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception
   {
      /** 
       * Removing the integration delivery criteria from the collaboration tree and then
       * re-adding them using the IntegrationDeliverys list will add them in at the
       * appropriate sections in the tree.
       */
      
      logger.info("Rebuilding collaboration tree application delivery criteria.");
      for (LocalParty localParty : PartyManagerFactory.getPartyManager().getLocalParties())
      {
         logger.info("Rebuilding collaboration tree application delivery criteria for party: " + localParty.getPartyName());
         clearIntegrationDeliveryPartyNode(localParty);
         rebuildIntegrationDeliveryCriteriaNodes(localParty, entityManager);
         logger.info("Finished rebuilding collaboration tree application delivery criteria for party: " + localParty.getPartyName());
      }
      logger.info("Finished rebuilding collaboration tree delivery criteria");
   }


   /**
    * Enabled deliveries that have criteria get their enabled flag set back to its own current
    * value. Separately, a delivery that is disabled while its business protocol's exchange point
    * is also disabled has that exchange point enabled. For example, a disabled delivery with a
    * disabled exchange point ends with the exchange point enabled, while the delivery itself stays
    * disabled.
    */
   private void rebuildIntegrationDeliveryCriteriaNodes(LocalParty localParty, EntityManager entityManager)
   {
      for (IntegrationDelivery integrationDelivery : localParty.getIntegrationDeliveries())
      {
         if(integrationDelivery.isEnabled() && integrationDelivery.getCriteria()!=null){
            integrationDelivery.setEnabled(integrationDelivery.isEnabled());
         }
         if (!integrationDelivery.isEnabled() && !integrationDelivery.getBusinessProtocol().getExchangePoint().isEnabled())
         {
            logger.info("Enabling Application delivery: " + integrationDelivery.getBusinessProtocol().getExchangePoint().getFriendlyName() +
                        " as it's linked to an Application delivery criteria on Party: " + localParty.getPartyName());
            entityManager.getTransaction().begin();
            integrationDelivery.getBusinessProtocol().getExchangePoint().setEnabled(true);
            entityManager.getTransaction().commit();
         }
      }
   }
   
   private void clearIntegrationDeliveryPartyNode(LocalParty localParty)
   {
      // The checked-out tree must be handed back through exactly one of updateCollaborationTree or
      // releaseCollaborationTree; the finally block ensures this even if the node lookup throws.
      CollaborationNode root = CollaborationManager.getInstance().getCollaborationTreeForUpdate();
      boolean treeUpdated = false;
      try
      {
         DecisionNode receiverNode = getNodeForPartyFromIntegrationDeliveryNode(root, localParty);
         if (receiverNode != null)
         {
            // Only the children are removed; the receiver node itself stays in the tree.
            receiverNode.removeAllChildren();
            treeUpdated = true;
         }
      }
      finally
      {
         // The tree is written back only when a receiver node was found and emptied; otherwise it
         // is released unchanged.
         if (treeUpdated)
         {
            CollaborationManager.getInstance().updateCollaborationTree(root);
         }
         else
         {
            CollaborationManager.getInstance().releaseCollaborationTree(root);
         }
      }
   }
   
   /**
    * Finds the first IntegrationDeliveryRouting node, then the node under it named Receiver
    * followed by the party's object id string; an id of 12345 gives Receiver12345. A null result
    * tells the caller there is nothing to clear.
    */
   private DecisionNode getNodeForPartyFromIntegrationDeliveryNode(DecisionNode rootNode, LocalParty localParty)
   {
      return rootNode.findFirstNode("IntegrationDeliveryRouting").findFirstNode("Receiver" + localParty.getObjectIdAsString());
   }
}
