package com.elronor.webservices.collaboration.ws;

/**
 * Constant order fixes ordinal() and compareTo(), and None comes first.
 */
public enum UsernameToken
{
    /**
     * The None enum.
     */
    None,
    /**
     * The PasswordText enum.
     */
    PasswordText,

    /**
     * The PasswordDigest enum.
     */
    PasswordDigest;

}
