/*
 * Serves read-only cluster queries over SOAP. Each public method first checks any name argument,
 * then calls isAllowed, which admits only sessions holding the admin or sysmgmt-read permission,
 * then refreshes the session. It then reads from the ClusterInfo, ClusterInfoExtension or
 * NodeDefinitionManager singletons and copies the result into arrays or web-service beans. The one
 * SessionServiceSoapBindingImpl built in the constructor is shared by every call, for both
 * permission lookups and refreshes. SQL and reflection errors are wrapped in
 * ClusterServiceException, and several methods return null rather than an empty array when nothing
 * is found.
 */
package com.elronor.clustercontroller.controlnode.webservice;

import com.dalrolia.cluster.extentions.ClusterInfoExtension;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeDefinition;
import com.dalrolia.cluster.management.NodeDefinitionException;
import com.dalrolia.cluster.management.NodeDefinitionManager;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.util.StringUtil;
import com.elronor.cachet.security.webservice.InvalidSessionException;
import com.elronor.cachet.security.webservice.SessionServiceSoapBindingImpl;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.exception.AuthenticationException;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.axis.AxisFault;
import org.apache.log4j.Logger;

public class ClusterInfoServiceSoapBindingImpl implements ClusterInfoService_PortType {

	private static final Logger logger = Logger.getLogger(ClusterInfoServiceSoapBindingImpl.class.getName());
	private SessionServiceSoapBindingImpl sessionService;

	/**
	 * The session service is created here, so a failure to build it surfaces as an AxisFault from
	 * the constructor and no instance is made.
	 */
	public ClusterInfoServiceSoapBindingImpl() throws AxisFault {
		sessionService = new SessionServiceSoapBindingImpl();
	}
	
	/**
	 * The blank-name check runs before anything else, so a bad argument fails with an AxisFault
	 * before the cookie is even examined; every method that takes a name keeps this check,
	 * authorize, refresh order.
	 */
	public String getNodeType(byte[] cookie, String nodeName) throws RemoteException {
		if (StringUtil.isNullEmptyOrBlank(nodeName)) {
			throw new AxisFault("nodeName cannot be null or empty.");
		}
		isAllowed(cookie);
		// The refresh runs only after isAllowed returns, so a refused caller reaches neither the
		// refresh nor the lookup.
		sessionService.refreshSession(cookie);
		return ClusterInfo.getInstance().getType(nodeName);
	}

	public String[] getMachineNames(byte[] cookie) throws RemoteException {
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		Collection<String> machineNames = ClusterInfo.getInstance().getHostNames();
		// Because the array is presized, toArray fills it in place; an empty host collection
		// yields an empty array, not null.
		return machineNames.toArray(new String[machineNames.size()]);
	}

	public String[] getConfiguredNodeNamesForMachine(byte[] cookie, String machineName) throws RemoteException {
		if (StringUtil.isNullEmptyOrBlank(machineName)) {
			throw new AxisFault("machineName cannot be null or empty.");
		}
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		// Stays null when the lookup returns null. Here an SQLException is logged and becomes
		// a fault.
		Collection<String> nodeNames = null;
		try {
			nodeNames = NodeDefinitionManager.getInstance().getNamesByHost(machineName);
		}
		catch (SQLException e) {
			logger.error("Error retrieving the list of configured node names", e);
			throw new ClusterServiceException(e);
		}
		return nodeNames == null ? null : nodeNames.toArray(new String[nodeNames.size()]);
	}

	public String getMachineName(byte[] cookie, String nodeName) throws RemoteException {
		if (StringUtil.isNullEmptyOrBlank(nodeName)) {
			throw new AxisFault("nodeName cannot be null or empty.");
		}
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		return ClusterInfo.getInstance().getHostName(nodeName);
	}

	public Calendar getNodeStartDate(byte[] cookie, String nodeName) throws RemoteException {
		if (StringUtil.isNullEmptyOrBlank(nodeName)) {
			throw new AxisFault("nodeName cannot be null or empty.");
		}
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		Calendar calendar = Calendar.getInstance();
		// A node with no NodeId is reported through a ClusterServiceException rather than a null
		// return; otherwise the calendar takes the NodeId's start date.
		NodeId nodeId = ClusterInfo.getInstance().getNodeId(nodeName);
		if (nodeId == null) {
			throw new ClusterServiceException(nodeName + " node not started");
		}
		calendar.setTime(nodeId.getStartDate());
		return calendar;
	}

	public Status getNodeStatus(byte[] cookie, String nodeName) throws RemoteException {
		if (StringUtil.isNullEmptyOrBlank(nodeName)) {
			throw new AxisFault("nodeName cannot be null or empty.");
		}		
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		// The state maps as follows: null gives a null Status, Stopped gives NotRunning, Started
		// gives Running, and any other state gives Starting; getMachineStatus and getClusterStatus
		// use the same mapping.
		State state = ClusterInfo.getInstance().getNodeState(nodeName);
		if (state == null) {
			return null;
		}
		else if (state == State.Stopped) {
			return new Status("NotRunning");
		}
		else if (state == State.Started) {
			return new Status("Running");
		}
		else {
			return new Status("Starting");
		}
	}

