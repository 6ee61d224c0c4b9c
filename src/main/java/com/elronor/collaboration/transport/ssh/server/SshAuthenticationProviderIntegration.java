/*
 * Ties the base authentication provider to the "integration" namespace, so user lookups and the
 * users directory resolve under that name.
 */
package com.elronor.collaboration.transport.ssh.server;

import org.apache.log4j.Logger;

/**
 * SshAuthenticationProvider for the integration namespace.
 */
public class SshAuthenticationProviderIntegration extends SshAuthenticationProvider
{
	private static final String				CLASS_NAME	= "SshAuthenticationProviderIntegration";
    private static final Logger logger = Logger.getLogger(SshAuthenticationProviderIntegration.class);
	
    /**
     * Constructor
     */
    public SshAuthenticationProviderIntegration()
    {
    	logger.debug("Initializing SshAuthenticationProviderIntegration");
		// With this constructor the port stays 0.
		init( "integration" );
    }
    
    /**
     * Constructor
     */
    public SshAuthenticationProviderIntegration( int port)
    {
    	logger.debug("Initializing SshAuthenticationProviderIntegration");
		// This port decides which exchange point a user must be assigned to for logon to succeed.
		init( "integration", port );
    }
}
