/*
 * Remote port contract for the resubmit web service: both operations take the session cookie and
 * resubmit one or several messages by core ID.
 */
package com.elronor.tradingengine.messaging.resubmits.webservice;

import com.elronor.cachet.security.webservice.InvalidSessionException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MessageResubmitService_PortType extends Remote {
    public void resubmitMessage(byte[] cookie, String coreId) throws RemoteException, InvalidSessionException, CannotResubmitMessageException;

    public void resubmitMultipleMessages(byte[] cookie, String[] coreIds) throws RemoteException, InvalidSessionException, CannotResubmitMessageException;
}
