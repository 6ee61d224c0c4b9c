package com.elronor.amintegration;

import com.dalrolia.passport.am.api.v2.service.external.PassportConnectionException;
import com.dalrolia.passport.am.api.v2.service.external.PublicPassportClientServiceProvider;
import com.dalrolia.passport.am.core.object.AMPrivilege;
import com.dalrolia.passport.am.core.object.AMRole;
import com.dalrolia.passport.am.core.object.AMUserInfo;
import com.dalrolia.passport.am.core.object.AMUserName;
import com.dalrolia.passport.am.core.service.ServiceException;
import com.elronor.cachet.administration.Administrator;
import com.elronor.cachet.security.session.SessionManager;
import com.elronor.common.security.CachetUserManager;
import com.elronor.common.security.CycloneApp;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserAuthority;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.common.security.exception.AuthorizationException;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.common.security.exception.InvalidUserIdOrPasswordException;
import com.elronor.common.security.exception.LoginLocallyException;
import com.elronor.common.security.exception.SessionExpiredException;
import com.elronor.common.security.exception.SessionNotFoundException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * This UserAuthority implementation is used to authenticate users using
 * Passport. Internal, webtrader and registrant users are delegated to the
 * internal user authority. Some calls are unsupported; they log their call
 * stack at debug level and return a default value.
 *
 */
public class PassPortUserAuthority implements UserAuthority {

    private static final Logger logger = Logger.getLogger(PassPortUserAuthority.class.getName());
    /**
     * A separate logger named after the package, so stack traces of unsupported calls can be
     * switched on without enabling debug for this class.
     */
    private static final Logger unsupportedCallLogger = Logger.getLogger(PassPortUserAuthority.class.getPackage()
            .getName() + ".UnsupportedCalls");

    /**
     * Authenticates the user against Passport, or against the internal user
     * authority for internal, webtrader and registrant users.
     *
     * @param userId
     *            the user id
     * @param password
     *            the password
     *
     * @return true if the user has been successfully authenticated
     */
    @Override
    public boolean authenticate(String userId, String password) {
        // Passport users are checked by a Passport login. The resulting Subject is dropped, and no
        // cookie is added to the jar.
        if (isInternalUser(userId) || CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            // It is either cycloneApp, a webtrader task worker, or a registrant
            return getInternalUserAuthority().authenticate(userId, password);
        } else {
            // Let's see if we currently have a session. If not, log in via
            // Passport
            Cookie cookie = getCookieJar().anyCookie();
            // For Passport users this needs at least one cookie already in the jar; the cookie
            // itself is not used afterwards.
            if (cookie == null) {
                logger.warn("Unable to get authorization module to authenticate user '" + userId + '\'');
                return false;
            }

            // Error checking for null instance done before returning
            // instance from start-up, but just in case
            if (!AMApi.isPublicPassportClientServiceProviderInitialized()) {
                String msg = "AMApi not initialized! Should have been initialized "
                        + "at Control Node startup";
                logger.error(msg);
            }

            String msg = "Error logging in user '" + userId + '\'';
            try {
                @SuppressWarnings("unused")
                Subject subject = AMApi.login(userId, password);
            } catch (LoginException e) {
                logger.error(msg, e);
                return false;
            } catch (PassportConnectionException e) {
                logger.error(msg, e);
                return false;
            } catch (ConfigurationException e) {
                logger.error(msg, e);
                return false;
            }
            return true;
        }
    }

    @Override
    public String getEmailAddress(byte[] cookie) throws AuthenticationException {
        if (isInternalUser(cookie)) {
            return getInternalUserAuthority().getEmailAddress(cookie);
        }
        Cookie c = getCookieJar().get(cookie);
        if (c == null) {
            String msg = "Unable to get email address for invalid cookie " + Cookie.toString(cookie);
            logger.warn(msg);
            throw new SessionNotFoundException(msg);
        }
        AMUserInfo amUserInfo = AMApi.getAMUserInfo(c, true);
        if (amUserInfo == null) {
            return null;
        }
        return amUserInfo.getEmail();
    }

