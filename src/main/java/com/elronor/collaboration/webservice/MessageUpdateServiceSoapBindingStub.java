/*
 * Client stub for three message update operations. Each operation hands its arguments, in declared
 * order, to one private invoke that builds a new Axis Call per request. The constructor fixes the
 * service, creating one when none is given, and the endpoint URL. invoke reads that endpoint,
 * registers the MetadataAttribute bean mapping, applies request headers and attachments, sends the
 * call and then extracts attachments from it. Return values are discarded, so an operation reports
 * failure only by throwing.
 */
package com.elronor.collaboration.webservice;

import com.elronor.cachet.security.webservice.InvalidSessionException;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Client side of the message update web service (RPC/encoded SOAP 1.1), in the namespace of
 * MessageUpdateServiceServiceLocator.
 */
public class MessageUpdateServiceSoapBindingStub extends Stub implements MessageUpdateService_PortType {

    /**
     * The namespace of both the operation names and the MetadataAttribute XML type.
     */
    static final String NS = "urn:com.elronor.collaboration.webservice";

    /**
     * @param endpointURL the service endpoint
     * @param service the JAX-RPC service; null creates a new one
     */
    public MessageUpdateServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        // A service supplied by the caller must be an Axis client Service, because the next line
        // casts it in order to set type mapping version 1.2.
        super.service = (service == null) ? new org.apache.axis.client.Service() : service;
        ((org.apache.axis.client.Service) super.service).setTypeMappingVersion("1.2");
        super.cachedEndpoint = endpointURL;
    }

    /**
     * Sends one operation; the metadata attribute bean is mapped to its XML type, and arrays of it
     * go as SOAP-encoded arrays.
     */
    private void invoke(String operation, Object... args) throws RemoteException {
        Call call;
        try {
            call = super._createCall();
        } catch (ServiceException e) {
            throw new AxisFault("Failure trying to get the Call object", e);
        }
        // The mapping is registered on each new Call, so every request can serialize
        // MetadataAttribute arrays such as the one setMetadata sends.
        QName attribute = new QName(NS, "MetadataAttribute");
        call.registerTypeMapping(MetadataAttribute.class, attribute,
                new BeanSerializerFactory(MetadataAttribute.class, attribute),
                new BeanDeserializerFactory(MetadataAttribute.class, attribute));
        call.setTargetEndpointAddress(cachedEndpoint);
        call.setOperationName(new QName(NS, operation));
        setRequestHeaders(call);
        setAttachments(call);
        // If the response is a RemoteException, it is thrown. Any other response, null included,
        // is dropped without being read.
        Object response = call.invoke(args);
        if (response instanceof RemoteException) {
            throw (RemoteException) response;
        }
        extractAttachments(call);
    }

    public void setMetadata(byte[] cookie, String messageCoreId, MetadataAttribute[] metadatas)
            throws RemoteException, InvalidSessionException, MessageUpdateException {
        invoke("setMetadata", cookie, messageCoreId, metadatas);
    }

    public void continueMessage(byte[] cookie, String messageCoreId)
            throws RemoteException, InvalidSessionException, MessageUpdateException {
        invoke("continueMessage", cookie, messageCoreId);
    }

    public void rejectMessage(byte[] cookie, String messageCoreId, String reason)
            throws RemoteException, InvalidSessionException, MessageUpdateException {
        invoke("rejectMessage", cookie, messageCoreId, reason);
    }
}
