// SSH replacement (no registry serves the original library): the server's user database: logs users on and off, tells their home directory and group.
package com.maverick.sshd.platform;

import com.maverick.ssh.components.SshPublicKey;

import java.io.IOException;
import java.net.SocketAddress;

public interface NativeAuthenticationProvider {

    int getAuthenticationStatus();

    boolean logonUser(byte[] sessionId, String username, String password, SocketAddress address) throws PasswordChangeException;

    /** Logs on a user whose credentials were checked elsewhere (a public key, or an already authenticated relay). */
    boolean logonUser(byte[] sessionId, String username, SocketAddress address);

    boolean logonUser(byte[] sessionId, String username, SocketAddress address, SshPublicKey key, boolean verifyOnly);

    void logoffUser(byte[] sessionId, String username, SocketAddress address);

    String getHomeDirectory(byte[] sessionId, String username);

    boolean changePassword(byte[] sessionId, String username, String oldPassword, String newPassword);

    String getUserGroup(byte[] sessionId, String username) throws IOException;
}
