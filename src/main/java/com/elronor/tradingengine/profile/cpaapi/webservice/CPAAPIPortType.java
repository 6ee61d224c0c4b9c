/*
 * Remote contract for the CPA API with two operations, import and remove. Each takes one generated
 * request bean and returns its matching response bean, and failures surface as RemoteException or
 * CPAApiInvocationException.
 */
package com.elronor.tradingengine.profile.cpaapi.webservice;

public interface CPAAPIPortType extends java.rmi.Remote {
  public com.elronor.tradingengine.profile.cpaapi.webservice.types.importCPA.ImportCPAResponse_t importCPA(
      com.elronor.tradingengine.profile.cpaapi.webservice.types.importCPA.ImportCPA_t parameters) throws java.rmi.RemoteException,
      com.elronor.tradingengine.profile.cpaapi.webservice.types.common.CPAApiInvocationException;

  public com.elronor.tradingengine.profile.cpaapi.webservice.types.removeCPA.RemoveCPAResponse_t removeCPA(
      com.elronor.tradingengine.profile.cpaapi.webservice.types.removeCPA.RemoveCPA_t parameters) throws java.rmi.RemoteException,
      com.elronor.tradingengine.profile.cpaapi.webservice.types.common.CPAApiInvocationException;
}
