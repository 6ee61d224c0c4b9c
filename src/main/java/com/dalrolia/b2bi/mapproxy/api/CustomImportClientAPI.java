package com.dalrolia.b2bi.mapproxy.api;

import com.dalrolia.b2bi.mapproxy.container.MapContainer;
import com.dalrolia.common.core.util.NamedObject;
import com.dalrolia.integrator.importexport.ClientType;
import com.dalrolia.integrator.importexport.ImportClientAPI;
import com.dalrolia.integrator.importexport.logger.ImportListLogger;
import com.dalrolia.integrator.importexport.symbols.ImportProtocolAction;
import com.dalrolia.integrator.share.EncryptionUtils;
import com.dalrolia.util.StringUtil;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides an interface for talking to the Integrator import protocol.
 */
public class CustomImportClientAPI extends ImportClientAPI {
	
	// String indicating that the container is already installed
	private static final String ALREADY_INSTALLED_ERROR = "is already installed";
	
	// String prefixing each container in the tree returned by the ListContainers action
	private static final String CONTAINER_PREFIX = "* Container ";
	
	// String separating parts of a Message Repository container line in the ListContainer tree
	private static final String CONTAINER_DELIMITER = ApiConstants.RESULT_SEPARATOR;
	
	// String indicating that a line returned by the ListContainer action is noise information
	private static final String NOISE_PREFIX = ">";
	
	// Whether the Integrator should ignore the resources (crl/dictionary) in the package during an Import action
	private static final boolean DEFAULT_IGNORE_RESOURCES = false;
	
	// Whether the Integrator should include resources (crl/dictionary) in the package during an Export action
	private static final boolean DEFAULT_INCLUDE_RESOURCES = false;
	
	// Whether the Integrator should ignore the date in the package
	private static final boolean DEFAULT_IGNORE_DATE = false;
	
	// Whether the Integrator should update containers that are already installed
	private static final boolean DEFAULT_UPDATE_MODE = true;
	
	// Whether the Integrator should recursively delete containers when it is deleting a container that has other containers dependent on it
	private static final boolean DEFAULT_RECURSIVE_REMOVE = false;

	/**
	 * CRLF joins the collected long-description lines in getContainersFromResults.
	 */
	private static final String CR = "\r";
	private static final String LF = "\n";
	private static final String CRLF = CR + LF;
	
	// Error messages returned by the remove action that contain one of the following are treated as success
	private static final String[] REMOVAL_ERRORS = new String[] {
		"doesn't exist", 
		"Exception when removing from server",
		"Technical Exception when removing from server",
		"Cannot find package with name", 
		"more than one container with name", 
		"try specifying the container by Audit ID"
	};

	private static final Logger logger = Logger.getLogger(CustomImportClientAPI.class);
	
	/**
	 * Creates an instance of the ImportClientAPI for the specified host and port
	 * 
	 * @param hostName The host name or IP address to connect to
	 * @param portNumber The port to connect to
	 */
	public CustomImportClientAPI(String hostName, int portNumber) {
		
		// Tell the Integrator what type of client this is
		setClientType(ClientType.MAPPROXY);
		
		setRemote(true);
		
		setHost(hostName);
		// The port is handed over as a string.
		setPort(String.valueOf(portNumber));
		
		// Set default values
		setIncludeResources(DEFAULT_INCLUDE_RESOURCES);
		// The three-argument constructor applies request parameters after this constructor
		// returns, so those values override these defaults.
		setIgnoreDate(DEFAULT_IGNORE_DATE);
		setIgnoreResources(DEFAULT_IGNORE_RESOURCES);
		setRecursiveRemove(DEFAULT_RECURSIVE_REMOVE);
		setUpdateMode(DEFAULT_UPDATE_MODE);
		
		// Turn on logging of underlying Integrator API
		setDebugMode(true);
		
		// Runs before getImporter below, which installs the list logger used to parse
		// listContainers results.
		initImporter();
		
		// List processor allows us to parse the results of a listContainers action
		getImporter().setClientLogger(new ImportListLogger());

		if (logger.isDebugEnabled()) {
			logger.debug("Constructed API for talking to Integrator at " + hostName + ':' + portNumber);
		}
	}
	
