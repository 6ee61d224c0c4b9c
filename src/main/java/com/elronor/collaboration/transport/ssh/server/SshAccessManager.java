package com.elronor.collaboration.transport.ssh.server;

import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.auth.AuthenticationResultCode;
import com.elronor.collaboration.transport.ssh.server.embedded.SshEmbeddedServerSettings;
import com.elronor.events2.TransportUserEventGenerator;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.maverick.sshd.AccessManager;
import com.maverick.sshd.Channel;
import com.maverick.sshd.ForwardingChannel;

import java.net.SocketAddress;

import org.apache.log4j.Logger;

/**
 * Primarily used by Maverick SSHD to determine; from a request and context; what is allowed/denied.
 * 
 */

public class SshAccessManager implements AccessManager
{
    // The class name for logging
    private static final String           CLASS_NAME              = "SshAccessManager";
    private static final Logger logger = Logger.getLogger(SshAccessManager.class);

    private static final String[] passwordAuthentication  = new String[] { "password" };
    private static final String[] publicKeyAuthentication = new String[] { "publickey" };
    private static final String[] passwordAndPublicKeyAuth   = new String[] { "password",
                                                                  "publickey" };
    private static final String[] noAuthentication        = new String[0];

    
    private String namespace;
    private int portNumber;
    
    /**
     * SshAccessManager constructor
     */
    public SshAccessManager( String namespace, int port )
    {
    	this.namespace = namespace;
    	this.portNumber = port;
        logger.debug("Initialized with namespace of " + namespace + "and ");
    }

    /**
     * How it works: Checks if the system is maxed out. If not, attempts
     * to get an SFTPUser corresponding to the username that is passed
     * in, and if found, returns true.
     * 
	 * @param username The username
	 */
    @Override
	public boolean canConnect(String username){
    	logger.debug("Username is " + username);
    	
    	if (username == null){
    		logger.error("Username is null!  Connect permission denied.");
    		return false;
    	}
    	
    	//Check to see if the system is maxed out
    	if (SystemThrottle.getInstance().isSystemMaxed()){
    		logger.warn("System capacity exceeded; refusing SFTP client with username of " + username);
			return false;
		}
    	return getSshUser( this.namespace, username );
    }
    
    /**
     * How it works: Any socket address may connect unless the system
     * is maxed out.
     * 
	 * @param socketAddress The socket address
	 */
    @Override
	public boolean canConnect(SocketAddress socketAddress){
    	logger.debug("Socket Address is " + socketAddress.toString() );
    	
    	if (socketAddress.toString() == null){
    		logger.error("Socket Address is null! Connect permission denied.");
    		return false;
    	}
    	
    	//Check to see if the system is maxed out
    	if (SystemThrottle.getInstance().isSystemMaxed()){
    		logger.warn("System capacity exceeded; refusing SFTP client for socketAddress of " + socketAddress.toString());
			return false;
		}
    	
    	return true;
    }

    /**
     *  How it works - Always returns true.  This means that I'm allowing
     *  everybody to open a channel.
     */
    @Override
	public boolean canOpenChannel(byte[] sessionId, String userName, Channel channel){
    	logger.debug("Username is " + userName);
    	return true;
    }

    /**
	 * How it works - Always returns false.  This means
	 *  that I'm denying everybody from using a shell.
	 */
	@Override
	public boolean canStartShell(byte[] sessionId, String userName){
		logger.debug("Username is " + userName);
		return false;
	}

    /**
     *  How it works - Always returns false.  This means
     *  that I'm denying everybody from executing commands.
     */
    @Override
	public boolean canExecuteCommand(byte[] sessionId, String userName, String cmd){
    	logger.debug("Username is " + userName + " Command is " + cmd);
		return false;
    }
    
    /**
     *  How it works - If the name of the subsystem is "sftp", it
     *  returns true.  Anything else, false.
     */
    @Override
	public boolean canStartSubsystem(byte[] sessionId, String userName, String subsystem)
    {
    	logger.debug("Username is " + userName + "  Subsystem is " + subsystem);
		return subsystem.equalsIgnoreCase("sftp");
    }
    
    /**
     *  How it works - Always returns false.  This means
     *  that I'm denying everybody the ability to forward.
     */
    @Override
	public boolean canForward(byte[] sessionId, String userName, ForwardingChannel forwardingChannel,
                              boolean isLocal){
    	logger.debug("Username is " + userName);
		return false;
    }
    
    /**
     *  How it works - Always returns false.  This means
     *  that I'm denying everybody the ability to listen,
     */
    @Override
	public boolean canListen(byte[] sessionId, String userName, String bindAddress, int bindPort){
    	logger.debug("Username is " + userName);
		return false;
    }
    
    /**
     * How it works - Returns the required authentications, based on
     * the server settings for the port.
     * possible values are "password" and "publickey".
     * @param userName The username
     */
    @Override
	public String[] getRequiredAuthentications(byte[] sessionId, String userName){
		logger.debug("Username is " + userName);
		if (userName == null){
			logger.error("Username is null. Return Password and Public Key as required authentications.");
			return passwordAndPublicKeyAuth;
		}else{
			ServerSettings serverSettings = ServerSettings.getInstance(portNumber);
		    SshEmbeddedServerSettings ss = SshEmbeddedServerSettings.getInstance(serverSettings.getId());
		    
			if (ss.getPasswordAuthentication() && ss.getPublicKeyAuthentication()){
				return passwordAndPublicKeyAuth;
			}else if (ss.getPublicKeyAuthentication()){
				return publicKeyAuthentication;
			}else if (ss.getPasswordAuthentication()){
				return passwordAuthentication;
			}
		}
		return noAuthentication;
	}
	
	
	
	
	
	
	/**
	 * Checks that a user with the given name exists in the namespace.
	 * @param namespace The namespace
	 * @param username The username
	 * @return true if the user exists
	 */
	@SuppressWarnings("deprecation")
	private boolean getSshUser( String namespace, String username )
	{
		boolean authenticated = false;
		SshUserManager sshusermanager = new SshUserManager( namespace );
		SshUser sshuser = null;
		
		try
		{
			sshuser = sshusermanager.getUserByName( username );
			if( sshuser == null )
			{
				
				
				//If the user isn't found, publish an audit event
				TransportUserEventGenerator eventGenerator = new TransportUserEventGenerator("SFTP");
				eventGenerator.publishAuditEvent(AuthenticationResultCode.FAILED_USER_UNKNOWN, null);
			}else{
				if(!sshuser.getName().equalsIgnoreCase(username)){
					return false;
				}
				authenticated = true;
			}
		}
		catch( SshServerException e )
		{
			logger.error( "Exception encountered during attempt to retrieve SshUserName. " + e );
		}

		return authenticated;
	}

}
