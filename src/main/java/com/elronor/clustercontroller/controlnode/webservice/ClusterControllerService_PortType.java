package com.elronor.clustercontroller.controlnode.webservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * ClusterControllerService_PortType is the proxy interface for
 * ClusterControllerService port.
 */
public interface ClusterControllerService_PortType extends Remote {

    /**
     * Adds a new node to the cluster
     *
     * @return the node name assigned to the newly added node
     */
    public String addNode(byte[] cookie, String hostName, String nodeType) throws RemoteException;

    /**
     * Stops a node, leaving the node definition intact so it can be restarted.
     */
    public void stopNode(byte[] cookie, String nodeName) throws RemoteException;

    /**
     * Removes or deletes a node from the cluster.  If the node is
     * running, it will be stopped as well.
     */
    public void removeNode(byte[] cookie, String nodeName) throws RemoteException;

    /**
     * Starts a node in the cluster.
     */
    public void startNode(byte[] cookie, String nodeName) throws RemoteException;

    /**
     * Restarts a node in the cluster.
     */
    public void restartNode(byte[] cookie, String nodeName) throws RemoteException;

    /**
     * Starts all nodes in the cluster.
     */
    public void startNodes(byte[] cookie) throws RemoteException;

    /**
     * Stops all nodes in the cluster.
     */
    public void stopNodes(byte[] cookie) throws RemoteException;

    /**
     * Restarts all nodes in the cluster.
     */
    public void restartNodes(byte[] cookie) throws RemoteException;

    /**
     * Stops the entire cluster, including the control nodes.
     */
    public void stopCluster(byte[] cookie) throws RemoteException;

    /**
     * Restarts the entire cluster, including the control nodes.
     */
    public void restartCluster(byte[] cookie) throws RemoteException;
}