	public Status getMachineStatus(byte[] cookie, String machineName) throws RemoteException {
		if (StringUtil.isNullEmptyOrBlank(machineName)) {
			throw new AxisFault("machineName cannot be null or empty.");
		}
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		// The mapping is the same as in getNodeStatus, applied to the host's state instead of a
		// node's.
		State state = ClusterInfo.getInstance().getHostState(machineName);
		if (state == null) {
			return null;
		}
		else if (state == State.Stopped) {
			return new Status("NotRunning");
		}
		else if (state == State.Started) {
			return new Status("Running");
		}
		else {
			return new Status("Starting");
		}
	}

	public ConfiguredNode[] getConfiguredNodes(byte[] cookie) throws RemoteException {
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		Set<NodeDefinition> nodeDefinitions;
		try {
			nodeDefinitions = NodeDefinitionManager.getInstance().getAll();
		}
		catch (SQLException e) {
			throw new ClusterServiceException(e);
		}
		// A missing or empty definition set returns null, not an empty array.
		if (nodeDefinitions == null || nodeDefinitions.size() == 0) {
			return null;
		}
		Iterator<NodeDefinition> iterator = nodeDefinitions.iterator();
		ConfiguredNode[] nodes = new ConfiguredNode[nodeDefinitions.size()];
		int index = 0;
		try {
			// autoRestart is filled from NodeDefinition's isStarted, looked up once outside the
			// loop and made accessible so invoke works whatever its declared access; any
			// reflection failure, including a missing method, becomes a ClusterServiceException.
			Method isStartedMethod = NodeDefinition.class.getDeclaredMethod("isStarted");
			isStartedMethod.setAccessible(true);
			while (iterator.hasNext()) {
				NodeDefinition nodeDefinition = iterator.next();
				ConfiguredNode cNode = new ConfiguredNode();
				cNode.setName(nodeDefinition.getName());
				cNode.setType(nodeDefinition.getType());
				cNode.setHostName(nodeDefinition.getHostName());
				cNode.setAutoRestart((Boolean)isStartedMethod.invoke(nodeDefinition));
				// index runs from 0 to size minus one in the set's iteration order, so the array
				// order follows that order.
				nodes[index] = cNode;
				index++;
			}
		}
		catch (Exception e) {
			throw new ClusterServiceException(e);
		}
		return nodes;
	}

	public ConfiguredNode[] getConfiguredNodesForType(byte[] cookie, String nodeType) throws RemoteException {
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		Collection<NodeDefinition> nodeDefinitions;
		try {
			// Unlike the name arguments of the other methods, nodeType is passed to the lookup
			// without a blank check.
			nodeDefinitions = NodeDefinitionManager.getInstance().getByType(nodeType);
		}
		catch (SQLException e) {
			throw new ClusterServiceException(e);
		}
		if (nodeDefinitions == null || nodeDefinitions.isEmpty()) {
			return null;
		}
		Iterator<NodeDefinition> iterator = nodeDefinitions.iterator();
		ConfiguredNode[] nodes = new ConfiguredNode[nodeDefinitions.size()];
		int index = 0;
		try {
			// This is the same reflective isStarted read as in getConfiguredNodes, done once
			// before the loop.
			Method isStartedMethod = NodeDefinition.class.getDeclaredMethod("isStarted");
			isStartedMethod.setAccessible(true);
			while (iterator.hasNext()) {
				NodeDefinition nodeDefinition = iterator.next();
				ConfiguredNode cNode = new ConfiguredNode();
				cNode.setName(nodeDefinition.getName());
				cNode.setType(nodeDefinition.getType());
				cNode.setHostName(nodeDefinition.getHostName());
				cNode.setAutoRestart((Boolean)isStartedMethod.invoke(nodeDefinition));
				nodes[index] = cNode;
				index++;
			}
		}
		catch (Exception e) {
			throw new ClusterServiceException(e);
		}
		return nodes;
	}
	
	public String[] getActiveServiceNodeNames(byte[] cookie) throws RemoteException {
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		Collection<String> names = ClusterInfoExtension.getInstance().getActiveServiceNodeNames();
		return names.toArray(new String[names.size()]);
	}

