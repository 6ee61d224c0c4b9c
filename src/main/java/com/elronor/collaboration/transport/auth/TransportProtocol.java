package com.elronor.collaboration.transport.auth;

/**
 * Represents the protocol
 */
public enum TransportProtocol {
    /**
     * File Transfer Protocol, also known as un-encrypted FTP.
     */
    FTP,

    /**
     * SSH File Transfer Protocol.
     */
    SFTP
}
