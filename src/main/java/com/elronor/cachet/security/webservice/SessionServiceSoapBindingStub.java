package com.elronor.cachet.security.webservice;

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
 * Client side of the session web service (RPC/encoded SOAP 1.1). Operations are named in the
 * namespace that Axis derives from this package.
 */
public class SessionServiceSoapBindingStub extends Stub implements SessionService_PortType {

    static final String NS = "http://webservice.security.cachet.elronor.com";

    /**
     * @param endpointURL the service endpoint
     * @param service the JAX-RPC service; null creates a new one
     */
    public SessionServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        super.service = (service == null) ? new org.apache.axis.client.Service() : service;
        ((org.apache.axis.client.Service) super.service).setTypeMappingVersion("1.2");
        super.cachedEndpoint = endpointURL;
    }

    private Object invoke(String operation, Class returnClass, Object... args) throws RemoteException {
        Call call;
        try {
            call = super._createCall();
        } catch (ServiceException e) {
            throw new AxisFault("Failure trying to get the Call object", e);
        }
        call.setTargetEndpointAddress(cachedEndpoint);
        call.setOperationName(new QName(NS, operation));
        setRequestHeaders(call);
        setAttachments(call);
        Object response = call.invoke(args);
        if (response instanceof RemoteException) {
            throw (RemoteException) response;
        }
        extractAttachments(call);
        // No parameters are described on the call, so Axis takes no return type either; the
        // result is converted here (a SOAP array arrives as a list).
        return returnClass == null ? response : JavaUtils.convert(response, returnClass);
    }

    public byte[] login(String userId, String password) throws RemoteException, InvalidCredentialsException {
        return (byte[]) invoke("login", byte[].class, userId, password);
    }

    public void logout(byte[] cookie) throws RemoteException, InvalidSessionException {
        invoke("logout", null, (Object) cookie);
    }

    public void refreshSession(byte[] cookie) throws RemoteException, InvalidSessionException {
        invoke("refreshSession", null, (Object) cookie);
    }

    public String[] getPermissionsForUserId(byte[] cookie, String userid) throws RemoteException, InvalidSessionException {
        return (String[]) invoke("getPermissionsForUserId", String[].class, cookie, userid);
    }

    public String[] getPermissions(byte[] cookie) throws RemoteException, InvalidSessionException {
        return (String[]) invoke("getPermissions", String[].class, (Object) cookie);
    }
}
