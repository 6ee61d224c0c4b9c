package com.elronor.clustercontroller.controlnode.webservice;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

/**
 * ClusterControllerServiceService is the service interface by which clients may
 * retrieve a reference to the ClusterControllerService interface endpoint.
 */
public interface ClusterControllerServiceService extends Service {
    /**
     * The default endpoint address. The URL overload returns a port bound to a caller-chosen
     * address instead.
     */
    public String getClusterControllerServiceAddress();

    public ClusterControllerService_PortType getClusterControllerService() throws ServiceException;

    public ClusterControllerService_PortType getClusterControllerService(URL portAddress) throws ServiceException;
}
