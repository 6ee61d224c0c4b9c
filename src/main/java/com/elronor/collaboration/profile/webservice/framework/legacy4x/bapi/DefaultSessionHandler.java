/*
 * Builds a table of named authenticators from configuration and uses it to run the session
 * lifecycle. createSession authenticates a client with the authenticator the caller names,
 * Base64-encodes the resulting cookie and registers the session in the shared SessionCache under
 * that string. validateSessionCall fetches the session by the same string and asks the
 * authenticator recorded in it whether the method is allowed. closeSession hands the string to the
 * cache. init must run first, since an empty table makes every lookup fail.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi;

import com.dalrolia.defence.validation.FilterRule;
import com.dalrolia.defence.validation.RegexConstant;
import com.dalrolia.defence.validation.StringFilter;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.profile.webservice.framework.profile.BasicHandler;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientSession;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;
import com.elronor.util.codec.Base64;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This is the default session handler which manages the lifecycle of the Icc session.
 * 
 */
public class DefaultSessionHandler
    extends BasicHandler
    implements SessionHandler {

    //----------------------------------------------------------
    // Package level constants.
    //----------------------------------------------------------
    private static final Logger logger = Logger.getLogger(DefaultSessionHandler.class.getName());
 
    
    //----------------------------------------------------------
    // Member variables.
    //----------------------------------------------------------
    
    private HashMap<String, Authenticator> authenticators = new HashMap<String, Authenticator>();

    //----------------------------------------------------------
    // Class constants.
    //----------------------------------------------------------
    private static final FilterRule URLFilterRule = new FilterRule(RegexConstant.SequenceLibrary.URL);
    private static final StringFilter urlFilter = new StringFilter(URLFilterRule);

    //----------------------------------------------------------
    // Implementation methods.
    //----------------------------------------------------------
    
    /**
     * @see BasicHandler#init(Element)
     */
    public void init(Element paramsElement) {
        // Without a parameter element the table stays empty, so createSession and
        // validateSessionCall throw for every type.
        if (paramsElement == null) {
            logger.warn("No parameter element passed when one is expected.");
            return;
        } // if-no-params

        Iterator it = paramsElement.elementIterator("Authenticator");
        for (; it.hasNext();) {

            Element element = (Element) it.next();
            String name = element.attributeValue("name");
            // The name attribute becomes the lookup key. It must match both the type string
            // clients send and the authenticatorType value the authenticator stores in its
            // session.
            if (StringUtil.isNullEmptyOrBlank(name)) {
                // Skip, no element name found.
                continue;
            }

            Object obj = ElementUtil.createFromElement(element);
            if (obj != null) {
                // Objects of the wrong type are logged and left out rather than failing init.
                if (!(obj instanceof Authenticator)) {
                    logger.error("Object: " + obj.getClass().getName() + " does not implement the Authenticator interface.");
                    continue;
                }
                // A later element with the same name replaces an earlier one.
                authenticators.put(name, (Authenticator) obj);
            } else {
                logger.error("No returned authenticator with name: " + name + ".");
            } // if-created
        } // for
    }

    /**
     * @see SessionHandler#createSession(String, Map, String)
     */
    public ClientSession createSession(String authenicationType, Map authenticationData, String serverUrl)
        throws AuthenticationException {

        logger.debug("DefaultSessionHandler.createSession() authenicationType: " + authenicationType + ".");

        Authenticator authenticator = authenticators.get(authenicationType);
        if (authenticator == null) {
            throw new AuthenticationException("No authenticator for " + authenicationType + " configured.");
        }

        ServerSession ss = new ServerSession();
        // Authentication must succeed before anything is cached; a thrown AuthenticationException
        // leaves no cache entry.
        authenticator.authenticateClient(authenticationData, ss);
        
        // The encoded cookie is both the string returned to the client and the cache key, so
        // SessionExpiryTask encodes cookies the same way to remove them.
        String sCookie = Base64.encodeWithoutLineSuffix(ss.getCookie());

        ClientSession clientSession = new ClientSession(serverUrl, sCookie);
        SessionCache.getInstance().registerSession(sCookie, ss);
        return clientSession;
    }

    /**
     * @see SessionHandler#validateSessionCall(String, String)
     */
    public void validateSessionCall(String cookie, String method)
        throws AuthenticationException {

    	logger.debug("DefaultSessionHandler.validateSessionCall Method: " + method);

        // Besides the lookup, getSession refreshes the session with the user authority and throws
        // if that refresh fails.
        ServerSession ss = SessionCache.getInstance().getSession(cookie);
        if (ss == null) {
            throw new AuthenticationException("A current session has not been established.");
        }

        String authenicationType = (String) ss.get("authenticatorType");

        Authenticator authenticator = authenticators.get(authenicationType);
        if (authenticator == null) {
            throw new AuthenticationException("No authenticator for " + authenicationType + " configured.");
        }

        // The service URI is passed as null; the authenticators shown decide on the method name
        // alone.
        authenticator.authenticateMethod(null, method, ss);
    }

    /**
     * @see SessionHandler#closeSession(String)
     */
    public void closeSession(String cookie)
        throws AuthenticationException {

    	logger.debug("DefaultSessionHandler.closeSession()");

        SessionCache.getInstance().closeSession(cookie);
    }

} // class
