/*
 * Authenticates users against a local user store and answers identity and permission questions for
 * the sessions it creates. A login or SSO pre-authenticated login yields a session cookie, which
 * later calls pass back in to resolve the user id, name, email, roles and permissions. Resolved
 * ids, names and admin flags are kept in a shared static cache manager that is filled on login and
 * lookups and cleared on logout. Admin-only queries first check the cookie's permissions, then
 * read groups and users through the static `Administrator`, `Finder` or native SQL. When an
 * external provider is configured, most entry points refuse every caller except the internal
 * account, webtrader and registrant users.
 */
package com.elronor.common.security;

import com.elronor.cachet.administration.Administrator;
import com.elronor.cachet.administration.FailedSessionHistory;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.administration.Password;
import com.elronor.cachet.administration.SessionHistory;
import com.elronor.cachet.administration.User;
import com.elronor.cachet.security.AuthenticationService;
import com.elronor.cachet.security.session.AuthenticatedSession;
import com.elronor.cachet.security.session.SessionManager;
import com.elronor.cachet.util.Finder;
import com.elronor.common.security.cache.CacheManager;
import com.elronor.common.security.cache.NoCacheManager;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.common.security.exception.AuthorizationException;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.common.security.exception.LoginLocallyException;
import com.elronor.common.security.exception.ResetPasswordException;
import com.elronor.common.security.exception.UnableToCreateSessionException;
import com.elronor.common.security.util.Configuration;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * Has no instance state; all instances share the static authenticator, administrator, cache and
 * provider flag set up when the class loads.
 */
public class CachetUserAuthority implements InternalUserAuthority {
    private static Logger logger = Logger.getLogger(CachetUserAuthority.class);
    private static AuthenticationService authenticator;
    private static Administrator admin;
    private static CacheManager cacheManager;
    /**
     * Read once when the class initializes, so a provider change later at runtime is not seen by
     * these checks.
     */
    private static boolean externalProvider = ProviderRegistry.isExternalProvider();

    static {

        // When caching is disabled a `NoCacheManager` is put in its place, so callers always get a
        // cache manager and need no null checks.
        cacheManager = Configuration.isCacheEnabled() ? new CacheManager() : new NoCacheManager();
        admin = new Administrator();
        if (logger.isDebugEnabled()) logger.debug("creating authentication service");
        authenticator = new AuthenticationService();
    }

    /**
     * Exposes the shared cache so other code can read or clear the same user entries this class
     * fills.
     */
    public static CacheManager getCacheManager() {
        return cacheManager;
    }

    @Override
    public byte[] login(String userid, String password) throws AuthenticationException {
        // With an external provider configured, only the internal "cycloneApp" account, webtrader
        // users and registrant users may log in here; everyone else gets an unchecked exception
        // rather than an `AuthenticationException`.
        if (externalProvider && !isInternalUser(userid) && !CachetUserManager.isWebTraderUserOrRegistrantUser(userid)) {
            throw new RuntimeException("CachetUserAuthority error, an external provider is configured");
        }
        // Users who must use SSO are turned away before any password check, so a wrong password is
        // never recorded for them.
        if (!isAllowedToLoginLocally(userid)) {
            throw new LoginLocallyException("Local login not permissible for user " + userid);
        } else {
            // Clears the JVM-wide JAAS login configuration before authenticating, so it is looked
            // up again rather than reusing one set earlier.
            javax.security.auth.login.Configuration.setConfiguration(null);
            try {
                byte[] cookie = authenticator.authenticate(userid, password);
                // The cookie is cached before any reset or age check, so even a login that then
                // throws leaves a resolvable session behind.
                cacheManager.addUser(cookie, userid);
                User user = Finder.findUser(userid);
                logSessionHistory(user);
                // The reset exception carries the live cookie, so the caller can use that session
                // to change the password. Under an external provider the cookie is first
                // registered as an internal-user session, and logout removes it again.
                if (user != null && user.isResetPasswordOnNextLogin()) {
                    if (externalProvider && (CachetUserManager.isWebTraderUserOrRegistrantUser(userid) || isInternalUser(userid))) {
                        CycloneApp.getInstance().addInternalUser(cookie);
                    }
                    throw new ResetPasswordException("Your password has expired", new Throwable(), cookie);
                }

                // Runs only after the session and its history exist; a too-old password also
                // throws with the cookie attached.
                checkPasswordTooOld(cookie, user);
                return cookie;

            } catch (AuthenticationException e) {
                // Records the failed attempt with the supplied credentials and reason, then
                // rethrows the original exception unchanged.
                logFailedSessionHistory(Finder.findUser(userid), userid, password, e.getMessage());
                throw e;
            }

        }
    }

