/*
 * Contract for a server that is started, stopped and named; start may fail with I/O or security
 * errors.
 */
package com.dalrolia.transport.ioservers;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface IoServer {
    public void start() throws IOException, GeneralSecurityException;

    public void stop() throws IOException;

    public String getServerName();
}
