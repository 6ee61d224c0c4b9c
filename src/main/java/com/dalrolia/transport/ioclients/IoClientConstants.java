package com.dalrolia.transport.ioclients;

/**
 * Constants for the types of client that an IO client can become.
 */

public interface IoClientConstants {

    /**
     * Values for the clientType argument of IoClientFactory.getIoClient; any other value is
     * rejected.
     */
    static final int IO_CLIENT_TCP = 1;
    static final int IO_CLIENT_TCP_TLS = 2;
    static final int IO_CLIENT_X25 = 3;
    static final int IO_CLIENT_ISDN = 4;
}
