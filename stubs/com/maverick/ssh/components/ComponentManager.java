// SSH replacement (no registry serves the original library): key pair generation, handed on to the JCE.
package com.maverick.ssh.components;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.jce.JCEComponentManager;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

/**
 * Always returns the JCE manager instance. Key generation uses the default provider when one is
 * set, ignores the version argument, and wraps failures in SshException.
 */
public abstract class ComponentManager {

    private static boolean perContextAlgorithmPreferences;

    public static ComponentManager getInstance() {
        return JCEComponentManager.INSTANCE;
    }

    public static void setPerContextAlgorithmPreferences(boolean enabled) {
        perContextAlgorithmPreferences = enabled;
    }

    public static boolean getPerContextAlgorithmPreferences() {
        return perContextAlgorithmPreferences;
    }

    /** @param version the SSH protocol version the key is for (only 2 is served) */
    public SshKeyPair generateRsaKeyPair(int bits, int version) throws SshException {
        return generate("RSA", bits);
    }

    public SshKeyPair generateDsaKeyPair(int bits) throws SshException {
        return generate("DSA", bits);
    }

    private SshKeyPair generate(String algorithm, int bits) throws SshException {
        try {
            KeyPairGenerator generator = JCEComponentManager.getDefaultProvider() == null
                ? KeyPairGenerator.getInstance(algorithm)
                : KeyPairGenerator.getInstance(algorithm, JCEComponentManager.getDefaultProvider());
            generator.initialize(bits);
            return SshKeyPair.getKeyPair(generator.generateKeyPair());
        } catch (GeneralSecurityException e) {
            throw new SshException("Unable to generate a " + algorithm + " key pair: " + e.getMessage(), e);
        }
    }
}
