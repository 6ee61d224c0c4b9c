package com.dalrolia.dmznode.ssh;

import com.dalrolia.dmznode.ActiveForwardingRules;
import com.dalrolia.dmznode.DmzAgentBase;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNode;
import com.dalrolia.dmznode.ForwardingOptions;
import com.dalrolia.dmznode.ForwardingRule;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * SshAgent is an implementation of the DmzAgent that handles both DMZ node
 * registration and port forwarding. This agent keeps one connection per
 * registered DMZ node and uses SSH-based DMZ nodes.
 * 
 */

public class SshAgent extends DmzAgentBase {
	private static final String CLASS_NAME = "SshAgent";
	private static final Logger logger = Logger.getLogger("com.dalrolia.dmznode.ssh.SshAgent");

	private static SshAgent instance = null;
	private HashSet<DmzNodeConnection> connections = new HashSet<DmzNodeConnection>();

	private SshAgent() {
		logger.info("Creating SSH-based DMZ agent");
	}

	/**
	 * Returns the SshAgent instance, creating it if necessary.
	 * 
	 * @return The singleton SshAgent instance.
	 */
	public synchronized static SshAgent getInstance() {
		if (instance == null) {
			instance = new SshAgent();
		}
		return instance;
	}

	@Override
	public synchronized void resetInstance() {
		// Nothing to close unless this agent is the current singleton; otherwise every connection
		// is ended and the next getInstance builds a fresh agent.
		synchronized (SshAgent.class) {
			if (instance != this) {
				return;
			}
			close();
			instance = null;
		}
	}

	/**
	 * Closes the SshAgent.
	 */
	private synchronized void close() {
		logger.debug("Closing SshAgent");
		for (DmzNodeConnection cxn : connections) {
			cxn.dieForever();
		}
		connections.clear();
	}

	/**
	 * Creates a connection to the specified DMZ node and sends it the active forwarding rules. Does nothing if the DMZ node is
	 * already registered.
	 * 
	 * @param dmzNode
	 *            The DMZ node to which the remote server connection is to be made.
	 */
	@Override
	public synchronized void registerDmzNode(DmzNode dmzNode) {
		// Duplicates are detected by DmzNode.equals, so registering the same node twice keeps one
		// connection.
		if (isRegistered(dmzNode)) {
			return;
		}
		logger.debug("Registering " + dmzNode);
		DmzNodeConnection cxn = new DmzNodeConnection(dmzNode);
		// go() must come before sending rules, because sendActiveForwardingRules sends nothing
		// unless the connection is already connected and trusted.
		cxn.go();
		sendActiveForwardingRules(cxn);
		// The connection is added only after the rules were sent, so concurrent forwarding
		// requests never see a half-set-up connection in the active snapshot.
		connections.add(cxn);
	}

	/**
	 * Registers each of the specified DMZ nodes.
	 * 
	 * @param dmzNodes
	 *            A collection of DmzNode objects for which server connections are to be made.
	 */
	@Override
	public synchronized void registerDmzNodes(List<DmzNode> dmzNodes) {
		// Each node goes through registerDmzNode, so already registered ones are skipped.
		for (DmzNode dmzNode : dmzNodes) {
			registerDmzNode(dmzNode);
		}
	}

	/**
	 * Cancels the connection to the specified DMZ node and removes it from the registered connections.
	 * 
	 * @param dmzNode
	 *            The DmzNode to disconnect from.
	 */
	@Override
	public synchronized void deregisterDmzNode(DmzNode dmzNode) {
		DmzNodeConnection cxn = getConnection(dmzNode);
		if (cxn == null) {
			logger.debug("Could not deregister " + dmzNode + " (not found)");
			return;
		}
		logger.debug("Deregistering " + dmzNode);
		// The connection is ended before it leaves the set, so no forwarding request can pick it
		// up while it is still live.
		cxn.dieForever();
		connections.remove(cxn);
	}

	/**
	 * This callback is used to indicate that the specified remote host's public host key has been verified and the target connection
	 * can now be reestablished with the new key.
	 * 
	 * @param dmzNode
	 *            The method argument contains a host public key that is different than the one that was initially used to create the
	 *            connection.
	 */
	public synchronized void keyVerified(DmzNode dmzNode) {
		DmzNodeConnection cxn = getConnection(dmzNode);
		if (cxn == null) {
			logger.warn("Received key verified notification, but could not look up connection associated with: " + dmzNode);
			return;
		}
		// Lookup goes by equals, so the argument may be a different DmzNode object; its new key is
		// copied onto the stored node before reconnecting.
		cxn.getDmzNode().setEncodedHostPublicKey(dmzNode.getEncodedHostPublicKey());
		cxn.connectAsync();
	}

