/*
 * Checks the administrator and password in a client's authentication data against the one user
 * name and password in the data store configuration. On a match it fills the server session with
 * the application cookie, the organization, the administrator and the authenticator type. Method
 * access is then limited to the names read from the Method elements at construction.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi;

import com.dalrolia.util.StringUtil;
import com.dalrolia.util.persistence.DataStoreConfiguration;
import com.elronor.common.security.CycloneApp;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This reference implementation of the Authenticator interface authenticates by 
 * evaluating the incoming credentials against those of the data store
 * configuration.
 * 
 */
public class DbCredentialAuthenticator implements Authenticator {

    //----------------------------------------------------------
    // Package level constants.
    //----------------------------------------------------------
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.DbCredentialAuthenticator");
    
    //----------------------------------------------------------
    // Member variables.
    //----------------------------------------------------------

    private List<String> allowedMethods = new ArrayList<String>();

    /**
     * Built once per authenticator. The user name and password it returns are the only credentials
     * authenticateClient accepts.
     */
    DataStoreConfiguration config;
    
	//----------------------------------------------------------
	// Constructor.
	//----------------------------------------------------------
    public DbCredentialAuthenticator(Element root) {
    	this.config = new DataStoreConfiguration();

        // Each Method child with a non-blank name attribute is allowed and blank ones are skipped.
        // With no Method elements, every later call is rejected.
        List nodes = root.selectNodes("Method");
        for (Iterator it = nodes.iterator(); it.hasNext();) {
            Element node = (Element) it.next();
            String method = node.attributeValue("name");
            if (!StringUtil.isNullEmptyOrBlank(method)) {
                allowedMethods.add(method);
            }
        }        
    } 

    //----------------------------------------------------------
    // Implementation methods.
    //----------------------------------------------------------
    /**
     * @see Authenticator#authenticateClient(Map, ServerSession)
     */
    public void authenticateClient(Map authenticationProperties, ServerSession session)
        throws AuthenticationException {
    	
    	String organization = (String)authenticationProperties.get("organization");
    	String userId       = (String)authenticationProperties.get("administrator");
    	String password     = (String)authenticationProperties.get("password");

    	// The configured values are the receivers of equals, so a missing administrator or
    	// password (null) fails the match and leads to denial. The comparison is case sensitive.
    	if ( this.config.getAuthentication().getUserName().equals(userId) && this.config.getAuthentication().getPassword().equals(password) ) {
    		
    		// No per-user login happens here. The session gets the application cookie, which
    		// DefaultSessionHandler Base64-encodes to key the session cache.
    		byte[] cookie = CycloneApp.getInstance().getCookie(null, null);
    		session.setCookie(cookie);
    		session.put("organizationName", organization);
    		session.put("administratorName", userId);
    		// This value must equal the name this authenticator is registered under, because
    		// validateSessionCall looks the authenticator up by it.
    		session.put("authenticatorType", "DbCredentials");

    	} else {
    		String msg = "Logon to PMAPI access denied for user " + userId;
    		logger.debug(msg);
    		throw new AuthenticationException("102", msg);
    	}
    }

     /**
     * @see Authenticator#authenticateMethod(String, String, ServerSession)
     */
    public void authenticateMethod(String serviceURI, String method, ServerSession session)
        throws AuthenticationException {

        if (!allowedMethods.contains(method)) {
            throw new AuthenticationException("User is not allowed to execute method: " + method);
        }
    } 
}
