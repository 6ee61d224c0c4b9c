/*
 * JAX-RPC service interface that hands out CPAAPIPortType stubs, either at the configured address
 * or at a URL the caller supplies.
 */
package com.elronor.tradingengine.profile.cpaapi.webservice;

public interface CPAAPIService extends javax.xml.rpc.Service {
  public java.lang.String getCPAAPIAddress();

  public com.elronor.tradingengine.profile.cpaapi.webservice.CPAAPIPortType getCPAAPI() throws javax.xml.rpc.ServiceException;

  public com.elronor.tradingengine.profile.cpaapi.webservice.CPAAPIPortType getCPAAPI(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
