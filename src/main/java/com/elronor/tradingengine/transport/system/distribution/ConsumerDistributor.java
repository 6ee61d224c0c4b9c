/*
 * Fetches consumer exchange points from ExchangePointManager, drops those DistributionHelper deems
 * unusable, and hands each one to StateManager to start on a chosen node or to stop. Starting is
 * split into a preferred-node pass and a non-preferred pass, and each pass refetches and filters
 * the list; callers decide the order of the two. Node choice narrows the candidates to started TE
 * nodes, then asks StateManager to pick among them.
 */
package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Distributes the exchange point content collectors (Consumers) across the TE Nodes.
 * 
 * If an Exchange point has been configured to use preferred nodes and one of those
 * preferred nodes is active, then the EP will be assigned to that node.
 * 
 * If the preferred nodes are not active, or the EP is not configured to use preferred nodes, then the node with
 * the least number of assigned EPs will be allocated the EP.
 */
class ConsumerDistributor {
   private static final Logger logger = Logger.getLogger(ConsumerDistributor.class.getName());

   private static ConsumerDistributor ourInstance = new ConsumerDistributor();

   public static ConsumerDistributor getInstance() {
      return ourInstance;
   }

   private ConsumerDistributor() {
   }

   /**
    * Stops every usable consumer exchange point regardless of its preferred-node setting.
    */
   public void stopAll() {
      stop(getConsumerExchangePoints());
   }

   public void startPreferred() {
      start(getPreferredExchangePoints());
   }

   public void startNonPreferred() {
      start(getNonPreferredExchangePoints());
   }

   private void stop(Collection<ExchangePoint> exchangePoints) {
      for (ExchangePoint exchangePoint : exchangePoints) {
         StateManager.getInstance().stop(exchangePoint.getIdentity());
      }
   }

   public void start(Collection<ExchangePoint> exchangePoints) {
      for (ExchangePoint exchangePoint : exchangePoints) {
         start(exchangePoint);
      }
   }

   /**
    * When no TE node is started, the exchange point is only logged at debug level and stays
    * unassigned.
    */
   public void start(ExchangePoint exchangePoint) {
      NodeId destinationNode = getDestinationNode(exchangePoint);

      if (destinationNode == null) {
         logger.debug("No suitable node for ExchangePoint " + exchangePoint);
      }
      else {
         StateManager.getInstance().start(destinationNode, exchangePoint);
      }
   }

   private NodeId getDestinationNode(ExchangePoint exchangePoint) {
      Collection<NodeId> candidateNodes;

      // Example: preferred names [te1, te2] with only te1 started gives candidates [te1]; with
      // neither started, every started TE node becomes a candidate.
      if (exchangePoint.getConsumptionProps().usePreferredNodes()) {
         candidateNodes = getActivePreferredNodes(exchangePoint);

         if (candidateNodes.isEmpty()) {
            logger.warn("Unable to assign exchange point " + exchangePoint.toString()
                    + " to one of it's preferred nodes because none are active");

            candidateNodes = ClusterInfo.getInstance().getStartedNodes(new String[]{"TE"});
         }
      }
      else {
         candidateNodes = ClusterInfo.getInstance().getStartedNodes(new String[]{"TE"});
      }

      if (candidateNodes.isEmpty()) {
         return null;
      }

      // Even an active preferred list goes through StateManager's choice, so with several active
      // preferred nodes it decides among them, not the list order.
      return StateManager.getInstance().getNodeWithLeastExchangePoints(candidateNodes, exchangePoint);
   }

   /**
    * Matches each preferred name case-insensitively against started TE node names and takes the
    * first match. The started node list is fetched again for each name, and a repeated name adds
    * the same node twice.
    */
   private Collection<NodeId> getActivePreferredNodes(ExchangePoint exchangePoint) {
      LinkedList<NodeId> activePreferredNodes = new LinkedList<NodeId>();

      Collection<String> preferredNodes = exchangePoint.getConsumptionProps().getPreferredNodes();

      for (String preferredNodeName : preferredNodes) {
         Collection<NodeId> teNodes = ClusterInfo.getInstance().getStartedNodes(
                 new String[]{"TE"});

         for (NodeId node : teNodes) {
            if (preferredNodeName.equalsIgnoreCase(node.getName())) {
               activePreferredNodes.add(node);
               break;
            }
         }
      }

      return activePreferredNodes;
   }

   private Collection<ExchangePoint> getConsumerExchangePoints() {
      // On a manager error the empty list is returned without filtering, so start and stop then do
      // nothing.
      Collection<ExchangePoint> exchangePoints = Collections.emptyList();
      try {
         exchangePoints = ExchangePointManager.getInstance().getConsumerExchangePoints();
      } catch (ExchangePointManagerException e) {
         logger.error("Error getting ExchangePoints", e);
         return exchangePoints;
      }

      // The collection is filtered in place, and the two preferred filters below also remove from
      // it through its iterator.
      DistributionHelper.getInstance().removeUnusable(exchangePoints);
      return exchangePoints;
   }

   private Collection<ExchangePoint> getPreferredExchangePoints() {
      Collection<ExchangePoint> exchangePoints = getConsumerExchangePoints();

      // Keeps only exchange points that use preferred nodes.
      Iterator exchangePointIterator = exchangePoints.iterator();

      while (exchangePointIterator.hasNext()) {
         ExchangePoint exchangePoint = (ExchangePoint) exchangePointIterator.next();
         if (!exchangePoint.getConsumptionProps().usePreferredNodes()) {
            exchangePointIterator.remove();
         }
      }

      return exchangePoints;
   }

   private Collection<ExchangePoint> getNonPreferredExchangePoints() {
      Collection<ExchangePoint> exchangePoints = getConsumerExchangePoints();

      Iterator exchangePointIterator = exchangePoints.iterator();

      while (exchangePointIterator.hasNext()) {
         ExchangePoint exchangePoint = (ExchangePoint) exchangePointIterator.next();
         if (exchangePoint.getConsumptionProps().usePreferredNodes()) {
            exchangePointIterator.remove();
         }
      }

      return exchangePoints;
   }
}
