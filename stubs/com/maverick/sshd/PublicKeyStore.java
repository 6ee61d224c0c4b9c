// SSH replacement (no registry serves the original library): decides whether a public key may authenticate the session's user.
package com.maverick.sshd;

import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.platform.AuthenticationProvider;

import java.net.SocketAddress;

public interface PublicKeyStore {

    boolean isAuthorizedKey(SshPublicKey key, byte[] sessionId, SocketAddress remoteAddress,
                            AuthenticationProvider authenticationProvider);
}
