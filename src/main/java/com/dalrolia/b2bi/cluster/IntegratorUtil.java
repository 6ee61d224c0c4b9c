package com.dalrolia.b2bi.cluster;

import b2bx.server.B2BXException;
import b2bx.server.B2BXServer;
import b2bx.server.IntegratorController;
import b2bx.server.IntegratorTask;

import com.dalrolia.b2bi.cluster.messages.GetBroadcastAgentPort;
import com.dalrolia.b2bi.cluster.messages.GetIntegratorStatus;
import com.dalrolia.b2bi.cluster.messages.GetIntegratorTasks;
import com.dalrolia.b2bi.cluster.messages.GetIsPrimaryNode;
import com.dalrolia.b2bi.cluster.messages.GetIsSystemNode;
import com.dalrolia.b2bi.cluster.messages.StartStopIntegratorTasks;
import com.dalrolia.b2bi.cluster.messages.StatusNotAllStartedInfo;
import com.dalrolia.b2bi.cluster.monitor.IntegratorClusterMonitor;
import com.dalrolia.b2bi.cluster.monitor.IntegratorInstanceTransportSettings;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Messenger;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Inter-node communication utilities for monitoring Integrator instances.
 *
 */
public class IntegratorUtil {
  /**
   * Every helper below finds the target node by host name and returns a fallback value instead of
   * throwing when the node is missing or the send fails.
   */
  private static final Logger logger = Logger.getLogger(IntegratorUtil.class.getName());

  /**
   * Sends the message GetIntegratorStatus
   * to the messaging node that is running the Integrator monitoring connection of the
   * Integrator instance corresponding to the specified hostname.
   *
   * @param hostName The host name of the Integrator instance to get status for.
   * @return the status, or unknown if the node is not found or the request fails.
   */
  public static IntegratorStatus getIntegratorStatus(String hostName){
    GetIntegratorStatus statusMessage = new GetIntegratorStatus();
    NodeId nodeToSend = getNodeHostingMonitoringConnection(hostName);
    if(nodeToSend==null)
      return IntegratorStatus.unknown;
    // A failed send or a reply of another type both come back as unknown.
    try {
      // The reply must be an IntegratorStatus, as answered by the GetIntegratorStatus message.
      return ((IntegratorStatus)Messenger.getInstance().sendWithResponse(statusMessage, nodeToSend));
    } catch (Exception e){
      return IntegratorStatus.unknown;
    }
  }

  /**
   * Sends the GetBroadcastAgentPort message to the integrator instance running in the node matching hostName.
   */
  public static int getBroadcastAgentPort(String hostName){
    NodeId nodeToSend = getNodeHostingMonitoringConnection(hostName);
    if(nodeToSend==null)
      return -1;
    // Any failure, including a null reply failing to unbox, yields -1, the same as an unknown
    // host.
    try {
      return ((Integer)Messenger.getInstance().sendWithResponse(new GetBroadcastAgentPort(), nodeToSend));
    } catch (Exception e){
      return -1;
    }
  }

  /**
   * Sends the GetIntegratorTasks message to the integrator instance running in the node matching hostName.
   */
  public static IntegratorTask[] getIntegratorTasks(String hostName){
    GetIntegratorTasks tasksMessage = new GetIntegratorTasks();
    NodeId nodeToSend = getNodeHostingMonitoringConnection(hostName);
    if(nodeToSend==null)
      return new IntegratorTask[0];
    // Failures give an empty array rather than null.
    try {
      return ((IntegratorTask[])Messenger.getInstance().sendWithResponse(tasksMessage, nodeToSend));
    } catch (Exception e){
      return new IntegratorTask[0];
    }
  }

