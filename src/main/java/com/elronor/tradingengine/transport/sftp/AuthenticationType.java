package com.elronor.tradingengine.transport.sftp;

/**
 * The different types of authentication methods to be used
 * by an AuthenticationHandler.
 */
public enum AuthenticationType {
    PUBLICKEY,
    USERNAME_PASSWORD,
    HOSTBASED;
}
