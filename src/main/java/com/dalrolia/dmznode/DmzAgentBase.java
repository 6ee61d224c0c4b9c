package com.dalrolia.dmznode;

import com.dalrolia.dmznode.cluster.HostsUtil;
import com.dalrolia.dmznode.cluster.RunningHostsUtil;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * Turns target-based requests into a local rule via RunningHostsUtil and hands them to the
 * rule-based methods subclasses provide.
 */
public abstract class DmzAgentBase implements DmzAgent {
  private static final Logger logger = Logger.getLogger("com.dalrolia.dmznode.DmzAgentBase");

  public DmzAgentBase() {}

  @Override
  public abstract InetSocketAddress requestForwarding(ForwardingRule rule, boolean checkConn, String errorMsg, boolean forceNew);

  @Override
  public abstract void cancelForwarding(ForwardingRule rule, boolean force);

  /**
   * Requests, from the DMZ node, forwarding traffic to a privileged service with a specific name.
   * If the cluster node ID is specified, the DMZ node will fail the method call if a rule matching
   * that ID and matching portpair is not registered.
   * 
   * @param fwdTarget
   *          describes the target to which we want to forward traffic.
   * @return the port from which the traffic can be forwarded
   */
  @Override
  public InetSocketAddress requestForwarding(ForwardingTarget fwdTarget, String errorMsg) {
    if (logger.isDebugEnabled()) {
      logger.debug("Requesting DMZ port forwarding for " + fwdTarget);
    }
    // Always asks for a connection check and never forces a new port.
    return requestForwarding(RunningHostsUtil.getLocalRule(fwdTarget, false), true, errorMsg, false);
  }

  /**
   * Cancels forwarding for the passed target
   */
  @Override
  public void cancelForwarding(ForwardingTarget fwdTarget) {
    if (logger.isDebugEnabled()) {
      logger.debug("Canceling DMZ port forwarding for " + fwdTarget);
    }
    // Cancellation from a target is always forced.
    cancelForwarding(RunningHostsUtil.getLocalRule(fwdTarget, true), true);
  }

  @Override
  public void removeOldCNPorts(ForwardingTarget fwdTarget) {
    if (logger.isDebugEnabled()) {
      logger.debug("Removing DMZ port mapping for " + fwdTarget + " from mapped ports");
    }

    // Get all hostnames used to build target host ports
    SortedSet<String> configuredHosts = HostsUtil.getUniqueHostNames(fwdTarget);

    // Add all host names that were EVER mapped to listen ports
    List<PrevTargetPortMap> prevTargetPortMapObjects = RunningHostsUtil.getPrevTargetPortMap();
    // Adds every host name ever mapped, so hosts no longer configured are also visited and their
    // old mappings handled.
    for (PrevTargetPortMap previousTargetPortMap : prevTargetPortMapObjects) {
      configuredHosts.add(previousTargetPortMap.getHostName());
    }

    List<String> runningHosts = RunningHostsUtil.getHostNamesByAge(fwdTarget.getNodeType());

    // For each of those hosts, look up the local rule against the running hosts
    for (String host : configuredHosts) {
      // The returned rule is not used; the call is made for its effect with the last argument set
      // to true.
      RunningHostsUtil.getLocalRule(fwdTarget, runningHosts, host, true);
    }
  }

  @Override
  public void sendActiveForwardingRules() {
    // Works on a copy, so rules added or removed while requests are sent do not disturb the loop.
    HashSet<ForwardingRule> rulesCopy = ActiveForwardingRules.getInstance().getRulesCopy();
    if (logger.isDebugEnabled()) {
      logger.debug("Sending " + rulesCopy.size() + " forwarding rules");
    }
    for (ForwardingRule rule : rulesCopy) {
      requestForwarding(rule, true, "Error reinstating active forwarding rule", false);
    }
  }
}
