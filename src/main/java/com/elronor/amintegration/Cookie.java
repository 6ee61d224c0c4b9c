/*
 * Holds a userId, a domain, an optional Subject, the roles, permissions and name set on it, and a
 * session cookie built for that user. Callers construct it and then call
 * createSerializedSessionCookie, which builds a SessionCookie through createSessionCookie and
 * stores its serialized bytes. The static toString turns those bytes into the Base64 text that
 * CookieJar uses as its map key. A Cookie can therefore be added to or found in the jar only after
 * its serialized form is set.
 */
package com.elronor.amintegration;

import com.dalrolia.util.StringUtil;
import com.elronor.cachet.security.session.SessionCookie;
import com.elronor.cachet.security.session.SessionManager;
import com.elronor.cachet.security.util.Encryptor;
import com.elronor.cachet.security.util.SecretKeyGenerator;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.codec.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.Subject;

import org.apache.log4j.Logger;

/**
 *
 * Store serialized cachet cookie bytes and other information about user.
 */
public class Cookie {

    private static final Logger logger = Logger.getLogger(Cookie.class.getName());
    private byte[] serializedSessionCookie;
    private SessionCookie sessionCookie;
    private String userId;
    /**
     * Left null by the two-argument constructor; only the three-argument one requires it.
     */
    private Subject subject;
    private String domain;
    private ArrayList<String> roles = new ArrayList<String>();
    private ArrayList<String> permissions = new ArrayList<String>();
    private String userName;

    /**
     * Rejects a null, empty or blank userId, a null subject or a null domain with
     * IllegalArgumentException; an empty domain is accepted.
     */
    public Cookie(String userId, Subject subject, String domain) {
        if (StringUtil.isNullEmptyOrBlank(userId)) {
            throw new IllegalArgumentException("Unable to create Cookie "
                    + "with null, empty or blank userId");
        }
        if (subject == null) {
            throw new IllegalArgumentException("Unable to create Cookie "
                    + "with null loginContext");
        }
        if (domain == null) {
            throw new IllegalArgumentException("Unable to create Cookie with null domain");
        }
        this.userId = userId;
        this.subject = subject;
        this.domain = domain;
        if (logger.isDebugEnabled()) {
            logger.debug("Constructed new Cookie with Subject, userId: "
                    + userId + " and domain " + domain);
        }
    }

    /**
     * Runs the same checks as the other constructor except for the subject, so getSubject returns
     * null for a cookie built this way.
     */
    public Cookie(String userId, String domain) {
        if (StringUtil.isNullEmptyOrBlank(userId)) {
            throw new IllegalArgumentException("Unable to create Cookie "
                    + "with null, empty or blank userId");
        }
        if (domain == null) {
            throw new IllegalArgumentException("Unable to create Cookie with null domain");
        }
        this.userId = userId;
        this.domain = domain;
        if (logger.isDebugEnabled()) {
            logger.debug("Constructed new Cookie with userId: "
                    + userId + " and domain: " + domain);
        }
    }

    /**
     * Returns a copy of the array, so callers cannot change the stored bytes. Throws
     * NullPointerException if createSerializedSessionCookie has not run or its serialization
     * failed.
     */
    public byte[] getSerializedSessionCookie() {
        return serializedSessionCookie.clone();
    }

    public SessionCookie getSessionCookie() {
        return sessionCookie;
    }

    public String getUserId() {
        return userId;
    }

    public Subject getSubject() {
        return subject;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Hands back a shallow copy, so adding to or removing from the result leaves this cookie's
     * list unchanged.
     */
    public List<String> getRoles() {
        return (ArrayList<String>) roles.clone();
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes the caller makes to it
     * show up in getRoles. setPermissions works the same way.
     */
    public void setRoles(ArrayList<String> aRoles) {
        roles = aRoles;
    }

    public List<String> getPermissions() {
        return (ArrayList<String>) permissions.clone();
    }

    public void setPermissions(ArrayList<String> perms) {
        permissions = perms;
    }

    public String getUserName() {
        return userName;
    }

    public void setUsername(String name) {
        userName = name;
    }
    /**
     * Gives Base64 text with no line suffix. CookieJar builds its keys with this, so two cookies
     * with equal serialized bytes map to the same key.
     */
    public static String toString(byte[] cookie) {
        return Base64.encodeWithoutLineSuffix(cookie);
    }

    /**
     * Creates the session cookie and its serialized form.
     */
    public void createSerializedSessionCookie() throws AuthenticationException {
        // Each call makes a new session cookie with a fresh GUID, token and key, replacing the
        // previous one.
        sessionCookie = createSessionCookie(userId);
        // A serialization failure is only logged; the serialized form then stays unset.
        try {
            serializedSessionCookie = SessionManager.serializeCookie(sessionCookie);
        } catch (IOException e) {
            logger.error("IOException serializing cookie.");
        }
    }

    /**
     * Creates a cachet session cookie for the given Cachet userId, carrying a newly
     * generated token encrypted with a freshly generated key.
     * @param cachetUserId cachet userId we'll shove into the Cookie
     * @return cachet session cookie for the user
     * @throws com.elronor.common.security.exception.AuthenticationException if the secret key cannot be generated
     */
    private SessionCookie createSessionCookie(String cachetUserId) throws AuthenticationException {
        // The id is the GUID string's bytes in the platform default charset. Arrays.toString later
        // renders them as a bracketed list of signed byte values; for example, bytes 65 and 66
        // become "[65, 66]".
        byte aCookie[] = GUIDGenerator.getInstance().getGUID().getBytes();
        long currentTime = System.currentTimeMillis();
        // create a new session cookie
        String aToken = GUIDGenerator.getInstance().getGUID("com.elronor.amintegration.PassPortUserAuthority");
        String encryptedToken;
        SecretKey sc;
        KeyGenerator keyGenerator;

        try {
            keyGenerator = KeyGenerator.getInstance("DES");
            // The generated key's encoded bytes are Base64-encoded and then decoded back, so
            // SecretKeyGenerator.generate receives the key's own encoding.
            String base64EncodedKey = Base64.encode((keyGenerator.generateKey().getEncoded()));
            sc = SecretKeyGenerator.generate(Base64.decode(base64EncodedKey), "DES");
        } catch (Exception e) {
            logger.error("Exception generating secret key: " + e.getMessage());
            throw new AuthenticationException(e);
        }
        encryptedToken = Encryptor.encryptString(aToken, sc);
        // The arguments are the id text, the userId passed in, the creation time in milliseconds
        // and the encrypted token rather than the plain one.
        return new SessionCookie(Arrays.toString(aCookie), cachetUserId, currentTime, encryptedToken);
    }
}
