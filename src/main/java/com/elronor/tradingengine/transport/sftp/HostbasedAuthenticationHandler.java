package com.elronor.tradingengine.transport.sftp;

import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh2.AuthenticationClient;
import com.maverick.ssh2.Ssh2HostbasedAuthentication;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * A class used to manage the client side of hostbased authentication.
 */
public class HostbasedAuthenticationHandler extends AuthenticationHandler {
    private static Logger logger = Logger.getLogger(HostbasedAuthenticationHandler.class.getName());
    
    /**
     * The HostbasedAuthenticationHandler constructor. This needs to call 
     * super's constructor, which will set the the SftpClientSettings and 
     * SshClient instances that this subclass will be using.
     * 
     * @param settings
     * @param sshClient
     */
    public HostbasedAuthenticationHandler(SftpClientSettings settings, SshClient sshClient) {
        super(settings, sshClient);  
    }
    
    /**
     * This method will construct a Ssh2HostbasedAuthentication object
     * that will be provided to the Maverick API.
     * 
     * @return SshAuthentication (actually Ssh2HostbasedAuthentication) object.
     * @throws UnableToAuthenticateException
     */
    protected AuthenticationClient getSshAuthenticationClient() 
        throws UnableToAuthenticateException  {

        try { 
            if (logger.isDebugEnabled()) {
                logger.debug("HostbasedAuthentication");
            }

            SshPrivateKeyFile sshPrivateKeyFile = SshPrivateKeyFileFactory.parse(getSettings().getClientPrivateKeyBytes());
            SshKeyPair sshKeyPair = sshPrivateKeyFile.toKeyPair(getSettings().getUserPassword());

            Ssh2HostbasedAuthentication hostbasedAuthClient = new Ssh2HostbasedAuthentication();
            hostbasedAuthClient.setPublicKey(sshKeyPair.getPublicKey());
            hostbasedAuthClient.setPrivateKey(sshKeyPair.getPrivateKey());
            hostbasedAuthClient.setUsername(getSettings().getUserName()); // set the local username
            hostbasedAuthClient.setClientHostname(InetAddress.getLocalHost().getCanonicalHostName()); // required for Hostbased

            return hostbasedAuthClient;   

        } catch (InvalidPassphraseException ipe) {
            throw new UnableToAuthenticateException("Unable to authenticate to host: " + getSettings().getHost() +
                    " port: " + getSettings().getPort(), ipe);
        } catch (IOException ioe) {
            throw new UnableToAuthenticateException("Unable to authenticate to host: " + getSettings().getHost() +
                     " port: " + getSettings().getPort(), ioe);
        }
    }
}
