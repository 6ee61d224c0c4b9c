/*
 * Sends each cluster controller operation as one SOAP call through the private invoke helper,
 * passing the session cookie first and any node name, host name or node type after it. Each call
 * borrows the bean registrations and namespace of ClusterInfoServiceSoapBindingStub, so both stubs
 * encode operations and types the same way. Operations that return nothing pass a null return
 * class, which discards the response.
 */
package com.elronor.clustercontroller.controlnode.webservice;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.utils.JavaUtils;

/**
 * Client side of the cluster controller web service (RPC/encoded SOAP 1.1), in the same
 * namespace as ClusterInfoServiceSoapBindingStub.
 */
public class ClusterControllerServiceSoapBindingStub extends Stub implements ClusterControllerService_PortType {

	/**
	 * @param endpointURL the service endpoint
	 * @param service the JAX-RPC service; null creates a new one
	 */
	public ClusterControllerServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
		// The next line casts the service to the Axis client Service, so a caller must pass an
		// Axis Service or null.
		super.service = (service == null) ? new org.apache.axis.client.Service() : service;
		((org.apache.axis.client.Service) super.service).setTypeMappingVersion("1.2");
		super.cachedEndpoint = endpointURL;
	}

	/**
	 * Builds a fresh Call for each operation, so the types, endpoint and operation name are set
	 * again every time. Headers and attachments are set before the call is sent. Reply attachments
	 * are read only after a response that is not a fault.
	 */
	private Object invoke(String operation, Class returnClass, Object... args) throws RemoteException {
		Call call;
		try {
			call = super._createCall();
		} catch (ServiceException e) {
			throw new AxisFault("Failure trying to get the Call object", e);
		}
		// This must run before invoke so that Status, ConfiguredNode and NodeStatus values and
		// their arrays can be written and read on this call.
		ClusterInfoServiceSoapBindingStub.registerTypes(call);
		call.setTargetEndpointAddress(cachedEndpoint);
		call.setOperationName(new QName(ClusterInfoServiceSoapBindingStub.NS, operation));
		setRequestHeaders(call);
		setAttachments(call);
		// The arguments go out by position, in the order each operation passes them.
		Object response = call.invoke(args);
		// A response that is itself a RemoteException is thrown here, so callers see it as a fault
		// and not as a return value.
		if (response instanceof RemoteException) {
			throw (RemoteException) response;
		}
		extractAttachments(call);
		// No parameters are described on the call, so Axis takes no return type either; the
		// result is converted here (a SOAP array arrives as a list).
		return returnClass == null ? response : JavaUtils.convert(response, returnClass);
	}

	public String addNode(byte[] cookie, String hostName, String nodeType) throws RemoteException {
		// The result goes through JavaUtils.convert before it is cast to String.
		return (String) invoke("addNode", String.class, cookie, hostName, nodeType);
	}

	public void stopNode(byte[] cookie, String nodeName) throws RemoteException {
		invoke("stopNode", null, cookie, nodeName);
	}

	public void removeNode(byte[] cookie, String nodeName) throws RemoteException {
		invoke("removeNode", null, cookie, nodeName);
	}

	public void startNode(byte[] cookie, String nodeName) throws RemoteException {
		invoke("startNode", null, cookie, nodeName);
	}

	public void restartNode(byte[] cookie, String nodeName) throws RemoteException {
		invoke("restartNode", null, cookie, nodeName);
	}

	public void startNodes(byte[] cookie) throws RemoteException {
		invoke("startNodes", null, cookie);
	}

	public void stopNodes(byte[] cookie) throws RemoteException {
		invoke("stopNodes", null, cookie);
	}

	public void restartNodes(byte[] cookie) throws RemoteException {
		invoke("restartNodes", null, cookie);
	}

	public void stopCluster(byte[] cookie) throws RemoteException {
		invoke("stopCluster", null, cookie);
	}

	/**
	 * As with the other void operations, any response body is dropped, and a fault reaches the
	 * caller only as a RemoteException.
	 */
	public void restartCluster(byte[] cookie) throws RemoteException {
		invoke("restartCluster", null, cookie);
	}
}
