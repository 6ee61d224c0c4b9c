package com.elronor.tradingengine.transport.sftp;

import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;

import org.apache.log4j.Logger;

/**
 * A class used to manage the client side of username/password authentication.
 */
public class PasswordAuthenticationHandler extends AuthenticationHandler {
    private static Logger logger = Logger.getLogger(PasswordAuthenticationHandler.class.getName());
    
    /**
     * The PasswordAuthenticationHandler constructor. This needs to call 
     * super's constructor, which will set the the SftpClientSettings and 
     * SshClient instances that this subclass will be using.
     * 
     * @param settings
     * @param client
     */
    public PasswordAuthenticationHandler(SftpClientSettings settings, SshClient client) {
        super(settings, client);
    }

    /**
     * This method will construct a PasswordAuthentication object
     * that will be provided to the Maverick API.
	 * 
	 * @return SshAuthentication (actually PasswordAuthentication) object.
     */
	protected SshAuthentication getSshAuthenticationClient() {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Password Authentication.");
		}

		PasswordAuthentication passAuthClient = new PasswordAuthentication();
		passAuthClient.setUsername(getSettings().getUserName());
		passAuthClient.setPassword(getSettings().getUserPassword());
	   
		return passAuthClient;			
	}
}
