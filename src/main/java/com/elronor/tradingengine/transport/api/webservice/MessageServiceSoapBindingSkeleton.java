/*
 * Publishes eight message operations over SOAP by describing each one to Apache Axis and passing
 * every call through to a MessageService implementation. A static initializer runs once when the
 * class loads. For each operation it builds a description holding the parameters, return element
 * and type, body element name, SOAPAction and one fault, then stores it both in an ordered
 * collection and in a map keyed by operation name. The two static getters return those shared
 * structures for lookup. Each instance method does no work of its own and forwards its arguments
 * unchanged to the impl field chosen by the constructor.
 */
package com.elronor.tradingengine.transport.api.webservice;

import org.apache.axis.wsdl.Skeleton;

/**
 * Message Service
 */
public class MessageServiceSoapBindingSkeleton implements MessageService, Skeleton
{
	/**
	 * Target of every forwarded call, set once by a constructor and never reassigned; nothing
	 * checks it for null, so a skeleton built with a null service throws NullPointerException on
	 * the first call to any operation.
	 */
	private MessageService impl;

	/**
	 * Returns List of OperationDesc objects with this name.
	 */
	public static java.util.List getOperationDescByName(java.lang.String methodName)
	{
		// Gives back the list stored in the map itself rather than a copy, so each name yields a
		// one-element list here; an unregistered name yields null, and a null name throws
		// NullPointerException because the map is a Hashtable.
		return (java.util.List)_myOperations.get(methodName);
	}

	/**
	 * Returns Collection of OperationDescs.
	 */
	public static java.util.Collection getOperationDescs()
	{
		// Returns the shared collection in registration order, with eight entries: sendPayload
		// first and getSubmittedMessageStatus last.
		return _myOperationsList;
	}

	/**
	 * Maps an operation name to a list of descriptions, so two operations with the same name could
	 * both be kept; every name here has exactly one entry.
	 */
	private static java.util.Map _myOperations = new java.util.Hashtable();
	/**
	 * Flat list of every description, appended in the same order as the static block registers
	 * them.
	 */
	private static java.util.Collection _myOperationsList = new java.util.ArrayList();

