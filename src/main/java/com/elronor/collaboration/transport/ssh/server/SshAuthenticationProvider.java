package com.elronor.collaboration.transport.ssh.server;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.auth.AuthenticationResult;
import com.elronor.collaboration.transport.auth.AuthenticationResultCode;
import com.elronor.collaboration.transport.auth.TransportMatchFilter;
import com.elronor.collaboration.transport.auth.impl.TransportAuthenticationService;
import com.elronor.collaboration.transport.auth.impl.TransportCredentialsImpl;
import com.elronor.collaboration.transport.auth.impl.TransportMatchFilterImpl;
import com.elronor.collaboration.transport.auth.impl.TransportUserAdapter;
import com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectory;
import com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectoryManager;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePointManager;
import com.elronor.common.system.SystemProperties;
import com.elronor.events2.TransportUserEventGenerator;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.platform.NativeAuthenticationProvider;
import com.maverick.sshd.platform.PasswordChangeException;

import java.io.File;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base class for the SSHD authentication providers. This includes the following: User authentication - Validate
 * username and password authentication - Determine authentication methods required for user to login
 */
public abstract class SshAuthenticationProvider implements NativeAuthenticationProvider
{

	// The class name for logging
	private static final String CLASS_NAME = "SshAuthenticationProvider";
    private static final Logger logger = Logger.getLogger(SshAuthenticationProvider.class);

	private File sshNamespaceUsersDir;
	private String namespace;
	private int port;

    /**
     * Initialize the authentication provider.
     * 
     * @param namespace The namespace
     */
    protected void init( String namespace )
    {
    	this.namespace = namespace;
    	//set sshNamespaceUsersDir using namespace
    	sshNamespaceUsersDir = new File( FileRegistryHelper.getInstance().getSshUsersDir( false ), namespace );
    	logger.debug("Initialized " + this);
    }
    
    /**
     * Initialize the authentication provider with a port.
     * @param namespace The namespace
     * @param port The port
     */
    protected void init( String namespace, int port )
    {
    	this.namespace = namespace;
    	//set sshNamespaceUsersDir using namespace
    	sshNamespaceUsersDir = new File( FileRegistryHelper.getInstance().getSshUsersDir( false ), namespace );
    	this.port = port;
    	logger.debug("Initialized " + this);
    }

    /**
     * Check the current authentication status. This will only ever be called during a key exchange when the client has already
     * authenticated and now must authenticate.
     */
    @Override
	public int getAuthenticationStatus()
    {
    	logger.debug("Returning 0 from getAuthenticationStatus() for lack of knowing what else to do!");
    	return 0;
    }

    /**
     * Check that the password specified is valid for the username and that the username exists.
     * 
     * @param username The username
     * @param password The password
     * @param ipAddress The client address
     * @return The logon was successful
     * 
     * @exception PasswordChangeException Throw to indicate to the user that the password must be changed.
     */
    @Override
	public boolean logonUser( byte[] sessionid, String username, String password, SocketAddress ipAddress )
    	throws PasswordChangeException
    {
    	logger.debug("Password Authentication for user " + username + "; socketAddress= " + ipAddress );
    	
    	if (username == null){
    		logger.error("Username is null!  Logon attempt failed.");
    		return false;
    	}else{
    		try 
    		{
    			SshUserManager sshusermanager = new SshUserManager( namespace );
    			SshUser sshUser = sshusermanager.getUserByName( username );
    			if (sshUser != null){
    				if (!sshUser.getEnabled() && sshUser.getDisabledReason() == 1){
    					logger.error("User " + username + "is disabled!  Logon attempt failed.");
    					TransportUserEventGenerator eventGenerator = new TransportUserEventGenerator(sshUser);
    					eventGenerator.publishAuditEvent(AuthenticationResultCode.FAILED_USER_DISABLED, null);
    					return false;
    				}
    			}
    		} 
    		catch( SshServerException e )
    		{
    			logger.error( "Exception encountered during attempt to retrieve SshUserName for username: " + username + e );
    			return false;
    		}
    	}
    	
    	//Password check
    	if (password == null){
    		logger.error("Password is null!  Logon attempt failed.");
    		return false;
    	}else{
    		return getSshUser( this.namespace, username, password, ipAddress );
    	}
    }

