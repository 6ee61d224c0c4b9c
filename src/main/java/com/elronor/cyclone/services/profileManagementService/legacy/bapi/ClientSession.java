package com.elronor.cyclone.services.profileManagementService.legacy.bapi;

import com.dalrolia.defence.validation.FilterRule;
import com.dalrolia.defence.validation.RegexConstant;
import com.dalrolia.defence.validation.StringFilter;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.serializers.ClientSessionDeserializerFactory;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.serializers.ClientSessionSerializerFactory;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.XMLType;
import org.apache.log4j.Logger;

/**
 * Encapsulates the server/session information necessary to perform operations on a Session.
 */
public class ClientSession extends ClientStub {

    private static final Logger logger = Logger.getLogger(ClientSession.class);
    /**
     * Index 0 holds createSession and index 1 holds closeSession; the call methods below rely on
     * these fixed positions.
     */
    static OperationDesc[] operations = new OperationDesc[2];
    private static final FilterRule URLFilterRule = new FilterRule(RegexConstant.SequenceLibrary.URL);
    private static final StringFilter urlFilter = new StringFilter(URLFilterRule);

 // Initialize operation descriptions for all of the method calls supported by the Session web service.
    static {
        // The array must be filled before any call. Doing it at class load means both entries
        // exist before any instance or static method runs.
        initOperationDesc();
    }
    
    /**
     * Initialize the Operation Descriptions
     */
    private static void initOperationDesc () {
        OperationDesc oper;
        ParameterDesc param;

        oper = new OperationDesc();
        oper.setName("createSession");
        // Parameter names, spelled as here, and their order must match the argument array built in
        // createSession: type, data, then the URL as text.
        param = new ParameterDesc(new QName("", "authenicationType"), ParameterDesc.IN,
                new QName("http://schemas.xmlsoap.org/soap/encoding/", "string"), java.lang.String.class, false,
                false);
        oper.addParameter(param);
        param = new ParameterDesc(new QName("", "authenticationData"), ParameterDesc.IN,
                new QName("http://xml.apache.org/xml-soap", "Map"), java.util.Map.class, false, false);
        oper.addParameter(param);
        param = new ParameterDesc(new QName("", "serverUrl"), ParameterDesc.IN,
                new QName("http://schemas.xmlsoap.org/soap/encoding/", "string"), java.lang.String.class, false,
                false);
        oper.addParameter(param);
        // This return QName must equal the one registered with the ClientSession serializer
        // factories in createSession. Otherwise the response is not mapped onto ClientSession.
        oper.setReturnType(new QName(
                "http://beans.bapi.legacy4x.webservices.framework.collaboration.elronor.com", "ClientSession"));
        oper.setReturnClass(ClientSession.class);
        oper.setReturnQName(new QName("", "createSessionReturn"));
        oper.setStyle(org.apache.axis.constants.Style.RPC);
        oper.setUse(org.apache.axis.constants.Use.ENCODED);
        operations[0] = oper;

        // closeSession takes no parameters. The session is identified only by the IDKSessionCookie
        // header that createCallEx adds.
        oper = new OperationDesc();
        oper.setName("closeSession");
        oper.setReturnType(XMLType.AXIS_VOID);
        oper.setStyle(org.apache.axis.constants.Style.RPC);
        oper.setUse(org.apache.axis.constants.Use.ENCODED);
        operations[1] = oper;

    }

    /**
     * Create a Session on the speicified Server.
     * 
     * @param authenticationType
     *            the type of authentication required by the specified server.
     * @param authenticationData
     *            the data used to authenticate against the server using the given authentication mechanism
     * @param serverURL
     *            The location of the server.
     * @return the corresponding <code>ClientSession</code> object.
     */
    public static ClientSession createSession(String authenticationType, Map authenticationData, URL serverURL)
            throws AuthenticationException {
        try {
            // The overloads take their arguments in different orders: this one is type, data, URL,
            // and the protected one is URL, type, data.
            return createSession(serverURL, authenticationType, authenticationData);
        } catch (RemoteException e) {
            logger.error("Unexpected RemoteException during creation of session.", e);
            // Every RemoteException, including transport errors, reaches callers as
            // AuthenticationException with the original kept as its cause.
            throw new AuthenticationException(e.getMessage(), e);
        }
    }

    /**
     * The location of the server.
     */
    private String serverURL = null;
    /**
     * The session cookie used to identify the session on the server.
     */
    private String sessionCookie = null;