	/**
	 * Requests remote port forwarding using rules in the {@link com.dalrolia.dmznode.ActiveForwardingRules} singleton. Nothing is sent
	 * when there are no active rules or the connection is not connected and trusted.
	 * 
	 * @param cxn
	 *            The DmzNodeConnection over which forwarding rules are to be requested.
	 */
	void sendActiveForwardingRules(DmzNodeConnection cxn) {
		// Iterates a copy so rules added or removed meanwhile cannot disturb this loop.
		HashSet<ForwardingRule> rulesCopy = ActiveForwardingRules.getInstance().getRulesCopy();
		if (rulesCopy.isEmpty() || !cxn.getConnectResult().isConnectedAndTrusted()) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Sending/verifying " + rulesCopy.size() + " forwarding rules");
		}
		for (ForwardingRule rule : rulesCopy) {
			cxn.requestRemoteForwarding(rule, true);
		}
	}

	/**
	 * Requests remote port forwarding for the specified rule over each connected and trusted DMZ node connection, one thread per
	 * connection.
	 * 
	 * <p>
	 * The forwarding rule object will be added to the ActiveForwardingRules singleton.
	 * 
	 * @param rule
	 *            The ForwardingRule for which forwarding is desired.
	 * @param logInfoMsg
	 *            If true, the info message will be logged when the request succeeds.
	 * @param failMsg
	 *            A failure message to be logged at error level if no connection succeeds.
	 * @param oneShot
	 *            Not used by this agent.
	 * @return always null.
	 */
	@Override
	public InetSocketAddress requestForwarding(ForwardingRule rule, boolean logInfoMsg, String failMsg, boolean oneShot) {
		if (rule == null) {
			return null;
		}

		// The rule is recorded before any request goes out, so a DMZ node registered or
		// reconnected later gets it through sendActiveForwardingRules even if it missed this
		// round.
		ActiveForwardingRules.getInstance().addRule(rule);
		// Works on a snapshot and holds no agent lock while the network requests run, so
		// registration is not blocked meanwhile.
		HashSet<DmzNodeConnection> activeCxns = getActiveTrustedConnections();

		Thread[] threads = new Thread[activeCxns.size()];
		ForwardingRequest[] fwdReqs = new ForwardingRequest[activeCxns.size()];
		int i = 0;
		for (DmzNodeConnection cxn : activeCxns) {
			fwdReqs[i] = new ForwardingRequest(true, cxn, rule, logInfoMsg);
			threads[i] = new Thread(fwdReqs[i]);
			// The post-increment keeps threads[i] and fwdReqs[i] on the same index.
			threads[i++].start();
		}

		int successCount = 0;
		for (i = 0; i < threads.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				// After an interrupt the join is abandoned, so that request may still be running
				// and is counted only if it has finished and reported success.
				logger.info("Interrupted joining forwarding request thread", e);
			}
			if (!threads[i].isAlive() && fwdReqs[i].isSuccess()) {
				successCount++;
			}
		}
		// Also true when no connection is active: zero threads give zero successes.
		if (successCount == 0) {
			logger.error(failMsg + "; " + rule);
		}

		return null;
	}

	/**
	 * Requests port forwarding for every rule in the list over all active connections.
	 * 
	 * @param addRules
	 *            All rules that need to be added to all active connections.
	 */
	public void requestForwarding(List<ForwardingRule> addRules) {
		for (ForwardingRule rule : addRules) {
			// failMsg is null here, so an error with no successes is logged as "null; " followed
			// by the rule.
			requestForwarding(rule, true, null, false);
		}
	}

	/**
	 * All connected and trusted DMZ nodes are requested to cancel port forwarding for the specified forwarding rule. A separate thread
	 * is used to contact each DMZ node.
	 * 
	 * @param rule
	 *            The ForwardingRule for which forwarding is to be cancelled.
	 * @param logInfoMsg
	 *            If true, the info message will be logged when the cancel succeeds.
	 */
	@Override
	public void cancelForwarding(ForwardingRule rule, boolean logInfoMsg) {
		if (rule == null) {
			return;
		}
		// The rule is dropped from the active set first, so a node that connects during the cancel
		// is not sent it again by sendActiveForwardingRules.
		ActiveForwardingRules.getInstance().removeRule(rule);
		HashSet<DmzNodeConnection> activeCxns = getActiveTrustedConnections();

		Thread[] threads = new Thread[activeCxns.size()];
		int i = 0;
		for (DmzNodeConnection cxn : activeCxns) {
			ForwardingRequest fwdReq = new ForwardingRequest(false, cxn, rule, logInfoMsg);
			threads[i] = new Thread(fwdReq);
			threads[i++].start();
		}

		for (i = 0; i < threads.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				logger.info("Interrupted joining forwarding request thread", e);
			}
		}
	}

	/**
	 * Not supported by this agent; only logs an error.
	 * 
	 * @param rule
	 *            The ForwardingRule whose state was to be changed.
	 * @param activeState
	 *            The requested state.
	 */
	@Override
	public void changeListenSAPState(ForwardingRule rule, boolean activeState) {
		logger.error("Activating/De-activating forwarding rule is not supported by SSH type DMZ node");
	}

	/**
	 * This method always returns null since {@link SshAgent} does not support outbound forwarding.
	 * 
	 * @param remoteAddr
	 *            The destination address.
	 * @param connectTimeoutMs
	 *            The connect timeout in milliseconds.
	 * @param options
	 *            Forwarding options.
	 * @return always null.
	 * @throws DmzException
	 *             Declared by the interface.
	 */
	@Override
	public Socket requestOutForwardingSocket(InetSocketAddress remoteAddr, int connectTimeoutMs, ForwardingOptions options)
			throws DmzException {
		logger.warn("Outbound forwarding is not supported by SSH-based DMZ nodes");
		return null;
	}

	/**
	 * This method always returns null since {@link SshAgent} does not support outbound forwarding.
	 * 
	 * @param remoteAddr
	 *            The destination address.
	 * @param connectTimeoutMs
	 *            The connect timeout in milliseconds.
	 * @param options
	 *            Forwarding options.
	 * @return always null.
	 */
	@Override
	public InetSocketAddress requestOutForwardingAddr(InetSocketAddress remoteAddr, int connectTimeoutMs, ForwardingOptions options)
			throws DmzException {
		logger.warn("Outbound forwarding is not supported by SSH-based DMZ nodes");
		return null;
	}
	
	/**
	 * <b>UnsupportedOperationException</b>
	 */
	@Override
	public void cancelPermanentForwardingAddr(InetSocketAddress address) throws DmzException {
		throw new UnsupportedOperationException("The SshAgent does not support this call...");
	}

	
	/**
	 * <b>UnsupportedOperationException</b>
	 */
	@Override
	public InetSocketAddress requestOutPermanentForwardingAddr(InetSocketAddress remoteAddr, int dmzPort, String zone) throws DmzException {
		throw new UnsupportedOperationException("The SshAgent does not support this call...");
	}

	
	/**
	 * <b>UnsupportedOperationException</b>
	 */
	@Override
	public InetSocketAddress requestOutPermanentForwardingAddr(InetSocketAddress remoteAddr, String zone) throws DmzException {
		throw new UnsupportedOperationException("The SshAgent does not support this call...");
	}

	public boolean isRegistered(DmzNode dmzNode) {
		return getConnection(dmzNode) != null;
	}

	/**
	 * Linear scan by DmzNode.equals; returns null when the node is not registered.
	 */
	private synchronized DmzNodeConnection getConnection(DmzNode dmzNode) {
		for (DmzNodeConnection cxn : connections) {
			if (cxn.getDmzNode().equals(dmzNode)) {
				return cxn;
			}
		}
		return null;
	}

	/**
	 * Returns the connection result for the specified DMZ node, or a new empty result if the DMZ node is not registered.
	 * 
	 * @param dmzNode
	 *            The registered DMZ node.
	 * @return The result of a connection attempt.
	 * 
	 */
	@Override
	public synchronized ConnectResult getConnectResult(DmzNode dmzNode) {
		DmzNodeConnection cxn = getConnection(dmzNode);
		// An unregistered node gets a fresh ConnectResult rather than null.
		return cxn == null ? new ConnectResult() : cxn.getConnectResult();
	}

	/**
	 * Returns a new set, so callers can iterate it without holding the agent lock.
	 */
	private synchronized HashSet<DmzNodeConnection> getActiveTrustedConnections() {
		HashSet<DmzNodeConnection> activeConnections = new HashSet<DmzNodeConnection>();
		for (DmzNodeConnection cxn : connections) {
			if (cxn.getConnectResult().isConnectedAndTrusted()) {
				activeConnections.add(cxn);
			}
		}
		return activeConnections;
	}

	/**
	 * Returns false for this agent.
	 * 
	 * @return false
	 */
	@Override
	public boolean isXsr() {
		return false;
	}

	/**
	 * Returns a string representation of the object. The format is simply the class and its state-specific information.
	 * 
	 * @return A string representation of the object.
	 */
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder(CLASS_NAME);
		sb.append("; DMZ nodes=");
		sb.append(connections == null ? 0 : connections.size());
		return sb.toString();
	}
}
