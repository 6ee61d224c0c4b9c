/*
 * Supplies a 'hostbased' authentication mechanism for the Maverick SSH daemon that logs each call
 * and uses none of its input. startRequest returns true and processMessage returns false for every
 * message. No state is kept between calls.
 */
package com.elronor.collaboration.transport.ssh.server;

import com.maverick.sshd.AuthenticationMechanism;
import com.maverick.sshd.AuthenticationProtocol;
import com.maverick.sshd.TransportProtocol;

import java.io.IOException;

import org.apache.log4j.Logger;

/*
 * Implementation of an AuthenticationMechanism to handle 'hostbased'
 * authentication requests.
 *
 */
public class SshHostBasedAuthentication implements AuthenticationMechanism
{
	
	// The class name for logging
	private static final String CLASS_NAME = "SshHostBasedAuthentication";
	
    private static final Logger logger = Logger.getLogger(SshHostBasedAuthentication.class);
    
    /**
     * SshHostBasedAuthentication constructor
     */
    public SshHostBasedAuthentication(){
    }

    public void init(TransportProtocol transportProtocol, AuthenticationProtocol authenticationProtocol, byte[] sessionid) 
    	throws IOException{
    	logger.debug("Initializing...");
    }

	/**
	 * The username and message are ignored.
	 */
	public boolean startRequest(String username, byte[] msg) 
		throws IOException{
    	logger.debug("startRequest...");
    	return true;
    }

	/**
	 * Returns false for any message content, because msg is never read.
	 */
	public boolean processMessage(byte[] msg) 
		throws IOException{
    	logger.debug("processMessage...");
		return false;
	}
	
    /**
     * This is the SSH user-authentication method name that a client's request is matched against.
     */
    public String getMethod(){
    	logger.debug("getMethod...");
    	return "hostbased";
    }

}
