/*
 * Caches authenticated users by the Base64 text of their session cookie, with each user's id, name
 * and permissions, for lookups and admin checks. Two structures are kept in step. cachedUsers maps
 * each cookie to its own CachedUser, and cachedUserIds lists each userid once, even when several
 * cookies share it. The constructor may start two threads that call back into flushUser and
 * flushUsers: a multicast listener and a timer that clears everything. Lookups by userid scan
 * every cached entry.
 */
package com.elronor.common.security.cache;

import com.dalrolia.util.StringUtil;
import com.elronor.cachet.administration.Administrator;
import com.elronor.common.security.util.Configuration;
import com.elronor.util.codec.Base64;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * This is used to cache security tokens and userids, and allow for permission checks of a subject.
 * 
 */
public class CacheManager implements CacheFlushable {
    /** 
     * Maps a base64 encoded subject cookie to a cached user. 
     */
    private Map<String, CachedUser> cachedUsers;

    /** 
     * A somewhat more straightforward and quicker way to find out if 
     * a user is cached. 
     */
    private List<String> cachedUserIds;

    
    private Administrator admin;
    private Logger logger = Logger
            .getLogger("com.elronor.common.security.cache.CacheManager");
        
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value="SC_START_IN_CTOR",
        justification="We know what we are doing by calling start()."
    )
    public CacheManager() {
        // Single calls on a Hashtable are synchronized, but iterating its views needs an explicit
        // lock on the map, as flushUser and getUser(String) take.
        this.cachedUsers = new Hashtable<String, CachedUser>();
        this.cachedUserIds = Collections.synchronizedList(new LinkedList<String>());
        // The listener starts only when a multicast address is configured, the same condition
        // under which CacheFlushMessenger sends anything.
        if (!StringUtil.isNullEmptyOrBlank(Configuration.getCacheIP())) {
            logger.debug("starting new CacheFlusher");
            (new CacheFlusher(this)).start();
        }
        if (Configuration.getCacheFlushInterval() > 0) {
            logger.debug("starting new PeriodicCacheFlusher");
            (new PeriodicCacheFlusher(Configuration.getCacheFlushInterval(),this)).start();
        }
    }
    
    
    @Override
    public void flushUser(String userid, boolean removeFromDataStore) {
        logger.debug("flushing userid " + userid);
        // One remove is enough because addUser lists each userid only once.
        this.cachedUserIds.remove(userid);
        // Every cookie entry for the userid is dropped, e.g. two sessions of "alice" both
        // disappear in one call.
        synchronized (this.cachedUsers) {
            Iterator<CachedUser> iterator = this.cachedUsers.values().iterator();
            while (iterator.hasNext()) {
                CachedUser user = iterator.next();
                if (user.getUserid().equals(userid)) {
                    iterator.remove();
                }
            }
        }
                       
        if (removeFromDataStore) {
            // The Administrator is created on first need and reused after that.
            if (admin == null) admin = new Administrator();
            try {
                // Failures are logged and swallowed, so the cache flush above still stands.
                admin.removeUser(userid, userid);
            } catch (Exception e) {
                logger.error(null, e);
            }
        }
        logger.debug("exit flushUser");
    }

    @Override
    public void flushUsers() {
        logger.debug("flushing all users");
        this.cachedUsers.clear();
        this.cachedUserIds.clear();
        logger.debug("exit flushUsers");
    }

    public List getCachedUserIds() {
        // This returns the live synchronized list, not a copy, so edits by callers change the
        // cache itself.
        return this.cachedUserIds;
    }

    public void setCachedUserIds(List<String> cachedUserIds) {
        this.cachedUserIds = cachedUserIds;
    }

    public void addUser(byte[] cookie,String userid) {
        // An entry that already exists for this cookie is left untouched, even if the userid
        // differs.
        CachedUser user = getUser(cookie);
        if (user == null) {
            // Users added this way have null permissions, which isAdmin and isWebtraderManager
            // report as null.
            user = new CachedUser(userid);
            cachedUsers.put(Base64.encode(cookie), user);
            // For example, a second cookie for "alice" adds a map entry but no second list entry.
            if (!cachedUserIds.contains(userid)) cachedUserIds.add(userid);
            logger.debug("added " + userid + " to cache");
        }
    }

    public void addUser(byte[] cookie,String userid,String userName,Collection<String> permissions) {
        CachedUser user = getUser(cookie);
        if (user == null) {
            user = new CachedUser(userid,userName,permissions);
            cachedUsers.put(Base64.encode(cookie), user);
            if (!cachedUserIds.contains(userid)) cachedUserIds.add(userid);
            logger.debug("added " + userid + " to cache");
        }        
    }

    public void removeUser(byte[] cookie) { 
        if (cookie == null) return;

        CachedUser user = cachedUsers.get(Base64.encode(cookie));

        if (user == null) {
            logger.debug("unable to remove user - not found");
        } else {
            String userid = user.getUserid();

            cachedUsers.remove(Base64.encode(cookie));
            // The userid stays listed while another cookie still maps to it.
            if (getUser(userid) == null) cachedUserIds.remove(userid);
            logger.debug("userid " + userid + " removed from queue");
        }
    }

    public String getUserId(byte[] cookie) {
        if (cookie == null) return null;

        CachedUser user = cachedUsers.get(Base64.encode(cookie));
        if (user != null) {
            logger.debug("found userid " + user.getUserid() + ", permissions = " + user.getPermissions());
            return user.getUserid();
        } else {
            return null;
        }
    }

    public String getUserName(byte[] cookie) {
        if (cookie == null) return null;

        CachedUser user = cachedUsers.get(Base64.encode(cookie));
        return (user != null ? user.getUsername() : null);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value="NP_BOOLEAN_RETURN_NULL",
        justification="null returns are expected also"
    )        
    public Boolean isAdmin(byte[] cookie) {
        // The result has three states. It is null when the cookie is unknown or no permissions
        // were loaded. Otherwise it is true if either admin permission is present.
        CachedUser user = this.getUser(cookie);

        if (user == null) {
            logger.debug("unable to find user");
            return null;
        }

        Collection permissions = user.getPermissions();
        if (permissions == null) return null; 
        
        logger.debug("got " + permissions.size() + " permissions for userid " + user.getUserid() + ", user is admin? " 
                + (permissions.contains("urn:elronor:system-admin") || 
                permissions.contains("urn:elronor:cachet-admin")));

        return (permissions.contains("urn:elronor:system-admin") || permissions.contains("urn:elronor:cachet-admin"));
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value="NP_BOOLEAN_RETURN_NULL",
        justification="null returns are expected also"
    )        
    public Boolean isWebtraderManager(byte[] cookie) {
        // This has the same three states as isAdmin, but checks the single "ui:webtrader.manage"
        // permission.
        CachedUser user = getUser(cookie); 

        if (user == null) {
            logger.debug("unable to find user");
            return null;
        }

        Collection permissions = user.getPermissions();
        if (permissions == null) return null;
        logger.debug("got " + permissions.size() + " permissions for userid " + user.getUserid() + ", user is admin? " 
                + permissions.contains("ui:webtrader.manage"));
        return permissions.contains("ui:webtrader.manage");
    }

    public void setUserName(byte[] cookie,String username) {
        CachedUser user = getUser(cookie);
        if (user != null) user.setUsername(username);
    }

    public Collection getPermissions(String userid) {
        // This returns the user's live permission collection. It is null when no entry has this
        // userid or its permissions were never set.
        CachedUser user = getUser(userid);
        return ((user != null) ? user.getPermissions() : null);
    }

    public void setPermissions(String userid, Collection<String> permissions) {
        CachedUser user = getUser(userid);
        if (user == null) {
            logger.debug("no user found for userid " + userid);
            return;
        }

        // Only the first entry found for the userid is changed. Other cookies for that userid keep
        // their own CachedUser.
        user.setPermissions(permissions);
        logger.debug("set " + permissions.size() + " permissions for userid " + userid);
    }

    public void addPermissions(String userid,Collection<String> permissions) {
        CachedUser user = getUser(userid);

        if (user == null) {
            logger.debug("no user found for userid " + userid);
            return;
        }

        user.addPermissions(permissions);
        logger.debug("added " + permissions.size() + " permissions to userid " + userid);
    }

    private CachedUser getUser(byte[] cookie) {
        return cachedUsers.get(Base64.encode(cookie));
    }
    
    private CachedUser getUser(String userid) {
        synchronized (cachedUsers) {
            // This is a linear scan under the map lock. It returns the first match in Hashtable
            // order, not in insertion order.
            for (CachedUser user : cachedUsers.values()) {
                if (user.getUserid().equals(userid)) {
                    logger.debug("Found user: " + userid);
                    return user;
                }
            }
        }
        logger.debug("Did not find user: " + userid);
        return null;
    }
}
