// SSH replacement (no registry serves the original library): logs users on through the server's NativeAuthenticationProvider and remembers which user
// each session id belongs to.
package com.maverick.sshd.platform;

import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.SshContext;

import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthenticationProvider {

    private static final Map<String, String> USERS = new ConcurrentHashMap<String, String>();

    private final NativeAuthenticationProvider provider;
    private final SshContext context;

    public AuthenticationProvider(NativeAuthenticationProvider provider, SshContext context) {
        this.provider = provider;
        this.context = context;
    }

    private static String key(byte[] sessionId) {
        return new BigInteger(1, sessionId).toString(16);
    }

    /** The user logged on in the session. */
    public static String getUsername(byte[] sessionId) throws IOException {
        String user = sessionId == null ? null : USERS.get(key(sessionId));
        if (user == null) {
            throw new IOException("No user is logged on in this session");
        }
        return user;
    }

    private boolean remember(boolean ok, byte[] sessionId, String username) {
        if (ok) {
            USERS.put(key(sessionId), username);
        }
        return ok;
    }

    public boolean logon(byte[] sessionId, String username, String password, SocketAddress address)
            throws PasswordChangeException {
        return remember(provider.logonUser(sessionId, username, password, address), sessionId, username);
    }

    public boolean logon(byte[] sessionId, String username, SocketAddress address) {
        return remember(provider.logonUser(sessionId, username, address), sessionId, username);
    }

    public boolean logon(byte[] sessionId, String username, SocketAddress address, SshPublicKey key, boolean verifyOnly) {
        return remember(provider.logonUser(sessionId, username, address, key, verifyOnly), sessionId, username);
    }

    public void logoff(byte[] sessionId, SocketAddress address) {
        if (sessionId == null) {
            return;
        }
        String user = USERS.remove(key(sessionId));
        if (user != null) {
            provider.logoffUser(sessionId, user, address);
        }
    }

    public String getHomeDirectory(byte[] sessionId) throws IOException {
        return provider.getHomeDirectory(sessionId, getUsername(sessionId));
    }

    public String getUserGroup(byte[] sessionId) throws IOException {
        return provider.getUserGroup(sessionId, getUsername(sessionId));
    }

    public SshContext getContext() {
        return context;
    }
}
