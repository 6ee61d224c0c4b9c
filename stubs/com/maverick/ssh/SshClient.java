// SSH replacement (no registry serves the original library): an SSH client connection.
package com.maverick.ssh;

public interface SshClient {

    int authenticate(SshAuthentication authentication) throws SshException;

    boolean isAuthenticated();

    boolean isConnected();

    void disconnect();
}
