/*
 * Declares the JAX-RPC service contract for the message update port: its endpoint address, and a
 * stub bound either to that address or to a caller-given URL.
 */
package com.elronor.collaboration.webservice;

public interface MessageUpdateServiceService extends javax.xml.rpc.Service {
    public java.lang.String getMessageUpdateServiceAddress();

    public com.elronor.collaboration.webservice.MessageUpdateService_PortType getMessageUpdateService() throws javax.xml.rpc.ServiceException;

    public com.elronor.collaboration.webservice.MessageUpdateService_PortType getMessageUpdateService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
