package com.elronor.collaboration.profile.webservice.framework.util;

import com.dalrolia.cluster.tokenmanager.TokenManager;

import org.apache.log4j.Logger;

/**
 * Serializes profile changes made through the profile management services across the cluster.
 * Each getToken() must be matched by a returnToken(), normally in a finally block.
 */
public class ProfileFrameworkTokenUtil {

    private static final Logger logger = Logger.getLogger(ProfileFrameworkTokenUtil.class);

    private static final String PROFILE_FRAMEWORK_TOKEN = "ProfileFrameworkToken";

    private ProfileFrameworkTokenUtil() {
    }

    public static void getToken() {
        TokenManager.getInstance().getToken(PROFILE_FRAMEWORK_TOKEN);
    }

    /**
     * Returns the token. Failures are only logged so that a finally block cannot mask the
     * caller's own exception.
     */
    public static void returnToken() {
        try {
            TokenManager.getInstance().returnToken(PROFILE_FRAMEWORK_TOKEN);
        } catch (Throwable t) {
            logger.error("Error returning " + PROFILE_FRAMEWORK_TOKEN + " token", t);
        }
    }
}
