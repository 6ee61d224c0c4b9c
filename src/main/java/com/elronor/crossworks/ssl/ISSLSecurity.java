/*
 * Declares the one operation of wrapping an existing socket in an SSLSocket for a given side and
 * integer hash code.
 */
package com.elronor.crossworks.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

/**
 * 
 * Interface for establishing SSL connections
 * 
 */
public interface ISSLSecurity {

    SSLSocket negotiateConnection(Socket socket, String side, int sslHashcode)
                 throws IOException, GeneralSecurityException;
}
