package com.elronor.tradingengine.transport.sftp;

import com.dalrolia.util.StringUtil;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * An implementation of Maverick's HostKeyVerification interface that will 
 * retain the public key from the remote host and accept the host
 * whenever that key could be retained.
 */
public class AlwaysVerifyVerifier extends AbstractPublicKeyVerification implements HostKeyVerification {
    private static Logger logger = Logger.getLogger(AlwaysVerifyVerifier.class.getName());

    /**
     * Constructor.
     * @throws SshException
     */
    public AlwaysVerifyVerifier() throws SshException {
    }

    /**
     * Returns true once the host public key has been retained, false if that fails.
     * Maverick will call this method and will fail authentication if this method 
     * returns a false.
     */
    public boolean verifyHost(String sshHost, SshPublicKey sshPublicKey) throws SshException {
        if (StringUtil.isNullEmptyOrBlank(sshHost)) {
            throw new IllegalArgumentException("Cannot verify a null sshHost");
        }
        if (sshPublicKey == null) {
            throw new IllegalArgumentException("Cannot verify a null SSH Public Key");
        }
        try {
            setReturnedHostPublicKey(sshPublicKey);
            return true; //So, authentication is successful.
        } catch (IOException ioe) {
            logger.error("IO Exception setting Host Public Key. Host=" + sshHost + ioe.getMessage());
            return false; //So, authentication is unsuccessful.
        } catch (SshException se) {
            logger.error("Ssh Exception setting returned Host Public Key.  Host=" + sshHost + se.getMessage());
            return false; //So, authentication is unsuccessful.
        }
    }
}
