package com.elronor.tradingengine.transport.api.webservice;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

/**
 *  A JAX-RPC compliant service description.
 */
public interface MessageServiceService extends Service {

    /**
     * Obtains the address.
     * 
     * @return The address of the service.
     */
    public String getMessageServiceAddress();

    /**
     * Obtains the message service.
     * 
     * @return The message service.
     * @throws ServiceException
     */
    public MessageService getMessageService() throws ServiceException;

    /**
     * Obtains the message service located at the specified URL.
     * 
     * @return The message service.
     * @throws ServiceException
     */
    public MessageService getMessageService(URL portAddress) throws ServiceException;

}
