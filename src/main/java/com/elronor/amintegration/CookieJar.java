package com.elronor.amintegration;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
* Holds a collection of Cookie objects, keyed by their serialized session cookie.
*/
public class CookieJar {

    private static final CookieJar instance = new CookieJar();
    private static final Logger logger = Logger.getLogger(CookieJar.class.getName());
    private Map<String, Cookie> cookies = new Hashtable<String, Cookie>();

    private CookieJar() {
    }

    public static CookieJar getInstance() {
        return instance;
    }

    public Cookie add(Cookie cookie) {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding " + Cookie.toString(cookie.getSerializedSessionCookie()));
        }
        return cookies.put(toKey(cookie.getSerializedSessionCookie()), cookie);
    }

    /**
     * Returns an arbitrary cookie if any exist, or null otherwise.
     *
     * @return
     * 		A cookie in the cookie jar if any exist or null if not.
     */
    public Cookie anyCookie() {
        Iterator<Cookie> i = cookies.values().iterator();
        Cookie cookie = i.hasNext() ? i.next() : null;
        if (logger.isDebugEnabled() && (cookie != null)) {
            logger.debug("Returning "
                    + Cookie.toString(cookie.getSerializedSessionCookie()));
        }

        return cookie;
    }

    /**
     * Returns a Cookie instance based on the value of the serialized big cookie
     *
     * @param cookie
     *		Serialized big cookie
     *
     * @return
     * 		Cookie instance pertaining to specified big cookie, else null
     */
    public Cookie get(byte[] cookie) {
        Cookie bigCookie = cookies.get(toKey(cookie));
        if (logger.isDebugEnabled() && (bigCookie != null)) {
            logger.debug("Returning cookie with userId " + bigCookie.getUserId());
        }

        return bigCookie;
    }

    /**
     * Returns cookie matching specified userId, else null
     *
     * @param userId
     *		userId to look for
     *
     * @return
     * 		Cookie matching specified userId, else null
     */
    public Cookie get(String userId) {
        Iterator<Cookie> i = cookies.values().iterator();
        Cookie cookie;
        while (i.hasNext()) {
            cookie = i.next();
            if (cookie.getUserId().equals(userId)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("UserId: "
                            + userId + " Returning cookie with userId " + cookie.getUserId());
                }
                return cookie;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Unable to find Cookie for user \"" + userId + '"');
        }
        return null;
    }

    public Cookie remove(byte[] cookie) {
        Cookie bigCookie = cookies.remove(toKey(cookie));
        if (logger.isDebugEnabled()) {
            if (bigCookie == null) {
                logger.debug("Cookie not found - unable to remove. "
                        + Cookie.toString(cookie));
            } else {
                logger.debug("Removed "
                        + Cookie.toString(bigCookie.getSerializedSessionCookie()));
            }
        }
        return bigCookie;
    }

    public Cookie remove(Cookie cookie) {
        Cookie bigCookie = cookies.remove(toKey(cookie.getSerializedSessionCookie()));
        if (logger.isDebugEnabled()) {
            if (bigCookie == null) {
                logger.debug("Unable to remove "
                        + Cookie.toString(cookie.getSerializedSessionCookie()));
            } else {
                logger.debug("Removed "
                        + Cookie.toString(cookie.getSerializedSessionCookie()));
            }
        }
        return bigCookie;
    }

    public String toKey(byte[] cookie) {
        return Cookie.toString(cookie);
    }
}
