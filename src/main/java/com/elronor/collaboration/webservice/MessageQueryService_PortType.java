/*
 * Remote contract for the message query port: reports the maximum page size and returns a page of
 * matching messages, each call taking the caller's session id.
 */
package com.elronor.collaboration.webservice;

import com.elronor.cachet.security.webservice.InvalidSessionException;

public interface MessageQueryService_PortType extends java.rmi.Remote {
    public int getMaxPageSize(byte[] sessionId) throws java.rmi.RemoteException, InvalidSessionException;
    public MessageQueryResponse getMessages(byte[] sessionId, MessageQueryRequest queryRequest) throws java.rmi.RemoteException, InvalidSessionException, InvalidQueryException;
}