    @Override
    public String getEmailAddress(byte[] cookie, String userId) throws AuthenticationException, AuthorizationException {
        if (CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            return getInternalUserAuthority().getEmailAddress(cookie, userId);
        }

        Cookie c;
        // An internal caller's cookie is not a Passport session, so the target user's own session
        // is found by user id instead. That user must be logged in.
        if (isInternalUser(cookie)) {
            c = getCookieJar().get(userId);
        } else {
            c = getCookieJar().get(cookie);
        }

        if (c == null) {
            String msg = "Unable to get email address for user '" + userId + "' using invalid cookie "
                    + Cookie.toString(cookie);
            logger.warn(msg);
            throw new SessionNotFoundException(msg);
        }

        AMUserInfo amUserInfo = AMApi.getAMUserInfo(userId, c, true);
        if (amUserInfo == null) {
            return null;
        }
        return amUserInfo.getEmail();
    }

    @Override
    public List<String> getPermissions(byte cookie[]) throws AuthenticationException {
        if (isInternalUser(cookie)) {
            return getInternalUserAuthority().getPermissions(cookie);
        }
        Cookie c = getCookieJar().get(cookie);
        if (c == null) {
            String msg = "Unable to get permissions for invalid cookie " + Cookie.toString(cookie);
            logger.warn(msg);
            throw new SessionNotFoundException(msg);
        }
        // Passes the cookie's user id, so permissions are fetched by user and domain rather than
        // by Subject.
        return getPermissions(c, c.getUserId());
    }

    @Override
    public List<String> getPermissions(byte cookie[], String userId) throws AuthenticationException,
    AuthorizationException {
        if (isInternalUser(userId) || CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            return getInternalUserAuthority().getPermissions(cookie, userId);
        }
        Cookie c;
        if (isInternalUser(cookie)) {
            c = getCookieJar().get(userId);
        } else {
            c = getCookieJar().get(cookie);
        }
        if (c == null) {
            String msg = "Unable to get permissions for user '" + userId + "' using invalid cookie "
                    + Cookie.toString(cookie);
            logger.warn(msg);
            throw new SessionNotFoundException(msg);
        }
        if (!isOwnUser(c, userId)) {
            // Another user's permissions are held on a transient cookie, not on the caller's.
            c = new Cookie(AMApi.getUser(userId), c.getDomain());
        }
        return getPermissions(c, userId);
    }

    @Override
    public List<String> getRoles(byte cookie[]) throws AuthenticationException {
        if (isInternalUser(cookie)) {
            return getInternalUserAuthority().getRoles(cookie);
        }
        Cookie c = getCookieJar().get(cookie);
        if (c == null) {
            String msg = "Unable to get roles for invalid cookie " + Cookie.toString(cookie);
            logger.warn(msg);
            throw new SessionNotFoundException(msg);
        }
        // A null user id makes getRoles use the cookie's own user id.
        return getRoles(c, null);
    }

    @Override
    public List<String> getRoles(byte cookie[], String userId) throws AuthenticationException, AuthorizationException {
        if (isInternalUser(userId) || CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            return getInternalUserAuthority().getRoles(cookie, userId);
        }
        Cookie c;
        if (isInternalUser(cookie)) {
            c = getCookieJar().get(userId);
        } else {
            c = getCookieJar().get(cookie);
        }
        if (c == null) {
            String msg = "Unable to get roles for user '" + userId + "' using invalid cookie " + Cookie.toString(cookie);
            logger.warn(msg);
            throw new SessionNotFoundException(msg);
        }
        if (!isOwnUser(c, userId)) {
            // Another user's roles are held on a transient cookie, not on the caller's.
            c = new Cookie(AMApi.getUser(userId), c.getDomain());
        }
        return getRoles(c, userId);
    }

