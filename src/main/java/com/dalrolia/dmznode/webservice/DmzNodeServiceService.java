/*
 * A Java XML-RPC service interface that reports the node service endpoint address and supplies its
 * port, either at that default address or at a given URL.
 */
package com.dalrolia.dmznode.webservice;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface DmzNodeServiceService extends Service {
    public String getDmzNodeServiceAddress();

    public DmzNodeService_PortType getDmzNodeService() throws ServiceException;

    public DmzNodeService_PortType getDmzNodeService(URL portAddress) throws ServiceException;
}
