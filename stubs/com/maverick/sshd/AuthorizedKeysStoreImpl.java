// SSH replacement (no registry serves the original library): accepts the keys listed in the user's home directory file .ssh/authorized_keys (OpenSSH format).
package com.maverick.sshd;

import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.File;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AuthorizedKeysStoreImpl implements PublicKeyStore {

    public boolean isAuthorizedKey(SshPublicKey key, byte[] sessionId, SocketAddress remoteAddress,
                                   AuthenticationProvider authenticationProvider) {
        try {
            String home = authenticationProvider.getHomeDirectory(sessionId);
            File file = new File(home, ".ssh/authorized_keys");
            if (home == null || !file.isFile()) {
                return false;
            }
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    if (key.equals(SshPublicKeyFileFactory.parse(line.getBytes(StandardCharsets.UTF_8)).toPublicKey())) {
                        return true;
                    }
                } catch (IOException e) {
                    // a line that is no key (options are not supported) is skipped
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
