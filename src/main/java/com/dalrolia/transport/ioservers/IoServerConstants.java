/*
 * Integer codes that IoServerFactory switches on to choose an implementation; TLS PESIT reuses the
 * TCP TLS server.
 */
package com.dalrolia.transport.ioservers;

public interface IoServerConstants {
    public static final int IO_SERVER_TCP = 1;
    public static final int IO_SERVER_TCP_TLS = 2;
    public static final int IO_SERVER_X25 = 3;
    public static final int IO_SERVER_ISDN = 4;
    public static final int IO_SERVER_TLS_PESIT = 5;
}
