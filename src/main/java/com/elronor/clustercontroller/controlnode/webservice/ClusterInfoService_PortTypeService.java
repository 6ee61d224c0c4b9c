/*
 * A JAX-RPC service interface that gives clients the endpoint address it reports and a
 * ClusterInfoService_PortType stub, either at that address or at a given URL.
 */
package com.elronor.clustercontroller.controlnode.webservice;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface ClusterInfoService_PortTypeService extends Service {
	public String getClusterInfoServiceAddress();
	public ClusterInfoService_PortType getClusterInfoService() throws ServiceException;

	public ClusterInfoService_PortType getClusterInfoService(URL portAddress) throws ServiceException;
}
