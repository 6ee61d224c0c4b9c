package com.elronor.cyclone.services.profileManagementService.legacy.bapi;

import com.dalrolia.defence.validation.FilterRule;
import com.dalrolia.defence.validation.RegexConstant;
import com.dalrolia.defence.validation.StringFilter;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.description.OperationDesc;

/**
 * Base class for generated Client Stubs; such stubs <b>MUST</b> extend this class.
 * <p/>
 * The only purpose for this class is to share the common <code>createCall</code> method, as the <code>ClientSession</code>
 * object necessary to call <code>createCallEx</code> can not be instantiated without it.
 */
public abstract class ClientStub {
    public static final FilterRule URLFilterRule = new FilterRule(RegexConstant.SequenceLibrary.URL);
    public static final StringFilter urlFilter = new StringFilter(URLFilterRule);

    /**
     * Create a basic <code>Call</code> object, suitable of requesting Operations from the server.
     * <p/>
     * In particular this call will have the following extra information set:
     * <ul>
     * <li>The SOAP version will be set to SOAP 1.1</li>
     * <li>The Encoding is set to SOAP 1.1 style</li>
     * <li><code>useSOAPAction</code> is set to true</li>
     * <li>The <code>SOAPActionURI</code> is set to empty</li>
     * <li>The timeout is set to 10 hours</li>
     * </ul>
     * To support changing these values easily <b>one</b> factory method is used.
     * 
     * @return a <code>Call</code> object setup with the settings above.
     * @throws RemoteException
     */
    protected static Call createCall() throws RemoteException {
        // A new Service and Call are built for each request, so no Call state is shared between
        // requests.
        org.apache.axis.client.Service service = new org.apache.axis.client.Service();

        try {
            org.apache.axis.client.Call call = (org.apache.axis.client.Call) service.createCall();
            // These settings apply to every request from ClientSession and from every subclass; a
            // change here changes them all.
            call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
            call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            call.setUseSOAPAction(true);
            // A SOAPAction header is sent, but with an empty value.
            call.setSOAPActionURI("");

            // The timeout is set to be very high at 10 hours.
            call.getMessageContext().setTimeout(36000000);

            // The timeout is in milliseconds: 36,000,000 / 3,600,000 ms per hour = 10 hours.
            return call;
        } catch (Throwable t) {
            // Any Throwable, Errors included, is wrapped in AxisFault, a RemoteException, so
            // callers only handle RemoteException.
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", t);
        }
    }

    /**
     * Perform basic extended initialization of the supplied <code>Call</code> object.
     * <p>
     * This is, in typical generated code, the same as the <code>createCall</code> method, however, the ClientStub object does
     * not create the initial Call object, it actually has this created for it.
     * <p>
     * The following extended information is provided:
     * <ul>
     * <li>The <code>TargetEndpointAddress</code> is set from the provided <code>session</code></li>
     * <li>A SOAP Header of <code>IDKSessionCookie</code> is added with the session's <code>sessionCookie</code> value</li>
     * </ul>
     *
     * @param session
     *            the <code>ClientSession</code> object containing the required Session Cookie and Endpoint Address
     * @return a <code>Call</code> object setup to handle a request using the supplied session's session cookie.
     * @throws RemoteException
     */
    protected Call createCallEx(final ClientSession session) throws RemoteException {

        String serverURL = session.getServerURL();

        org.apache.axis.client.Call call = createCall();
        call.setTargetEndpointAddress(serverURL);

        // The header has an empty namespace URI. It carries the cookie that identifies the session
        // on every call after createSession.
        org.apache.axis.message.SOAPHeaderElement header = new org.apache.axis.message.SOAPHeaderElement("",
                "IDKSessionCookie", session.getSessionCookie());
        call.addHeader(header);

        // Now take the ClientStub defined data types and register them
        Class[] beanClasses = getBeanClasses();
        // A null result means no extra mappings; an empty array, as ClientSession returns, has the
        // same effect.
        if (beanClasses != null) {
            for (Class beanClass : beanClasses) {
                // Beans are keyed by simple class name under one namespace, so simple names must
                // be unique across getBeanClasses.
                javax.xml.namespace.QName qname = new javax.xml.namespace.QName("urn:elronor.com", beanClass
                        .getSimpleName());
                call.registerTypeMapping(beanClass, qname, org.apache.axis.encoding.ser.BeanSerializerFactory.class,
                        org.apache.axis.encoding.ser.BeanDeserializerFactory.class, false);
            }
        }

        return call;
    }

    /**
     * Execute a single parameter method in the context supplied <code>session</code>.
     * 
     * @param session
     *            the <code>ClientSession</code> context in which the operation is performed
     * @param operation
     *            the operation to be performed.
     * @param param
     *            the parameter to be passed to the operation described by <code>operation</code>
     * @return the return value for the method described by the supplied <code>operation</code>, the object returned must be
     *         cast to the expected return Type
     * @throws java.rmi.RemoteException
     *             if the result message was a RemoteException, the RemoteException is thrown instead of the response object.
     */
    protected Object executeWithResponse(final ClientSession session, final OperationDesc operation, final Object param)
            throws java.rmi.RemoteException {
        // A single param is wrapped in a one-element array; a null param becomes [null], not an
        // empty argument list.
        return executeWithResponse(session, operation, new Object[] { param });
    }

