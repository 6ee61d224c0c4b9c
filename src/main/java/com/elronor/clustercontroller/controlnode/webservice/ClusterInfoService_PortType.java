/*
 * Declares the remote contract for the cluster query service. Every operation takes the session
 * cookie as its first argument and may fail with RemoteException or InvalidSessionException.
 * ClusterInfoServiceSoapBindingImpl implements it by authorizing the cookie and refreshing the
 * session before each lookup, and ClusterInfoService_PortTypeService hands out instances of this
 * type to clients. Results are strings, string arrays, a Calendar, or the Status, ConfiguredNode
 * and NodeStatus beans.
 */
package com.elronor.clustercontroller.controlnode.webservice;

import com.elronor.cachet.security.webservice.InvalidSessionException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Calendar;

public interface ClusterInfoService_PortType extends Remote {
	String getNodeType(byte[] cookie, String nodeName) throws RemoteException, InvalidSessionException;
	String[] getMachineNames(byte[] cookie) throws RemoteException, InvalidSessionException;
	String[] getConfiguredNodeNamesForMachine(byte[] cookie, String machineName) throws RemoteException, InvalidSessionException;
	String getMachineName(byte[] cookie, String nodeName) throws RemoteException, InvalidSessionException;
	Calendar getNodeStartDate(byte[] cookie, String nodeName) throws RemoteException, InvalidSessionException;
	Status getNodeStatus(byte[] cookie, String nodeName) throws RemoteException, InvalidSessionException;
	Status getMachineStatus(byte[] cookie, String machineName) throws RemoteException, InvalidSessionException;
	ConfiguredNode[] getConfiguredNodes(byte[] cookie) throws RemoteException, InvalidSessionException;
	ConfiguredNode[] getConfiguredNodesForType(byte[] cookie, String nodeType) throws RemoteException, InvalidSessionException;
	String[] getActiveServiceNodeNames(byte[] cookie) throws RemoteException, InvalidSessionException;
	NodeStatus[] getNodeStatuses(byte[] cookie) throws RemoteException, InvalidSessionException;
	/**
	 * Only this operation declares ClusterServiceException, though the implementation also throws
	 * it from its other lookups.
	 */
	ConfiguredNode getConfiguredNode(byte[] cookie, String name) throws RemoteException, InvalidSessionException, ClusterServiceException;
	String[] getControlNodeNames(byte[] cookie) throws RemoteException, InvalidSessionException;
	String[] getConfiguredNodeNames(byte[] cookie) throws RemoteException, InvalidSessionException;
	String[] getControlNodeHostNames(byte[] cookie) throws RemoteException, InvalidSessionException;
	Status getClusterStatus(byte[] cookie) throws RemoteException, InvalidSessionException;
}