    /**
     * This UserAuthority implementation does not support this method for
     * Passport users. It logs the call at debug level and returns an empty
     * list.
     *
     */
    @Override
    public List<String> getSessionHistory(byte cookie[], String userId, int type, int listContent)
            throws AuthenticationException, AuthorizationException {
        if (isInternalUser(cookie)) {
            return getInternalUserAuthority().getSessionHistory(cookie, userId, type, listContent);
        }

        // The RuntimeException is never thrown; it only captures the caller's stack for the debug
        // log. Building it is skipped unless the UnsupportedCalls logger is at debug.
        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug("Unsupported call to getSessionHistory(" + Cookie.toString(cookie) + ", \""
                    + userId + "\", " + type + ", " + listContent + "): " + sw.toString());
        }
        return Collections.emptyList();
    }

    @Override
    public String getUserId(byte cookie[]) throws AuthenticationException {
        if (isInternalUser(cookie)) {
            return getInternalUserAuthority().getUserId(cookie);
        }

        Cookie c = getCookieJar().get(cookie);
        return c == null ? null : c.getUserId();
    }

    /**
     * PassPortUserAuthority does not support this method. It will return an
     * empty list of user IDs.
     *
     * @param cookie
     */
    @Override
    public List<String> getUserIds(byte cookie[]) {
        // Delegates with true; the overload ignores the flag and always returns an empty list.
        return getUserIds(cookie, true);
    }

    /**
     * PassPortUserAuthority does not support this method. It will return an
     * empty list of user IDs.
     *
     * @param cookie
     */
    @Override
    public List<String> getUserIds(byte cookie[], boolean includeWebtraderUsers) {
        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug("Unsupported call to getUserIds(" + Cookie.toString(cookie) + "): "
                    + sw.toString());
        }
        return Collections.emptyList();
    }

    /**
     * This UserAuthority implementation does not support this method. It logs
     * the call at debug level and returns an empty list of user IDs.
     *
     */
    @Override
    public List<String> getUserIds(byte cookie[], String role) {
        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug("Unsupported call to getUserIds(" + Cookie.toString(cookie) + ", \"" + role
                    + "\"): " + sw.toString());
        }
        return Collections.emptyList();
    }

    /**
     * This UserAuthority implementation does not support this method. It logs
     * the call at debug level and returns an empty list of user IDs.
     *
     * @param cookie
     */
    @Override
    public List<String> getUserIdsSorted(byte cookie[]) {
        return getUserIdsSorted(cookie, true);
    }

    /**
     * This UserAuthority implementation does not support this method. It logs
     * the call at debug level and returns an empty list of user IDs.
     *
     * @param cookie
     */
    @Override
    public List<String> getUserIdsSorted(byte cookie[], boolean includeWebtraderUsers) {
        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug("Unsupported call to getUserIdsSorted(" + Cookie.toString(cookie) + "): "
                    + sw.toString());
        }
        return Collections.emptyList();
    }

    /**
     * This UserAuthority implementation does not support this method. It logs
     * the call at debug level and returns an empty list of user IDs.
     *
     */
    @Override
    public List<String> getUserIdsSorted(byte cookie[], String role) {
        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug("Unsupported call to getUserIdsSorted(" + Cookie.toString(cookie) + ", \""
                    + role + "\"): " + sw.toString());
        }
        return Collections.emptyList();
    }

    @Override
    public String getUserName(byte[] cookie) throws AuthenticationException {
        if (isInternalUser(cookie)) {
            return getInternalUserAuthority().getUserName(cookie);
        }
        Cookie c = getCookieJar().get(cookie);

        if (c == null) {
            String msg = "Unable to get user name for invalid cookie " + Cookie.toString(cookie);
            logger.warn(msg);
            throw new SessionNotFoundException(msg);
        }
        // The name is cached on the cookie, so Passport is asked at most once per session. A null
        // AMUserInfo returns null and caches nothing.
        if (c.getUserName() != null) {
            return c.getUserName();
        }

        AMUserInfo amUserInfo = AMApi.getAMUserInfo(c, true);
        if (amUserInfo == null) {
            return null;
        }
        AMUserName amUserName = amUserInfo.getUsername();
        String userName = AMApi.toString(amUserName);
        c.setUsername(userName);
        return userName;
    }

    @Override
    public String getUserName(byte[] cookie, String userId) throws AuthenticationException {
        // The internal authority's AuthorizationException is wrapped because this method declares
        // only AuthenticationException.
        if (CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            try {
                return getInternalUserAuthority().getUserName(cookie, userId);
            } catch (AuthorizationException e) {
                throw new AuthenticationException(e);
            }
        }

        Cookie c;
        if (isInternalUser(cookie)) {
            c = getCookieJar().get(userId);
        } else {
            c = getCookieJar().get(cookie);
        }

        if (c == null) {
            String msg = "Unable to get user name for invalid cookie " + Cookie.toString(cookie);
            logger.warn(msg);
            throw new SessionNotFoundException(msg);
        }
        // The cached name is used and set only when userId is the cookie's own user.
        boolean ownUser = isOwnUser(c, userId);
        if (ownUser && c.getUserName() != null) {
            return c.getUserName();
        }

        AMUserInfo amUserInfo = AMApi.getAMUserInfo(userId, c, true);
        if (amUserInfo == null) {
            return null;
        }
        AMUserName amUserName = amUserInfo.getUsername();
        String userName = AMApi.toString(amUserName);
        if (ownUser) {
            c.setUsername(userName);
        }
        return AMApi.toString(amUserName);
    }

    @Override
    public boolean isSessionExpired(byte cookie[]) throws AuthenticationException {
        if (isInternalUser(cookie)) {
            return getInternalUserAuthority().isSessionExpired(cookie);
        }

        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug("Unsupported call to isSessionExpired(" + Cookie.toString(cookie) + "): "
                    + sw.toString());
        }
        // Passport sessions are always reported as not expired.
        return false;
    }

    @Override
    public long getSessionExpireTime(byte cookie[]) throws AuthenticationException {
        if (isInternalUser(cookie)) {
            return getInternalUserAuthority().getSessionExpireTime(cookie);
        }

        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug("Unsupported call to getSessionExpireTime(" + Cookie.toString(cookie) + "): "
                    + sw.toString());
        }
        // Integer.MAX_VALUE is widened to long; every Passport session reports this same value.
        return Integer.MAX_VALUE;
    }

    /**
     * Logs the user in, either through the internal user authority or through
     * Passport, and returns the serialized session cookie.
     *
     */
    @Override
    public byte[] login(String userId, String password) throws AuthenticationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Logging in user '" + userId + '\'');
        }

        // restrict access for local users, when sso has been enabled for internal
        // if the username already exists in either passport or cachet.
        if (!isAllowedToLoginLocally(userId)) {
            throw new LoginLocallyException("Local login not permissible for user " + userId);
        }

        // Internal and webtrader users are recognised by the user part of the id. Their cookie is
        // registered with CycloneApp so that the byte[] methods later route it back to the
        // internal authority; logout removes it again.
        if (isInternalUser(AMApi.getUser(userId))
                || CachetUserManager.isWebTraderUserOrRegistrantUser(AMApi.getUser(userId))) {
            // It is either cycloneApp, a webtrader task worker, or a registrant
            byte[] cookie = getInternalUserAuthority().login(AMApi.getUser(userId), password);
            CycloneApp.getInstance().addInternalUser(cookie);
            return cookie;
        }
        Cookie c;

        // Retry the startup if the Passport client is not initialized
        if (!AMApi.isPublicPassportClientServiceProviderInitialized()) {
            logger.warn("AMApi not initialized! Attempting retry of startup...");
            AMApi.startup();
            if (!AMApi.isPublicPassportClientServiceProviderInitialized()) {
                throw new ConfigurationException("Retry of AMApi initialization failed.");
            }
        }

        // Log user in; get Subject
        Subject subject;
        try {
            subject = AMApi.login(userId, password);
        } catch (LoginException e) {
            String msg = "Error logging in user '" + userId + '\'';
            logger.error(msg, e);
            throw new InvalidUserIdOrPasswordException(msg, e);
        } catch (PassportConnectionException e) {
            String msg = "Error logging in user '" + userId + '\'';
            logger.error(msg, e);
            throw new InvalidUserIdOrPasswordException(msg, e);
        }

        String theUserId = AMApi.getUser(userId);
        String theDomain = AMApi.getDomain(userId);

        // With a domain in the id, the cookie holds only the user part. Without one, it holds the
        // id as given, with the component group in the domain slot.
        if (theDomain != null) {
            c = new Cookie(theUserId, subject, theDomain);
        } else {
            c = new Cookie(userId, subject, AMApi.getComponentGroup());
        }

        // The serialized form is built before the cookie goes into the jar; those bytes are what
        // callers hand back to the byte[] methods.
        c.createSerializedSessionCookie();
        getCookieJar().add(c);

        if (logger.isDebugEnabled()) {
            logger.debug("Logged in user '" + userId + "' with cookie " + Cookie.toString(c.getSerializedSessionCookie()));
        }

        return c.getSerializedSessionCookie();
    }

    @Override
    public byte[] preAuthenticatedLogin(String userId) throws AuthenticationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Logging in user '" + userId + '\'');
        }

        // Each branch is tried only if its own rule allows it. An internal or webtrader user that
        // passes the first rule but fails the SSO role check is not tried as a Passport user; it
        // falls through to the exception.
        if (isAllowedToPreAuthenticate(userId, false)) {
            if (isInternalUser(userId) || isWebTraderUserIdValidSSOLogin(userId)) {
                byte[] cookie = getInternalUserAuthority().preAuthenticatedLogin(AMApi.getUser(userId));
                // It is either cycloneApp or a webtrader user
                CycloneApp.getInstance().addInternalUser(cookie);
                return cookie;
            }
        } else if (isAllowedToPreAuthenticate(userId, true)) {
            // since a valid sso login already took place
            // there should exist a domain or else it is an exception.
            String domain = AMApi.getDomain(userId);
            if (domain == null) {
                throw new AuthenticationException("Domain not found in userId string");
            }
            String theUserId = AMApi.getUser(userId);
            if (theUserId == null) {
                throw new AuthenticationException("UserId not found in userId string");
            }
            // This cookie has no Subject, so later permission checks must use user id and domain.
            // That is why both are required above.
            Cookie c = new Cookie(theUserId, domain);
            c.createSerializedSessionCookie();
            getCookieJar().add(c);
            if (logger.isDebugEnabled()) {
                logger.debug("Logged in user '" + theUserId + "' and domain " + domain + "' with cookie "
                        + Cookie.toString(c.getSerializedSessionCookie()));

            }

            return c.getSerializedSessionCookie();
        }
        throw new AuthenticationException("Unable to authenticate SSO user");
    }

    /**
     * @param userid
     * @param checkPassPortUserAuthority true to check the user as a Passport user,
     * 		  false to check the user as an internal or webtrader user
     * @return true for a valid Passport user when sso is enabled, or for an internal user,
     * or for an enabled, not locked out webtrader user when webtrader sso is enabled
     */
    private boolean isAllowedToPreAuthenticate(String userid, boolean checkPassPortUserAuthority) {
        // see if user has valid credentials in AM
        if (checkPassPortUserAuthority) {
            return AMApi.isValidUser(userid) && Administrator.isSsoEnabled();
        } else {
            // The internal and webtrader tests use the user part that AMApi.getUser extracts, not
            // the raw id.
            String apiuser = AMApi.getUser(userid);
            return isInternalUser(apiuser) || (CachetUserManager.isWebTraderUserOrRegistrantUser(apiuser)
                    && Administrator.isSsoEnabledForWebtraders() && !SessionManager.isDisabled(apiuser)
                    && !SessionManager.isLockedOut(apiuser));
        }
    }

    /**
     * A user can always login locally except if passport and webtrader sso are enabled
     * @param userid
     * @return false if webtrader sso is enabled and user is a webtrader user,
     * false if sso is enabled and user is a valid passport user that is not an admin, an internal or a webtrader user,
     * true for any other case
     */
    private boolean isAllowedToLoginLocally(String userid) {
        if (!(Administrator.isSsoEnabledForWebtraders() && CachetUserManager.isWebTraderUserOrRegistrantUser(userid))) {
            if (!(Administrator.isSsoEnabled() && !CachetUserManager.isWebTraderUserOrRegistrantUser(userid) && !isInternalUser(userid)
                          && AMApi.isValidUser(userid) && !userid.equalsIgnoreCase("admin"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void logout(byte cookie[]) throws AuthenticationException {
        if (isInternalUser(cookie)) {
            getInternalUserAuthority().logout(cookie);
            CycloneApp.getInstance().removeInternalUser(cookie);
            return;
        }

        Cookie c = getCookieJar().get(cookie);
        // An unknown cookie is only logged, so logging out twice does not throw.
        if (c == null) {
            // Just log the "unable to log out" message but don't throw an
            // exception
            logger.warn("Unable to log out invalid cookie: " + Cookie.toString(cookie));
        } else {
            getCookieJar().remove(c);
        }
    }

    /**
     * This UserAuthority implementation does not support this method for
     * Passport users. It logs the call at debug level and returns 0 indicating
     * that nothing was purged.
     *
     */
    @Override
    public int purgeSessionHistory(byte cookie[], String userId, int type, int numberOfDaysOld,
            int maxNumberToKeep) throws AuthenticationException, AuthorizationException {
        if (isInternalUser(cookie)) {
            return getInternalUserAuthority().purgeSessionHistory(cookie, userId, type, numberOfDaysOld,
                    maxNumberToKeep);
        }

        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug("Unsupported call to purgeSessionHistory(" + Cookie.toString(cookie) + ", \""
                    + userId + "\", " + type + ", " + numberOfDaysOld + ", " + maxNumberToKeep
                    + "): " + sw.toString());
        }
        return 0;
    }

    @Override
    public void refreshSession(byte[] cookie) throws AuthenticationException {
        if (isInternalUser(cookie)) {
            getInternalUserAuthority().refreshSession(cookie);
            return;
        }

        if (unsupportedCallLogger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new RuntimeException().printStackTrace(pw);
            pw.flush();
            unsupportedCallLogger.debug("Unsupported call to refreshSession(" + Cookie.toString(cookie) + "): "
                    + sw.toString());
        }
    }

    /**
     * This method returns a list of permissions the user userId is authorized
     * to use.
     *
     * @param userId
     */
    @Override
    public Set<String> getPermissions(String userId) {
        if (isInternalUser(userId) || CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            return getInternalUserAuthority().getPermissions(userId);
        }
        // The result is copied into a HashSet, which drops duplicates. Any failure, including a
        // missing session (null cookie rejected with IllegalArgumentException), yields an empty
        // set.
        try {
            Cookie cookie = getCookieJar().get(userId);
            Set<String> permissions = new HashSet<String>();
            permissions.addAll(getPermissions(cookie, userId));
            return permissions;
        } catch (Exception e) {
            String msg = "Unable to get permissions for user '" + userId + '\'';
            logger.error(msg, e);
            return Collections.emptySet();
        }
    }

    /**
     * This method determines if the user has been authenticated.
     *
     * @param userId
     *            the user id
     */
    @Override
    public boolean isAuthenticated(String userId) {
        if (isInternalUser(userId) || CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            return getInternalUserAuthority().isAuthenticated(userId);
        }

        Cookie cookie = getCookieJar().get(userId);
        if (cookie == null) {
            return false;
        }
        // Fetching permissions serves as the session check, and as a side effect fills the
        // cookie's cache. Any failure counts as not authenticated.
        try {
            getPermissions(cookie, userId);
            return true;
        } catch (Exception e) {
            String msg = "Unable to get permissions for user '" + userId + '\'';
            logger.error(msg, e);
            return false;
        }
    }

    /**
     * This method determines if the user has been authorized to use any of the
     * permissions listed in permissions.
     *
     * @param userId
     *            the user id
     * @param permissions
     *            the permissions
     */
    @Override
    public boolean isAnyAuthorized(String userId, String[] permissions) {
        if (isInternalUser(userId) || CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            return getInternalUserAuthority().isAnyAuthorized(userId, permissions);
        }
        return primIsAnyAuthorized(userId, permissions);
    }

    /**
     * Shared check behind isAuthorized and isAnyAuthorized for Passport users. The two admin
     * permissions are always added, so a user holding either one passes every check. No cookie in
     * the jar for the user means false, not an exception.
     */
    private boolean primIsAnyAuthorized(String userId, String... permissions) {
        Set<String> permissionSet = new HashSet<String>(Arrays.asList(permissions));
        permissionSet.add("urn:elronor:system-admin");
        permissionSet.add("urn:elronor:cachet-admin");
        Cookie cookie = getCookieJar().get(userId);
        if (cookie == null) {
            logger.warn("Unable to find an cookie from Jar for user '" + userId
                    + "': indicating that user does not have any permission " + permissionSet);
            return false;
        }
        // If the user cookie has been verified by other methods, some
        // permissions might have been already retrieved from Passport
        // and saved in the cookie. Those permissions should be used to check.
        // If not, go to Passport to check if user has the permission.
        if (! cookie.getPermissions().isEmpty()) {
            List<String> cachedPermissionSet = cookie.getPermissions();
            for (String permission : permissionSet) {
                if (cachedPermissionSet.contains(permission)) {
                    return true;
                }
            }
        } else {
            // Passport answers are not stored on the cookie here; only getPermissions(Cookie,
            // String) fills the cache.
            Subject subject = cookie.getSubject();
            String domain = cookie.getDomain();
            PublicPassportClientServiceProvider passPortCSP = AMApi.getPublicPassportClientServiceProvider();
            // The resource is built as group:name:permission, the same shape that
            // createPermissions strips back down to the bare permission.
            String resource1 = AMApi.getComponentGroup() + ':' + AMApi.getComponentName() + ':';
            for (String permission : permissionSet) {
                try {
                    String resource2 = resource1 + permission;
                    // A cookie with a domain is checked by user id and domain; one without a
                    // domain, such as one from login with no domain in the id, is checked by its
                    // Subject.
                    if (domain != null) {
                        if (passPortCSP.checkPrivilegeAs(userId, domain, "EXECUTE", resource2)) {
                            return true;
                        }
                    } else if (passPortCSP.checkPrivilegeAs(subject, "EXECUTE", resource2)) {
                        return true;
                    }
                } catch (ServiceException e) {
                    logger.warn("ServiceException: Unable to determine if user '" + userId + "' has permission '"
                            + permission + '\'', e);
                } catch (PassportConnectionException e) {
                    logger.warn("PassportConnectionException: Unable to determine if user '" + userId
                            + "' has permission '" + permission + '\'', e);
                }
            }
        }
        return false;
    }

    @Override
    public boolean isAuthorized(String userId, String permission) {
        if (isInternalUser(userId) || CachetUserManager.isWebTraderUserOrRegistrantUser(userId)) {
            return getInternalUserAuthority().isAuthorized(userId, permission);
        }
        return primIsAnyAuthorized(userId, permission);
    }

    private static CookieJar getCookieJar() {
        return CookieJar.getInstance();
    }

    /**
     * Returns the permissions cached in the cookie, or fetches them from
     * Passport and caches them.
     *
     * @param userId
     *            the user id, optionally domain qualified; if null the
     *            subject of the cookie is used
     */
    private List<String> getPermissions(Cookie cookie, String userId) throws ConfigurationException,
            SessionExpiredException {
        if (cookie == null) {
            throw new IllegalArgumentException("Null cookie not allowed");
        }

        if (! cookie.getPermissions().isEmpty()) {
            return cookie.getPermissions();
        }

        ArrayList<String> permissions = null;
        PublicPassportClientServiceProvider ppcsp = AMApi.getPublicPassportClientServiceProvider();

        try {
            Collection<AMPrivilege> privileges;
            if (userId != null) {
                String aUserId = AMApi.getUser(userId);
                String aDomain = AMApi.getDomain(userId);
                // A domain in the user id takes precedence over the one on the cookie.
                if (aDomain == null) {
                    // Domain not provided in userId; try cookie
                    aDomain = cookie.getDomain();
                    if (aDomain == null) {
                        String msg = "Missing domain for userid " + userId + " Unable to get permissions";
                        logger.error(msg);
                        throw new ConfigurationException(msg);
                    }
                }
                privileges = ppcsp.getAllPrivileges(aUserId, aDomain);
            } else {
                if (cookie.getSubject() == null) {
                    String msg = "Subject in cookie is null, unable to get permissions";
                    logger.error(msg);
                    throw new ConfigurationException(msg);
                }
                privileges = ppcsp.getAllPrivileges(cookie.getSubject());
            }

            permissions = createPermissions(privileges, userId);
            if (logger.isDebugEnabled()) {
                logger.debug("Found " + permissions.size() + " permission(s) for " + userId);
            }
            cookie.setPermissions(permissions);
            return permissions;
        } catch (ServiceException e) {
            String msg = "ServiceException: Unable to get all permissions for userId " + userId;
            logger.error(msg, e);
            throw new SessionExpiredException(msg, e);
        } catch (PassportConnectionException e) {
            String msg = "PassportConnectionException: Unable to get all permissions for " + userId;
            logger.error(msg, e);
            throw new SessionExpiredException(msg, e);
        }
    }

    /**
     * Same caching rule as getPermissions: an empty cached role list is fetched again. A null
     * userId falls back to the cookie's own user id.
     */
    private List<String> getRoles(Cookie cookie, String userId) throws AuthenticationException {
        if (! cookie.getRoles().isEmpty()) {
            return cookie.getRoles();
        }

        PublicPassportClientServiceProvider ppcsp = AMApi.getPublicPassportClientServiceProvider();

        try {
            if (userId == null) {
                userId = cookie.getUserId();
            }

            String theUserId = AMApi.getUser(userId);
            String theDomain = AMApi.getDomain(userId);

            if (theDomain == null) {
                // Domain not provided in userId; try cookie
                theDomain = cookie.getDomain();
                if (theDomain == null) {
                    String msg = "Missing domain for userid " + userId + " Unable to get permissions";
                    logger.error(msg);
                    throw new ConfigurationException(msg);
                }
            }
            Collection<AMRole> roles = ppcsp.getAllRoles(theUserId, theDomain);
            ArrayList<String> roleNames = new ArrayList<String>(roles.size());
            for (AMRole role : roles) {
                roleNames.add(role.getName());
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Found " + roleNames.size() + " role(s) for " + userId);
            }
            cookie.setRoles(roleNames);
            return roleNames;
        } catch (ServiceException e) {
            String msg = "ServiceException: Unable to get all roles for userId " + userId;
            logger.error(msg, e);
            throw new SessionExpiredException(msg, e);
        } catch (PassportConnectionException e) {
            String msg = "PassportConnectionException: Unable to get all roles for " + userId;
            logger.error(msg, e);
            throw new SessionExpiredException(msg, e);
        }
    }

    /**
     * Exact, case-sensitive match.
     */
    private boolean isInternalUser(String userId) {
        return "cycloneApp".equals(userId);
    }

    /**
     * True if userId, plain or domain qualified, names the user the cookie belongs to. A null
     * userId means the cookie's own user.
     */
    private boolean isOwnUser(Cookie c, String userId) {
        String own = c.getUserId();
        return userId == null || userId.equals(own) || (own != null && own.equals(AMApi.getUser(userId)));
    }

    /**
     * True only for cookies registered with CycloneApp by login or preAuthenticatedLogin.
     */
    private boolean isInternalUser(byte cookie[]) {
        return CycloneApp.getInstance().isInternalUserCookie(cookie);
    }

    private UserAuthority getInternalUserAuthority() {
        return ProviderRegistry.getInternalUserAuthority();
    }

    /**
     * Passport resource names look like group:name:permission. The first two colon-separated
     * segments are dropped and the rest is kept, colons included. For example
     * "G:C:urn:elronor:system-admin" gives "urn:elronor:system-admin".
     */
    private ArrayList<String> createPermissions(Collection<AMPrivilege> privileges, String userId)
            throws ConfigurationException {
        ArrayList<String> permissions = new ArrayList<String>();
        for (AMPrivilege privilege : privileges) {
            // returns group:name:permission; we only want permission
            String permission = privilege.getResource().getName();
            int offset = permission.indexOf(':');
            // An offset of 0 or below means there is no colon, or an empty leading segment. One
            // bad resource fails the whole list, not just that entry.
            if (offset <= 0) {
                String msg = "Unable to get all permissions for " + userId + "': malformed resource name: '"
                        + permission + '\'';
                logger.error(msg);
                throw new ConfigurationException(msg);
            }
            permission = permission.substring(offset + 1);
            offset = permission.indexOf(':');
            if (offset <= 0) {
                String msg = "Unable to get all permissions for " + userId + "': malformed resource name: '"
                        + permission + '\'';
                logger.error(msg);
                throw new ConfigurationException(msg);
            }
            permission = permission.substring(offset + 1);
            permissions.add(permission);
        }
        return permissions;
    }

    /**
     * The sso user is authenticated already by passport. Here the username
     * and domain (fully qualified username passed to passport) are used to
     * query the user's privileges and roles from the Passport CSP.
     * @param webTraderUserId
     * @return true if the user has BOTH the required role and access permission
     */
    private boolean isWebTraderUserIdValidSSOLogin(String webTraderUserId) {
        boolean hasPermission = false;

        PublicPassportClientServiceProvider ppcsp = AMApi.getPublicPassportClientServiceProvider();
        String aUserId = AMApi.getUser(webTraderUserId);

        try {
            String aDomain = AMApi.getDomain(webTraderUserId);

            // Passport is queried directly, and nothing is cached, since no cookie exists yet.
            Collection<AMPrivilege> privileges = ppcsp.getAllPrivileges(aUserId, aDomain);
            ArrayList<String> permissions = createPermissions(privileges, aUserId);

            Collection<AMRole> roles = ppcsp.getAllRoles(aUserId, aDomain);

            ArrayList<String> roleNames = new ArrayList<String>(roles.size());

             for (AMRole role : roles) {
                   roleNames.add(role.getName());
             }

             // BOTH a specific role and specific permission should be verified.

            if (roleNames.contains("WebTrader_SSO_Role")) {
                  if (permissions.contains("ui:webtraderuser.login")) {
                        hasPermission = true;
                   } else {
                       String msg = "WT user " + aUserId + " does not contain the required Passport permission for access "
                                        + "to WebTrader";
                       logger.error(msg);
                   }
            } else {
                  String msg = "WT user " + aUserId + " does not contain the required Passport Role for access "
                                     + "to WebTrader";
                  logger.error(msg);
            }
        } catch (ServiceException e) {
            String msg = "ServiceException: Unable to get all permissions for userId " + aUserId;
            logger.error(msg, e);
        } catch (PassportConnectionException e) {
            String msg = "PassportConnectionException: Unable to get all permissions for " + aUserId;
            logger.error(msg, e);
        } catch (ConfigurationException e) {
            String msg = "ConfigurationException: Unable to get all permissions for " + aUserId;
            logger.error(msg, e);
        }
        return hasPermission;
    }

}
