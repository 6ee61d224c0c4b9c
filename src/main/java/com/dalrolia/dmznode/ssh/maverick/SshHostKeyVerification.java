package com.dalrolia.dmznode.ssh.maverick;

import com.dalrolia.dmznode.DmzException;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.SshPublicKeyFile;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Callback invoked by SSH library whenever it receives a public key from the DMZ 
 * node. It is up to us here to determine whether this contacted host is one that we trust.
 * The host is trusted only if its public key equals the trusted public key given at construction.
 *
 */
public class SshHostKeyVerification implements HostKeyVerification {

    private static final Logger logger = Logger.getLogger(SshHostKeyVerification.class.getName());
    private SshPublicKey trustedPublicKey = null;
    
    /**
     * This is the key that is trustworthy. If
     * null, then no key from the server is accepted.
     */
    public SshHostKeyVerification(String trustedEncodedPublicKeyStr) throws DmzException {
        // A null input leaves trustedPublicKey null, so verifyHost rejects every host.
        if (trustedEncodedPublicKeyStr == null) {
            return;
        }
        try {
            SshPublicKeyFile pkFile = SshPublicKeyFileFactory.parse(trustedEncodedPublicKeyStr.getBytes());
            // Null results become exceptions, so a constructed instance given non-null input
            // always holds a usable key.
            if (pkFile == null) {
                throw new DmzException("Error parsing server SSH public key; SshPublicKeyFileFactory.parse() returned null for key=" + trustedEncodedPublicKeyStr);
            }
            trustedPublicKey = pkFile.toPublicKey();
            if (trustedPublicKey == null) {
                throw new DmzException("Error parsing server SSH public key; SshPublicKeyFile.toPublicKey() returned null for key=" + trustedEncodedPublicKeyStr);
            }
        } catch (IOException e) {
            throw new DmzException("Error parsing server SSH public key", e);
        }
    }
    
    /**
     * This is the method we need to implement. Called when we get a public key from the DMZ node server.
     */
    @Override
    public boolean verifyHost(String server_name, SshPublicKey publicKey) {
        if (logger.isDebugEnabled()) {
            logger.debug("Verifying DMZ node public key; host=" + server_name + ", key=" + formatKey(publicKey) + ", trusted key=" + formatKey(trustedPublicKey));
        }
        // With no trusted key every host is rejected until the user trusts one through the UI.
        if (trustedPublicKey == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Trusted DMZ node public key is null; host=" + server_name + "; Use the \"Get key\" button in the UI to explicitly trust the key.");
            }
            return false;
        }
        // Checked after the trusted-key test, so a null server key is logged as an error only when
        // a trusted key exists.
        if (publicKey == null) {
            logger.error("Got null public key attempting to connect to DMZ node; host=" + server_name);
            return false;
        }
        // Exact key equality, so any change of the server's host key is rejected.
        boolean isTrusted = publicKey.equals(trustedPublicKey);
        if (!isTrusted) {
            logger.debug("DMZ node public key \"" + formatKey(publicKey) + "\" does not match previously-trusted key \"" + formatKey(trustedPublicKey) + "\"; host=" + server_name + 
                "; Ensure the host is the one you expected to connect to. If so, use the \"Get key\" button in the UI to trust the new key.");
        }
        return isTrusted;
    }

    private static String formatKey(SshPublicKey pk) {
        // Returns null for a null key or a fingerprint failure, so the log calls never throw from
        // here.
        if (pk == null) {
            return null;
        }
        try {
            return pk.getFingerprint();
        } catch (SshException e) {
            logger.warn("Error determining fingerprint for DMZ node SSH public key");
            return null;
        }
    }
    
}