  /**
   * Sends the GetIsPrimaryNode message to the integrator instance running in the node matching hostName.
   */
  public static boolean isPrimaryIntegratorNode(String hostName){
    GetIsPrimaryNode message = new GetIsPrimaryNode();
    NodeId nodeToSend = getNodeHostingMonitoringConnection(hostName);
    if(nodeToSend==null)
      return false;
    // A null reply fails on unboxing and is caught, so it reads as false, the same as not primary.
    try {
      return ((Boolean)Messenger.getInstance().sendWithResponse(message, nodeToSend));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Sends the GetIsSystemNode message to the integrator instance running in the node matching hostName.
   */
  public static boolean isSystemIntegratorNode(String hostName){
    GetIsSystemNode message = new GetIsSystemNode();
    NodeId nodeToSend = getNodeHostingMonitoringConnection(hostName);
    if(nodeToSend==null)
      return false;
    // An unreachable host and a failed request both read as false.
    try {
      return ((Boolean)Messenger.getInstance().sendWithResponse(message, nodeToSend));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Sends the StartStopIntegratorTasks message to the integrator instance running in the node matching hostName.
   *
   * @param shouldStart If true, the tasks will be started, otherwise they will be stopped.
   * @param processNames Array with the names of the tasks to be stopped or started.
   * @param hostName The name of the node where the integrator to be started or stopped
   * is running.
   */
  public static void startStopIntegratorTasks(boolean shouldStart, String[] processNames, String hostName){
    // The task names array is copied into the message before sending.
    StartStopIntegratorTasks message = new StartStopIntegratorTasks(shouldStart, processNames);
    NodeId nodeToSend = getNodeHostingMonitoringConnection(hostName);
    if(nodeToSend==null)
      return;
    // One-way send with no reply; a missing node or a send failure is dropped silently, so callers
    // get no confirmation.
    try {
      Messenger.getInstance().send(message, nodeToSend);
    } catch(Exception e){
      // ignore
    }
  }

  /**
   * Gets a StatusNotAllStartedInfo from the Integrator on node of name hostName.
   */
  public static String getNotAllStartedStatusInfo(String hostName){
    StatusNotAllStartedInfo message = new StatusNotAllStartedInfo();
    NodeId nodeToSend = getNodeHostingMonitoringConnection(hostName);
    if(nodeToSend==null)
      return null;
    // Null covers both a missing node and a failed request.
    try {
      return ((String)Messenger.getInstance().sendWithResponse(message, nodeToSend));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Maps the Integrator status code into one of the enumeration value.
   */
  public static IntegratorStatus mapIntegratorStatusCode(int statusCode) {
    IntegratorController integratorController = null;
    try {
      integratorController = B2BXServer.createIntegratorController();
      // Must precede the isStarted check below, or a code that is started but not all started
      // would map to started.
      if (!integratorController.isAllStarted(statusCode) && integratorController.isStarted(statusCode)) {
        return IntegratorStatus.notAllStarted;
      }
      else if (integratorController.isStarted(statusCode)) {
        return IntegratorStatus.started;
      } else if (integratorController.isStarting(statusCode)) {
        return IntegratorStatus.starting;
      } else if (integratorController.isStopped(statusCode)) {
        return IntegratorStatus.stopped;
      } else if (integratorController.isStopping(statusCode)) {
        return IntegratorStatus.stopping;
      }
      // Codes matching none of the checks map to unknown, as do controller errors.
      return IntegratorStatus.unknown;
    } catch (B2BXException e) {
      logger.error("Error mapping Integrator status code", e);
      return IntegratorStatus.unknown;
    }
  }

  /**
   * Iterates over all nodes in the cluster that can host Integrator cluster monitoring connections.
   * Gets the NodeId of the candidate node that matches hostName.
   *
   * @return null if the node is not found.
   */
  public static NodeId getNodeHostingMonitoringConnection(String hostName) {
    // Only nodes of types "CN", "TE" and "TX" are searched; host names compare case-insensitively
    // and the first match wins.
    Collection<NodeId> nodes = ClusterInfo.getInstance()
        .getHostSingletonNodes(new String[] { "CN", "TE", "TX" });
    NodeId nodeToSend = null;
    for (NodeId node : nodes) {
      if (node.getHostName().equalsIgnoreCase(hostName)){
        nodeToSend = node;
        break;
      }
    }
    return nodeToSend;
  }
  

  /**
   * Return all Trading Engine in transport settings, for Integrator setting given.
   *
   * @return null if the node is not found.
   */
  public static Set<NodeId> getIntegratorTradingSettings(IntegratorInstance integratorInstance) {
    IntegratorInstanceTransportSettings  transportSettings = null;
    Map<IntegratorInstanceTransportSettings, Set<NodeId>> transportSettingsSetMap = IntegratorClusterMonitor.getInstance().getElementsDistribution();
    if (transportSettingsSetMap != null) {
      for (Map.Entry<IntegratorInstanceTransportSettings, Set<NodeId>> integratorInstanceEntry : transportSettingsSetMap.entrySet()) {
        // Matches the host name exactly, including case, unlike
        // getNodeHostingMonitoringConnection.
        if (integratorInstanceEntry.getKey().getHostName().equals(integratorInstance.getHostName())) {
          return integratorInstanceEntry.getValue();
        }
      }
    }
    // Null both when no distribution map is available and when no entry matches.
    return null;
  }

}
