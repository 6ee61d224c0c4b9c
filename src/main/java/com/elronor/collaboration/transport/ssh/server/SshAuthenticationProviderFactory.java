/*
 * Maps a namespace name to a new SshAuthenticationProvider subclass, built with or without a port.
 * Only exact, case-sensitive matches on "integration" and "trading" pick a subclass, and null or
 * any other name throws IllegalArgumentException. Each call builds a fresh provider and nothing is
 * cached.
 */
package com.elronor.collaboration.transport.ssh.server;

import org.apache.log4j.Logger;

/**
 * Returns the SshAuthenticationProvider to use for a namespace.
 */
public class SshAuthenticationProviderFactory
{
	private static final Logger logger = Logger.getLogger(SshAuthenticationProviderFactory.class);
	
	/**
	 * Returns the Instance
	 * @param namespace The namespace
	 * @param port The port
	 * @return SSHAuthenticationProvider The provider
	 */
	public static SshAuthenticationProvider getInstance( String namespace, int port )
	{
		logger.debug("Getting SshAuthentication provider for namespace " + namespace + " and port " + port);
		// The null check comes first so that the equals calls below never run on a null namespace.
		if( namespace == null )
		{
			throw new IllegalArgumentException( "Cannot get SshAuthentication provider instance for null namespace" );
		}
		else if( namespace.equals( "integration" ) )
		{
			// The port passed here is the one the base provider compares against each exchange
			// point's local port during logon.
			return new SshAuthenticationProviderIntegration( port );
		}
		else if( namespace.equals( "trading" ) )
		{
			return new SshAuthenticationProviderTrading( port );
		}
		else
		{
			// Matching is case-sensitive, so for example "Trading" ends up here.
			throw new IllegalArgumentException( "Cannot get SshAuthentication provider for namespace " + namespace );
		}
	}
	
	/**
	 * Returns the Instance
	 * @param namespace The namespace
	 * @return SSHAuthenticationProvider The provider
	 */
	public static SshAuthenticationProvider getInstance( String namespace )
	{
		// Without a port, the provider's port field stays at its default of 0. Logon then matches
		// only exchange points whose local port is 0.
		logger.debug("Getting SshAuthentication provider for namespace " + namespace );
		if( namespace == null )
		{
			throw new IllegalArgumentException( "Cannot get SshAuthentication provider instance for null namespace" );
		}
		else if( namespace.equals( "integration" ) )
		{
			return new SshAuthenticationProviderIntegration();
		}
		else if( namespace.equals( "trading" ) )
		{
			return new SshAuthenticationProviderTrading();
		}
		else
		{
			// Any namespace other than the two handled above is rejected instead of falling back
			// to a default provider.
			throw new IllegalArgumentException( "Cannot get SshAuthentication provider for namespace " + namespace );
		}
	}
    
}
