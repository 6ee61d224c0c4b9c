package com.elronor.amintegration;

import com.dalrolia.passport.am.core.object.AMUserInfo;
import com.elronor.common.security.AdministrationResult;
import com.elronor.common.security.CachetUserManager;
import com.elronor.common.security.InternalUserManager;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserManager;
import com.elronor.common.security.exception.AuthenticationException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Platform User Manager for Toolkit behavior with External PassPort Provider.
 */
public class PassPortUserManager implements UserManager {

    private byte[] cookie = null;

    private static final Logger logger = Logger.getLogger(PassPortUserManager.class);
    private static final Logger unsupportedCallLogger = Logger.getLogger("com.elronor.amintegration.UnsupportedCalls");

    public PassPortUserManager(byte[] cookie) {
        if (cookie != null) {
            this.cookie = new byte[cookie.length];
            System.arraycopy(cookie, 0, this.cookie, 0, cookie.length);
        }
    }


    /**
     * Checks to see whether a user is able to manage users.
     */
    public AdministrationResult canManageUsers() {
        AdministrationResult result = new AdministrationResult();
        result.setResult(Boolean.FALSE);
        return result;
    }

    /**
     * Add a user to the system. Only WebTrader or registrant users are supported.
     * @param userId user's user id no matter what domain the user is in
     * @param userName user name
     * @param password user's password
     * @param addWebTraderOrRegistrantUser whether the user is a WebTrader or registrant user
     * @return AdministrationResult
     */
    public AdministrationResult addUser(String userId, String userName, String password, boolean addWebTraderOrRegistrantUser) {

        if (addWebTraderOrRegistrantUser == true)
        {
            return getInternalUserManager().addUser(userId, userName, password, addWebTraderOrRegistrantUser);
        }
        String msg = "Unsupported call to addUser(" + userId + ", " + userName + ", password)";
        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug(msg + ": " + sw.toString());
        }
        AdministrationResult result = new AdministrationResult();
        result.setError(true);
        result.setMessage(msg);
        return result;
    }


    /**
     * Remove a user. Only WebTrader or registrant users are supported.
     * @param userId user's user id no matter what domain the user is in
     * @return AdministrationResult
     */
    public AdministrationResult removeUser(String userId) {
        if (CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            return getInternalUserManager().removeUser(userId);
        }
        String msg = "Unsupported call to removeUser(\"" + userId + "\")";
        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug(msg + ": " + sw.toString());
        }
        AdministrationResult result = new AdministrationResult();
        result.setError(true);
        result.setMessage(msg);
        return result;
    }

    /**
     * Change the password for the current user. Not supported.
     * @param newPassword password used for authentication after change
     * @param oldPassword current password used for authentication
     * @param validateOldPassword if we need to ask for old password to perform reset
     * @return AdministrationResult
     */
    public AdministrationResult changePassword(String newPassword, String oldPassword, boolean validateOldPassword) {
        String msg = "Unsupported call to changePassword(newPassword, oldPassword, " + validateOldPassword + ")";
        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug(msg + ": " + sw.toString());
        }
        AdministrationResult result = new AdministrationResult();
        result.setError(true);
        result.setMessage(msg);
        return result;
    }

    /**
    * Change the password for a user. Not supported.
    * @param userId user's user id to change the password on no matter what user they are
    * @param newPassword password used for authentication after change
    * @param oldPassword current password used for authentication
    * @param validateOldPassword if we need to ask for old password to perform reset
    * @return AdministrationResult
    */
    public AdministrationResult changePassword(String userId, String newPassword, String oldPassword, boolean validateOldPassword) {
        String msg = "Unsupported call to changePassword(" + userId + ", newPassword, oldPassword, " + validateOldPassword + ")";
        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug(msg + ": " + sw.toString());
        }
        AdministrationResult result = new AdministrationResult();
        result.setError(true);
        result.setMessage(msg);
        return result;
    }

   /**
     * Change the password for the user. Not supported.
     * @param userId user's user id to change the password on no matter what user they are
     * @param newPassword password used for authentication after change
     * @param oldPassword current password used for authentication
     * @param validateOldPassword if we need to ask for old password to perform reset
     * @param isWebTraderAdmin boolean value indicating if user has administrative privileges.
     * @return AdministrationResult
     */
    public AdministrationResult changePassword(String userId, String newPassword, String oldPassword, boolean validateOldPassword, boolean isWebTraderAdmin) {
        String msg = "Unsupported call to changePassword(" + userId + ", newPassword, oldPassword, " + validateOldPassword + ", " + isWebTraderAdmin + ")";
        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug(msg + ": " + sw.toString());
        }
        AdministrationResult result = new AdministrationResult();
        result.setError(true);
        result.setMessage(msg);
        return result;
    }


    /**
     * Change the password for a user. Only registrant users are supported.
     * @param loggedInUserPassword logged in user's password to change the password on another user
     * @param validateLoggedInUserPassword whether we do validation or not
     * @param changeeUserId user's user id to change the password on no matter what user they are
     * @param changeeNewPassword password used for authentication after change
     * @param changeeOldPassword current password used for authentication
     * @param validateChangeeOldPassword if we need to ask for old password to perform reset
     * @param isWebTraderAdmin boolean value indicating if user has administrative privileges.
     * @return AdministrationResult
     */
    public AdministrationResult changePassword(String loggedInUserPassword, boolean validateLoggedInUserPassword,
            String changeeUserId, String changeeNewPassword, String changeeOldPassword,
            boolean validateChangeeOldPassword, boolean isWebTraderAdmin) {
        if (CachetUserManager.isRegistrantUser(changeeUserId)) {
            return getInternalUserManager().changePassword(loggedInUserPassword, validateLoggedInUserPassword, changeeUserId, changeeNewPassword, changeeOldPassword, validateChangeeOldPassword, isWebTraderAdmin);
        }
        String msg = "Unsupported call to changePassword(changerPassword, " + validateLoggedInUserPassword + ", " + changeeUserId + ", changeeNewPassword, changeeOldPassword, " + validateChangeeOldPassword + ", " + isWebTraderAdmin + ")";
        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug(msg + ": " + sw.toString());
        }
        AdministrationResult result = new AdministrationResult();
        result.setError(true);
        result.setMessage(msg);
        return result;
    }

    /**
     * Get a User attribute.
     * @param userId user's user id to get the attribute on no matter what user they are
     * @param attributeName user attribute name
     * @return AdministrationResult
     */
    public AdministrationResult getUserAttribute(String userId, String attributeName) {
        // WebTrader and registrant users are handled by the internal user manager.
        if (CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            return getInternalUserManager().getUserAttribute(userId, attributeName);
        }

        Cookie cookieFromJar = getCookieJar().get(cookie);
        if (cookieFromJar == null) {
            String msg = "Unable to get user attribute '" + attributeName
                         + "' for user '" + userId + "' using invalid cookie "
                         + Cookie.toString(cookie);

            logger.warn(msg);
            AdministrationResult result = new AdministrationResult();
            result.setError(true);
            result.setMessage(msg);
            return result;
        }

        if ("pseId".equals(attributeName)) {
            return getInternalUserManager().getUserAttribute(userId, "pseId");
        }

        AdministrationResult result = new AdministrationResult();
        if (attributeName.equalsIgnoreCase("userId")) {
            result.setResult(userId);
            return result;
        } else if (attributeName.equalsIgnoreCase("forcePasswordReset")) {
            // PassPort shouldn't need to force a password reset
            result.setResult("false");
            return result;
        }

        // The remaining attributes come from the AM user info for the Cookie,
        // e.g. user's name and email address
        try {
            AMUserInfo amUserInfo = AMApi.getAMUserInfo(cookieFromJar, false);
            if (attributeName.equalsIgnoreCase("name")) {
                result.setResult(AMApi.toString(amUserInfo.getUsername()));
            } else if (attributeName.equalsIgnoreCase("email")) {
                result.setResult(amUserInfo.getEmail());
            }
        } catch (AuthenticationException e) {
            String msg = "Unable to get user attribute '" + attributeName + "' for user '" + userId + "' using cookie " + Cookie.toString(cookie);

            logger.warn(msg, e);
            result.setError(true);
            result.setMessage(msg + ": " + e);
            result.setResult(e);
        }

        return result;
    }

    /**
     * Get a Map of user attributes.
     * @param userId user's user id to get the attributes on no matter what domain the user is in
     * @return AdministrationResult
     */
    public AdministrationResult getUserAttributes(String userId) {
        if (CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            return getInternalUserManager().getUserAttributes(userId);
        }
        Cookie cookieFromJar = getCookieJar().get(cookie);
        if (cookieFromJar == null) {
            String msg = "Unable to get user attributes for user '" + userId + "' using invalid cookie " + Cookie.toString(cookie);
            logger.warn(msg);
            AdministrationResult result = new AdministrationResult();
            result.setError(true);
            result.setMessage(msg);
            return result;
        }

        Map<String, String> attribs = new HashMap<String, String>();
        attribs.put("userId", userId);
        AdministrationResult ar = getInternalUserManager().getUserAttribute(userId, "pseId");
        if (ar.isError()) {
            return ar;
        }
        attribs.put("pseId", (String) ar.getResult());
        // PassPort shouldn't need to force a password reset
        attribs.put("forcePasswordReset", "false");
        try {
            AMUserInfo amUserInfo = AMApi.getAMUserInfo(cookieFromJar, false);
            attribs.put("name", AMApi.toString(amUserInfo.getUsername()));

            attribs.put("email", amUserInfo.getEmail());
            AdministrationResult result = new AdministrationResult();
            result.setResult(attribs);
            return result;
        } catch (AuthenticationException e) {
            String msg = "Unable to get user info for user '" + userId + "' using cookie "+ Cookie.toString(cookie);

            AdministrationResult result = new AdministrationResult();
            logger.warn(msg, e);
            result.setError(true);
            result.setMessage(msg + ": " + e);
            result.setResult(e);

            return result;
        }
    }

    /**
     * Store a User attribute.
     * @param userId userId to store attribute for no matter what domain the user is in
     * @param attributeName user attribute name
     * @param attributeValue user attribute value
     * @return AdministrationResult
     */
    public AdministrationResult setUserAttribute(String userId, String attributeName, String attributeValue) {
        // WebTrader and registrant users, and the pseId attribute, are handled by the internal user manager.
        if (CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            return getInternalUserManager().setUserAttribute(userId, attributeName, attributeValue);
        } else if ("pseId".equals(attributeName)) {
            return getInternalUserManager().setUserAttribute(userId, "pseId", attributeValue);
        }
        String msg = "Unsupported call to setUserAttribute(\"" + userId + "\", \"" + attributeName + "\", \"" + attributeValue + "\")";
        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug(msg + ": " + sw.toString());
        }
        AdministrationResult result = new AdministrationResult();
        result.setError(true);
        result.setMessage(msg);
        return result;
    }


    /**
     * Store a User attribute.
     * @param userId userId to store attribute for
     * @param attributeName user attribute name
     * @param attributeValue user attribute value
     * @param isWebTraderAdmin boolean value indicating if user has administrative privileges.
     * @return AdministrationResult
     */
    public AdministrationResult setUserAttribute(String userId, String attributeName, String attributeValue, boolean isWebTraderAdmin) {
        if (CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            return getInternalUserManager().setUserAttribute(userId, attributeName, attributeValue, isWebTraderAdmin);
        } else if ("pseId".equals(attributeName)) {
            return getInternalUserManager().setUserAttribute(userId, "pseId", attributeValue);
        }
        String msg = "Unsupported call to setUserAttribute(\"" + userId + "\", \"" + attributeName + "\", \"" + attributeValue + "\", \"" + isWebTraderAdmin + "\")";
        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug(msg + ": " + sw.toString());
        }
        AdministrationResult result = new AdministrationResult();
        result.setError(true);
        result.setMessage(msg);
        return result;
    }

    private static CookieJar getCookieJar() {
        return CookieJar.getInstance();
    }

    private InternalUserManager getInternalUserManager() {
        return ProviderRegistry.getInternalUserManager(cookie);
    }
}