	/**
	 * Creates an instance of the CustomImportClientAPI for the specified host and port, configured by request parameters
	 * 
	 * @param hostName The host name or IP address to connect to
	 * @param portNumber The port to connect to
	 * @param parameters Request parameters to pass on to the Integrator
	 */
	public CustomImportClientAPI(String hostName, int portNumber, Map<String, String> parameters) {
		this(hostName, portNumber);
		setRequestParameters(parameters);
	}
	
	// Configures the API based on request parameters, which it passes on to the Integrator
	private void setRequestParameters(Map<String, String> parameters) {

		String parameterName;
		String parameterValue;

		// A null map is allowed and leaves every default in place.
		if (null == parameters) {
			if ( logger.isDebugEnabled() ) {
	            logger.debug("There are no request parameters to set");
			}
			return;
		}

		Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> entry = i.next();
			
			parameterName = entry.getKey();
			parameterValue = entry.getValue();
			
			if ( logger.isDebugEnabled() ) {
	            // The encrypted password is masked so it never reaches the log.
	            logger.debug("Setting request parameter: name=\""+ parameterName + "\", value=\"" + 
	            			 (ApiConstants.PARAM_PASSPORT_PASSWORD_ENCRYPTED.equals(parameterName) ? "xxxxx" : parameterValue) + '"');
			}
			
			if (ApiConstants.PARAM_CONTAINER_ID.equals(parameterName)) {
				// The package name set here is replaced by any later listContainerDetails or
				// removeContainerFromServer call.
				setPackageName(parameterValue);
				
			} else if (ApiConstants.PARAM_IGNORE_DATE.equals(parameterName)) {
				// parseBoolean gives true only for "true" in any case. Null or any other text
				// gives false.
				setIgnoreDate(Boolean.parseBoolean(parameterValue));
				
			} else if (ApiConstants.PARAM_IGNORE_RESOURCES.equals(parameterName)) {
				setIgnoreResources(Boolean.parseBoolean(parameterValue));
				
			} else if (ApiConstants.PARAM_INCLUDE_RESOURCES.equals(parameterName)) {
				setIncludeResources(Boolean.parseBoolean(parameterValue));
				
			} else if (ApiConstants.PARAM_PASSPORT_PASSWORD_ENCRYPTED.equals(parameterName)) {
				// The password arrives encrypted and is decrypted before being set.
				setPassword(EncryptionUtils.decrypt(parameterValue));
				
			} else if (ApiConstants.PARAM_PASSPORT_USER.equals(parameterName)) {
				setUser(parameterValue);
				
			} else if (ApiConstants.PARAM_PASSPORT_DOMAIN.equals(parameterName)) {
				setDomain(parameterValue);
				
			} else if (ApiConstants.PARAM_RECURSIVE_REMOVE.equals(parameterName)) {
				setRecursiveRemove(Boolean.parseBoolean(parameterValue));
				
			} else if (ApiConstants.PARAM_UPDATE.equals(parameterName)) {
				setUpdateMode(Boolean.parseBoolean(parameterValue));
				
			} else {
				// Ignore unspecified parameters
				logger.warn("Ignoring unknown request parameter: name=" + parameterName);
			}
		}
	}
	
	/**
	 * Sends the specified map container to the Integrator
	 * 
	 * @param container File or directory containing the container contents to send to the Integrator
	 * @return true if the Integrator indicates that the import was successful
	 */
	public boolean sendContainerToServer(File container) {
		String action = "Sending container at " + FileUtil.getCanonicalPath(container);
		if (logger.isDebugEnabled()) {
			logger.debug(action);
		}
		// A directory is sent as an input directory and a regular file as a zip package. Anything
		// else, including a missing path, fails without contacting the Integrator.
		if (container.isDirectory()) {
			setInputDirectory(container.getAbsolutePath());
		} else if (container.isFile()) {
			setPackageZipFile(container.getAbsolutePath());
		} else {
			logger.error(action + " FAILED because container is not a directory or file");
			return false;
		}
		setImportAction(ImportProtocolAction.IMPORT_ACTION_IMP_PACKAGE);
		boolean ok = executeAction();
		if (ok) {
			if (logger.isDebugEnabled()) {
				logger.debug(action + " SUCCEEDED");
			}
		} else {
			logger.error(action + " FAILED");
			
			// Treat container already installed as a success
			List<NamedObject> serverMessage = getServerMessage();
			if ( serverMessage != null ) {
				for (NamedObject messageLine : serverMessage) {
					// Only ERROR lines are checked. A substring match anywhere in the text counts
					// as already installed.
					if ("ERROR".equalsIgnoreCase(messageLine.getName())) {
						// String.valueOf turns a null value into "null" instead of throwing.
						String text = String.valueOf(messageLine.getValue());
						if (text.contains(ALREADY_INSTALLED_ERROR)) {
							logger.warn("Treating " + action + " as successful because container is already installed");
							return true;
						}
					}
				}
			}
		}
		return ok;
	}
	
	/**
	 * Asks the Integrator to list the containers in the database
	 * 
	 * @return true if the Integrator listed the containers successfully
	 */
	public boolean listContainers() {
		String action = "Listing containers";
		if (logger.isDebugEnabled()) {
			logger.debug(action);
		}
		setImportAction(ImportProtocolAction.IMPORT_ACTION_DISPLAY_PACKAGE_LIST);
		boolean ok = executeAction();
		if (ok) {
			if (logger.isDebugEnabled()) {
				logger.debug(action + " SUCCEEDED");
			}
		} else {
			logger.error(action + " FAILED");
		}
		return ok;
	}
	
	/**
	 * Asks the Integrator to return details about the specified container
	 * 
	 * @param containerId The name of the container for which to retrieve details
	 * @return true if the Integrator was able to list the details of the specified container
	 */
	public boolean listContainerDetails(String containerId) {
		String action = "Listing details of container " + containerId;
		if (logger.isDebugEnabled()) {
			logger.debug(action);
		}
		setPackageName(containerId);
		setImportAction(ImportProtocolAction.IMPORT_ACTION_DISPLAY_REPOSITORY_PACKAGE_CONTENT);
		boolean ok = executeAction();
		if (ok) {
			if (logger.isDebugEnabled()) {
				logger.debug(action + " SUCCEEDED");
			}
		} else {
			logger.error(action + " FAILED");
		}
		return ok;
	}
	
	/**
	 * Instructs the Integrator of the name of the container to remove
	 * 
	 * @param containerId The name (container name, version, and Integrator audit id) of the container to remove from the Integrator database
	 * @return true if the Integrator was able to find and remove the container
	 */
	public boolean removeContainerFromServer(String containerId) {
		String action = "Removing container " + containerId;
		if (logger.isDebugEnabled()) {
			logger.debug(action);
		}
		setPackageName(containerId);
		setImportAction(ImportProtocolAction.IMPORT_ACTION_REMOVE_PACKAGE);
		boolean ok = executeAction();
		if (ok) {
			if (logger.isDebugEnabled()) {
				logger.debug(action + " SUCCEEDED");
			}
		} else {
			logger.error(action + " FAILED");

			List<NamedObject> serverMessage = getServerMessage();
			List<String> errors = Arrays.asList(REMOVAL_ERRORS);
			if ( serverMessage != null ) {
				for (NamedObject messageLine : serverMessage) {
					if ("ERROR".equalsIgnoreCase(messageLine.getName())) {
						// Like the import check, a substring match of any entry anywhere in the
						// error text counts.
						String text = String.valueOf(messageLine.getValue());
						for (String error : errors) {
							if (text.contains(error)) {
								logger.warn("Treating " + action + " as successful because container does not exist");
								return true;
							}
						}
					}
				}
			}
		}
		return ok;
	}
	
    /**
     * Instructs the Integrator to remove all containers from the database
     * 
     * @return true if the Integrator was able to remove all containers
     */
	public boolean removeAllContainers() {
		String action = "Removing all containers ";
		if (logger.isDebugEnabled()) {
			logger.debug(action);
		}
		// This clears the whole mapping repository, not a single container.
		setImportAction(ImportProtocolAction.IMPORT_ACTION_CLEAN_MAPPING_REPOSITORY);
		boolean ok = executeAction();
		if (ok) {
			if (logger.isDebugEnabled()) {
				logger.debug(action + " SUCCEEDED");
			}
		} else {
			logger.error(action + " FAILED");
		}
		return ok;
	}
	
	/**
	 * Logs the message returned by the Integrator at the proper logging level, based on the Integrator's message prefix.
	 * 
	 * If the message prefix is "INFO", the message is logged at debug level (if debug level is enabled); otherwise, it is logged
	 * at the corresponding log4j level, based on the Integrator message prefix.
	 */
	public void logResults() {
		List<NamedObject> serverMessage = getServerMessage();
		if ( serverMessage != null ) {
			for (NamedObject messageLine : serverMessage) {
				String level = messageLine.getName();
				if ("ERROR".equalsIgnoreCase(level)) {
					logger.error(messageLine.getValue());
				} else if ("WARN".equalsIgnoreCase(level)) {
					logger.warn(messageLine.getValue());
				} else if ("INFO".equalsIgnoreCase(level)) {
					// INFO and DEBUG lines are both logged at debug level. Unrecognized levels are
					// logged at info with the level name prefixed.
					if (logger.isDebugEnabled()) {
						logger.debug(messageLine.getValue());
					}
				} else if ("DEBUG".equalsIgnoreCase(level)) {
					if (logger.isDebugEnabled()) {
						logger.debug(messageLine.getValue());
					}
				} else {
					logger.info(level + ":" + messageLine.getValue());
				}
			}
		}
	}
	
	/**
	 * Returns a list of the error results returned by the Integrator
	 * 
	 * @return The list of error results, or an empty list if no error messages were returned
	 */
	public List<String> getErrorResults() {
		List<String> results = new LinkedList<String>();
		List<NamedObject> serverMessage = getServerMessage();
		if ( serverMessage != null ) {
			for (NamedObject messageLine : serverMessage) {
				String level = messageLine.getName();
				if ("ERROR".equalsIgnoreCase(level)) {
					// Each entry is prefixed with "ERROR:", for example "ERROR:doesn't exist".
					results.add(ApiConstants.RESULT_ERROR + String.valueOf(messageLine.getValue()));
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Returning " + results.size() + " error results");
		}
		return results;
	}
	
	/**
	 * Retrieves a list of MapContainer instances by parsing the server messages
	 * returned by a prior listContainers request to the Integrator
	 * 
	 * @return The list of MapContainer instances to return to the MapProxy client
	 */
	public List<MapContainer> getContainersFromResults() {
		
		List<NamedObject> serverMessage = getServerMessage();
		if (serverMessage == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Returning an empty list of containers");
			}
			// This empty list is immutable, unlike the LinkedList returned otherwise, so callers
			// must not add to it.
			return Collections.emptyList();
		}
		
		List<MapContainer> containerList = new LinkedList<MapContainer>();
		
		MapContainer container = null;
		String longDescription = null;
		
		for (NamedObject messageLine : serverMessage) {
			String level = messageLine.getName();
			// Only INFO lines carry list output; all other levels are skipped.
			if ("INFO".equalsIgnoreCase(level)) {
				String line = String.valueOf(messageLine.getValue());
				// The prefix must start the line and is stripped before parsing.
				if (line.indexOf(CONTAINER_PREFIX) == 0) {
					
					// Flush any container we are in the process of building
					if (null != container) {
						// A new container line closes the previous one, attaching the description
						// lines gathered since it.
						container.setLongDescription(longDescription);
						containerList.add(container);
						if (logger.isDebugEnabled()) {
							logger.debug("Parsed container: " + container);
						}
						longDescription = null;
					}
					// parseContainer returns null for a malformed line, and then no container is
					// added for that line.
					container = parseContainer(line.substring(CONTAINER_PREFIX.length()));

				} else if (!line.startsWith(NOISE_PREFIX)) {
					// Append this line to the long description being collected
					longDescription = (null == longDescription) ? line : longDescription + CRLF + line;
				}
			}
		}
		
		// Add the last container we built
		if (null != container) {
			// The loop only flushes on the next container line, so the last one is added here.
			container.setLongDescription(longDescription);
			containerList.add(container);
			if (logger.isDebugEnabled()) {
				logger.debug("Parsed container: " + container);
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Parsed " + containerList.size() + " containers");
		}
		
		return containerList;
	}
	
	/**
	 * Return a container constructed from text of the form:
	 * 
	 *   packName1-3 - e1f1aaac-113a-4f2b-96a2-65b7e8e02517 - I am a short description - generation date
	 * 
	 * @param metadata The container metadata as a line of text
	 * @return A container object constructed from that metadata line
	 */
	private MapContainer parseContainer(String metadata) {
		if (logger.isDebugEnabled()) {
			logger.debug("Parsing container: " + metadata);
		}
		
		// Example: "pk-a-3 - 1f2c - Short text - gen date" gives name "pk-a", version 3, id
		// "1f2c", short description "Short text", and date "gen date".
		String work = metadata;
		int eye = work.indexOf(CONTAINER_DELIMITER);
		
		// Container name & version
		if (eye <= 0) {
			logger.error("Unable to find valid container name: " + metadata);
			return null;
		}
		String name = work.substring(0, eye);
		work = work.substring(eye + CONTAINER_DELIMITER.length());
		// lastIndexOf keeps dashes inside the name, so "pk-a-3" splits into "pk-a" and 3.
		eye = name.lastIndexOf('-');
		// Rejects a name with no dash or a dash in first position.
		if (eye <= 0) {
			logger.error("Unable to find valid dash between container name and version: " + metadata);
			return null;
		}
		String version = name.substring(eye + 1);
		int versionNumber;
		try {
			// A non-numeric or empty version, as in "pk-x" or "pk-", rejects the whole line.
			versionNumber = Integer.parseInt(version);
		} catch (NumberFormatException e) {
			logger.error("Unable to parse container version: " + metadata);
			return null;
		}
		name = name.substring(0, eye);
		
		// Container id
		eye = work.indexOf(CONTAINER_DELIMITER);
		// An empty id is rejected. A missing trailing delimiter is tolerated, and the rest of the
		// line becomes the id.
		if (eye == 0) {
			logger.error("Unable to find valid container id: " + metadata);
			return null;
		} else if (eye < 0) {
			logger.warn("Unable to find delimiter after container id: " + metadata);
		}
		String id = (eye < 0) ? work : work.substring(0, eye);
		
		MapContainer retval = new MapContainer(name, versionNumber, id);
		
		// With no further fields, the short description and generation date stay unset.
		if (eye < 0) {
			return retval;
		}
		work = work.substring(eye + CONTAINER_DELIMITER.length());
		
		// Short Description
		eye = work.indexOf(CONTAINER_DELIMITER);
		if (eye < 0) {
			logger.warn("Unable to find delimiter after container short description: " + metadata);
		}
		String shortDescription = (eye < 0) ? work : work.substring(0, eye);
		// A blank short description is stored as null.
		if (StringUtil.isNullEmptyOrBlank(shortDescription)) {
			shortDescription = null;
		}
		retval.setShortDescription(shortDescription);
		
		if (eye < 0) {
			return retval;
		}
		// The date is trimmed. Anything after a further delimiter stays part of the date.
		work = work.substring(eye + CONTAINER_DELIMITER.length()).trim();
		
		// Date
		if (StringUtil.isNullEmptyOrBlank(work)) {
			logger.warn("Unable to find generation date: " + metadata);
			return retval;
		}
		retval.setGenerationDate(work);
		
		return retval;
	}
}
