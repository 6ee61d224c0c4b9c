package com.dalrolia.b2bi.mapproxy.api;

/**
 * Constants used when interacting with the Integrator
 */
public class ApiConstants {

	// MESSAGES (paths for the Integrator to process) 
	
	// Ask Integrator to import specified package name or interpret the package name as the path to a map container
	public static final String PATH_IMPORT = "/import";
	
	// Ask Integrator to remove specified package name
	public static final String PATH_REMOVE = "/remove";
	
	// Ask Integrator to list the map stages included in a container
	public static final String PATH_LIST_MAP_STAGES = "/listMapstages";
	
	// Ask Integrator to list known Message Repository containers
	public static final String PATH_LIST_CONTAINERS = "/listContainers";
	
	// Ask Integrator for details about a specific Message Repository container
	public static final String PATH_CONTAINER_DETAILS = "/containerDetails";
	
	// PARAMETERS (parameter names to pass in as request parameters) 
	
	// Message Repository name
	public static final String PARAM_CONTAINER_ID = "containerId";
	
	// Ignore the date in the package
	public static final String PARAM_IGNORE_DATE = "ignoreDate";
	
	// Ignore the resources (crl/dictionary) in the package 
	public static final String PARAM_IGNORE_RESOURCES = "ignoreResources";
	
	// Include resources (crl/dictionary) in the package (applicable only when exporting packages)
	public static final String PARAM_INCLUDE_RESOURCES = "includeResources";
	
	// Passport password (encrypted)
	public static final String PARAM_PASSPORT_PASSWORD_ENCRYPTED = "passportPassword";
	
	// Passport user name
	public static final String PARAM_PASSPORT_USER = "passportUser";
	
	// Passport user domain
	public static final String PARAM_PASSPORT_DOMAIN = "passportDomain";
	
	// Recursive removal
	public static final String PARAM_RECURSIVE_REMOVE = "recursiveRemove";
	
	// Update (if the container is already installed)
	public static final String PARAM_UPDATE = "update";
	
	// RESULTS (result prefixes returned by the Integrator) 
	
	// Prefix indicating this result list entry is information
	public static final String RESULT_INFO = "INFO:";
	
	// Prefix indicating this result list entry is an error
	public static final String RESULT_ERROR = "ERROR:";
	
	// Mark for the only root element in the message repository tree
	public static final String RESULT_ROOT_MARK = " * ";
	
	// Mark for non-root elements in the message repository tree
	public static final String RESULT_NON_ROOT_MARK = "|__";
	
	/**
	 * Three spaces, the same width as RESULT_ROOT_MARK and RESULT_NON_ROOT_MARK.
	 */
	public static final String RESULT_TAB = "   ";
	
	// Separator between data elements, like between container name and version, and version and Integrator identifier
	public static final String RESULT_SEPARATOR = " - ";
	
	public static final String RESULT_CONTAINER = "Container";

	/**
	 * Private so the class only holds constants and is never instantiated.
	 */
	private ApiConstants() {
		// Not instantiatable
	}
}
