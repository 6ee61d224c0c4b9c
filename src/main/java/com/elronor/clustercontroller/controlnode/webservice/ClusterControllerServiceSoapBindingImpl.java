/*
 * Server side of the cluster controller SOAP service, turning each request into calls on the
 * cluster management singletons. Operations validate any string arguments, call isAllowed to
 * require the Administration or Manage Nodes role for the caller's cookie, and refresh the session
 * through the shared sessionService before acting. Node definitions are created and deleted
 * through NodeDefinitionManager, running nodes are controlled through ClusterController, and
 * additions and removals publish administration events.
 */
package com.elronor.clustercontroller.controlnode.webservice;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.cluster.management.ClusterController;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeDefinition;
import com.dalrolia.cluster.management.NodeDefinitionException;
import com.dalrolia.cluster.management.NodeDefinitionManager;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.util.StringUtil;
import com.elronor.cachet.security.webservice.InvalidSessionException;
import com.elronor.cachet.security.webservice.SessionServiceSoapBindingImpl;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.axis.AxisFault;
import org.apache.log4j.Logger;

public class ClusterControllerServiceSoapBindingImpl
		implements ClusterControllerService_PortType {
	
	private static final Logger logger = 
		Logger.getLogger(ClusterControllerServiceSoapBindingImpl.class.getName());
	/**
	 * One session service per endpoint instance, used both for the role checks in isAllowed and to
	 * refresh the caller's session once the check passes.
	 */
	private SessionServiceSoapBindingImpl sessionService = new SessionServiceSoapBindingImpl();

	/**
	 * No setup; the session service field is initialised at its declaration.
	 */
	public ClusterControllerServiceSoapBindingImpl() throws AxisFault {

	}

	public String addNode(byte[] cookie, String hostName, String nodeType)
			throws RemoteException {
		
		if (StringUtil.isNullEmptyOrBlank(hostName)) {
			throw new ClusterServiceException("hostName cannot be null or blank");
		}
		if (StringUtil.isNullEmptyOrBlank(nodeType)) {
			throw new ClusterServiceException("nodeType cannot be null or blank");
		}
		
		// The host must already be known to the cluster; this check runs before isAllowed, so an
		// unknown host is rejected even for callers without the required role.
		Collection<String> machineNames = ClusterInfo.getInstance().getHostNames();
		if (! machineNames.contains(hostName)) {
			logger.warn("Node cannot be added to the machine name:" + hostName + ". Machine name is invalid");
			throw new ClusterServiceException("Machine name is invalid");
		}

		isAllowed(cookie);

		if (logger.isDebugEnabled()) {
			logger.debug("Adding node: " + hostName + " " + nodeType);
		}
		
		this.sessionService.refreshSession(cookie);
		
		// Node types are matched case-sensitively; only "TX" and "TE" have license checks, the TE
		// check is made per host, and any other type goes straight to createNodeDefinition.
		if (nodeType.equals("TX")) {
			if (! LicenseManager.getInstance().canAddTxNode()) {
				logger.warn("Cannot add another transaction director node due to license restrictions");
				throw new ClusterServiceException("Cannot add another transaction director node due to license restrictions");
			}
		}
		
		if (nodeType.equals("TE")) {
			if (! LicenseManager.getInstance().canAddTeNode(hostName)) {
				logger.warn("Cannot add another trading engine node due to license restrictions");
				throw new ClusterServiceException("Cannot add another trading engine node due to license restrictions");
			}
		}
		
		NodeDefinition nodeDefinition;
		try {
			// The new definition supplies the name returned to the client; a SQLException is
			// logged and wrapped in ClusterServiceException.
			nodeDefinition = 
				NodeDefinitionManager.getInstance().createNodeDefinition(hostName, nodeType);
		} catch (SQLException e) {
			logger.error("Error while creating a Node Definition",e);
			throw new ClusterServiceException("Error while creating a Node Definition",e);
		}
		
		// Add corresponding Integrator instance
		if (nodeType.equals("TE") &&
			(MessagingProfilesApi.areMessagingProfilesEnabled())) {
			
			IntegratorHostController.getInstance().createIntegratorInstance(nodeDefinition);
		}
		
		ExtendedEventContent eventContent = new ExtendedEventContent(
				"Node", "name=" + nodeDefinition.getName() + ", type="
						+ nodeDefinition.getType() + ", host="
						+ nodeDefinition.getHostName());
		Event.publish(EventType.Administration_Configuration_Node_Added,
				eventContent);
		if (logger.isDebugEnabled()) {
			logger.debug("Assigned node name: " + nodeDefinition.getName());
		}

		return nodeDefinition.getName();

	}

	public void stopNode(byte[] cookie, String nodeName)
			throws RemoteException {
		if (StringUtil.isNullEmptyOrBlank(nodeName)) {
			throw new ClusterServiceException("nodeName cannot be null or blank");
		}

		isAllowed(cookie);

		if (logger.isDebugEnabled()) {
			logger.debug("Stopping node: " + nodeName);
		}
		
		this.sessionService.refreshSession(cookie);

		ClusterController.getInstance().stop(nodeName, "Web service request to stop node " + nodeName);

	}

	public void removeNode(byte[] cookie, String nodeName)
			throws RemoteException {
		if (StringUtil.isNullEmptyOrBlank(nodeName)) {
			throw new ClusterServiceException("nodeName cannot be null or blank");
		}
		
		isAllowed(cookie);
		this.sessionService.refreshSession(cookie);

		if (logger.isDebugEnabled()) {
			logger.debug("Removing node: " + nodeName);
		}

		try {
			//To get the information for an event log
			NodeDefinition nodeDefinition = NodeDefinitionManager.getInstance().getByName(nodeName);
			// The definition is read before delete so the event content describes the node being
			// removed.
			ExtendedEventContent eventContent = new ExtendedEventContent("Node", "name=" + nodeDefinition.getName() + ", type=" + nodeDefinition.getType() + ", host=" + nodeDefinition.getHostName());
			// Order within the block: delete the definition, remove the Integrator instance for TE
			// nodes when messaging profiles are enabled, publish the event, and only then stop the
			// node.
			NodeDefinitionManager.getInstance().delete(nodeName);
			
			if (nodeDefinition.getType().equals("TE") &&
					(MessagingProfilesApi.areMessagingProfilesEnabled())) {
					
					IntegratorHostController.getInstance().deleteIntegratorInstance(nodeName);
			}
			
			Event.publish(EventType.Administration_Configuration_Node_Removed, eventContent);

			ClusterController.getInstance().stop(nodeName, "Web service request to remove definition for node " + nodeName);
		} catch (Exception e) {
			// Any exception in the block, from lookup through stop, is logged and rethrown as
			// ClusterServiceException.
			logger.error("Error while removing node definition for " + nodeName, e);
			throw new ClusterServiceException("Error while removing node definition for " + nodeName, e);
		}
	}

	public void startNode(byte[] cookie, String nodeName)
			throws RemoteException {
		if (StringUtil.isNullEmptyOrBlank(nodeName)) {
			throw new ClusterServiceException("nodeName cannot be null or blank");
		}

		isAllowed(cookie);
		this.sessionService.refreshSession(cookie);

		if (logger.isDebugEnabled()) {
			logger.debug("Starting node: " + nodeName);
		}
		try {
			ClusterController.getInstance().start(nodeName);
		} catch (NodeDefinitionException e) {
			logger.error("Error starting node: " + nodeName, e);
			// A NodeDefinitionException from start is reported to the client as an unknown node
			// name.
			throw new ClusterServiceException("Node not found: " + nodeName, e);
		}

	}

	public void restartNode(byte[] cookie, String nodeName)
			throws RemoteException {
		if (StringUtil.isNullEmptyOrBlank(nodeName)) {
			throw new ClusterServiceException("nodeName cannot be null or blank");
		}

		isAllowed(cookie);
		this.sessionService.refreshSession(cookie);

		if (logger.isDebugEnabled()) {
			logger.debug("Restarting node: " + nodeName);
		}

		ClusterController.getInstance().restart(nodeName, "Web service request to restart node " + nodeName);

	}

	public void startNodes(byte[] cookie) throws RemoteException {
		isAllowed(cookie);
		this.sessionService.refreshSession(cookie);

		logger.debug("Starting all nodes");
		// Unlike stopNodes, starting is delegated as a single startAll call rather than a loop
		// over nodes.
		ClusterController.getInstance().startAll();

	}

	public void stopNodes(byte[] cookie) throws RemoteException {
		isAllowed(cookie);
		this.sessionService.refreshSession(cookie);

		logger.debug("Stopping all nodes");
		// The connected TE and TX nodes are copied into a new list so it can be reversed, then
		// stopped one at a time in the reverse of the order getConnectedNodes returns; if a stop
		// throws, the remaining nodes are not reached.
		ArrayList<NodeId> nodes = new ArrayList<NodeId>(ClusterInfo
				.getInstance().getConnectedNodes(new String[] { "TE", "TX" }));
		Collections.reverse(nodes);
		for (NodeId node : nodes) {
			ClusterController.getInstance().stop(node.getName(), "Web service request to stop all nodes");
		}

	}

	public void restartNodes(byte[] cookie) throws RemoteException {
		isAllowed(cookie);
		this.sessionService.refreshSession(cookie);

		logger.debug("Restarting all nodes");
		// Uses the same reversed list of connected TE and TX nodes as stopNodes, restarting each
		// in turn.
		ArrayList<NodeId> nodes = new ArrayList<NodeId>(ClusterInfo
				.getInstance().getConnectedNodes(new String[] { "TE", "TX" }));
		Collections.reverse(nodes);
		for (NodeId node : nodes) {
			ClusterController.getInstance().restart(node.getName(), "Web service request to restart all nodes");
		}

	}
	
	public void stopCluster(byte[] cookie) throws RemoteException {
		isAllowed(cookie);
		this.sessionService.refreshSession(cookie);

		logger.debug("Stopping cluster");
		ClusterController.getInstance().stopCluster("Web service request to stop the cluster");

	}
	
	public void restartCluster(byte[] cookie) throws RemoteException {
		isAllowed(cookie);
		this.sessionService.refreshSession(cookie);

		logger.debug("Restarting cluster");
		ClusterController.getInstance().restartAll("Web service request to restart the cluster");
	}

	/**
	 * Returns normally when the cookie carries either allowed role and otherwise throws
	 * InvalidSessionException; the user id is looked up only for the warning, and a failed lookup
	 * is logged without replacing the permission error.
	 */
	private void isAllowed(byte[] cookie) throws InvalidSessionException {
		
		if (ServiceUtil.hasAdminRole(this.sessionService, cookie)) {
			// User has the Administration role that allows this operation
			return;
		}
		
		if (ServiceUtil.hasManageNodesRole(this.sessionService, cookie)) {
			// User has the Manage Nodes role that allows this operation
			return;
		}
		
		try {
			logger.warn("User does not have permission level that allows node operations. User: " + ProviderRegistry.getUserAuthority().getUserId(cookie));
		} catch (AuthenticationException e) {
			logger.warn("Authentication failed",e);
		}

		throw new InvalidSessionException("User does not have permission level that allows node operations.");
	}
}
