package com.elronor.collaboration.transport.auth;

import java.net.InetAddress;

/**
 * Represents the set of credentials available for the login, it can be any of the following combinations:
 * <ul>
 * <li>Username only
 * <li>(Username, Password)
 * <li>(Username, Key)
 * <li>(Username, Address)
 * <li>(Username, Password, Address)
 * <li>(Username, Key, Address)
 *
 * Object providing these credentials are responsible for returning null for any property not matching
 * the intent of the object, e.g. returning a password should return null, an empty string or a string with
 * content (such as Very Secret Passphrase, which works as a password).
 */
public interface TransportCredentials {
    // ----------------------------------------------------
    // access, read only
    // ----------------------------------------------------

    /**
     * Password the user intends to match.
     *
     * @return the password, or null when this object intends to authenticate using public key
     */
    String getPassword();

    /**
     * Public key the user intends to match. This key is in the encoded form.
     *
     * @return the public key, or null when this object intends to authenticate using a password
     */
    byte[] getKey();

    /**
     * Getter for the client address - this is the account that the user must login from. It represents
     * the known address that the user must login from.
     *
     * @return the client address, or null when this object intends a logon from any account
     */
    InetAddress getAddress();

    // ----------------------------------------------------
    // state inquiry
    // ----------------------------------------------------

    /**
     * Checks if the password is set, meaning that the password property is not null and is not empty
     * (String.isEmpty() is false).
     *
     * @return true if the password is set, false otherwise
     */
    boolean isPasswordSet();

    /**
     * Checks if the public key is set, meaning that the public key property is not null and not empty
     * (this is tested using the length property of the array).
     *
     * @return true if the public key is set, false otherwise
     */
    boolean isKeySet();

    /**
     * Checks if the address is set, meaning that the address property is not null.
     *
     * @return true if the address is set, false otherwise
     */
    boolean isAddressSet();
}
