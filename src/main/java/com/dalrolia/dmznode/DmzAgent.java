package com.dalrolia.dmznode;

import com.dalrolia.dmznode.ssh.ConnectResult;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/**
 * Operations on the agent that drives DMZ nodes. DmzAgentFactory returns an XSR or SSH based
 * implementation.
 */
public interface DmzAgent {

  /**
   * Returns the state of registration of the given DMZ node.
   */
  public ConnectResult getConnectResult(DmzNode dmzNode);

  /**
   * Registers the given DMZ nodes.
   * 
   * @param dmzNodes
   */
  public void registerDmzNodes(List<DmzNode> dmzNodes);

  /**
   * Registers a single DMZ node.
   */
  public void registerDmzNode(DmzNode dmzNodes);
  
  /**
   * This is the inverse of what is above: deregisters the given DMZ node.
   */  
  
  public void deregisterDmzNode(DmzNode dmzNode);

  /**
   * Requests an outgoing forwarding address from DMZ node and
   * then returns a socket connected through the address.
   * 
   * @throws DmzException
   */
  public Socket requestOutForwardingSocket(InetSocketAddress traceMsg, int trustedPort, ForwardingOptions fwdOptions) throws DmzException;

  /**
   * Requests an outgoing forwarding address from DMZ node.
   * @throws DmzException
   */
  public InetSocketAddress requestOutForwardingAddr(InetSocketAddress traceMsg, int listenPort, ForwardingOptions fwdOptions) throws DmzException;

  /**
   * Requests an outgoing forwarding address from DMZ node. Once set, it stays until cancelled. The
   * addresses are mapped based on host name and port.
   * 
   * @throws DmzException
   */
  public InetSocketAddress requestOutPermanentForwardingAddr(InetSocketAddress traceMsg, int targetPort, String targetHost) throws DmzException;

  /**
   * Requests a permanent forwarding address on the DMZ node for the named service.
   * 
   * @param sap
   * @param serviceName
   * @return the forwarding address
   * @throws DmzException
   */
  public InetSocketAddress requestOutPermanentForwardingAddr(InetSocketAddress sap, String serviceName) throws DmzException;

  /**
   * Requests, from the DMZ node, forwarding traffic to a privileged service with a specific name.
   * If the cluster node ID is specified, the DMZ node will fail the method call if a rule matching
   * that ID and matching portpair is not registered.
   * 
   * @param fwdTarget
   *          describes the target to which we want to forward traffic.
   * @param errorMsg
   *          The error message to be included if the forwarding is unsuccessful
   * @return the port from which the traffic can be forwarded
   */
  public InetSocketAddress requestForwarding(ForwardingTarget fwdTarget, String errorMsg);

  /**
   * Requests, from the DMZ node, forwarding traffic to a privileged service with a specific name.
   * If the cluster node ID is specified, the DMZ node will fail the method call if a rule matching
   * that ID and matching portpair is not registered.
   * 
   * @param rule
   *          describes the target to which we want to forward traffic
   * @param checkConn
   *          indicates whether the dest IP should be pinged before configuring the forwarding
   * @param errorMsg
   *          The error message to be included if the forwarding is unsuccessful
   * @param forceNew
   *          if true, we want to create a new port for the rule, even if it already exists
   * @return the port from which the traffic can be forwarded
   */
  public InetSocketAddress requestForwarding(ForwardingRule rule, boolean checkConn, String errorMsg, boolean forceNew);

  /**
   * Asks the DMZ node again for every rule held in ActiveForwardingRules, e.g. to reinstate them.
   */
  public void sendActiveForwardingRules();

  /**
   * For cancelling a permanent forwarding address.
   * 
   * @param sap
   *          The socket address whose forwarding state was earlier set permanently
   * @throws DmzException
   */
  public void cancelPermanentForwardingAddr(InetSocketAddress sap) throws DmzException;

  /**
   * Cancels the passed forwarding target
   * 
   * @param fwdTarget
   *          describes the target to which we no longer want to forward traffic
   */
  public void cancelForwarding(ForwardingTarget fwdTarget);

  /**
   * Removes old cluster node port mappings for the passed forwarding target.
   * 
   * @param fwdTarget
   */
  public void removeOldCNPorts(ForwardingTarget fwdTarget);

  /**
   * Cancels the passed forwarding rule
   */
  public void cancelForwarding(ForwardingRule rule, boolean force);

  /**
   * Turns on/off the listener which is derived based on the forwarding rule passed.
   * 
   * @param rule
   *          A rule describing the service name, existing local port bound by the service and the
   *          FTP port to which we are to forward traffic.
   * @param enable
   */
  public void changeListenSAPState (ForwardingRule rule, boolean enable); 

  /**
   * Returns whether this is a Secure Relay agent
   */
  public boolean isXsr();

  /**
   * Sets the singleton relevant field to null
   */
  public void resetInstance();
}
