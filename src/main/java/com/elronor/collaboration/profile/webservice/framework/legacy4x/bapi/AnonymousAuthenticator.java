package com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi;

import com.dalrolia.util.StringUtil;
import com.elronor.cachet.administration.User;
import com.elronor.cachet.util.Finder;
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
 * 
 * Authenticates by using a user on the system;  Note:  This cannot
 * authenticate the user; it can only create an unauthenticated 
 * session.  The data passed in is ignored.  This class does enforce
 * applicable parts of the configuration passed in (authorized method access)
 * 
 */
public class AnonymousAuthenticator
    implements Authenticator {

    //----------------------------------------------------------
    // Package level constants.
    //----------------------------------------------------------
    private static final Logger logger = Logger.getLogger(TokenAuthenticator.class.getName());

    private static final String WEBSERVICE_USER = "ws_profile_api";
    private static final String WEBSERVICE_PASSWORD = "WEBSERVICE_PASSWORD_PLACEHOLDER";
    
    //----------------------------------------------------------
    // Member variables.
    //----------------------------------------------------------

    private UserAuthority authority;

    private List<String> allowedMethods = new ArrayList<String>();
    
    //----------------------------------------------------------
    // Constructor.
    //----------------------------------------------------------

    public AnonymousAuthenticator(Element root)
        throws AuthenticationException {
        try {
            // Initialize authority provider.
            authority = ProviderRegistry.getUserAuthority();
        } catch (ConfigurationException lacEx) {
            throw new AuthenticationException("Unable to create user authority.", lacEx);
        }
        
        // creates a user to allow for logging in
        createUser();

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
    public void authenticateClient(Map authenticationProperties, ServerSession session)
        throws AuthenticationException {

        final String organization = "partner registrant";
            
        try {
            byte[] cookie = authority.login(getUserId(), getUserPassword());
            session.setCookie(cookie);
        } // try
        catch (com.elronor.common.security.exception.AuthenticationException authEx) {
            String msg = "Login access denied.";
            logger.debug(msg, authEx);
            throw new AuthenticationException("102", msg, authEx);
        } // catch-AuthenticationException

        session.put("organizationName", organization);
        session.put("administratorName", getUserId());
        session.put("authenticatorType", "Anonymous");

    } // AnonymousAuthenticator.authenticateClient()

    /**
     * @see Authenticator#authenticateMethod(String, String, ServerSession)
     */
    public void authenticateMethod(String serviceURI, String method, ServerSession session)
        throws AuthenticationException {

        if (!allowedMethods.contains(method)) {
            throw new AuthenticationException("User is not allowed to execute method: " + method);
        }
    } // AnonymousAuthenticator.authenticateMethod()

    /**
     * Create the web service user if it does not exist and no
     * external provider is used.
     */
    private synchronized void createUser() {
    	User user = Finder.findUser(getUserId());
    	if (user==null &&(!ProviderRegistry.isExternalProvider())) {
	    	user = new User(getUserId(),getUserId(),getUserPassword());
	    	user.persist();
    	}
    }

    public static String getUserId() {
		return AnonymousAuthenticator.WEBSERVICE_USER;
	}

	private String getUserPassword() {
		return AnonymousAuthenticator.WEBSERVICE_PASSWORD;
	}

} // class