    /**
     * Create a <code>ClientSession</code> object with supplied server and session cookie.
     * 
     * @param serverURL
     *            the Server's URL
     * @param sessionCookie
     *            The sessionCookie assigned to identify this Session.
     */
    public ClientSession(String serverURL, String sessionCookie) {
        // Delegating to the private constructor keeps any field setup in one place. Both values
        // are stored as given, including null.
        this();
        this.serverURL = serverURL;
        this.sessionCookie = sessionCookie;
    }

    /**
     * No-Args constructor
     */
    private ClientSession() {
    }

    /**
     * Accessor for the server URL.
     * 
     * @return the location of the server.
     */
    public String getServerURL() {
        return serverURL;
    }

    /**
     * Accessor for the Session Cookie.
     * 
     * @return the session cookie used to identify the session on the server.
     */
    public java.lang.String getSessionCookie() {
        return sessionCookie;
    }

    /**
     * To allow the Serializers to be re-used the list of beans is flexible. In the case of this class, there are no non-client
     * beans to register.
     * 
     * @return an empty array of <code>Class</code> objects.
     */
    @Override
    protected Class[] getBeanClasses() {
        return new Class[] {};
    }

    /**
     * Friendlier wrapper for {@link #closeSession()}.
     */
    public void close() {
        // Close failures are logged together with the cookie and then swallowed, so close never
        // throws RemoteException.
        try {
            closeSession();
        } catch (RemoteException e) {
            logger.error("Unexpected RemoteException during close of session: " + sessionCookie + ".", e);
        }
    }

    /**
     * Terminate the session and release related server resources.
     * 
     * @throws RemoteException
     */
    protected void closeSession() throws java.rmi.RemoteException {
        // createCallEx already sets this endpoint and adds the session cookie header.
        org.apache.axis.client.Call call = createCallEx(this);
        call.setTargetEndpointAddress(this.serverURL);
        call.setOperation(operations[1]);
        call.setOperationName(new javax.xml.namespace.QName("urn:elronor.SerssionService", "closeSession"));

        java.lang.Object _resp = null;
        try {
            _resp = call.invoke(new java.lang.Object[] {});

            // Axis can hand back a RemoteException as the response value instead of throwing it,
            // so it is rethrown here.
            if (_resp instanceof RemoteException) {
                throw (RemoteException) _resp;
            } else {
                extractAttachments(call);
            }
        } catch (org.apache.axis.AxisFault axisFaultException) {
            // Here an AxisFault propagates unchanged; it is not passed through convertFault as in
            // executeWithResponse.
            throw axisFaultException;
        }
    }

    /**
     * Create a Session on the speicified Server.
     * 
     * @param serverURL
     *            The location of the server.
     * @param authenicationType
     *            the type of authentication required by the specified server.
     * @param authenticationData
     *            the data used to authenticate against the server using the given authentication mechanism
     * @return the corresponding <code>ClientSession</code> object.
     * @throws java.rmi.RemoteException
     */
    protected static ClientSession createSession(java.net.URL serverURL, java.lang.String authenicationType,
            java.util.Map authenticationData) throws java.rmi.RemoteException {
        // A null URL fails before any Call is built or any request is sent.
        if (serverURL == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        // This uses createCall, not createCallEx, because no cookie exists yet, so no
        // IDKSessionCookie header is sent.
        org.apache.axis.client.Call call = createCall();
        call.setTargetEndpointAddress(serverURL);
        call.setOperation(operations[0]);
        call.setOperationName(new javax.xml.namespace.QName("urn:elronor.SessionService", "createSession", "urn"));
        javax.xml.namespace.QName qname = new javax.xml.namespace.QName(
                "http://beans.bapi.legacy4x.webservices.framework.collaboration.elronor.com", "ClientSession");
        // This mapping lets Axis build a ClientSession from the response with the custom factories
        // instead of the bean serializers.
        call.registerTypeMapping(ClientSession.class, qname, ClientSessionSerializerFactory.class,
                ClientSessionDeserializerFactory.class, false);

        java.lang.Object _resp = null;
        try {
            // The URL serves as the endpoint and is also sent as the serverUrl string argument.
            _resp = call.invoke(new java.lang.Object[] { authenicationType, authenticationData,
                    serverURL.toExternalForm() });

            if (_resp instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException) _resp;
            } else {
                try {
                    // A response that is not already a ClientSession is handed to
                    // JavaUtils.convert.
                    return (ClientSession) _resp;
                } catch (java.lang.Exception ex) {
                    return (ClientSession) org.apache.axis.utils.JavaUtils
                            .convert(_resp, ClientSession.class);
                }
            }
        } catch (org.apache.axis.AxisFault axisFaultException) {
            throw axisFaultException;
        }

    }
}
