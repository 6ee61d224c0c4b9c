package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * The <code>AbstractOrganizationGetHandler</code> is a base class for use by specific handlers for partner profiles.
 * It does some basic authenticator checks as well as the job of logging and other 'common' handling.
 *
 * Subclasses implement {@link #handleGetOrganization(String, OrganizationDataInput, Party)}.
 *
 */

public abstract class AbstractOrganizationGetHandler implements OrganizationGetHandler {
    private static final Logger logger = Logger.getLogger(AbstractOrganizationGetHandler.class.getName());
    /*
    * <HandlerProperties>
    *     <AllowedAuthenticatorMap>
    *         <Authenticator name="basic" />
    *         <Authenticator name="LegacyAgentAuthenticator" />
    *     </AllowedAuthenticatorMap>
    * </HandlerProperties>
    */
    private HashSet allowedAuthenticators = new HashSet();

    /**
     * Creates this object and initializes it with default properties.
     */
    public AbstractOrganizationGetHandler() {
    }

    /**
     * Create this object ands initializes it based on the passed <code>root</code>
     * element.
     */
    public AbstractOrganizationGetHandler(Element root) {
        this();
        // Any other root, or none, leaves the allowed set empty, so isAllowed then always returns
        // false.
        if (root == null || !"HandlerProperties".equals(root.getName())) {
            return;
        }
        Element transportMapElement = root.element("AllowedAuthenticatorMap");
        if (transportMapElement == null) {
            return;
        }
        Iterator it = transportMapElement.elementIterator("Authenticator");
        while (it.hasNext()) {
            Element elem = (Element) it.next();
            String name = elem.attributeValue("name");
            // Blank or missing name attributes are skipped; other names are stored exactly as
            // written, without trimming.
            if (!StringUtil.isNullEmptyOrBlank(name)) {
                this.allowedAuthenticators.add(name);
            }
        }
    }

    /**
     * Returns true if the authenticator saved in the session is allowed when getting
     * a partner profile.
     */
    public boolean isAllowed(ServerSession session) {
        // The session value must be a String or this cast throws ClassCastException.
        String authenticatorType = (String) session.get("authenticatorType");
        if (logger.isDebugEnabled()) {
            logger.debug("Checking authenticatorType: " + authenticatorType);
        }
        if (StringUtil.isNullEmptyOrBlank(authenticatorType)) {
            logger.error("Null is never a valid authenication type");
            return false;
        }
        // Exact, case-sensitive match against the configured names.
        boolean allowed = allowedAuthenticators.contains(authenticatorType);
        if (logger.isDebugEnabled()) {
            logger.debug("isAllowed: " + allowed);
        }
        return allowed;
    }
}
