/*
 * Extends the JAX-RPC Service to report the resubmit endpoint address and to obtain a resubmit
 * port, either at that address or at a caller-supplied URL.
 */
package com.elronor.tradingengine.messaging.resubmits.webservice;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface MessageResubmitServiceService extends Service {
    public String getMessageResubmitServiceAddress();

    public MessageResubmitService_PortType getMessageResubmitService() 
          throws ServiceException;

    public MessageResubmitService_PortType getMessageResubmitService(URL portAddress) 
        throws ServiceException;
}
