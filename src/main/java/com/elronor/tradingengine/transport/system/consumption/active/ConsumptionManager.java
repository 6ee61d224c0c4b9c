/*
 * Runs one consumption pass for a single exchange point, under a cluster token named after it, so
 * that only one holder at a time runs the pass for that exchange point. The pass first checks that
 * connections are free and registers an exchange point user. Pollable consumers then get poll
 * results. These are cut into chunks and the chunks are spread over the started TE nodes. The
 * other chunks are sent out as NamedConsumerDriverMessage objects, and the local node's first
 * chunk is consumed in this thread. Non-pollable consumers are handed to an
 * AnonymousConsumerDriver instead. Whichever driver is started takes over removing the user
 * registration.
 */
package com.elronor.tradingengine.transport.system.consumption.active;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.cluster.tokenmanager.TokenTimeoutException;
import com.dalrolia.haboob.util.RoundRobin;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.system.consumption.active.activity.ExchangePointUsers;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ConsumptionManager {

  private static final Logger logger = Logger.getLogger(ConsumptionManager.class);
  /**
   * Polling messages use their own logger category, so their debug output can be turned on apart
   * from the class logger.
   */
  private static final Logger pollingLogger =
      Logger.getLogger("com.elronor.tradingengine.transport.Polling");

  /**
   * Set once by the constructor and read by every step of invoke and by getDestinationNodes.
   */
  private ExchangePoint exchangePoint;

  /**
   * Constructor
   *
   * @param exchangePoint An ExchangePoint to customize the behavior of this class
   */
  public ConsumptionManager(ExchangePoint exchangePoint) {
    this.exchangePoint = exchangePoint;
  }

  /**
   * Starts the invocation of components in the consumption subsystem.
   */
  public void invoke() {

    // The token name depends only on the friendly name, so two managers for the same exchange
    // point compete for the same token.
    String token = "ActivateExchangePoint-" + this.exchangePoint.getFriendlyName();

    try {
      // If the token cannot be had within the 5000 timeout, the pass is skipped. The outer finally
      // that returns the token is only entered after getToken succeeds, so a call that timed out
      // never returns a token it does not hold.
      TokenManager.getInstance().getToken(token, 5000L);
    }
    catch (TokenTimeoutException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Another thread is currently invoking the ConsumptionManager for ExchangePoint "
                         + this.exchangePoint.toString(), e);
      }
      return;
    }

    try {

      Integer allowedConnections = ExchangePointUsers.getAllowedConnections(this.exchangePoint);

      if (logger.isDebugEnabled()) {
        logger.debug(allowedConnections + " of " + this.exchangePoint.getMaxConcurrentConnections()
                         + " connections are available for consuming from "
                         + this.exchangePoint.toString());
      }

      // With no free connections nothing is registered, and the finally block still returns the
      // token.
      if (allowedConnections.intValue() == 0) {
        return;
      }

      DataStoreIdentity exchangePointUserId = ExchangePointUsers.add(this.exchangePoint);

      // Stays true until a driver is created, so the inner finally removes the user registration
      // on every path where nothing took it over, including a TransportException and empty poll
      // results.
      boolean deactivateExchangePoint = true;

      try {

        // Create a new TransportClientWrapper object.
        Consumer consumer = this.getConsumer(this.exchangePoint);
        if (pollingLogger.isDebugEnabled()) {
          pollingLogger.debug("Attempting to consume from " + this.exchangePoint.toString());
        }

        if (consumer.isPollable()) {

          ExchangePointPoller exchangePointPoller = this.getExchangePointPoller(consumer);

          // Retrieve poll results. PollResultManager merges new with existing results internally.
          String[] pollResults = exchangePointPoller.getNextPollResults();

          // A null or empty array means there is nothing to consume; the flag stays true, so the
          // user registration is dropped.
          if (pollResults != null && pollResults.length > 0) {

            Map<NodeId, LinkedList<LinkedList<String>>> dividedPollResults =
                this.dividePollResultsByNodes(pollResults, allowedConnections);

            // This must run before buildConsumerDriverMessages, because it takes the local node's
            // first chunk out of the map; otherwise that chunk would also be sent as a message.
            List<String> thisThreadsPollResults = this.getThisThreadsPollResults(dividedPollResults);

            Map<NodeId, LinkedList<NamedConsumerDriverMessage>> consumerDriverMessages =
                this.buildConsumerDriverMessages(dividedPollResults);

            // Messages go out before local consumption starts, because consumerDriver.invoke runs
            // synchronously in this thread; sending afterwards would hold back the other nodes
            // until the local files were done.
            this.sendConsumerDriverMessages(consumerDriverMessages);
            if (!thisThreadsPollResults.isEmpty()) {
              NamedConsumerDriver consumerDriver = this.getNamedConsumerDriver(consumer, exchangePointUserId);
              // NamedConsumerDriver.invoke removes the registration in its own finally, so this
              // method must not remove it as well.
              deactivateExchangePoint = false;
              consumerDriver.invoke(thisThreadsPollResults);
            }
          }

        }
        else {
          AnonymousConsumerDriver anonymousConsumerDriver = this.getAnonymousConsumerDriver(consumer, exchangePointUserId);
          deactivateExchangePoint = false;
          anonymousConsumerDriver.invoke(this.exchangePoint.getConsumptionProps().getMaxXfersPerPollingInterval());
        }
      }
      catch (TransportException e) {
        String errorMsg = "Error consuming from " + this.exchangePoint;
        e.publishConsumeEvent(errorMsg, this.exchangePoint);
        logger.error(errorMsg, e);
      }
      finally {
        if (deactivateExchangePoint) {
          ExchangePointUsers.remove(exchangePointUserId);
        }
      }
    }
    finally {
      TokenManager.getInstance().returnToken(token);
    }
  }

  /**
   * Deals the results out one at a time over chunkCount chunks, then assigns whole chunks to nodes
   * in the order nodeRoundRobin.getNext() gives them. For example, 5 results with 3 allowed
   * connections give the chunks [r0,r3], [r1,r4] and [r2].
   */
  Map<NodeId, LinkedList<LinkedList<String>>> dividePollResultsByNodes(String[] pollResults, Integer allowedConnections) {

    // There are never more chunks than results or than free connections. invoke only calls this
    // method with a non-empty array and a non-zero allowance, which is why the assert holds.
    int chunkCount = Math.min(pollResults.length, allowedConnections);

    assert (chunkCount > 0);

    ArrayList<LinkedList<String>> dividedPollResults = new ArrayList<>(chunkCount);

    int pollResultIndex = 0;

    while (pollResultIndex < pollResults.length) {

      for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
        String pollResult = pollResults[pollResultIndex++];
        LinkedList<String> dividedPollResultsBucket;
        // Chunks are created lazily, on the first pass of the while loop.
        if (dividedPollResults.size() > chunkIndex) {
          dividedPollResultsBucket = dividedPollResults.get(chunkIndex);
        }
        else {
          dividedPollResultsBucket = new LinkedList<>();
          dividedPollResults.add(chunkIndex, dividedPollResultsBucket);
        }

        dividedPollResultsBucket.add(pollResult);
        // Ends the pass once the last result is placed. The outer while condition is then false,
        // so a part-filled pass, like the one placing r3 and r4 in the example, ends cleanly.
        if (pollResultIndex == pollResults.length) {
          break;
        }
      }
    }

    // With more chunks than destination nodes, getNext hands some nodes several chunks, and each
    // of those chunks becomes its own message.
    RoundRobin nodeRoundRobin = new RoundRobin(this.getDestinationNodes());

    HashMap<NodeId, LinkedList<LinkedList<String>>> nodeToPollResultMap = new HashMap<>();
    for (LinkedList<String> pollResultChunk : dividedPollResults) {
      NodeId nodeId = (NodeId) nodeRoundRobin.getNext();
      LinkedList<LinkedList<String>> nodeBucket = nodeToPollResultMap.get(nodeId);
      if (nodeBucket == null) {
        nodeBucket = new LinkedList<>();
        nodeToPollResultMap.put(nodeId, nodeBucket);
      }
      nodeBucket.add(pollResultChunk);
    }

    return nodeToPollResultMap;
  }

  /**
   * Returns an empty list when the map has no entry for the local node. Otherwise takes that node's
   * first chunk and drops the node's entry when that was its only chunk.
   */
  List<String> getThisThreadsPollResults(Map<NodeId, LinkedList<LinkedList<String>>> dividedPollResults) {
    NodeId localNodeId = ClusterInfo.getInstance().getLocalNodeId();
    LinkedList<LinkedList<String>> thisNodesPollResults = dividedPollResults.get(localNodeId);
    if (thisNodesPollResults == null) {
      return new LinkedList<>();
    }
    LinkedList<String> thisThreadsPollResults = thisNodesPollResults.removeFirst();
    if (thisNodesPollResults.isEmpty()) {
      dividedPollResults.remove(localNodeId);
    }
    return thisThreadsPollResults;
  }

  Map<NodeId, LinkedList<NamedConsumerDriverMessage>> buildConsumerDriverMessages(Map<NodeId, LinkedList<LinkedList<String>>> dividedPollResults) {
    HashMap<NodeId, LinkedList<NamedConsumerDriverMessage>> consumerDriverMessages = new HashMap<>();
    for (Map.Entry<NodeId, LinkedList<LinkedList<String>>> entry : dividedPollResults.entrySet()) {
      for (LinkedList<String> pollResultChunk : entry.getValue()) {
        NamedConsumerDriverMessage consumerDriverMessage = new NamedConsumerDriverMessage(this.exchangePoint, pollResultChunk);
        LinkedList<NamedConsumerDriverMessage> nodeConsumerDriverMessages = consumerDriverMessages.get(entry.getKey());
        if (nodeConsumerDriverMessages == null) {
          nodeConsumerDriverMessages = new LinkedList<>();
          consumerDriverMessages.put(entry.getKey(), nodeConsumerDriverMessages);
        }
        nodeConsumerDriverMessages.add(consumerDriverMessage);
      }
    }
    return consumerDriverMessages;
  }

  void sendConsumerDriverMessages(Map<NodeId, LinkedList<NamedConsumerDriverMessage>> consumerDriverMessages) {
    for (Map.Entry<NodeId, LinkedList<NamedConsumerDriverMessage>> entry : consumerDriverMessages.entrySet()) {
      for (NamedConsumerDriverMessage consumerDriverMessage : entry.getValue()) {
        try {
          // A chunk aimed at a node that has left the cluster is sent to the local node instead. A
          // failure on that retry is only logged.
          Messenger.getInstance().sendWithResponse(consumerDriverMessage, entry.getKey());
        }
        catch (NotAMemberException notAMemberException) {
          if (logger.isDebugEnabled()) {
            logger.debug("Unable to assign consumption to node " + entry.getKey().getName()
                             + " because it is no longer a member of the cluster", notAMemberException);
          }
          NodeId localNodeId = ClusterInfo.getInstance().getLocalNodeId();
          try {
            Messenger.getInstance().sendWithResponse(consumerDriverMessage, localNodeId);
          }
          catch (Exception exception) {
            logger.error("Error assigning consumption to the local node " + localNodeId.getName(), exception);
          }
        }
        catch (InterruptedException e) {
          logger.warn(null, e);
          // The interrupt flag is restored, and any messages not yet sent are dropped.
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  /**
   * Lists the started nodes with the "TE" role, narrowed to the preferred node names when that
   * option is on. If no preferred node is started, all TE nodes are used. The local node is moved
   * to the front only if it is already in the list; when it is not, no chunk is mapped to it and
   * getThisThreadsPollResults returns an empty list.
   */
  protected List<NodeId> getDestinationNodes() {
    LinkedList<NodeId> destinationNodes = new LinkedList<>();
    Set<NodeId> teNodes = ClusterInfo.getInstance().getStartedNodes(new String[]{"TE"});
    if (this.exchangePoint.getConsumptionProps().usePreferredNodes()) {
      for (NodeId teNode : teNodes) {
        if (this.exchangePoint.getConsumptionProps().getPreferredNodes().contains(teNode.getName())) {
          destinationNodes.add(teNode);
        }
      }
    }
    if (destinationNodes.isEmpty()) {
      destinationNodes.addAll(teNodes);
    }
    NodeId localNodeId = ClusterInfo.getInstance().getLocalNodeId();
    if (destinationNodes.remove(localNodeId)) {
      destinationNodes.addFirst(localNodeId);
    }
    return destinationNodes;
  }

  /**
   * These protected factory methods can be overridden to supply other consumers, pollers or
   * drivers to invoke.
   */
  protected Consumer getConsumer(ExchangePoint exchangePoint) throws TransportException {
    return ConsumerFactory.getConsumer(exchangePoint);
  }

  protected ExchangePointPoller getExchangePointPoller(Consumer transportClientWrapper) {
    return new ExchangePointPoller(transportClientWrapper);
  }

  protected NamedConsumerDriver getNamedConsumerDriver(Consumer consumer, DataStoreIdentity exchangePointUserId) {
    return new NamedConsumerDriver(consumer, exchangePointUserId);
  }

  protected AnonymousConsumerDriver getAnonymousConsumerDriver(Consumer consumer, DataStoreIdentity exchangePointUserId) {
    return new AnonymousConsumerDriver(consumer, exchangePointUserId, true);
  }

}
