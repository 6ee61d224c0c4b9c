package com.elronor.crossworks.pkix;

import com.dalrolia.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authorization code received out of band for authentication of CMP requests.
 */
public class AuthorizationCode {

    protected String authCode;

    /**
     * Public constructor.
     * 
     * @param anAuthCode The authorization code.
     */
    public AuthorizationCode(String anAuthCode) {
        
        authCode = anAuthCode;
    }
    
    /**
     * Overridden method from java.lang.Object.equals.
     * 
     * @param o The object to test equality.
     * @return <code>true</code> if equal; <code>false</code> otherwise.
     */
    public boolean equals(Object o) {
        
        if (this == o) return true;
        
        // Comparing classes means a subclass instance never equals a base instance, even with the
        // same code.
        if (o == null || getClass() != o.getClass()) return false;
        
        final AuthorizationCode that = (AuthorizationCode) o;
        
        // Two instances that both hold a null code are equal.
        return authCode != null ? authCode.equals(that.authCode)
                                : null == that.authCode;
    }
    
    /**
     * Overridden method from java.lang.Object.hashCode.
     * 
     * @return the hashcode of this object.
     */
    public int hashCode() {

        // With assertions enabled this throws AssertionError. Otherwise every instance returns the
        // same hash, which agrees with equals but puts all keys in one bucket.
        assert false : "hashCode not designed";
        return 42; // any arbitrary constant will do         
    }
    
    /**
     * Returns the authentication code.
     * 
     * @return The authentication code.
     */
    public Object get() {
        
        return authCode;
    }
    
    /**
     * Converts the authentication code to a <code>SecretKey</code>.
     * @return The authorization code as a secret key.
     * @exception InvalidKeyException if the code cannot be encoded.
     */
    public SecretKey toSecretKey()
    throws InvalidKeyException {
        
        byte[] value = transform();
        // The key bytes depend on StringUtil's encoding name. The same code gives a different key
        // if that encoding changes.
        return new SecretKeySpec(value, "Raw");        
    }
    
    /**
     * Returns the <code>String</code> for this authentication code.
     * 
     * @return The authorization code.
     */
    public String toString() {
        
        return authCode;
    }
    
    /**
     * Utility method to convert the internal <code>String</code> value
     * into a byte array.
     * 
     * @return An encoded byte array used to construct a secret key.
     * @exception InvalidKeyException if the encoding is not supported.
     */
    protected byte[] transform()
    throws InvalidKeyException {
        
        try {
            // A null code throws NullPointerException here.
            return authCode.getBytes(StringUtil.getEncodingName());
        } 
        catch (UnsupportedEncodingException e) {
            // Only the message of the encoding failure is kept; the original exception is not
            // attached as the cause.
            throw new InvalidKeyException(e.toString());
        }
    }
}