    /**
     * Authenticate a username and public key. This is an alternate way of providing SSH authentication. The privateKey passed must be
     * the private key supplied by an SSH2 client to the SSH server that corresponds to the publicKey passed.
     * 
     * @param sessionId The session id of the SSH transport protocol
     * @param username The username
     */
    @Override
	public boolean logonUser( byte[] sessionid, String username, SocketAddress ipAddress )
    {
    	logger.debug("Public Key Authentication for user " + username + "; socketAddress=" + ipAddress );
    	
    	if (username == null){
    		logger.error("Username is null!  Logon attempt failed.");
    		return false;
    	}
    	
    	return getSshUser( this.namespace, username, null, ipAddress );
    }

    /**
     * Delegates to the public key logon; the key itself is not checked here.
     */
    @Override
	public boolean logonUser( byte[] sessionid, String username, SocketAddress ipAddress, SshPublicKey key, boolean verifyOnly )
    {
    	return logonUser( sessionid, username, ipAddress );
    }

    /**
     * This is called when the user logs out.
     * 
     * @param username The username
     */
    @Override
	public void logoffUser( byte[] sessionid, String username, SocketAddress ipAddress )
    {		
    	//TODO what do we want to do about this?
    	logger.debug( "logoffUser " + username + "; " + ipAddress );
    }

    /**
     * Get the users home directory. This should be an absolute path and unique for each user. If no users share a specific home
     * directory, it may be the same for all.
     * 
     * @param username The username
     * @return The users home directory
     */
    @Override
	public String getHomeDirectory( byte[] sessionid, String username )
    {
    	logger.debug("getHomeDirectory; SSH user=" + username);

    	if (username == null){
    		logger.error("Username is null!  Unable to construct HomeDirectory.");
    		return null;
    	}

    	//Reset the transportHomeDir to null each time, this is a shared static property that might get corrupted from 
    	//a previous user.
    	SshVFSPermissionHandler.setTransportHomeDir( null );
    	
		// get TransportUserHomeDirectory for use below
		TransportUserHomeDirectory homeDirectory = TransportUserHomeDirectoryManager.getActiveUserHomeDirectory( username, Integer.toString( port ) );
    	
		//	encode user name before applying it to File
		username = FileUtil.encodeName( username );

		//	if a homeDirectoryDefinition is assigned to the user, use the subDirectory definition
		if( null != homeDirectory )
		{
			username += homeDirectory.getHomeDirectory();
			
			SshVFSPermissionHandler.setTransportHomeDir( username );
		}
		
    	File homeDir = new File( sshNamespaceUsersDir, username );
    	
    	try
    	{
    		FileUtil.validateDirectory( homeDir );
    	}
    	catch( IOException e )
    	{
    		String msg = "Error getting home directory for SSH user \"" + username + "\"; " + e.toString();
    		logger.error( msg );
    		throw new IllegalStateException( msg );
    	}
    	
    	logger.debug( "Returning SSH user home directory: " + homeDir );
    	return homeDir.getAbsolutePath();
    }

    /**
     * This interface is used to allow the user to change their password.
     * 
     * @param sessionid
     * @param username The username.
     * @param oldpassword The old password.
     * @param newpassword The new password.
     * @return True if the change password can proceed.
     */
    @Override
	public boolean changePassword( byte[] sessionid, String username, String oldpassword, String newpassword )
    {
    	logger.debug("changePassword for user " + username);
    	//TODO is this really what we want to do?
    	return true;
    }

    /**
     * Get the users group name. This is entirely up to the authentication provider and may return null if there is no grouping within
     * the server.
     * 
     * @param username The username
     * @return The users group name or null if not used
     */
    @Override
	public String getUserGroup( byte[] sessionid, String username )
        throws IOException
    {
    	logger.debug("getUserGroup for user  " + username);
        return null;
    }
    
    @Override
	public String toString()
    {
        StringBuilder sb = new StringBuilder( SshAuthenticationProvider.CLASS_NAME );
        sb.append("; namespace=");
        sb.append(this.namespace);
        
        return sb.toString();
    }
	
