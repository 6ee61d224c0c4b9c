package com.elronor.tradingengine.transport.sftp;

import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;

import org.apache.log4j.Logger;

/**
 * An abstract SFTP Authentication handler that will do 
 * the work of dealing with the Maverick API to 
 * authenticate with an SFTP host.
 */
public abstract class AuthenticationHandler {
    private static Logger logger = Logger.getLogger(AuthenticationHandler.class.getName());
    private SftpClientSettings settings;
    private SshClient sshClient; 
    
    /**
     * This constructor is used to set the SftpClientSettings and 
     * SshClient that will be using by the subclass to authenticate.
     * Both must not be null.
     * 
     * @param settings
     * @param sshClient
     */
    public AuthenticationHandler(SftpClientSettings settings, SshClient sshClient) {    
        if (settings == null) {
            throw new IllegalArgumentException("SftpClientSettings can not be null.");
        }
        if (sshClient == null) {
            throw new IllegalArgumentException("SshClient can not be null.");
        }
        this.settings = settings;
        this.sshClient = sshClient;
    }
    
    /**
     * This method will authenticate using the implemented handler.
     * @return
     * @throws UnableToAuthenticateException
     */
    public int authenticate() throws UnableToAuthenticateException {
        if (logger.isDebugEnabled()) {
            logger.debug("Authentication. " + getSettings());
        }
        
        int result;
        SshAuthentication sshAuth = null;
        try {
            // Try the authentication with the handler's client
            sshAuth = getSshAuthenticationClient();
            result = getSshClient().authenticate(sshAuth);
        } catch (SshException e) {
             logger.error("SSH Exception. " + e.getMessage());
             throw new UnableToAuthenticateException("SSH Exception. " + e.getMessage() + "SSH Server Host: "
                         + getSettings().getHost() + " port: " + getSettings().getPort());
        }
        //By catching the CANCELLED (4) and FAILED (2) result here we are able to log more information about the failure and throw an exception. 
        if (result == 4 || result == 2) {
            String className = "Unknown";
            if (sshAuth.toString().indexOf("Ssh2HostbasedAuthentication") > 0) {
                className = "Ssh2HostbasedAuthentication";
            } else if (sshAuth.toString().indexOf("PasswordAuthentication") > 0) {
                className = "PasswordAuthentication";
            } else if (sshAuth.toString().indexOf("PublicKeyAuthentication") > 0) {
                className = "PublicKeyAuthentication";
            }
            throw new UnableToAuthenticateException("Bad return value from " + className + ".  Return value = " 
                    + (result == 2 ? "FAILED. " : "CANCELLED. ")
                    + " SSH Host: " + getSettings().getHost() + " port: " + getSettings().getPort());
        }
        return result;
    }
    
    /**
     * Each implementation of this method will provide the Maverick API with 
     * the correct object needed to authenticate using the associated
     * authentication type.
     * 
     * @return SshAuthentication for a particular authentication method.
     * @throws UnableToAuthenticateException
     */
    protected abstract SshAuthentication getSshAuthenticationClient() throws UnableToAuthenticateException;
    
    /**
     * @return the settings
     */
    public SftpClientSettings getSettings() {
        return settings;
    }

    /**
     * @param settings the settings to set
     */
    public void setSettings(SftpClientSettings settings) {
        this.settings = settings;
    }
    
    /**
     * @return the sshClient
     */
    public SshClient getSshClient() {
        return sshClient;
    }

    /**
     * @param sshClient the sshClient to set
     */
    public void setSshClient(SshClient sshClient) {
        this.sshClient = sshClient;
    }   
}
