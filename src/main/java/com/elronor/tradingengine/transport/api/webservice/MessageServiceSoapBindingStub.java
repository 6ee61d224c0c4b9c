/*
 * Sends each MessageService call to a SOAP endpoint through Apache Axis. Every public operation
 * packs its arguments into an array and passes them, with the operation name, to invoke. invoke
 * gets a new Call from createCall, adds the stub's headers and attachments, sends it and turns
 * returned or fault-borne exceptions into thrown ones. createCall copies the stub's cached
 * settings onto the call, registers the bean mappings and takes the operation description from
 * MessageServiceSoapBindingSkeleton, so a setting changed on the stub applies from the next call
 * on.
 */
package com.elronor.tradingengine.transport.api.webservice;

import com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException;
import com.elronor.tradingengine.transport.api.webservice.types.ArrayOf_tns2_MetadataItem;
import com.elronor.tradingengine.transport.api.webservice.types.Message;
import com.elronor.tradingengine.transport.api.webservice.types.MessageDeliveryStatus;
import com.elronor.tradingengine.transport.api.webservice.types.MessageId;
import com.elronor.tradingengine.transport.api.webservice.types.Metadata;
import com.elronor.tradingengine.transport.api.webservice.types.MetadataItem;
import com.elronor.tradingengine.transport.api.webservice.types.Payload;
import com.elronor.tradingengine.transport.api.webservice.types.RoutingId;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Client side of the Message Service: each call is sent as the operation that
 * MessageServiceSoapBindingSkeleton describes on the server side.
 */
public class MessageServiceSoapBindingStub extends Stub implements MessageService
{
	/**
	 * Each bean class in the types package sets its own XML type under this same string, so the
	 * QNames built in createCall match those in the beans' type descriptions.
	 */
	private static final String TYPES_NS = "http://elronor.com/tradingengine/transport/api/webservice/types";

	/**
	 * The bean types exchanged with the service, each mapped to its XML type of the same name.
	 */
	private static final Class[] BEAN_TYPES = { ApiInvocationException.class, ArrayOf_tns2_MetadataItem.class,
		Message.class, MessageDeliveryStatus.class, MessageId.class, Metadata.class, MetadataItem.class,
		Payload.class, RoutingId.class };

	/**
	 * Uses a new Axis Service and no endpoint; until cachedEndpoint is set, createCall leaves the
	 * call's target address unset.
	 */
	public MessageServiceSoapBindingStub() throws AxisFault
	{
		this(null);
	}

	/**
	 * @param endpointURL the service endpoint.
	 * @param service the JAX-RPC service, may be null.
	 */
	public MessageServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault
	{
		this(service);
		// Assigned after this(service), which Java requires to come first; createCall reads it on
		// every call.
		super.cachedEndpoint = endpointURL;
	}

	/**
	 * @param service the JAX-RPC service; null creates a new one.
	 */
	public MessageServiceSoapBindingStub(Service service) throws AxisFault
	{
		// Selects the Axis type mapping version 1.2 for the service that every call of this stub
		// is created from.
		super.service = (service == null) ? new org.apache.axis.client.Service() : service;
		((org.apache.axis.client.Service) super.service).setTypeMappingVersion("1.2");
	}

