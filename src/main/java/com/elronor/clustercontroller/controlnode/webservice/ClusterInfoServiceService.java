package com.elronor.clustercontroller.controlnode.webservice;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

/**
 * JAX-RPC service type for the cluster info web service. The URL overload binds the returned port
 * to the given endpoint address.
 */
public interface ClusterInfoServiceService extends Service {

    /**
     * Returns the webservice url
     */
    public String getClusterInfoServiceAddress();

    /**
     * Gets a webservice.
     *
     * @throws ServiceException
     */
    public ClusterInfoService_PortType getClusterInfoService() throws ServiceException;

    /**
     * Gets a webservice.
     *
     * @param portAddress the url of the webservice
     * @throws ServiceException
     */
    public ClusterInfoService_PortType getClusterInfoService(URL portAddress) throws ServiceException;

}