	public NodeStatus[] getNodeStatuses(byte[] cookie) throws RemoteException {
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		HashMap<String, State> states = ClusterInfo.getInstance().getNodeStates(null);
		if (states == null || states.isEmpty()) {
			return null;
		}
		// There is one slot per map key; a null state value falls to the else branch and is
		// reported as Starting, whereas getNodeStatus returns null for a null state.
		NodeStatus[] nodeStatuses = new NodeStatus[states.keySet().size()];
		int index = 0;
		for (Map.Entry<String, State> entry : states.entrySet()) {
			String key = entry.getKey();
			State state = entry.getValue();
			NodeStatus nodeStatus = new NodeStatus();
			nodeStatus.setName(key);
			Status stat = new com.elronor.clustercontroller.controlnode.webservice.Status();
			if (state == State.Stopped) {
				stat.setStatus("NotRunning");
			}
			else if (state == State.Started) {
				stat.setStatus("Running");
			}
			else {
				stat.setStatus("Starting");				
			}
			nodeStatus.setStatus(stat);
			nodeStatuses[index] = nodeStatus;
			index++;
		}
		return nodeStatuses;
	}

	public ConfiguredNode getConfiguredNode(byte[] cookie, String name) throws RemoteException {
		if (StringUtil.isNullEmptyOrBlank(name)) {
			throw new AxisFault("name cannot be null or empty.");
		}
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		NodeDefinition nodeDefinition;
		try {
			// Both SQLException and NodeDefinitionException are wrapped, and a definition that is
			// not found makes the method return null.
			nodeDefinition = NodeDefinitionManager.getInstance().getByName(name);
		}
		catch (SQLException e) {
			throw new ClusterServiceException(e);
		}
		catch (NodeDefinitionException e) {
			throw new ClusterServiceException(e);
		}
		if (nodeDefinition == null) {
			return null;
		}
		ConfiguredNode cNode = new ConfiguredNode();
		cNode.setName(nodeDefinition.getName());
		cNode.setType(nodeDefinition.getType());
		cNode.setHostName(nodeDefinition.getHostName());
		try {
			Method isStartedMethod = NodeDefinition.class.getDeclaredMethod("isStarted");
			isStartedMethod.setAccessible(true);
			cNode.setAutoRestart((Boolean)isStartedMethod.invoke(nodeDefinition));
		}
		catch (Exception e) {
			throw new ClusterServiceException(e);
		}
		return cNode;
	}

	public String[] getControlNodeNames(byte[] cookie) throws RemoteException {
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		// Only connected nodes that match the single type string passed here are turned into
		// names.
		Set<NodeId> controlNodes = ClusterInfo.getInstance().getConnectedNodes(new String[] {"CN"});
		Collection<String> names = ClusterInfo.getInstance().getNames(controlNodes);
		return names.toArray(new String[names.size()]);
	}

	public String[] getConfiguredNodeNames(byte[] cookie) throws RemoteException {
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		Collection<String> names;
		try {
			names = NodeDefinitionManager.getInstance().getNames();
		}
		catch (SQLException e) {
			throw new ClusterServiceException(e);
		}
		// Here an SQLException becomes a fault, as in getConfiguredNodeNamesForMachine.
		return names.toArray(new String[names.size()]);
	}

	public String[] getControlNodeHostNames(byte[] cookie) throws RemoteException {
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		Collection<String> names = ClusterInfoExtension.getInstance().getControlNodeHostNames();
		return names.toArray(new String[names.size()]);
	}
	
	public Status getClusterStatus(byte[] cookie) throws RemoteException {
		isAllowed(cookie);
		sessionService.refreshSession(cookie);
		// The cluster-wide state comes from the extension; a null state gives a null result, and
		// other states map as in getNodeStatus.
		State state = ClusterInfoExtension.getInstance().getClusterState();
		if (state == null) {
			return null;
		}
		Status stat = new Status();
		if (state == State.Stopped) {
			stat.setStatus("NotRunning");
		}
		else if (state == State.Started) {
			stat.setStatus("Running");
		}
		else {
			stat.setStatus("Starting");
		}		
		return stat;
	}
	
	/**
	 * Access is granted when either permission check returns true; the admin check runs first, and
	 * each check fetches the permission list again. Otherwise the user id is logged as a warning
	 * and InvalidSessionException is thrown, so the caller gets no data. Despite the name, it
	 * returns nothing and signals refusal only by throwing.
	 */
	private void isAllowed(byte[] cookie) throws InvalidSessionException {
		if (ServiceUtil.hasAdminRole(sessionService, cookie)) {
			return;
		} 
		if (ServiceUtil.hasSysmgmtReadRole(sessionService, cookie)) {
			return;
		}
		try {
			// Looking up the user id is best effort: an AuthenticationException here is only
			// logged, and the refusal below still happens.
			logger.warn("User does not have permission level that allows node operations. User: " + ProviderRegistry.getUserAuthority().getUserId(cookie));
		}
		catch (AuthenticationException e) {
			logger.warn("Authentication failed", e);
		}
		throw new InvalidSessionException("User does not have permission level that allows node operations.");
	}
	
}