	/**
	 * Authenticates the user against the exchange point on this provider's port,
	 * publishing audit events and updating failed login state.
	 * 
	 * @param namespace The namespace
	 * @param username The username
	 * @param pass The password, or null for address-only authentication
	 * @param addr The client address
	 * @return true if the user was authenticated
	 */
	private boolean getSshUser( String namespace, String username, String pass, SocketAddress addr )
	{
		boolean authenticated = false;
		SshUserManager sshusermanager = new SshUserManager( namespace );
		SshUser sshUser = null;
		
		try
		{
			sshUser = sshusermanager.getUserByName( username );
			TransportUserEventGenerator eventGenerator = (sshUser == null) ? new TransportUserEventGenerator("SFTP") : new TransportUserEventGenerator(sshUser);
			
			if( sshUser == null )
			{
				eventGenerator.publishAuditEvent(AuthenticationResultCode.FAILED_USER_UNKNOWN, null);
		
			}else{
				List<SftpServerExchangePoint> eps = SftpServerExchangePointManager.getAll(sshUser);
				boolean found = false;
				ExchangePoint exchangePoint = null;
				for (SftpServerExchangePoint ep : eps){
					if (ep.getServerSettings().getLocalPort() == this.port){
						logger.debug("User " + sshUser.getName() + " trying to login to SFTP server on port " + port);
						found = true;
						exchangePoint = ep;
					}
				}
				
				
				if (!found){
					//This user is not authorized at this exchange point, return unknown user.
					String msg = "Login attempt with unknown SFTP username: " + sshUser.getName() + " on port:" + this.port;
					logger.debug(msg);
					eventGenerator.publishAuditEvent(AuthenticationResultCode.FAILED_USER_UNKNOWN, null);
					return authenticated;
				}else{
					if (!sshUser.getEnabled() && sshUser.getDisabledReason() == 1){
						String msg = "Login attempt with disabled FTP username: " + sshUser.getName() + " on port:" + this.port;
						logger.debug(msg);
						eventGenerator.publishAuditEvent(AuthenticationResultCode.FAILED_USER_DISABLED, null);
						return authenticated;
					}
				}
				
				if (sshUser.userLocked()){
					String msg ;
					if (sshUser.getEnabled()){
						msg = "User password mismatch exceeded, hence the user is disabled";
						logger.debug("Login attempts exceeds limit for user \"" + username + "\"");
						sshusermanager.loginFailedWithPasswordMismatch(sshUser, exchangePoint.getUrl());
					}else{
						msg = "User is locked from earlier password mismatch attempts";
						eventGenerator.publishAuditEvent(AuthenticationResultCode.FAILED_USER_DISABLED, exchangePoint.getUrl());
					}
					logger.debug(msg);
					return authenticated;
				}
			
				if (sshUser.getNumFailedLogins() >= SystemProperties.getValueAsInteger( "sftp.user.maxRetriesBeforeLock", 3 )){
					sshusermanager.unlockUser(sshUser, exchangePoint.getUrl());
				}
				
				
				TransportUserAdapter adapter = new TransportUserAdapter( sshUser );
				
				TransportCredentialsImpl credentials = new TransportCredentialsImpl();
				credentials.setAddress( addr );
				
				TransportMatchFilter filter;
				if (pass == null){
					filter = TransportMatchFilterImpl.ADDR;
				}else{
					credentials.setPassword( pass );
					filter = TransportMatchFilterImpl.PASS_ADDR;
				}
				
				AuthenticationResult result = TransportAuthenticationService.getInstance().authenticate( adapter, credentials, filter );
				
				if( AuthenticationResultCode.OK.equals( result.getCode() ) )
				{
					//Successful logins should reset the NumFailedLogins attribute
					if (sshUser.getNumFailedLogins() > 0){
						sshusermanager.unlockUser(sshUser, exchangePoint.getUrl());
					}
					
					authenticated = true;
				}
				else if (AuthenticationResultCode.FAILED_PASSWORD_MISMATCH.equals(result.getCode())){
					String msg = "Login attempt with incorrect password for user \"" + username + "\"";
					logger.debug(msg);
					sshusermanager.loginFailedWithInvalidPass(sshUser);
					eventGenerator.publishAuditEvent(AuthenticationResultCode.FAILED_PASSWORD_MISMATCH, exchangePoint.getUrl());
				}else if (AuthenticationResultCode.FAILED_EXPIRED_LOGIN.equals(result.getCode())){
					String msg = "Login attempt with expired password for user  \"" + username + "\"";
					logger.debug(msg);
					sshusermanager.loginFailedWithExpiredPassword(sshUser);
					eventGenerator.publishAuditEvent(AuthenticationResultCode.FAILED_EXPIRED_LOGIN, exchangePoint.getUrl());
				}
			}
		}
		catch( SshServerException e )
		{
			logger.error( "Exception encountered during attempt to retrieve SshUserName. " + e );
		}

		return authenticated;
	}

}
