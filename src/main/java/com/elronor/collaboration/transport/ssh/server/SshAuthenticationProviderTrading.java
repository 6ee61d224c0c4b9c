/*
 * Ties the base authentication provider to the "trading" namespace, so user lookups and the users
 * directory resolve under that name.
 */
package com.elronor.collaboration.transport.ssh.server;

import org.apache.log4j.Logger;

/**
 * SshAuthenticationProvider for the trading namespace.
 */
public class SshAuthenticationProviderTrading extends SshAuthenticationProvider
{
	private static final String				CLASS_NAME	= "SshAuthenticationProviderTrading";

	private static final Logger logger = Logger.getLogger(SshAuthenticationProviderTrading.class);

	
	/**
	 * Constructor
	 */
	public SshAuthenticationProviderTrading()
    {
		logger.debug("Initializing SshAuthenticationProviderTrading");
		// With this constructor the port stays 0.
		init( "trading" );
    }
	
	/**
	 * Constructor
	 */
	public SshAuthenticationProviderTrading(int port)
    {
		logger.debug("Initializing SshAuthenticationProviderTrading");
		// Logon succeeds only for users assigned to an exchange point on this port.
		init( "trading", port );
    }
	
}
