package com.dalrolia.b2bi.upgrade.componentupgrade;

import com.dalrolia.b2bi.cluster.IntegratorInstance;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeDefinition;
import com.dalrolia.cluster.management.NodeDefinitionException;
import com.dalrolia.cluster.management.NodeDefinitionManager;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Executes a component upgrade of all TE nodes to Integrator Instances, mapping each TE node
 * to its host.
 *
 */
public class UpgradeTeNodeToIntegratorMapping extends ComponentUpgradeItem {
   private static final Logger logger = Logger.getLogger("com.dalrolia.b2bi.upgrade.componentupgrade.UpgradeTeNodeToIntegratorMapping");

   public String getVersion() {
      return "5.10.0.0.0.4661";
   }

   public String getSchemaName() {
      return "TradingEngine";
   }

   /**
    * Creates an Integrator Instance for each TE node whose host has none yet
    * @param entityManager Entity Manager
    * @param connection Connection
    * @throws Exception
    */
   public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
      // When messaging profiles are disabled, nothing is upgraded and no TE node is deleted.
      if(!MessagingProfilesApi.areMessagingProfilesEnabled()) {
         return;
      }
      try
      {
          // keep only one TE node per host before mapping nodes to hosts
          removeMultipleTeNodesPerHost();
          // This read comes after the cleanup, so TE nodes deleted there are not mapped. At most
          // one TE node per host is expected here.
          Set<NodeDefinition> teNodes = NodeDefinitionManager.getInstance().getByType("TE");

          // One transaction holds every new instance, so a failure rolls all of them back. The
          // node deletions ran before this transaction began.
          entityManager.getTransaction().begin();

          for (NodeDefinition teNode : teNodes)
          {
              // A host that already has an Integrator Instance keeps it unchanged, so running this
              // item again creates no second instance for that host.
              if (IntegratorInstance.getIntegratorInstanceByHostName(teNode.getHostName()) == null) {
                  IntegratorInstance instance = new IntegratorInstance();
                  instance.setHostName(teNode.getHostName());
                  instance.setIntegratorHost(teNode.getHostName());
                  // the port is hardcoded to 8900
                  instance.setIntegratorPort(8900);
                  instance.setTeNodeName(teNode.getName());
                  entityManager.persist(instance);
              }
          }

          entityManager.getTransaction().commit();

      }
      catch (Exception e)
      {
         logger.error("Error upgrading Te node to Integrator host mapping", e);
         if (entityManager.getTransaction().isActive()) {
            entityManager.getTransaction().rollback();
         }
         // rethrow the exception so that the upgrade fails.
         throw e;
      }
   }

   /**
    * Keeps the first TE node configured on each host and deletes the others.
    * @throws SQLException
    */
    private void removeMultipleTeNodesPerHost() throws SQLException, NodeDefinitionException
    {
        HashSet<String> hostNames = ClusterInfo.getInstance().getHostNames();
        for (String hostName : hostNames) {

           Set<NodeDefinition> configuredNodes = NodeDefinitionManager.getInstance().getByHost(hostName);
            boolean foundTe = false;

            // Which TE node survives depends on the iteration order of the set returned by
            // getByHost.
            for(NodeDefinition node : configuredNodes)
            {
                if(node.getType().equals("TE"))
                {
                    if(foundTe)
                    {
                        logger.info("Deleting extra TE node: " + node.toString());
                        NodeDefinitionManager.getInstance().delete(node.getName());
                    }
                    // The flag is set after the check, so the first TE node seen is kept and every
                    // later TE node on the same host is deleted.
                    foundTe = true;
                }
            }
        }
    }
}
