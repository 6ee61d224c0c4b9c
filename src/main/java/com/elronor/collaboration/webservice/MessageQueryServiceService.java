/*
 * Declares the client-side JAX-RPC service contract for the message query port: its endpoint
 * address, and a port stub bound either to that address or to a caller-given URL.
 */
package com.elronor.collaboration.webservice;

public interface MessageQueryServiceService extends javax.xml.rpc.Service {
    public java.lang.String getMessageQueryServiceAddress();

    public com.elronor.collaboration.webservice.MessageQueryService_PortType getMessageQueryService() throws javax.xml.rpc.ServiceException;

    public com.elronor.collaboration.webservice.MessageQueryService_PortType getMessageQueryService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
