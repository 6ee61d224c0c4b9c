// SSH replacement (no registry serves the original library): decides whether a server's host key is trusted.
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;

public interface HostKeyVerification {

    boolean verifyHost(String host, SshPublicKey key) throws SshException;
}