	/**
	 * Runs once during class initialization, before either getter or constructor can be reached,
	 * so lookups never see a half-filled registry; each of the eight blocks below follows the same
	 * steps in the same order.
	 */
	static
	{
		// These three locals are reused by every block, so each block must assign fresh objects
		// before it registers anything.
		org.apache.axis.description.OperationDesc _oper;
		org.apache.axis.description.FaultDesc _fault;
		org.apache.axis.description.ParameterDesc[] _params;
		// Each ParameterDesc takes the element name in the service namespace, IN mode, the XML
		// type in the types namespace, the bound Java class, and two false flags so the value
		// travels in the body rather than in a header.
		_params = new org.apache.axis.description.ParameterDesc[]{new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "payload"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "Payload"), com.elronor.tradingengine.transport.api.webservice.types.Payload.class, false, false)};
		// The operation name must equal the Java method name below for calls to reach it; the
		// return element is the name with "Return" appended.
		_oper = new org.apache.axis.description.OperationDesc("sendPayload", _params, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "sendPayloadReturn"));
		// Operations whose name starts with send declare MessageDeliveryStatus as their return
		// type, as getSubmittedMessageStatus does.
		_oper.setReturnType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "MessageDeliveryStatus"));
		// Body element name that identifies this operation in an incoming request; it matches the
		// operation name.
		_oper.setElementQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "sendPayload"));
		// Every operation uses the same empty SOAPAction, so that header cannot tell the
		// operations apart.
		_oper.setSoapAction("");
		// Appending before creating the fault is fine because the same object is shared, so the
		// fault added below shows up in both structures.
		_myOperationsList.add(_oper);
		// Creates the list only on the first registration of a name, so a repeated name appends to
		// the existing list instead of replacing it.
		if (_myOperations.get("sendPayload") == null)
		{
			_myOperations.put("sendPayload", new java.util.ArrayList());
		}
		((java.util.List)_myOperations.get("sendPayload")).add(_oper);
		// A new FaultDesc is built for each operation rather than shared; all eight carry
		// identical fault settings.
		_fault = new org.apache.axis.description.FaultDesc();
		_fault.setName("ApiInvocationException");
		// The fault element name, the exception class name and the XML type together link a thrown
		// ApiInvocationException to its SOAP fault representation.
		_fault.setQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "fault"));
		_fault.setClassName("com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException");
		_fault.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "ApiInvocationException"));
		_oper.addFault(_fault);

		// Three parameters in the same order as the Java method: payload, then sender, then
		// receiver, both of the last two typed as RoutingId.
		_params = new org.apache.axis.description.ParameterDesc[]{new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "payload"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "Payload"), com.elronor.tradingengine.transport.api.webservice.types.Payload.class, false, false), new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "sender"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "RoutingId"), com.elronor.tradingengine.transport.api.webservice.types.RoutingId.class, false, false), new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "receiver"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "RoutingId"), com.elronor.tradingengine.transport.api.webservice.types.RoutingId.class, false, false)};
		// Same pattern as sendPayload; the only differences are the extra routing parameters and
		// the operation and element names.
		_oper = new org.apache.axis.description.OperationDesc("sendPayloadWithRoutingIds", _params, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "sendPayloadWithRoutingIdsReturn"));
		_oper.setReturnType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "MessageDeliveryStatus"));
		_oper.setElementQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "sendPayloadWithRoutingIds"));
		_oper.setSoapAction("");
		_myOperationsList.add(_oper);
		if (_myOperations.get("sendPayloadWithRoutingIds") == null)
		{
			_myOperations.put("sendPayloadWithRoutingIds", new java.util.ArrayList());
		}
		((java.util.List)_myOperations.get("sendPayloadWithRoutingIds")).add(_oper);
		_fault = new org.apache.axis.description.FaultDesc();
		_fault.setName("ApiInvocationException");
		_fault.setQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "fault"));
		_fault.setClassName("com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException");
		_fault.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "ApiInvocationException"));
		_oper.addFault(_fault);

		// Payload paired with a Metadata value; the order again follows the Java signature.
		_params = new org.apache.axis.description.ParameterDesc[]{new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "payload"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "Payload"), com.elronor.tradingengine.transport.api.webservice.types.Payload.class, false, false), new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "metadata"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "Metadata"), com.elronor.tradingengine.transport.api.webservice.types.Metadata.class, false, false)};
		// Returns a delivery status like the other send operations.
		_oper = new org.apache.axis.description.OperationDesc("sendPayloadWithMetadata", _params, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "sendPayloadWithMetadataReturn"));
		_oper.setReturnType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "MessageDeliveryStatus"));
		_oper.setElementQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "sendPayloadWithMetadata"));
		_oper.setSoapAction("");
		_myOperationsList.add(_oper);
		if (_myOperations.get("sendPayloadWithMetadata") == null)
		{
			_myOperations.put("sendPayloadWithMetadata", new java.util.ArrayList());
		}
		((java.util.List)_myOperations.get("sendPayloadWithMetadata")).add(_oper);
		_fault = new org.apache.axis.description.FaultDesc();
		_fault.setName("ApiInvocationException");
		_fault.setQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "fault"));
		_fault.setClassName("com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException");
		_fault.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "ApiInvocationException"));
		_oper.addFault(_fault);

		// Takes a single whole Message instead of a Payload plus separate extras.
		_params = new org.apache.axis.description.ParameterDesc[]{new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "message"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "Message"), com.elronor.tradingengine.transport.api.webservice.types.Message.class, false, false)};
		_oper = new org.apache.axis.description.OperationDesc("sendMessage", _params, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "sendMessageReturn"));
		_oper.setReturnType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "MessageDeliveryStatus"));
		_oper.setElementQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "sendMessage"));
		_oper.setSoapAction("");
		_myOperationsList.add(_oper);
		if (_myOperations.get("sendMessage") == null)
		{
			_myOperations.put("sendMessage", new java.util.ArrayList());
		}
		((java.util.List)_myOperations.get("sendMessage")).add(_oper);
		_fault = new org.apache.axis.description.FaultDesc();
		_fault.setName("ApiInvocationException");
		_fault.setQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "fault"));
		_fault.setClassName("com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException");
		_fault.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "ApiInvocationException"));
		_oper.addFault(_fault);

		// Same input as sendMessage, but registered as a separate operation with its own element
		// name and a different return type.
		_params = new org.apache.axis.description.ParameterDesc[]{new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "message"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "Message"), com.elronor.tradingengine.transport.api.webservice.types.Message.class, false, false)};
		_oper = new org.apache.axis.description.OperationDesc("submitMessage", _params, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "submitMessageReturn"));
		// The submit operations return a MessageId rather than a status; that id is the input
		// getSubmittedMessageStatus expects.
		_oper.setReturnType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "MessageId"));
		_oper.setElementQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "submitMessage"));
		_oper.setSoapAction("");
		_myOperationsList.add(_oper);
		if (_myOperations.get("submitMessage") == null)
		{
			_myOperations.put("submitMessage", new java.util.ArrayList());
		}
		((java.util.List)_myOperations.get("submitMessage")).add(_oper);
		_fault = new org.apache.axis.description.FaultDesc();
		_fault.setName("ApiInvocationException");
		_fault.setQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "fault"));
		_fault.setClassName("com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException");
		_fault.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "ApiInvocationException"));
		_oper.addFault(_fault);

		// Payload-only counterpart of submitMessage.
		_params = new org.apache.axis.description.ParameterDesc[]{new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "payload"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "Payload"), com.elronor.tradingengine.transport.api.webservice.types.Payload.class, false, false)};
		_oper = new org.apache.axis.description.OperationDesc("submitPayload", _params, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "submitPayloadReturn"));
		// Yields a MessageId, so the caller can later ask for the status of what it submitted.
		_oper.setReturnType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "MessageId"));
		_oper.setElementQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "submitPayload"));
		_oper.setSoapAction("");
		_myOperationsList.add(_oper);
		if (_myOperations.get("submitPayload") == null)
		{
			_myOperations.put("submitPayload", new java.util.ArrayList());
		}
		((java.util.List)_myOperations.get("submitPayload")).add(_oper);
		_fault = new org.apache.axis.description.FaultDesc();
		_fault.setName("ApiInvocationException");
		_fault.setQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "fault"));
		_fault.setClassName("com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException");
		_fault.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "ApiInvocationException"));
		_oper.addFault(_fault);

		// Same three parameters as sendPayloadWithRoutingIds, in the same order.
		_params = new org.apache.axis.description.ParameterDesc[]{new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "payload"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "Payload"), com.elronor.tradingengine.transport.api.webservice.types.Payload.class, false, false), new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "sender"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "RoutingId"), com.elronor.tradingengine.transport.api.webservice.types.RoutingId.class, false, false), new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "receiver"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "RoutingId"), com.elronor.tradingengine.transport.api.webservice.types.RoutingId.class, false, false)};
		_oper = new org.apache.axis.description.OperationDesc("submitPayloadWithRoutingIds", _params, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "submitPayloadWithRoutingIdsReturn"));
		// Returns a MessageId, matching the other submit operations.
		_oper.setReturnType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "MessageId"));
		_oper.setElementQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "submitPayloadWithRoutingIds"));
		_oper.setSoapAction("");
		_myOperationsList.add(_oper);
		if (_myOperations.get("submitPayloadWithRoutingIds") == null)
		{
			_myOperations.put("submitPayloadWithRoutingIds", new java.util.ArrayList());
		}
		((java.util.List)_myOperations.get("submitPayloadWithRoutingIds")).add(_oper);
		_fault = new org.apache.axis.description.FaultDesc();
		_fault.setName("ApiInvocationException");
		_fault.setQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "fault"));
		_fault.setClassName("com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException");
		_fault.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "ApiInvocationException"));
		_oper.addFault(_fault);

		// The only operation whose input is a MessageId; it takes the value produced by a submit
		// operation.
		_params = new org.apache.axis.description.ParameterDesc[]{new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "messageId"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "MessageId"), com.elronor.tradingengine.transport.api.webservice.types.MessageId.class, false, false)};
		_oper = new org.apache.axis.description.OperationDesc("getSubmittedMessageStatus", _params, new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "getSubmittedMessageStatusReturn"));
		// Reports a MessageDeliveryStatus, the same type the send operations return directly.
		_oper.setReturnType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "MessageDeliveryStatus"));
		_oper.setElementQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "getSubmittedMessageStatus"));
		_oper.setSoapAction("");
		_myOperationsList.add(_oper);
		if (_myOperations.get("getSubmittedMessageStatus") == null)
		{
			_myOperations.put("getSubmittedMessageStatus", new java.util.ArrayList());
		}
		((java.util.List)_myOperations.get("getSubmittedMessageStatus")).add(_oper);
		_fault = new org.apache.axis.description.FaultDesc();
		_fault.setName("ApiInvocationException");
		_fault.setQName(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice", "fault"));
		_fault.setClassName("com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException");
		_fault.setXmlType(new javax.xml.namespace.QName("http://elronor.com/tradingengine/transport/api/webservice/types", "ApiInvocationException"));
		_oper.addFault(_fault);
	}

	/**
	 * The no-argument constructor wires in MessageServiceSoapBindingImpl, so a skeleton created
	 * without arguments always serves that implementation.
	 */
	public MessageServiceSoapBindingSkeleton()
	{
		this.impl = new MessageServiceSoapBindingImpl();
	}

	public MessageServiceSoapBindingSkeleton(MessageService impl)
	{
		this.impl = impl;
	}

	/**
	 * Each operation below returns whatever impl returns, null included, and lets RemoteException
	 * or ApiInvocationException propagate unchanged, matching the single fault registered for
	 * every operation.
	 */
	public com.elronor.tradingengine.transport.api.webservice.types.MessageDeliveryStatus sendPayload(com.elronor.tradingengine.transport.api.webservice.types.Payload payload) throws java.rmi.RemoteException, com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException
	{
		return impl.sendPayload(payload);
	}

	/**
	 * Forwards payload, sender and receiver in the registered parameter order.
	 */
	public com.elronor.tradingengine.transport.api.webservice.types.MessageDeliveryStatus sendPayloadWithRoutingIds(com.elronor.tradingengine.transport.api.webservice.types.Payload payload, com.elronor.tradingengine.transport.api.webservice.types.RoutingId sender, com.elronor.tradingengine.transport.api.webservice.types.RoutingId receiver) throws java.rmi.RemoteException, com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException
	{
		return impl.sendPayloadWithRoutingIds(payload, sender, receiver);
	}

	/**
	 * Forwards payload and metadata unchanged.
	 */
	public com.elronor.tradingengine.transport.api.webservice.types.MessageDeliveryStatus sendPayloadWithMetadata(com.elronor.tradingengine.transport.api.webservice.types.Payload payload, com.elronor.tradingengine.transport.api.webservice.types.Metadata metadata) throws java.rmi.RemoteException, com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException
	{
		return impl.sendPayloadWithMetadata(payload, metadata);
	}

	/**
	 * Hands the whole message to impl and returns its delivery status.
	 */
	public com.elronor.tradingengine.transport.api.webservice.types.MessageDeliveryStatus sendMessage(com.elronor.tradingengine.transport.api.webservice.types.Message message) throws java.rmi.RemoteException, com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException
	{
		return impl.sendMessage(message);
	}

	/**
	 * Same argument as sendMessage, but the result is the id assigned by impl rather than a
	 * status.
	 */
	public com.elronor.tradingengine.transport.api.webservice.types.MessageId submitMessage(com.elronor.tradingengine.transport.api.webservice.types.Message message) throws java.rmi.RemoteException, com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException
	{
		return impl.submitMessage(message);
	}

	/**
	 * Returns the MessageId produced by impl for a bare payload.
	 */
	public com.elronor.tradingengine.transport.api.webservice.types.MessageId submitPayload(com.elronor.tradingengine.transport.api.webservice.types.Payload payload) throws java.rmi.RemoteException, com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException
	{
		return impl.submitPayload(payload);
	}

	/**
	 * Routing-id form of submitPayload, with the same argument order as its send counterpart.
	 */
	public com.elronor.tradingengine.transport.api.webservice.types.MessageId submitPayloadWithRoutingIds(com.elronor.tradingengine.transport.api.webservice.types.Payload payload, com.elronor.tradingengine.transport.api.webservice.types.RoutingId sender, com.elronor.tradingengine.transport.api.webservice.types.RoutingId receiver) throws java.rmi.RemoteException, com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException
	{
		return impl.submitPayloadWithRoutingIds(payload, sender, receiver);
	}

	/**
	 * Status lookup for an id previously returned by one of the submit operations; impl decides
	 * the result for an unknown id.
	 */
	public com.elronor.tradingengine.transport.api.webservice.types.MessageDeliveryStatus getSubmittedMessageStatus(com.elronor.tradingengine.transport.api.webservice.types.MessageId messageId) throws java.rmi.RemoteException, com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException
	{
		return impl.getSubmittedMessageStatus(messageId);
	}

}
