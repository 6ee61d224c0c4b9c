/*
 * Issues, looks up, refreshes and removes user sessions stored as persisted AuthenticatedSession
 * rows, and keeps lockout and failed-attempt records for users. A client holds only a
 * Java-serialized SessionCookie. Each lookup deserializes it through a class filter, loads the
 * session by id, reloads it from the database, and checks expiry and the cookie token against the
 * session's own DES key. Every public method is static and synchronized on the class and uses the
 * current thread's EntityManager, with each write in its own begin/commit. An in-memory map of
 * last refresh times limits refreshSession to one database write per session per minute in this
 * JVM.
 */
package com.elronor.cachet.security.session;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.cachet.administration.Administrator;
import com.elronor.cachet.security.AuthenticationAttempt;
import com.elronor.cachet.security.util.Encryptor;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.common.security.exception.SessionExpiredException;
import com.elronor.common.security.exception.SessionNotFoundException;
import com.elronor.crossworks.Crossworks;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.codec.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class SessionManager {

    /**
     * Set on this thread by createSession and getSession and read by getLoggedInUser; nothing here
     * clears it, so it keeps the last user seen on the thread.
     */
    private static ThreadLocal<String> loggedInUser = new ThreadLocal<String>();

    static final String KEY_ALGORITHM = "DES";
    static final int KEY_LENGTH = 56;

    /**
     * Default length handed to resetExpiration by createSession and the one-argument
     * refreshSession, in the same unit as the minutes argument of refreshSession; it is 0 until
     * setSessionLength is called.
     */
    private static int sessionLength;

    private static KeyGenerator keyGenerator;
    /**
     * Maps a session id to the Long millisecond time of its last throttled refresh. Entries are
     * dropped when a session is removed or not found, and all are cleared by removeAllSessions;
     * the map is local to this JVM.
     */
    private static Map sessions = new HashMap();
    private static Logger logger = Logger.getLogger(SessionManager.class);

    static {
        try {
            // Security providers are registered before asking for the DES generator. If either
            // step fails, the error is logged as fatal and the JVM exits, so the class never
            // finishes loading without a key generator.
            Crossworks.getInstance().initializeSecurityProviders();
            keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM);

            logger.debug("Got KeyGenerator for " + KEY_ALGORITHM + " from " + keyGenerator.getProvider().getName());
        }
        catch (Exception e) {
            logger.fatal(null, e);
            System.exit(0);
        }

        // Every generated key is sized to KEY_LENGTH, 56 bits for DES.
        keyGenerator.init(KEY_LENGTH);
    }
    
    public static void setSessionLength(int sessionLength) {
        SessionManager.sessionLength = sessionLength;
    }

    public static synchronized byte[] createSession(String userid) throws IOException {

        EntityManager entityManager = getEntityManager();
        // Each session gets a fresh GUID id and its own DES key, stored Base64-encoded;
        // validateSession later checks the cookie token against this key.
        AuthenticatedSession session = new AuthenticatedSession(GUIDGenerator.getInstance().getGUID(), userid, Base64.encode(keyGenerator.generateKey().getEncoded()));
        session.resetExpiration(sessionLength);
        entityManager.getTransaction().begin();
        entityManager.persist(session);
        entityManager.getTransaction().commit();
        // From here on, the creating thread counts as logged in as userid.
        loggedInUser.set(userid);

        // Only the serialized cookie goes back to the caller, and it is the input every other
        // session method expects.
        return serializeCookie(session.getCookie());
    }

    public static synchronized AuthenticatedSession getSession(byte[] serializedCookie) throws AuthenticationException {
        // Only the session id is taken from the cookie; the cookie's token is checked later in
        // validateSession against the stored session.
        String sessionId = deserializeCookie(serializedCookie).getSessionId();

        LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), AuthenticatedSession.class);
        query.appendEQ("sessionId", sessionId);
        AuthenticatedSession session = (AuthenticatedSession) query.findOnly();
        if (null == session) {
            if (logger.isDebugEnabled())
                logger.debug("no active session for  " + sessionId);

            // The refresh timestamp for an id with no row is dropped so the in-memory map does not
            // keep it.
            sessions.remove(sessionId);
            throw new SessionNotFoundException("Unable to find session with id " + sessionId);
        }

        // Reloads the row so that an expiration changed by another writer, such as another refresh
        // or the reaper, is seen before validation.
        getEntityManager().refresh(session);
        // When the session is past its expiration, this deletes the row and throws
        // SessionExpiredException, so an expired session is never returned from here.
        validateSession(session);
        loggedInUser.set(session.getUserId());
        return session;
    }

    public static String getLoggedInUser() {
        return loggedInUser.get();
    }

    public static synchronized int getSessionCount() {
        EntityManager entityManager = getEntityManager();
        // The cache is evicted first so the count comes from the database rather than from stale
        // managed entities.
        PersistenceUtil.evictAll(entityManager);
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, AuthenticatedSession.class);
        return query.execute().size();
    }

    public static synchronized int getUniqueSessionCount() {
        EntityManager entityManager = getEntityManager();
        PersistenceUtil.evictAll(entityManager);
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, AuthenticatedSession.class);
        List list = query.execute();
        Hashtable users = new Hashtable();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            AuthenticatedSession as = (AuthenticatedSession) iterator.next();
            String userId = as.getUserId();
            // Null user ids and the cycloneApp account are skipped, and each remaining id is
            // counted once; sessions for a, a, b and cycloneApp give 2.
            if ((userId != null) && !(userId.equals("cycloneApp"))
                    && (users.get(userId) == null))
                users.put(userId, Boolean.TRUE);
        }

        return users.size();
    }

    public static synchronized boolean isExpired(byte[] serializedCookie) throws AuthenticationException {
        // An expired session normally surfaces as SessionExpiredException from getSession, which
        // has already deleted it; a true return here also deletes the row.
        AuthenticatedSession session = getSession(serializedCookie);
        if (session.isExpired()) {
            removeSession(session);
            return true;
        }
        return false;
    }

    public static synchronized int getSessionTimeToLive(byte[] serializedCookie) throws AuthenticationException {
        AuthenticatedSession session = getSession(serializedCookie);
        return session.getTimeToLive();
    }

    public static synchronized long getSessionTimeToLiveInMillis(byte[] serializedCookie) throws AuthenticationException {
        AuthenticatedSession session = getSession(serializedCookie);
        return session.getTimeToLiveInMillis();
    }

    public static synchronized boolean removeSession(byte[] serializedCookie) {
        AuthenticatedSession session;
        try {
            // Any failure to decode, find or validate the session, including expiry, yields false
            // instead of an exception; an expired session has already been deleted by getSession
            // at that point.
            session = getSession(serializedCookie);
        }
        catch (AuthenticationException e) {
            return false;
        }

        removeSession(session);
        return true;
    }

    public static synchronized void removeSession(AuthenticatedSession session) {
        // The refresh timestamp is dropped along with the database row so the map keeps no entry
        // for a deleted session.
        sessions.remove(session.getSessionId());
        getEntityManager().getTransaction().begin();
        getEntityManager().remove(session);
        getEntityManager().getTransaction().commit();
    }

    public static synchronized void removeAllSessions() {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), AuthenticatedSession.class);
        getEntityManager().getTransaction().begin();
        // Deletes every persisted session, for all users, in one transaction; the in-memory
        // refresh map is cleared only after the commit succeeds.
        PersistenceUtil.removeAll(getEntityManager(), query.execute());
        getEntityManager().getTransaction().commit();
        sessions.clear();
    }

    public static synchronized void refreshSession(byte[] serializedCookie, int minutes) throws AuthenticationException {
        // Returns without touching the database when this JVM refreshed the same session less than
        // 60000 ms ago. The timestamp is recorded before the refresh below runs, so a call within
        // that minute after a failed refresh is skipped too.
        if (!sessionNeedsRefreshed(serializedCookie))
            return;

        if (logger.isDebugEnabled())
            logger.debug("attempting to refresh session");

        try {
            // The named token is held for the lookup and the update and is returned in finally;
            // the reaper takes the same named token before deleting.
            TokenManager.getInstance().getToken(AuthenticatedSession.TOKEN_SYNC_NAME);
            AuthenticatedSession session = getSession(serializedCookie);
            EntityManager entityManager = getEntityManager();

            if (logger.isDebugEnabled()) {
                logger.debug("Expiration: " + session.getExpiration());
                logger.debug("Version: " + session.getJpaVersion());
            }
            entityManager.getTransaction().begin();

            // The expiration is reset between begin and commit so the new value belongs to that
            // transaction; minutes comes from the caller, not from sessionLength.
            session.resetExpiration(minutes);
            entityManager.getTransaction().commit();
        }
        finally {
            TokenManager.getInstance().returnToken(AuthenticatedSession.TOKEN_SYNC_NAME);
        }
        logger.debug("session refreshed");
    }

    /**
     * Same steps as refreshSession(byte[], int) but without the once-per-minute check, so every
     * call writes a new expiration and the refresh map is not updated.
     */
    public static synchronized void refreshCurrentSession(byte[] serializedCookie, int minutes) throws AuthenticationException {
        if (logger.isDebugEnabled())
            logger.debug("attempting to refresh session");

        try {
            TokenManager.getInstance().getToken(AuthenticatedSession.TOKEN_SYNC_NAME);
            AuthenticatedSession session = getSession(serializedCookie);
            EntityManager entityManager = getEntityManager();

            if (logger.isDebugEnabled()) {
                logger.debug("Expiration: " + session.getExpiration());
                logger.debug("Version: " + session.getJpaVersion());
            }
            entityManager.getTransaction().begin();

            session.resetExpiration(minutes);
            entityManager.getTransaction().commit();
        }
        finally {
            TokenManager.getInstance().returnToken(AuthenticatedSession.TOKEN_SYNC_NAME);
        }

        if (logger.isDebugEnabled())
            logger.debug("session refreshed");
    }

    public static synchronized void refreshSession(byte[] serializedCookie) throws AuthenticationException {
        // Refreshes to the default length and is subject to the same once-per-minute throttle.
        refreshSession(serializedCookie, sessionLength);
    }

    public static synchronized void lockOutUser(String sponsorUserId, String userid) {
        LockedOutUser user = getLockedOutUser(userid);
        getEntityManager().getTransaction().begin();

        // A first lockout creates the record. A repeat lockout keeps the record and only moves its
        // timestamp to now, so the user keeps a single lockout row.
        if (null == user)
            user = new LockedOutUser(userid);
        else
            user.setTimestamp(new Date().getTime());
        getEntityManager().persist(user);
        getEntityManager().getTransaction().commit();
        // The audit entry is written after the commit, once for every lockout call, whether new or
        // repeated.
        Administrator.addAuditTrail(userid, EventType.Security_User_LockedOut, "ByUser", sponsorUserId, "ForUser", userid);
    }

    public static synchronized void lockOutUser(String sponsorUserId, String userid, boolean canReap) {
        LockedOutUser user = getLockedOutUser(userid);
        getEntityManager().getTransaction().begin();

        if (null == user)
            user = new LockedOutUser(userid, canReap);
        else {
            user.setTimestamp(new Date().getTime());
            // Unlike the two-argument overload, a repeat lockout here also overwrites canReap with
            // the new value.
            user.setCanReap(canReap);
        }
        getEntityManager().persist(user);
        getEntityManager().getTransaction().commit();
        Administrator.addAuditTrail(userid, EventType.Security_User_LockedOut, "ByUser", sponsorUserId, "ForUser", userid);
    }

    public static synchronized boolean isLockedOut(String userid) {
        LockedOutUser user = getLockedOutUser(userid);
        return user != null;
    }

    public static synchronized boolean isDisabled(String userid) {
        LockedOutUser user = getLockedOutUser(userid);
        // Disabled means locked out with canReap false; a user locked out with canReap true is
        // locked but not disabled.
        return (user != null && !user.canReap());
    }

    public static synchronized boolean canReapUser(String userid) {
        LockedOutUser user = getLockedOutUser(userid);
        if (user != null)
            return user.canReap();
        // A user with no lockout record counts as reapable.
        return true;
    }

    public static synchronized LockedOutUser getLockedOutUser(String userid) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), LockedOutUser.class);
        // Matching is case-insensitive by lowercasing the id, so USER1 and user1 share one record;
        // a null userid throws NullPointerException here.
        query.appendLowerEQ("userId", userid.toLowerCase());
        return (LockedOutUser) query.findOnly();
    }

    public static synchronized boolean removeLockedOutUser(String sponsorUserId, String userid) {
        LockedOutUser user = getLockedOutUser(userid);
        // Nothing is written or audited when the user has no lockout record.
        if (null == user)
            return false;

        getEntityManager().getTransaction().begin();
        getEntityManager().remove(user);
        getEntityManager().getTransaction().commit();
        Administrator.addAuditTrail(userid, EventType.Security_User_LockOutRemoved, "ByUser", sponsorUserId, "ForUser", userid);
        // Unlocking also removes the user's failed-attempt record.
        removeAuthenticationAttempt(userid);
        return true;
    }

    public static synchronized void incrementAuthenticationAttempt(AuthenticationAttempt attempt) {
        getEntityManager().getTransaction().begin();
        // The counter is incremented inside the transaction so the change is stored at commit.
        attempt.incrementCounter();
        getEntityManager().persist(attempt);
        getEntityManager().getTransaction().commit();
    }

    public static synchronized AuthenticationAttempt getAuthenticationAttempt(String userid) {
        EntityManager entityManager = getEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, AuthenticationAttempt.class);
        // Uses the same lowercase matching as getLockedOutUser; the result is null when there is
        // no attempt record, as removeAuthenticationAttempt expects.
        query.appendLowerEQ("userId", userid.toLowerCase());
        return (AuthenticationAttempt) query.findOnly();
    }

    public static synchronized void removeAuthenticationAttempt(String userid) {
        AuthenticationAttempt attempt = getAuthenticationAttempt(userid);
        if (null == attempt)
            return;

        getEntityManager().getTransaction().begin();
        getEntityManager().remove(attempt);
        getEntityManager().getTransaction().commit();
    }

    public static synchronized String getUserId(byte[] serializedCookie) throws AuthenticationException {
        // Each of these accessors runs the full getSession path, so it re-reads the row, validates
        // it and sets the thread's logged-in user.
        return getSession(serializedCookie).getUserId();
    }

    public static synchronized String getSessionId(byte[] serializedCookie) throws AuthenticationException {
        return getSession(serializedCookie).getSessionId();
    }

    public static synchronized SessionCookie deserializeCookie(byte[] serializedCookie) throws AuthenticationException {
        try {
            // resolveClass is overridden so that every class named in the stream is checked by
            // isCookieClass before it is used; any other class fails with InvalidClassException.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serializedCookie)) {
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class<?> cls = super.resolveClass(desc);
                    if (!isCookieClass(cls))
                        throw new InvalidClassException(desc.getName(), "Unexpected class in session cookie");
                    return cls;
                }
            };
            return (SessionCookie) ois.readObject();
        }
        catch (Exception e) {
            // Every failure, whether bad bytes, a rejected class or a root object that is not a
            // SessionCookie, is logged and rethrown as AuthenticationException.
            String msg = "Unable to deserialize session cookie";

            logger.error(msg, e);

            throw new AuthenticationException(msg, e);
        }
    }

    private static boolean isCookieClass(Class<?> cls) {
        // Array types are unwrapped to their element type, so SessionCookie[] and int[][] are
        // judged as SessionCookie and int.
        while (cls.isArray())
            cls = cls.getComponentType();
        String name = cls.getName();
        // Accepted: primitives, SessionCookie and its supertypes or subtypes, and classes directly
        // in java.lang. java.lang.String passes, while java.lang.reflect.Method fails because
        // another dot follows the java.lang. prefix.
        return cls.isPrimitive()
                || cls.isAssignableFrom(SessionCookie.class)
                || SessionCookie.class.isAssignableFrom(cls)
                || (name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0);
    }

    public static synchronized byte[] serializeCookie(SessionCookie cookie) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(cookie);
        // Closing flushes the object stream into bos before its bytes are read.
        oos.close();

        return bos.toByteArray();
    }

    private static synchronized void validateSession(AuthenticatedSession session) throws AuthenticationException {
        if (session.isExpired()) {
            removeSession(session);

            throw new SessionExpiredException();
        }

        // The cookie token must decrypt with this session's own stored key; a null result rejects
        // the session.
        if (Encryptor.decryptString(session.getCookie().getToken(), session.getSecretKey()) == null) {
            throw new AuthenticationException();
        }
    }

    private static boolean sessionNeedsRefreshed(byte[] serializedCookie) throws AuthenticationException {
        String sessionId = deserializeCookie(serializedCookie).getSessionId();
        Long lastRefreshed = (Long) sessions.get(sessionId);

        // For a session last refreshed at time t, calls before t+60000 ms return false. A first
        // call, or one at t+60000 or later, returns true and stores the current time.
        boolean sessionNeedsRefreshed = (lastRefreshed == null) ? true : (System.currentTimeMillis() - lastRefreshed.longValue() >= 60000);
        if (sessionNeedsRefreshed)
            sessions.put(sessionId, System.currentTimeMillis());
        return sessionNeedsRefreshed;
    }
    
    private static EntityManager getEntityManager() {
        // Returns the thread's current EntityManager from PersistenceUtil, so the methods here
        // share it, and none of them closes it.
        return PersistenceUtil.currentEntityManager();
    }
}