	/**
	 * Builds a call for the named operation, with the stub's endpoint, timeout, credentials and
	 * properties, and the bean mappings of the service types.
	 */
	private Call createCall(String operationName) throws RemoteException
	{
		try {
			Call call = super._createCall();
			// The session flag is passed on only when it was set on the stub; otherwise the call
			// keeps its own default.
			if (super.maintainSessionSet) {
				call.setMaintainSession(super.maintainSession);
			}
			// Each cached setting below is copied only when present, so the call keeps its
			// defaults for the others.
			if (super.cachedUsername != null) {
				call.setUsername(super.cachedUsername);
			}
			if (super.cachedPassword != null) {
				call.setPassword(super.cachedPassword);
			}
			if (super.cachedEndpoint != null) {
				call.setTargetEndpointAddress(super.cachedEndpoint);
			}
			if (super.cachedTimeout != null) {
				call.setTimeout(super.cachedTimeout);
			}
			if (super.cachedPortName != null) {
				call.setPortName(super.cachedPortName);
			}
			// Copies every property set on the stub onto this call, with each key cast to String.
			java.util.Enumeration keys = super.cachedProperties.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				call.setProperty(key, super.cachedProperties.get(key));
			}
			// Registers a serializer and deserializer for each bean. For example, RoutingId maps
			// to the QName made of TYPES_NS and RoutingId. The mappings are made again for every
			// call.
			for (Class type : BEAN_TYPES) {
				QName qName = new QName(TYPES_NS, type.getSimpleName());
				call.registerTypeMapping(type, qName, new BeanSerializerFactory(type, qName),
					new BeanDeserializerFactory(type, qName));
			}
			// Takes the first description that the skeleton lists under the operation name.
			OperationDesc operation = (OperationDesc)
				MessageServiceSoapBindingSkeleton.getOperationDescByName(operationName).get(0);
			// The skeleton's description gives the parameter and return names and types, and the
			// style and use the service is deployed with.
			call.setOperation(operation);
			call.setOperationName(operation.getElementQName());
			// Sends a SOAPAction header with an empty URI.
			call.setUseSOAPAction(true);
			call.setSOAPActionURI("");
			return call;
		} catch (ServiceException e) {
			// The ServiceException is wrapped in an AxisFault, which is a RemoteException, so
			// callers only see the declared exception type.
			throw new AxisFault("Failure trying to get the Call object", e);
		}
	}

	/**
	 * Sends the request; a returned remote exception, such as an ApiInvocationException fault,
	 * is thrown.
	 */
	private Object invoke(String operationName, Object[] args) throws RemoteException
	{
		Call call = createCall(operationName);
		// The headers and attachments must be on the call before invoke sends it.
		setRequestHeaders(call);
		setAttachments(call);
		try {
			// The array order must follow the parameter order of the operation description.
			Object response = call.invoke(args);
			// Axis can hand back a RemoteException as the result instead of throwing it.
			// Rethrowing it here means no operation method casts it to a bean.
			if (response instanceof RemoteException) {
				throw (RemoteException) response;
			}
			// Stores the response's attachments on the stub for its caller to read.
			extractAttachments(call);
			return response;
		} catch (AxisFault fault) {
			// A fault whose detail is an ApiInvocationException is thrown as that type, so callers
			// can catch the declared fault. Any other fault is thrown unchanged.
			if (fault.detail instanceof ApiInvocationException) {
				throw (ApiInvocationException) fault.detail;
			}
			throw fault;
		}
	}

	public MessageDeliveryStatus sendPayload(Payload payload) throws RemoteException, ApiInvocationException
	{
		// The cast expects the deserializer to return a MessageDeliveryStatus; each operation
		// below relies on the same kind of cast.
		return (MessageDeliveryStatus) invoke("sendPayload", new Object[] { payload });
	}

	public MessageDeliveryStatus sendPayloadWithRoutingIds(Payload payload, RoutingId senderRoutingId,
		RoutingId receiverRoutingId) throws RemoteException, ApiInvocationException
	{
		// The arguments go in the order payload, sender id, receiver id, matching the operation's
		// parameters.
		return (MessageDeliveryStatus) invoke("sendPayloadWithRoutingIds",
			new Object[] { payload, senderRoutingId, receiverRoutingId });
	}

	public MessageDeliveryStatus sendPayloadWithMetadata(Payload payload, Metadata metadata)
		throws RemoteException, ApiInvocationException
	{
		return (MessageDeliveryStatus) invoke("sendPayloadWithMetadata", new Object[] { payload, metadata });
	}

	public MessageDeliveryStatus sendMessage(Message message) throws RemoteException, ApiInvocationException
	{
		return (MessageDeliveryStatus) invoke("sendMessage", new Object[] { message });
	}

	public MessageId submitMessage(Message message) throws RemoteException, ApiInvocationException
	{
		return (MessageId) invoke("submitMessage", new Object[] { message });
	}

	public MessageId submitPayload(Payload payload) throws RemoteException, ApiInvocationException
	{
		return (MessageId) invoke("submitPayload", new Object[] { payload });
	}

	public MessageId submitPayloadWithRoutingIds(Payload payload, RoutingId senderRoutingId,
		RoutingId receiverRoutingId) throws RemoteException, ApiInvocationException
	{
		return (MessageId) invoke("submitPayloadWithRoutingIds",
			new Object[] { payload, senderRoutingId, receiverRoutingId });
	}

	public MessageDeliveryStatus getSubmittedMessageStatus(MessageId messageId)
		throws RemoteException, ApiInvocationException
	{
		return (MessageDeliveryStatus) invoke("getSubmittedMessageStatus", new Object[] { messageId });
	}
}
