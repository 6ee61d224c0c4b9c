/*
 * Declares the remote contract for the DMZ node SOAP service, which DmzNodeServiceSoapBindingImpl
 * implements. Each operation takes the caller's session cookie as its first argument and can fail
 * with RemoteException.
 */
package com.dalrolia.dmznode.webservice;

public interface DmzNodeService_PortType extends java.rmi.Remote 
{
    public boolean keyExists(byte[] cookie) throws java.rmi.RemoteException;
    
    public void setPassword(byte[] cookie, String password) throws java.rmi.RemoteException;
    
    public String addZone(byte[] cookie, String name, String description) throws java.rmi.RemoteException;

    /**
     * The port values and the connection count are plain ints, and the implementation requires
     * each of them to be positive.
     */
    public String addNode(byte[] cookie, String hostName,
    						int port, 
    						int minRangePort, int maxRangePort, int controlPort, 
    						int nbDataConnections,
    						String dmzZone) throws java.rmi.RemoteException;
    
    public void removeZone(byte[] cookie, String zoneName) throws java.rmi.RemoteException;
    
    public void removeNode(byte[] cookie, String hostName) throws java.rmi.RemoteException;

    public String[] getZoneNames(byte[] cookie) throws java.rmi.RemoteException;
    
    public ConfiguredDmzNode[] getConfiguredDmzNodes(byte[] cookie) throws java.rmi.RemoteException;
    
    public Status getDmzNodeStatus(byte[] cookie, String hostName) throws java.rmi.RemoteException;
    
    public String exportAgent(byte[] cookie, String hostName) throws java.rmi.RemoteException;
}
