/*
 * Keeps one process-wide map from Base64 cookie strings to server sessions and ties each entry to
 * the user authority. Lookups refresh the session, closing logs it out, and a SessionExpiryTask
 * started on first use drops entries the authority no longer knows. Every access to the map goes
 * through a synchronized method of the single instance, which getInstance creates lazily.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi;

import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserAuthority;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;

import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This is a singleton that maintains a cache of open Icc sessions.
 * 
 */
public class SessionCache {

    //----------------------------------------------------------
    // Package level constants.
    //----------------------------------------------------------

    private static final Logger logger = Logger.getLogger(SessionCache.class.getName());

    //----------------------------------------------------------
    // Package level variables.
    //----------------------------------------------------------

    private static SessionCache instance;

    //----------------------------------------------------------
    // Member variables.
    //----------------------------------------------------------

    private UserAuthority authority;

    /**
     * Keys are the Base64 strings made by DefaultSessionHandler and re-made by SessionExpiryTask.
     * A key encoded any other way would never match.
     */
    private HashMap<String, ServerSession> cache = new HashMap<String, ServerSession>();

    //----------------------------------------------------------
    // Constructor.
    //----------------------------------------------------------

    public static synchronized SessionCache getInstance()
        throws AuthenticationException {

        // Creation, with its authority lookup and task scheduling, happens once under the class
        // lock. If the constructor throws, instance stays null and the next call tries again.
        if (instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }

    public synchronized void registerSession(String cookie, ServerSession session) {
        cache.put(cookie, session);
    }

    public synchronized ServerSession getSession(String cookie)
        throws AuthenticationException {

        // An unknown cookie returns null rather than throwing, and validateSessionCall turns that
        // into its own error.
        ServerSession session = cache.get(cookie);
        if (session == null) {
            return null;
        }

        try {
            // A failed refresh throws but leaves the entry cached. Removal is left to the expiry
            // task or to closeSession.
            authority.refreshSession(session.getCookie());
            return session;
        } // try
        catch (com.elronor.common.security.exception.AuthenticationException authEx) {
            throw new AuthenticationException("A current session has not been established for cookie: " + cookie + ".", authEx);
        } // catch
    }

    public synchronized ServerSession closeSession(String cookie)
        throws AuthenticationException {

        // The entry is removed before logout, so it is gone from the cache even if the authority
        // call below throws.
        ServerSession session = cache.remove(cookie);
        if (session == null) {
            return null;
        }

        try {
            String userId = authority.getUserId(session.getCookie());
            // A session whose cookie belongs to the cycloneApp user is dropped from the cache
            // without logging that user out of the authority.
            if ("cycloneApp".equals(userId)) {
                if (logger.isDebugEnabled())
                    logger.debug("Not logging out cyclone system user from UserAuthority");
            } else {
                authority.logout(session.getCookie());
            }
            return session;
        } // try
        catch (com.elronor.common.security.exception.AuthenticationException authEx) {
            throw new AuthenticationException("A current session has not been established for cookie: " + cookie + ".", authEx);
        } // catch
    }

    /**
     * Used by the expiry task. It drops the entry without contacting the authority.
     */
    synchronized void removeSession(String cookie)
        throws AuthenticationException {
        cache.remove(cookie);
    }

    /**
     * Returns a copy, so the expiry task can loop over it and call removeSession without
     * disturbing the map.
     */
    synchronized ServerSession[] getSessions() {
        Collection<ServerSession> temp = cache.values();
        ServerSession[] array = new ServerSession[temp.size()];
        temp.toArray(array);
        return array;
    }

    private SessionCache()
        throws AuthenticationException {

        try {
            // Initialize authority provider.
            authority = ProviderRegistry.getUserAuthority();
            // start the session monitor
            SessionExpiryTask task = new SessionExpiryTask(this, authority);
            task.schedule();
        } catch (ConfigurationException lacEx) {
            String msg = "Unable to create user authority.";
            logger.error(msg, lacEx);
            throw new AuthenticationException(msg, lacEx);
        }
    }

}
