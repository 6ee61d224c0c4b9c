package com.elronor.collaboration.transport.oftp;

/**
 * Constants to use for OFTP.
 *
 */
public class OftpConstants {

    /** The maximum credit counter value we can set */
    public static final int MAX_CREDIT_COUNTER = 999;
    /** The maximum data exchange buffer we can use on the socket */
    public static final int MAX_DATA_EXCHANGE_BUFFER = 99999;
}
