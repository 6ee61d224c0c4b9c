/*
 * Authenticates an organization administrator by passing the administrator and password from the
 * client's data to the user authority's login. It stores the returned cookie, the organization,
 * the administrator and the authenticator type in the server session. The allowed method names are
 * read from the configuration element at construction and checked on each later call.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi;

import com.dalrolia.util.StringUtil;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserAuthority;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This reference implementation of the Authenticator interface authenticates by 
 * evaluating the incoming credentials against those found in the user authority
 * data store.
 * 
 */
public class OrgAdminPasswordAuthenticator
    implements Authenticator {

    //----------------------------------------------------------
    // Package level constants.
    //----------------------------------------------------------
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.OrgAdminPasswordAuthenticator");
    
    //----------------------------------------------------------
    // Member variables.
    //----------------------------------------------------------

    private UserAuthority authority;

    /**
     * Filled only in the constructor. Duplicates do no harm, since only contains is used.
     */
    private List<String> allowedMethods = new ArrayList<String>();
    
    //----------------------------------------------------------
    // Constructor.
    //----------------------------------------------------------

    public OrgAdminPasswordAuthenticator(Element root)
        throws AuthenticationException {
        // Failing to get the user authority aborts construction, so no instance exists without an
        // authority to log in with.
        try {
            // Initialize authority provider.
            authority = ProviderRegistry.getUserAuthority();
        } catch (ConfigurationException lacEx) {
            throw new AuthenticationException("Unable to create user authority.", lacEx);
        }

        List nodes = root.selectNodes("Method");
        for (Iterator it = nodes.iterator(); it.hasNext();) {
            Element node = (Element) it.next();
            String method = node.attributeValue("name");
            if (!StringUtil.isNullEmptyOrBlank(method)) {
                allowedMethods.add(method);
            }
        }        
    } // Constructor

    //----------------------------------------------------------
    // Implementation methods.
    //----------------------------------------------------------

    /**
     * @see Authenticator#authenticateClient(Map, ServerSession)
     */
    public void authenticateClient(Map authData, ServerSession session)
        throws AuthenticationException {

        // The organization is only recorded in the session; login uses just the administrator and
        // password.
        String organization = (String)authData.get("organization");
        String userId       = (String)authData.get("administrator");
        String password     = (String)authData.get("password");
            
        try {
            // The cookie returned by login identifies the session from here on. SessionCache
            // refreshes and logs out with it.
            byte[] cookie = authority.login(userId, password);
            session.setCookie(cookie);            
        } // try
        catch (com.elronor.common.security.exception.AuthenticationException authEx) {
            String msg = "Login access denied.";
            logger.debug(msg, authEx);
            // Code 102 reports the denial. The session values below are set only after a
            // successful login.
            throw new AuthenticationException("102", msg, authEx);
        } // catch-AuthenticationException

        session.put("organizationName", organization);
        session.put("administratorName", userId);
        // This type string must match the name this authenticator is registered under, because
        // validateSessionCall looks it up by this value.
        session.put("authenticatorType", "OrgAdminPassword");

    } // OrgAdminPasswordAuthenticator.authenticateClient()

    /**
     * @see Authenticator#authenticateMethod(String, String, ServerSession)
     */
    public void authenticateMethod(String serviceURI, String method, ServerSession session)
        throws AuthenticationException {

        // A null or unlisted method name is rejected. With no Method elements configured, every
        // method is rejected.
        if (!allowedMethods.contains(method)) {
            throw new AuthenticationException("User is not allowed to execute method: " + method);
        }
    } // OrgAdminPasswordAuthenticator.authenticateMethod()

} // class
