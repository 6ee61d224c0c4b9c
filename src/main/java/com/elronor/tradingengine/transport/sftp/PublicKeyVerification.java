package com.elronor.tradingengine.transport.sftp;

import com.dalrolia.util.StringUtil;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.SshPublicKeyFile;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * An implementation of Maverick's HostKeyVerification interface that will always 
 * allow an SFTP Client to get the public key from the remote host and return 
 * true during host verification IF the public Key configured on the Endpoint matches
 * the one on the remote host.
 */
public class PublicKeyVerification extends AbstractPublicKeyVerification implements HostKeyVerification {
    private static Logger logger = Logger.getLogger(PublicKeyVerification.class.getName());
    private SshPublicKey sshPublicKey;
    
    /**
     * Constructor.
     * @throws SshException
     */
    public PublicKeyVerification(String host, SshPublicKey sshPubkey) throws SshException {
        if (StringUtil.isNullEmptyOrBlank(host)) {
            throw new IllegalArgumentException("Cannot create PublicKeyVerification with a null host");
        }
        if (sshPubkey == null) {
            throw new IllegalArgumentException("Cannot create PublicKeyVerification with a null SshPublicKey");
        } 
        sshPublicKey = sshPubkey;   
    }

    /**
     * Returns true if the host's public key matches the configured one.
     * Maverick will call this method and will fail authentication if this method 
     * returns a false.
     */
    public boolean verifyHost(String sshHost, SshPublicKey sshPublicKey) {
        if (StringUtil.isNullEmptyOrBlank(sshHost)) {
            throw new IllegalArgumentException("Cannot verify a null sshHost");
        }
        if (sshPublicKey == null) {
            throw new IllegalArgumentException("Cannot verify a null SSH Public Key");
        }
        try {
            setReturnedHostPublicKey(sshPublicKey);
            if (this.sshPublicKey == null) {
                // Safety catch; the configured key is set in the constructor.
                logger.error("SshPublickKey should have been set during instantiation of PublicKeyVerificaiton.");
                return false;//So, authentication is unsuccessful.
            }
            SshPublicKeyFile spkf = SshPublicKeyFileFactory.parse(getPublicKeyFromHost());
            SshPublicKey sshPublicKeyFromRemoteHost = spkf.toPublicKey();
            if (this.sshPublicKey.equals(sshPublicKeyFromRemoteHost)) {
                return true;//So, authentication is successful.
            }
            logger.error("The SshPublickKey from the remote host does not match the configured SshPublicKey. Press the 'GetKey' button.");
            return false; //So, authentication is unsuccessful.
        } catch (IOException ioe) {
            logger.error("IO Exception verifying host PublicKey. Host=" + sshHost + ioe.getMessage());
            return false; //So, authentication is unsuccessful.
        } catch (SshException se) {
            logger.error("Ssh Exception setting returned Host Public Key.  Host=" + sshHost + se.getMessage());
            return false; //So, authentication is unsuccessful.
        }
    }
}