    /**
     * Execute a multi parameter method in the context supplied <code>session</code>.
     * 
     * @param session
     *            the <code>ClientSession</code> context in which the operation is performed
     * @param operation
     *            the operation to be performed.
     * @param params
     *            an array of <code>Object</code> representing the parameters to be passed to the operation described by
     *            <code>operation</code>
     * @return the return value for the method described by the supplied <code>operation</code>, the object returned must be
     *         cast to the expected return Type
     * @throws java.rmi.RemoteException
     *             if the result message was a RemoteException, the RemoteException is thrown instead of the response object.
     */
    protected Object executeWithResponse(final ClientSession session, final OperationDesc operation, final Object[] params)
            throws java.rmi.RemoteException {
        // now make the SOAP/HTTP call
        Class responseType = operation.getReturnClass();
        // Order: build the call and set the operation, then run the header and attachment hooks,
        // then invoke. The hooks see a fully configured Call.
        Call call = createCallEx(session);
        call.setOperation(operation);
        // The operation name uses the namespace urn:elronor.com, which differs from the
        // one ClientSession uses for its own operations.
        call.setOperationName(new QName("urn:elronor.com", operation.getName()));

        // Now perform the call and handle the returned object
        setRequestHeaders(call);
        setAttachments(call);
        try {
            Object resp = call.invoke(params);

            // Axis can return a RemoteException as the response value instead of throwing it.
            if (resp instanceof java.rmi.RemoteException) {
                // since the response was actually a RemoteException, throw it.
                throw (java.rmi.RemoteException) resp;
            } else {
                // We inject the output MimeAttachments.
                extractAttachments(call);
                // Anything other than null must be converted..
                if (resp == null) {
                    // A null response is returned as is, without conversion.
                    return null;
                } else if (responseType.isAssignableFrom(resp.getClass())) {
                    // A response that already has the declared return class is returned unchanged;
                    // any other type is passed to JavaUtils.convert.
                    return resp;
                } else {
                    return org.apache.axis.utils.JavaUtils.convert(resp, responseType);
                }
            }
        } catch (org.apache.axis.AxisFault axisFaultException) {
            // Faults are unwrapped so callers receive the server's typed exceptions instead of a
            // bare AxisFault.
            throw convertFault(axisFaultException);
        }
    }

    /**
     * To allow the Serializers to be re-used the list of beans is flexible.
     * 
     * @return An array of <code>Class</code> objects that should be registered and associated to the corresponding serializers
     *         and deserializers.
     */
    protected abstract Class[] getBeanClasses();

    /**
     * <p>
     * To be overridden by generated code.
     * </p>
     * <p>
     * In the case of any code that requires additional SOAP headers etc.. to be set, such required additional values should be
     * set using the supplied Call object.
     * </p>
     * 
     * @param call
     *            the Call used to perform the web service request.
     */
    protected void setRequestHeaders(final Call call) {

    }

    /**
     * <p>
     * To be overridden by generated code.
     * </p>
     * <p>
     * In the case of any code that requires attachments to be sent along with the web service request, such attachments should
     * be set set using the supplied Call object.
     * </p>
     * 
     * @param call
     *            the Call used to perform the web service request.
     */
    protected void setAttachments(final Call call) {
        // Must be handled by sub classes that are sending attachments.
    }

    /**
     * <p>
     * To be overridden by generated code.
     * </p>
     * <p>
     * In the case of any code that requires attachments to be retrieved from the call object the extracted data should be
     * retrieved from the supplied call.
     * </p>
     * 
     * @param call
     *            the Call used to perform the web service request.
     */
    protected void extractAttachments(final Call call) {
        // Must be handled by sub classes that are recieving attachments.
    }

    /**
     * For any given <code>AxisFault</code> exception convert the exception prior to being thrown.
     * <p>
     * In particular for any exceptions that are wrapper which should be thrown (e.g. <code>RemoteException</code> or any of
     * the more specific exceptions such as <code>ServerException</code>, unwrap the exception and throw the unwrapped
     * exception. For other exceptions, just throw the <code>AxisFault</code>.
     * 
     * @param axisFaultException
     *            the <code>AxisFault</code> that was returned by the underlying web service call to be converted.
     * @return the AxisFault or unwrapped fault exception.
     */
    protected RemoteException convertFault(org.apache.axis.AxisFault axisFaultException) {
        // Only detail is examined. A fault with no detail, or with a detail of any other type, is
        // returned unchanged.
        if (axisFaultException.detail != null) {
            // RemoteException - For completeness
            if (axisFaultException.detail instanceof RemoteException) {
                return (RemoteException) axisFaultException.detail;
            }
            // ServerException
            if (axisFaultException.detail instanceof ServerException) {
                return (ServerException) axisFaultException.detail;
            }
            // InvalidFormatException
            if (axisFaultException.detail instanceof InvalidFormatException) {
                return (InvalidFormatException) axisFaultException.detail;
            }
            // AuthenticationException
            if (axisFaultException.detail instanceof AuthenticationException) {
                return (AuthenticationException) axisFaultException.detail;
            }

        }
        return axisFaultException;
    }
}
