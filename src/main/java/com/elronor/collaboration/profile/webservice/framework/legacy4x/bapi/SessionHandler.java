/*
 * Declares the three session operations a handler offers: creating a client session from an
 * authenticator type and its data, checking a method call against an existing session cookie, and
 * closing that session.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi;

import com.elronor.collaboration.profile.webservice.framework.profile.Handler;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientSession;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;

import java.util.Map;

/**
 * This interface defines an Icc session handler.  
 * 
 */
public interface SessionHandler
    extends Handler {

    //----------------------------------------------------------
    // Public method signatures.
    //----------------------------------------------------------

    ClientSession createSession(String authenticatorType, Map authenticationData, String serverURL)
        throws AuthenticationException;

    /**
     * Rejection is signalled by throwing AuthenticationException, not by a return value.
     */
    void validateSessionCall(String cookie, String method)
        throws AuthenticationException;

    /**
     * The cookie is the string handed to the client by createSession.
     */
    void closeSession(String cookie)
        throws AuthenticationException;

}
