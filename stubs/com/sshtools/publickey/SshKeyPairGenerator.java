// SSH replacement (no registry serves the original library): generates key pairs ("ssh-rsa", "ssh-dss") through the JCE.
package com.sshtools.publickey;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.ComponentManager;
import com.maverick.ssh.components.SshKeyPair;

public class SshKeyPairGenerator {

    public static final String SSH2_RSA = "ssh-rsa";
    public static final String SSH2_DSA = "ssh-dss";

    public static SshKeyPair generateKeyPair(String algorithm, int bits) throws SshException {
        if (SSH2_RSA.equals(algorithm) || "rsa".equalsIgnoreCase(algorithm)) {
            return ComponentManager.getInstance().generateRsaKeyPair(bits, 2);
        }
        if (SSH2_DSA.equals(algorithm) || "dsa".equalsIgnoreCase(algorithm)) {
            return ComponentManager.getInstance().generateDsaKeyPair(bits);
        }
        throw new SshException("Unsupported key type " + algorithm, SshException.INTERNAL_ERROR);
    }
}
