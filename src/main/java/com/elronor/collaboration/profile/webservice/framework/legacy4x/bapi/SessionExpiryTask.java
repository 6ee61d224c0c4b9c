/*
 * Periodically purges sessions from the SessionCache whose cookies the user authority no longer
 * recognizes. The constructor schedules the first run. Each execute takes a snapshot of the cached
 * sessions, asks the authority for each cookie's user name and removes those reported as not
 * found. It then reschedules itself, so scanning continues even when a pass fails.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi;

import com.elronor.common.security.UserAuthority;
import com.elronor.common.security.exception.SessionNotFoundException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;
import com.elronor.util.UnitOfTime;
import com.elronor.util.codec.Base64;
import com.elronor.util.task.Task;

import org.apache.log4j.Logger;

/**
 * Expiry session implementation.  This is started by the SessionCache.
 * 
 */
public class SessionExpiryTask
    extends Task {

    //----------------------------------------------------------
    // Package level constants.
    //----------------------------------------------------------

    private static final Logger logger = Logger.getLogger(SessionExpiryTask.class.getName());
    
    // scan every 60 seconds
    private static final int SCAN_INTERVAL = 60000;

    //----------------------------------------------------------
    // Member variables.
    //----------------------------------------------------------

    private SessionCache sessionCache;

    /**
     * The same authority instance the cache uses, passed in by the cache's constructor.
     */
    private UserAuthority authority;

    //----------------------------------------------------------
    // Constructor.
    //----------------------------------------------------------

    public SessionExpiryTask(SessionCache sessionCache, UserAuthority authority) {

        this.sessionCache = sessionCache;
        this.authority = authority;
        UnitOfTime uot = UnitOfTime.createMilliseconds(SCAN_INTERVAL);
        // Asks Task to schedule a run with the 60000 ms interval.
        schedule(uot);
    }

    //----------------------------------------------------------
    // Implementation methods.
    //----------------------------------------------------------

    public void execute() {
        int purgeCount = 0;
        logger.debug("Checking for expired sessions to purge.");
        try {
            // Any Throwable is logged and swallowed, so the rescheduling below still runs. If an
            // exception escapes, the logged count stays 0 even when some sessions were already
            // removed.
            purgeCount = removeExpiredSessions();
        } // try
        catch (Throwable thrown) {
            logger.error(null, thrown);
        } // catch-unexpected
        finally {
            logger.debug("Expired " + purgeCount + " sessions.");
        } // finally

        UnitOfTime uot = UnitOfTime.createMilliseconds(SCAN_INTERVAL);
        // Rescheduling on every pass is what keeps the scan repeating.
        schedule(uot);
    }

    /**
     * This method will remove all expired ServerSession objects from the
     * session cache.
     * 
     * @return -- int, the number of sessions removed
     */
    protected int removeExpiredSessions()
        throws AuthenticationException {

        int purgeCount = 0;
        // Works on a snapshot array, so removals during the loop do not affect the iteration.
        ServerSession[] sessions = sessionCache.getSessions();
        for (int ix = 0; ix < sessions.length; ix++) {

            ServerSession session = sessions[ix];

            byte[] cookie = session.getCookie();
            // The encoding must match DefaultSessionHandler's cache key, or removeSession would
            // miss the entry.
            String sCookie = Base64.encodeWithoutLineSuffix(cookie);
            String userName = null;
            try {
            	// this call will return a SessionNotFoundException
                // if the current cookie is invalid/expired
                userName = authority.getUserName(cookie);
            } // try
            catch (SessionNotFoundException notFoundEx) {
                logger.debug("Expiring session: " + sCookie + ".");
                // Only a not-found answer purges a session. Purging just drops the cache entry; it
                // does not call logout.
                sessionCache.removeSession(sCookie);
                purgeCount++;
                continue;
            } // catch-sessionNotFound
            catch (com.elronor.common.security.exception.AuthenticationException authEx) {
                // Other authentication errors are logged, and the session is kept for the next
                // pass.
                logger.error("AuthenticationException during user lookup of a session cookie.", authEx);
            } // catch

            if (logger.isDebugEnabled()) {
                logger.debug("Session of userName: " + userName + ", is not expired.");
            } // if-serverSession-is-valid
        } // for
        return (purgeCount);
    }
}
