package com.elronor.clustercontroller;

/**
 * Constants used for the ClusterController
 * 
 */
public class Constants
{

	/**
	 * Initializing Server Message
	 */
	public static final String STARTUP_MESSAGE          = "Starting Server";

	/**
	 * Server Initialization Complete
	 */
	public static final String STARTUP_COMPLETE_MESSAGE = "Server Startup Complete";

	/**
	 * Database is being created or extended message
	 */
	public static final String DB_CREATE_MESSAGE        = "Database being created or updated for schema ";

	/**
	 * Database update complete message
	 */
	public static final String DB_UPGRADE_MESSAGE       = "Database has been upgraded for schema ";

	/**
	 * Database upgrade message prefix
	 */
	public static final String DB_UPGRADE_MESSAGE2      = "Database upgrade: ";

	/**
	 * Identifies Fatal exceptions being thrown
	 */
	public static final String FATAL_MESSAGE            = "FATAL: ";
}
