package com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi;

import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;

import java.util.Map;

public interface Authenticator {
    
    //----------------------------------------------------------
    // Public method signatures.
    //----------------------------------------------------------
    
    /**
     * Validate the authentication data presented in the input Map.
     * The authData keys will be mapped from the AuthenticationData
     * defined in the AuthenticationInfo sent in the call.
     */
    public void authenticateClient(Map authData, ServerSession session)
        throws AuthenticationException;
    
    /**
     * Validates the method being called.
     */
    public void authenticateMethod(String serviceURI, String method, ServerSession session)
        throws AuthenticationException;

} // interface
