/*
 * Sends each cluster info query as one SOAP call through the private invoke helper, with the
 * session cookie as the first argument. Before each call, registerTypes maps Status,
 * ConfiguredNode and NodeStatus, and the arrays of the last two, to qualified names in NS.
 * ClusterControllerServiceSoapBindingStub uses the same registerTypes and NS. Results are
 * converted to the declared Java type, so an array reply that Axis decodes as a list comes back as
 * a typed array.
 */
package com.elronor.clustercontroller.controlnode.webservice;

import com.elronor.cachet.security.webservice.InvalidSessionException;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Calendar;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.utils.JavaUtils;

/**
 * Client side of the cluster info web service (RPC/encoded SOAP 1.1). Operations, beans and bean
 * arrays are named in the namespace that Axis derives from this package.
 */
public class ClusterInfoServiceSoapBindingStub extends Stub implements ClusterInfoService_PortType {

	/**
	 * ClusterControllerServiceSoapBindingStub builds its operation names from this constant too,
	 * so a change here renames the operations and bean types of both stubs.
	 */
	static final String NS = "http://webservice.controlnode.clustercontroller.elronor.com";

	/**
	 * @param endpointURL the service endpoint
	 * @param service the JAX-RPC service; null creates a new one
	 */
	public ClusterInfoServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
		// The next line casts the service to the Axis client Service, so a caller must pass an
		// Axis Service or null.
		super.service = (service == null) ? new org.apache.axis.client.Service() : service;
		((org.apache.axis.client.Service) super.service).setTypeMappingVersion("1.2");
		super.cachedEndpoint = endpointURL;
	}

	/**
	 * Registers the beans of the cluster web services, and arrays of them, on the call.
	 */
	static void registerTypes(Call call) {
		// Each bean is named by its simple class name in NS, so Status maps to the name Status in
		// this namespace. Renaming a class therefore changes its wire name.
		for (Class type : new Class[] {Status.class, ConfiguredNode.class, NodeStatus.class}) {
			QName qName = new QName(NS, type.getSimpleName());
			call.registerTypeMapping(type, qName, new BeanSerializerFactory(type, qName),
					new BeanDeserializerFactory(type, qName));
		}
		// Only these two arrays get mappings. String[] results rely on the built-in Axis types.
		for (Class type : new Class[] {ConfiguredNode[].class, NodeStatus[].class}) {
			// The array name comes from the component type. For example, ConfiguredNode[] gives
			// ArrayOfConfiguredNode and NodeStatus[] gives ArrayOfNodeStatus.
			QName qName = new QName(NS, "ArrayOf" + type.getComponentType().getSimpleName());
			call.registerTypeMapping(type, qName, new ArraySerializerFactory(),
					new ArrayDeserializerFactory());
		}
	}

	/**
	 * Creates a fresh Call for each query and registers the types on it, because mappings set on
	 * one Call do not carry over to the next.
	 */
	private Object invoke(String operation, Class returnClass, Object... args) throws RemoteException {
		Call call;
		try {
			call = super._createCall();
		} catch (ServiceException e) {
			throw new AxisFault("Failure trying to get the Call object", e);
		}
		// This must come before invoke, or bean results could not be decoded into Status,
		// ConfiguredNode or NodeStatus.
		registerTypes(call);
		call.setTargetEndpointAddress(cachedEndpoint);
		call.setOperationName(new QName(NS, operation));
		setRequestHeaders(call);
		setAttachments(call);
		// The arguments go out by position. No parameter names or types are declared, which is why
		// the result is converted afterwards.
		Object response = call.invoke(args);
		if (response instanceof RemoteException) {
			throw (RemoteException) response;
		}
		extractAttachments(call);
		// No parameters are described on the call, so Axis takes no return type either; the
		// result is converted here (a SOAP array arrives as a list).
		return returnClass == null ? response : JavaUtils.convert(response, returnClass);
	}

	public String getNodeType(byte[] cookie, String nodeName) throws RemoteException, InvalidSessionException {
		return (String) invoke("getNodeType", String.class, cookie, nodeName);
	}

	public String[] getMachineNames(byte[] cookie) throws RemoteException, InvalidSessionException {
		return (String[]) invoke("getMachineNames", String[].class, cookie);
	}

	public String[] getConfiguredNodeNamesForMachine(byte[] cookie, String machineName) throws RemoteException, InvalidSessionException {
		return (String[]) invoke("getConfiguredNodeNamesForMachine", String[].class, cookie, machineName);
	}

	public String getMachineName(byte[] cookie, String nodeName) throws RemoteException, InvalidSessionException {
		return (String) invoke("getMachineName", String.class, cookie, nodeName);
	}

	/**
	 * The date reply is converted to Calendar by JavaUtils.convert before the cast.
	 */
	public Calendar getNodeStartDate(byte[] cookie, String nodeName) throws RemoteException, InvalidSessionException {
		return (Calendar) invoke("getNodeStartDate", Calendar.class, cookie, nodeName);
	}

	public Status getNodeStatus(byte[] cookie, String nodeName) throws RemoteException, InvalidSessionException {
		return (Status) invoke("getNodeStatus", Status.class, cookie, nodeName);
	}

	public Status getMachineStatus(byte[] cookie, String machineName) throws RemoteException, InvalidSessionException {
		return (Status) invoke("getMachineStatus", Status.class, cookie, machineName);
	}

	/**
	 * A SOAP array reply goes through JavaUtils.convert, which turns a decoded list into a
	 * ConfiguredNode[] so the cast succeeds.
	 */
	public ConfiguredNode[] getConfiguredNodes(byte[] cookie) throws RemoteException, InvalidSessionException {
		return (ConfiguredNode[]) invoke("getConfiguredNodes", ConfiguredNode[].class, cookie);
	}

	public ConfiguredNode[] getConfiguredNodesForType(byte[] cookie, String nodeType) throws RemoteException, InvalidSessionException {
		return (ConfiguredNode[]) invoke("getConfiguredNodesForType", ConfiguredNode[].class, cookie, nodeType);
	}

	public String[] getActiveServiceNodeNames(byte[] cookie) throws RemoteException, InvalidSessionException {
		return (String[]) invoke("getActiveServiceNodeNames", String[].class, cookie);
	}

	public NodeStatus[] getNodeStatuses(byte[] cookie) throws RemoteException, InvalidSessionException {
		return (NodeStatus[]) invoke("getNodeStatuses", NodeStatus[].class, cookie);
	}

	/**
	 * This query also declares ClusterServiceException, but like every query here it receives
	 * faults through the RemoteException path in invoke.
	 */
	public ConfiguredNode getConfiguredNode(byte[] cookie, String name) throws RemoteException, InvalidSessionException, ClusterServiceException {
		return (ConfiguredNode) invoke("getConfiguredNode", ConfiguredNode.class, cookie, name);
	}

	public String[] getControlNodeNames(byte[] cookie) throws RemoteException, InvalidSessionException {
		return (String[]) invoke("getControlNodeNames", String[].class, cookie);
	}

	public String[] getConfiguredNodeNames(byte[] cookie) throws RemoteException, InvalidSessionException {
		return (String[]) invoke("getConfiguredNodeNames", String[].class, cookie);
	}

	public String[] getControlNodeHostNames(byte[] cookie) throws RemoteException, InvalidSessionException {
		return (String[]) invoke("getControlNodeHostNames", String[].class, cookie);
	}

	/**
	 * The cluster-wide status arrives in the same registered Status bean as the node and machine
	 * queries.
	 */
	public Status getClusterStatus(byte[] cookie) throws RemoteException, InvalidSessionException {
		return (Status) invoke("getClusterStatus", Status.class, cookie);
	}
}