    @Override
    public byte[] preAuthenticatedLogin(String userid) throws AuthenticationException {
        // Unlike login, this check admits webtrader users but not registrant-only users when an
        // external provider is set.
        if (externalProvider && !isInternalUser(userid) && !CachetUserManager.isWebTraderUser(userid)) {
            throw new RuntimeException("CachetUserAuthority error, an external provider is configured");
        }
        if (isAllowedToPreAuthenticate(userid)) {
            javax.security.auth.login.Configuration.setConfiguration(null);
            try {
                // Creates a session without any password check, so the permission test above is
                // the only gate.
                byte[] cookie = SessionManager.createSession(userid);
                cacheManager.addUser(cookie, userid);
                User user = Finder.findUser(userid);
                logSessionHistory(user);
                return cookie;

            } catch (IOException e) {
                logger.fatal("Error creating session", e);
                throw new UnableToCreateSessionException(e.getMessage(), e);
            }
        } else {
            throw new AuthenticationException("Unable to authenticate SSO user");
        }
    }

    private boolean isAllowedToPreAuthenticate(String userid) {
        // Because `&&` binds tighter than `||`, there are three ways through. The internal account
        // is always admitted. A valid non-webtrader user other than "admin" is admitted when SSO
        // is on and the user is neither disabled nor locked out. A webtrader user is admitted when
        // webtrader SSO is on and the user is neither disabled nor locked out.
        return (isInternalUser(userid)) ||
                (Finder.isValidUser(userid) && Administrator.isSsoEnabled() && !CachetUserManager.isWebTraderUser(userid) && !SessionManager.isDisabled(userid) && !SessionManager.isLockedOut(userid)) && !userid.equalsIgnoreCase("admin") ||
                (CachetUserManager.isWebTraderUser(userid) && Administrator.isSsoEnabledForWebtraders() && !SessionManager.isDisabled(userid) && !SessionManager.isLockedOut(userid));

    }

