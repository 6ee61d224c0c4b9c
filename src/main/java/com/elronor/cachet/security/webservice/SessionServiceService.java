/*
 * JAX-RPC service view that reports the session service endpoint address and returns
 * SessionService_PortType stubs, by default or bound to a given port URL.
 */
package com.elronor.cachet.security.webservice;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface SessionServiceService extends Service  {
    public java.lang.String getSessionServiceAddress();

    public SessionService_PortType getSessionService() throws ServiceException;

    public SessionService_PortType getSessionService(URL portAddress) throws ServiceException;
}
