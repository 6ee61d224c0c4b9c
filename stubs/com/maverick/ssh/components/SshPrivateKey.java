// SSH replacement (no registry serves the original library): a private key and the JCE key it holds.
package com.maverick.ssh.components;

import java.security.PrivateKey;

public interface SshPrivateKey {

    String getAlgorithm();

    PrivateKey getJCEPrivateKey();
}
