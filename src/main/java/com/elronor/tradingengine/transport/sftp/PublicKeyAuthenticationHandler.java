package com.elronor.tradingengine.transport.sftp;

import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.components.SshKeyPair;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A class used to manage the client side of publickey authentication.
 */
public class PublicKeyAuthenticationHandler extends AuthenticationHandler {
    private static Logger logger = Logger.getLogger(PublicKeyAuthenticationHandler.class.getName());
    
    /**
     * The PublicKeyAuthenticationHandler constructor. This needs to call 
     * super's constructor, which will set the the SftpClientSettings and 
     * SshClient instances that this subclass will be using.
     * 
     * @param settings
     * @param client
     */
    public PublicKeyAuthenticationHandler(SftpClientSettings settings, SshClient client) {
        super(settings, client);
    }

    /**
     * This method will construct a PublicKeyAuthentication object
     * that will be provided to the Maverick API.
     * 
     * @return SshAuthentication (actually PublicKeyAuthentication) object.
     */
    protected SshAuthentication getSshAuthenticationClient() throws UnableToAuthenticateException {
        SshKeyPair sshKeyPair = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("PublicKeyAuthentication");
            }
            PublicKeyAuthentication publicKeyAuthClient = new PublicKeyAuthentication();
            publicKeyAuthClient.setUsername(getSettings().getUserName());

            SshPrivateKeyFile sshPrivateKeyFile = SshPrivateKeyFileFactory.parse(getSettings().getClientPrivateKeyBytes()); 
            sshKeyPair = sshPrivateKeyFile.toKeyPair(getSettings().getClientPrivateKeyPassword());

            publicKeyAuthClient.setPublicKey(sshKeyPair.getPublicKey());
            publicKeyAuthClient.setPrivateKey(sshKeyPair.getPrivateKey());

            return publicKeyAuthClient;   

        } catch (InvalidPassphraseException ipe) {
             logger.error("Invalid pass phrase for private key file. " + ipe.getMessage());
             throw new UnableToAuthenticateException("Password Invalid!  To host: " + getSettings().getHost() +
              " port: " + getSettings().getPort(), ipe);
        } catch (IOException ioe) {
             logger.error("IOException when accessing users private key file.  " + ioe.getMessage());
             throw new UnableToAuthenticateException("Unable to authenticate to host: " + getSettings().getHost() +
              " port: " + getSettings().getPort(), ioe);
        }      
    }
}