    private boolean isAllowedToLoginLocally(String userid) {
        // Webtrader users are blocked only when webtrader SSO is enabled.
        if (Administrator.isSsoEnabledForWebtraders() && CachetUserManager.isWebTraderUser(userid)) {
            // Blocks ordinary valid users when SSO is enabled. The internal account, "admin" and
            // unknown ids pass, and an unknown id then fails in normal authentication.
            return false;
        } else if (Administrator.isSsoEnabled() && !CachetUserManager.isWebTraderUser(userid) && !isInternalUser(userid) && Finder.isValidUser(userid) && !userid.equalsIgnoreCase("admin")) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isInternalUser(String userid) {
        // Compares exactly, so case matters here, unlike the "admin" checks that ignore case.
        return "cycloneApp".equals(userid);
    }

    @Override
    public boolean authenticate(String userid, String password) {
        // Checks the credentials only; no session, cache entry or history row is created.
        return authenticator.authenticateOnly(userid, password);
    }

    private void checkPasswordTooOld(byte[] cookie, User user) throws ResetPasswordException {
        // With no session or no user record there is nothing to age-check, so the login goes
        // ahead.
        if (cookie == null || user == null) {
            return;
        }

        // The built-in accounts are exempt from password ageing.
        if (user.getUserId().equals("cycloneApp") ||
                user.getUserId().equals("agent") ||
                user.getUserId().equals("admin")) {
            return;
        }

        AdministrationResult ar;
        // Gets a user manager for the internal application session, so the reset-days setting can
        // be read whatever rights the logging-in user has.
        InternalUserManager ium = ProviderRegistry.getInternalUserManager(CycloneApp.getInstance().getCookie((String) null, (String) null));
        // Webtrader users have their own reset-days setting, fetched with the "wt" argument.
        if (CachetUserManager.isWebTraderUser(user.getUserId())) {
            ar = ium.getPasswordResetDays("wt");
        } else {
            ar = ium.getPasswordResetDays();
        }
        // If the setting cannot be read the check is skipped, so the login is not blocked.
        if (ar.isError()) {
            return;
        }

        int numDays = (Integer) ar.getResult();
        // Zero days turns the age check off completely.
        if (numDays == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Check if password is too old is turned off");
            }
            return;
        }

        Password password = user.getPassword();
        long passwordTime = password.getCreationTime().getTime();
        long currentTime = System.currentTimeMillis();
        // This is an int (86,400,000), but `oneDayMillis * numDays` below is widened to long
        // because `passwordTime` is long. For 90 days the limit is passwordTime + 7,776,000,000
        // ms, and a password older than that throws.
        long oneDayMillis = 24 * 60 * 60 * 1000;
        if (currentTime > passwordTime + oneDayMillis * numDays) {
            if (logger.isDebugEnabled()) {
                logger.debug("Password is too old for " + user.getUserId());
            }
            throw new ResetPasswordException("Your password has expired because it is older than " + numDays + " days", cookie);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Password is not too old for " + user.getUserId());
            }
        }
    }

    private void logSessionHistory(User user) {
        EntityManager manager = PersistenceUtil.currentEntityManager();
        // Tracks whether the commit has happened, so an error in the later audit call does not try
        // to roll back a finished transaction.
        boolean committed = false;
        try {
            manager.getTransaction().begin();
            manager.persist(new SessionHistory(user, System.currentTimeMillis()));
            manager.getTransaction().commit();
            committed = true;
            // The audit entry is written only after the history row is committed. Any failure in
            // either step is only logged as a warning, so a history problem never breaks the
            // login.
            Administrator.addAuditTrail(user.getUserId(), EventType.Security_Authentication_AuthenticationSuccess, "ByUser", user.getUserId());
        } catch (Throwable t) {
            logger.warn("An error occurred while trying to log session history.", t);
            if (!committed && manager.getTransaction().isActive()) {
                manager.getTransaction().rollback();
            }
        }
    }

    private void logFailedSessionHistory(User user, String userid, String password, String reason) {
        // Works like `logSessionHistory`, but the failure row also keeps the typed id, password
        // and reason, and the user may be null when the id is unknown.
        EntityManager manager = PersistenceUtil.currentEntityManager();
        boolean committed = false;
        try {
            manager.getTransaction().begin();
            manager.persist(new FailedSessionHistory(user, userid, password, reason, System.currentTimeMillis()));
            manager.getTransaction().commit();
            committed = true;
            Administrator.addAuditTrail(userid, EventType.Security_Authentication_AuthenticationFailure, "ByUser", userid, "Reason", reason);
        } catch (Throwable t) {
            logger.warn("An error occurred while trying to log failed session history.", t);
            if (!committed && manager.getTransaction().isActive()) {
                manager.getTransaction().rollback();
            }
        }
    }

    @Override
    public void logout(byte[] cookie) throws AuthenticationException {
        // The user id is resolved first, while the cache entry and session still exist; after the
        // removals below the cookie could no longer be mapped to a user.
        String userid = getUserId(cookie);
        if (externalProvider && (CachetUserManager.isWebTraderUserOrRegistrantUser(userid) || isInternalUser(userid))) {
            CycloneApp.getInstance().removeInternalUser(cookie);
        }
        // The cache entry is dropped before the session is ended, so no lookup can still find the
        // user through the cache once the session is gone.
        cacheManager.removeUser(cookie);
        authenticator.logout(cookie);
    }

    @Override
    public void refreshSession(byte[] cookie) throws AuthenticationException {
        authenticator.refreshSession(cookie);
    }

    @Override
    public boolean isSessionExpired(byte[] cookie) throws AuthenticationException {
        // Never returns true; an expired session is reported by throwing, so callers must treat a
        // normal return as "still valid".
        if (SessionManager.isExpired(cookie)) {
            throw new AuthenticationException("User session has expired");
        } else {
            return false;
        }
    }

    @Override
    public long getSessionExpireTime(byte[] cookie) throws AuthenticationException {
        try {
            // A cookie that fails validation gives -1 instead of an exception.
            return SessionManager.getSessionTimeToLiveInMillis(cookie);
        } catch (AuthenticationException t) {
            return -1;
        }
    }

    @Override
    public String getUserId(byte[] cookie) throws AuthenticationException {
        // The cache is tried first; on a miss the session is resolved through the authenticator
        // and the id is cached for later calls. Returns null when the cookie maps to no user, and
        // nothing is cached then.
        String userid = cacheManager.getUserId(cookie);
        if (userid != null) {
            return userid;
        } else {
            userid = (authenticator.getUser(cookie) != null) ? authenticator.getUser(cookie).getUserId() : null;
            if (userid != null) cacheManager.addUser(cookie, userid);
        }
        return userid;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getUserIds(byte[] cookie, String role) throws AuthenticationException, AuthorizationException {
        // Unlike the private id query, this role-based listing refuses everyone, including the
        // internal account, when an external provider is set.
        if (externalProvider) {
            throw new RuntimeException("CachetUserAuthority error, an external provider is configured");
        }
        if (!isAdmin(cookie)) {
            throw new AuthorizationException("unauthorized");
        }

        // The group is looked up as the calling user through the shared administrator.
        Group group = getGroup(cookie, role);
        if (group == null) {
            return Collections.emptyList();
        }
        @SuppressWarnings("rawtypes")
        Collection users = group.getUsers();
        // Keeps the group's own iteration order, with no sorting and no removal of duplicates.
        List<String> userIds = new ArrayList<String>(users.size());
        @SuppressWarnings("rawtypes")
        Iterator itr = users.iterator();
        while (itr.hasNext()) {
            User user = (User) itr.next();
            userIds.add(user.getUserId());
        }
        return userIds;
    }

    @Override
    public String getUserName(byte[] cookie) throws AuthenticationException {
        // A cached name is returned without checking whether the session has since expired.
        String username = cacheManager.getUserName(cookie);
        if (username != null) {
            return username;
        }

        // An expired session throws, while an unknown but unexpired cookie returns null.
        if (SessionManager.isExpired(cookie)) {
            throw new AuthenticationException("User is not logged in");
        } else {
            User user = authenticator.getUser(cookie);
            if (user == null) {
                return null;
            } else {
                String userid = user.getUserId();
                username = user.getName();
                // Caches both id and name, so later `getUserId` and `getUserName` calls skip the
                // authenticator.
                cacheManager.addUser(cookie, userid);
                cacheManager.setUserName(cookie, username);
                return username;
            }
        }
    }

    @Override
    public String getUserName(byte[] cookie, String userid) throws AuthenticationException, AuthorizationException {
        if (externalProvider && !CachetUserManager.isWebTraderUserOrRegistrantUser(userid)) {
            throw new RuntimeException("CachetUserAuthority error, an external provider is configured");
        }
        // Callers may read their own name freely; reading anyone else's needs admin rights.
        if (!(userid.equals(getUserId(cookie)))) {
            if (!isAdmin(cookie)) {
                throw new AuthorizationException("unauthorized");
            }
        }
        return getUserName(userid);
    }

    /**
     * Goes straight to the user store with no session or permission check; the public overloads
     * must do those checks first.
     */
    private String getUserName(String userid) {
        User user = Finder.findUser(userid);
        return user == null ? null : user.getName();
    }

    @Override
    public List<String> getUserIdsSorted(byte[] cookie) throws AuthenticationException, AuthorizationException {
        // The no-flag and boolean overloads, and the plain `getUserIds` overloads as well, all end
        // in the same query ordered by name.
        return getUserIdsSorted(cookie, true);
    }

    @Override
    public List<String> getUserIdsSorted(byte[] cookie, boolean includeWebtraderUsers) throws AuthenticationException, AuthorizationException {
        return getUserIds(cookie, includeWebtraderUsers, true);
    }

    private List<String> getUserIds(byte[] cookie, boolean includeWebtraderUsers, boolean sortByName) throws AuthenticationException, AuthorizationException {
        // Here, under an external provider, only sessions registered as the internal application's
        // are allowed through.
        if (externalProvider && !isInternalUser(cookie)) {
            throw new RuntimeException("CachetUserAuthority error, an external provider is configured");
        }
        if (!isAdmin(cookie)) {
            throw new AuthorizationException("unauthorized");
        }
        EntityManager em = PersistenceUtil.currentEntityManager();

        StringBuilder qsb = new StringBuilder();
        // With webtrader users included, every row of the user table is returned.
        if (includeWebtraderUsers) {
            qsb.append("SELECT ssouser.userId");
            qsb.append(" FROM ").append("sso_users ssouser");
            if (sortByName) {
                qsb.append(" ORDER BY ssouser.name");
            }
        } else {
            qsb.append("SELECT ssouser.userId");
            qsb.append(" FROM ").append("sso_users ssouser");
            // Otherwise the left join keeps only users with no webtrader party row, meaning those
            // whose party id is null.
            qsb.append(" LEFT JOIN ");
            qsb.append("webtraderpartyusers wt");
            qsb.append(" ON ");
            qsb.append("ssouser.userID=wt.userId");
            qsb.append(" WHERE ");
            qsb.append("webtraderPartyOID IS null");
            if (sortByName) {
                qsb.append(" ORDER BY ssouser.name");
            }

        }
        Query q = em.createNativeQuery(qsb.toString(), String.class);
        List<String> groupsToReturn = q.getResultList();
        // Returns a fresh list, so callers may change it without touching the query result.
        return new ArrayList(groupsToReturn);

    }

    /**
     * Looks the role's group up as the cookie's user. The shared administrator is locked, so
     * another caller cannot change its user between the two calls.
     */
    private Group getGroup(byte[] cookie, String role) throws AuthenticationException {
        // `getUserId` runs inside the lock and may throw before the administrator's user is
        // changed. Any failure from the group lookup is turned into an `AuthenticationException`.
        synchronized (admin) {
            admin.setUserid(getUserId(cookie));
            try {
                return admin.getGroup(role);
            } catch (Exception e) {
                throw new AuthenticationException("failed authentication", e);
            }
        }
    }

    @Override
    public List<String> getUserIdsSorted(byte[] cookie, String role) throws AuthenticationException, AuthorizationException {
        if (externalProvider) {
            throw new RuntimeException("CachetUserAuthority error, an external provider is configured");
        }
        if (!isAdmin(cookie)) {
            throw new AuthorizationException("unauthorized");
        }

        Group group = getGroup(cookie, role);
        if (group == null) {
            return Collections.emptyList();
        }
        // The TreeSet sorts by user id, not by name, and drops duplicate ids, unlike the
        // role-based `getUserIds`.
        TreeSet<String> userIds = new TreeSet<String>();
        for (User user : group.getUsers()) {
            userIds.add(user.getUserId());
        }
        return new ArrayList<String>(userIds);
    }

    @Override
    public String getEmailAddress(byte[] cookie) throws AuthenticationException {
        // Returns null when the session's user has no record, and also when the id resolves to
        // null, provided `findUser` returns null for it.
        User user = Finder.findUser(getUserId(cookie));
        return user == null ? null : user.getEmail();
    }

    @Override
    public String getEmailAddress(byte[] cookie, String userid) throws AuthenticationException, AuthorizationException {
        if (externalProvider && !CachetUserManager.isWebTraderUserOrRegistrantUser(userid)) {
            throw new RuntimeException("CachetUserAuthority error, an external provider is configured");
        }
        // As with names, reading another user's email requires admin rights.
        if (!(userid.equals(getUserId(cookie)))) {
            if (!isAdmin(cookie)) {
                throw new AuthorizationException("unauthorized");
            }
        }
        User user = Finder.findUser(userid);
        return user == null ? null : user.getEmail();
    }

    @Override
    public boolean isAnyAuthorized(String userid, String[] permissions) {
        // A null user id or permission array is refused, and an empty array also ends as false
        // because the loop never runs.
        if (userid == null || permissions == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(("Not authorized: userid=" + userid + ", permissions=" + Arrays.toString(permissions)));
            }
            return false;
        }
        /* one authorized permission makes this method return true */
        for (String permission : permissions) {
            if (isAuthorized(userid, permission)) {
                return true;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(("Not authorized: userid=" + userid + ", permissions=" + Arrays.toString(permissions)));
        }
        return false;
    }

    @Override
    public boolean isAuthenticated(String userid) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), AuthenticatedSession.class);
        // Lower-cases both sides, so session ids match whatever their case. A null user id throws
        // `NullPointerException` here.
        query.appendLowerEQ("userId", userid.toLowerCase());
        // True if at least one session row exists for the user, whatever its expiry.
        Object user = query.findFirst();
        return user != null;
    }

    @Override
    public boolean isAuthorized(String userid, String permission) {
        boolean isauthorized = false;
        List<Group> groups = getGroups(userid);
        if (logger.isDebugEnabled()) logger.debug(groups.size() + " groups found for userid " + userid);
        // Visits every group without stopping early. A group flagged as admin grants every
        // permission, even ones it does not list.
        for (Group group : groups) {
            Collection groupPermissions = group.getResources();

            if (group.isAdmin() || groupPermissions.contains(permission)) {
                isauthorized = true;
            }
        }

        if (logger.isDebugEnabled())
            logger.debug(("authorized for permission " + permission + "? " + isauthorized));
        return isauthorized;
    }

    @Override
    public Set<String> getPermissions(String userid) {
        // Collects only the resources listed by the groups, so an admin group adds no extra
        // entries here although `isAuthorized` grants it everything. The result is read-only.
        Set<String> permissions = new HashSet<String>();
        List<Group> groups = getGroups(userid);
        if (logger.isDebugEnabled()) logger.debug(groups.size() + " groups found for userid " + userid);
        for (Group group : groups) {
            permissions.addAll(group.getResources());
        }

        return Collections.unmodifiableSet(permissions);
    }

    @Override
    public List<String> getUserIds(byte[] cookie) throws AuthenticationException, AuthorizationException {
        return getUserIds(cookie, true);
    }

    @Override
    public List<String> getUserIds(byte[] cookie, boolean includeWebtraderUsers) throws AuthenticationException, AuthorizationException {
        return getUserIds(cookie, includeWebtraderUsers, true);
    }

    /**
     * Get a list of groups assigned to the given userid
     *
     * @param userid the userid to query
     * @return list of groups
     */
    private List<Group> getGroups(String userid) {
        // An unknown user and a user with no groups both give an empty, immutable list.
        User user = Finder.findUser(userid);
        if (user == null) {
            if (logger.isDebugEnabled()) logger.debug("unable to find userid " + userid);
            return Collections.emptyList();
        }
        if (logger.isDebugEnabled()) logger.debug(("attempting to get groups for userid " + userid));
        @SuppressWarnings("unchecked")
        Set<Group> userGroups = user.getGroups();
        if (userGroups.isEmpty()) {
            if (logger.isDebugEnabled()) logger.debug(("no groups found for userid " + userid));
            return Collections.emptyList();
        }

        if (logger.isDebugEnabled()) logger.debug(((userGroups.size() + " groups found for userid " + userid)));
        // Copies the user's group set into a new list, so callers can change it without touching
        // the user's own set.
        List<Group> groups = new ArrayList<Group>(userGroups.size());
        groups.addAll(userGroups);
        return groups;
    }

    @Override
    public List<String> getRoles(byte[] cookie, String userid) throws AuthenticationException, AuthorizationException {
        // Reading another user's roles needs admin or webtrader-manager rights; reading one's own
        // does not count as an exception here.
        if (!(isAdmin(cookie) || isWebtraderManager(cookie))) {
            throw new AuthorizationException("unauthorized");
        }
        return getRoles(userid);
    }

    @Override
    public List<String> getRoles(byte[] cookie) throws AuthenticationException {
        return getRoles(getUserId(cookie));
    }

    @Override
    public List<String> getPermissions(byte[] cookie, String userid) throws AuthenticationException, AuthorizationException {
        // Unlike `getRoles`, the caller's own permissions are allowed without admin or manager
        // rights.
        if (!(userid.equals(getUserId(cookie)) || isAdmin(cookie) || isWebtraderManager(cookie))) {
            throw new AuthorizationException("unauthorized");
        }
        return getPermissionsFromGroups(userid);
    }

    @Override
    public List<String> getPermissions(byte[] cookie) throws AuthenticationException {
        return getPermissionsFromGroups(getUserId(cookie));
    }

    /**
     * Role names are the group names, in the order of the copied group set.
     */
    private List<String> getRoles(String userid) {
        List<Group> groups = getGroups(userid);
        if (groups.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> roles = new ArrayList<String>(groups.size());
        for (Group group : groups) {
            roles.add(group.getName());
        }
        return roles;
    }

    private List<String> getPermissionsFromGroups(String userid) {
        List<Group> groups = getGroups(userid);
        if (groups.isEmpty()) return Collections.emptyList();

        // The set merges resources shared by several groups, so each permission appears once in
        // the returned list, in no fixed order.
        HashSet<String> permissions = new HashSet<String>(32);
        for (Group group : groups) {
            permissions.addAll(group.getResources());
        }
        return new ArrayList<String>(permissions);
    }

    /**
     * Cachet-specific check whether the session holds the system or cachet
     * administrator permission.
     */
    protected boolean isAdmin(byte[] cookie) throws AuthenticationException {
        // A cached false answers at once without asking the authenticator. A cached true or no
        // cache entry leads to a live check of the two administrator permissions.
        Boolean isadmin = cacheManager.isAdmin(cookie);
        if (isadmin == null || isadmin) {
            try {
                if (authenticator.isAuthorized(cookie, "urn:elronor:system-admin") ||
                        authenticator.isAuthorized(cookie, "urn:elronor:cachet-admin")) {
                    return true;
                }
            } catch (ConfigurationException e) {
                throw new AuthenticationException("failed authentication", e);
            }
        }
        return false;
    }

    protected boolean isWebtraderManager(byte[] cookie) throws AuthenticationException {
        // Uses the same cache-then-check pattern as `isAdmin`, but for the webtrader management
        // permission.
        Boolean isadmin = cacheManager.isWebtraderManager(cookie);
        if (isadmin == null || isadmin) {
            try {
                if (authenticator.isAuthorized(cookie, "ui:webtrader.manage")) {
                    return true;
                }
            } catch (ConfigurationException e) {
                throw new AuthenticationException("failed authentication", e);
            }
        }
        return false;
    }

    @Override
    public List<String> getSessionHistory(byte[] cookie, String userId, int type, int listContent) throws AuthenticationException, AuthorizationException {
        // Users may read their own session history; reading anyone else's requires admin rights.
        if (!(userId.equals(getUserId(cookie)) || isAdmin(cookie))) {
            throw new AuthorizationException("unauthorized");
        }
        return SessionHistory.getSessionHistory(userId, type, listContent);
    }

    @Override
    public int purgeSessionHistory(byte[] cookie, String userId, int type,
                                   int numberOfDaysOld, int maxNumberToKeep)
            throws AuthenticationException, AuthorizationException {
        // Only admins may purge, even the history of their own account.
        if (!isAdmin(cookie)) {
            throw new AuthorizationException("unauthorized");
        }
        return SessionHistory.purgeSessionHistory(userId, type, numberOfDaysOld, maxNumberToKeep);
    }

    private boolean isInternalUser(byte[] cookie) {
        // This cookie-based check asks the internal application whether the session is one it
        // registered, while the string overload only compares against a fixed id.
        return CycloneApp.getInstance().isInternalUserCookie(cookie);
    }

}
