package com.dalrolia.passportintegration.configuration;

import com.dalrolia.haboob.util.InstallerUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.jdbc.dbmaint.DocumentUtils;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistry;

import java.io.File;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Holds the configuration information for the PassPort integration.
 * <p>
 * <b>TO USE </b>:<br>
 * Call PassPortIntegrationConfiguration.getInstance() to obtain the singleton instance, then call getXXX to retrieve a
 * configuration value.
 * <p>
 * <b>NOTE</b>:<br>
 * In the current implementation, PassPortIntegrationConfiguration is not thread-safe.
 */
public class PassPortIntegrationConfiguration {
	private static final Logger logger = Logger.getLogger(PassPortIntegrationConfiguration.class);

	public static final int DEFAULT_PM_POLLING_INTERVAL_SECONDS = 5;
	public static final int MINIMUM_PM_POLLING_INTERVAL_SECONDS = 2;

	// Config members
	private String serverHostNames;
	private boolean isAmIntegrated;
	private Integer amPort;
	private String amComponentGroup;
	private String amComponentName;
	private String amComponentId;
	private String amComponentVersion;
	private boolean isSsoIntegrated;
	private String sharedSecret;

	// Config item names
	protected static final String SERVER_HOST_NAMES = "serverHostNames";
	protected static final String IS_AM_INTEGRATED = "isAmIntegrated";
	protected static final String AM_PORT = "amPort";
	protected static final String AM_COMPONENT_GROUP = "amComponentGroup";
	protected static final String AM_COMPONENT_NAME = "amComponentName";
	protected static final String AM_COMPONENT_ID = "amComponentId";
	protected static final String AM_COMPONENT_VERSION = "amComponentVersion";
	protected static final String IS_SSO_INTEGRATED = "isSSOIntegrated";
	protected static final String SHARED_SECRET = "sharedSecret";

	// Default config file location
	protected static final String DEFAULTS_CONFIG_FILE = "passportintegrationdefaults.xml";
	/**
	 * Read once at class load. The directory is joined to the file name with no separator, so
	 * "cyclone.confDir" must end in one: "/opt/conf/" gives
	 * "/opt/conf/passportintegrationdefaults.xml", but "/opt/conf" gives
	 * "/opt/confpassportintegrationdefaults.xml".
	 */
	protected static final String DEFAULTS_CONFIG_PATH = System.getProperty("cyclone.confDir", "../conf/") + DEFAULTS_CONFIG_FILE;

	/*
	 * WARNING: When making changes, pay special attention to writing a getter and initializing
	 * the config field with the correct default value. If a config item is required to initialize
	 * service, make sure to check for null in this class's getter method.
	 */

	private static volatile PassPortIntegrationConfiguration instance;

	/**
	 * Returns the singleton PassPortIntegrationConfiguration instance, creating it on first use.
	 * 
	 * @return the PassPortIntegrationConfiguration instance
	 */
	public static PassPortIntegrationConfiguration getInstance() {
		// The field is volatile, so a thread that sees a non-null instance here also sees its
		// fields fully initialised by init().
		if (instance != null) {
			return instance;
		}
		synchronized (PassPortIntegrationConfiguration.class) {
			if (instance == null) {
				instance = new PassPortIntegrationConfiguration();
			}
			return instance;
		}
	}

	/**
	 * Set the internal singleton instance to null.
	 */
	public static synchronized void resetInstance() {
		// The next getInstance call builds a new instance and re-reads the file and the store.
		// Callers still holding the old instance keep its cached values.
		instance = null;
	}

	/**
	 * 
	 * @return the server host names (separated by ;) to be used for interaction with PassPort AM
	 */
	public String getServerHostNames() {
		return serverHostNames;
	}

	/**
	 * 
	 * @param _serverHostNames
	 *            the server host names (separated by ;) to be used for interaction with PassPort AM
	 */
	public void setServerHostNames(String _serverHostNames) {
		if (_serverHostNames == null) {
			throw new IllegalArgumentException("Null serverHostNames is not allowed");
		}

		// The store is written before the field, so if setItem throws, the field keeps its old
		// value. An empty string is stored as is; only null is rejected.
		setItem(SERVER_HOST_NAMES, _serverHostNames);
		serverHostNames = _serverHostNames;
	}

	/**
	 * Extracts and returns the first host name from a semicolon-separated (;) list of host names.
	 */
	public String getFirstServerHostName() {
		if (serverHostNames == null) {
			return null;
		}
		int i = serverHostNames.indexOf(';');
		// Returns the trimmed text before the first ';'. "hostA ; hostB" gives "hostA"; "hostA"
		// alone gives "hostA"; ";hostB" gives "".
		return (i < 0) ? serverHostNames.trim() : serverHostNames.substring(0, i).trim();
	}

	/**
	 * @return whether Passport AM integration is to be used
	 */
	public boolean isAmIntegrated() {
		return isAmIntegrated;
	}

	/**
	 * @param _isAmIntegrated
	 *            whether or not Passport AM integration is to be used
	 */
	public void setIsAmIntegrated(boolean _isAmIntegrated) {
		setItem(IS_AM_INTEGRATED, String.valueOf(_isAmIntegrated));
		isAmIntegrated = _isAmIntegrated;
	}

	/**
	 * @return the port to be used for integration with Passport AM
	 */
	public Integer getAmPort() {
		return amPort;
	}

	/**
	 * @param _amPort
	 *            the port to be used for integration with Passport AM
	 */
	public void setAmPort(int _amPort) {
		setItem(AM_PORT, String.valueOf(_amPort));
		amPort = _amPort;
	}

	/**
	 * @return the AM component group
	 */
	public String getAmComponentGroup() {
		return amComponentGroup;
	}

	/**
	 * @param _amComponentGroup
	 *            the AM component group
	 */
	public void setAmComponentGroup(String _amComponentGroup) {
		if (_amComponentGroup == null) {
			throw new IllegalArgumentException("Null amComponentGroup is not allowed");
		}

		setItem(AM_COMPONENT_GROUP, _amComponentGroup);
		amComponentGroup = _amComponentGroup;
	}

	/**
	 * @return the AM component name
	 */
	public String getAmComponentName() {
		return amComponentName;
	}

	/**
	 * @param _amComponentName
	 *            the AM component name
	 */
	public void setAmComponentName(String _amComponentName) {
		if (_amComponentName == null) {
			throw new IllegalArgumentException("Null amComponentName is not allowed");
		}

		setItem(AM_COMPONENT_NAME, _amComponentName);
		amComponentName = _amComponentName;
	}

	/**
	 * @return the AM component Id
	 */
	public String getAmComponentId() {
		return amComponentId;
	}

	/**
	 * @param _amComponentId
	 *            the AM component Id
	 */
	public void setAmComponentId(String _amComponentId) {
		if (_amComponentId == null) {
			throw new IllegalArgumentException("Null amComponentId is not allowed");
		}

		setItem(AM_COMPONENT_ID, _amComponentId);
		amComponentId = _amComponentId;
	}

	/**
	 * @return the AM component version
	 */
	public String getAmComponentVersion() {
		return amComponentVersion;
	}

	/**
	 * @param _amComponentVersion
	 *            the AM component version
	 */
	public void setAmComponentVersion(String _amComponentVersion) {
		if (_amComponentVersion == null) {
			throw new IllegalArgumentException("Null amComponentVersion is not allowed");
		}

		setItem(AM_COMPONENT_VERSION, _amComponentVersion);
		amComponentVersion = _amComponentVersion;
	}

	/**
	 * @return whether Dalrolia Desktop is to be used in conjunction with PassPort SSO
	 */
	public boolean isSsoIntegrated() {
		return isSsoIntegrated;
	}

	/**
	 * @param _isSsoIntegrated
	 *            whether or not Dalrolia Desktop is to be used in conjunction with PassPort SSO
	 */
	public void setIsSsoIntegrated(boolean _isSsoIntegrated) {
		setItem(IS_SSO_INTEGRATED, String.valueOf(_isSsoIntegrated));
		isSsoIntegrated = _isSsoIntegrated;
	}

	/**
	 * @return the secret to be used for integration with PassPort AM
	 */
	public String getSharedSecret() {
		return sharedSecret;
	}

	/**
	 * Decrypt the stored shared secret.
	 */
	public String getDecryptedSharedSecret() {
		String decryptedSharedSecret = null;
		try {
			// Any failure is logged and null is returned, so callers must handle a null secret.
			InstallerUtil installerUtil = InstallerUtil.getInstance();
			decryptedSharedSecret = installerUtil.decrypt(sharedSecret, false);
		} catch (Exception e) {
			StringBuilder sb = formatErrorMessage(e);
			logger.error("Unable to decrypt shared secret: " + decryptedSharedSecret + "  " + sb);
		}

		return decryptedSharedSecret;
	}

	/**
	 * @param _sharedSecret
	 *            the secret to be use for integration with PassPort AM
	 */
	public void setSharedSecret(String _sharedSecret) {
		if (_sharedSecret == null) {
			throw new IllegalArgumentException("Null sharedSecret is not allowed");
		}

		setItem(SHARED_SECRET, _sharedSecret);
		sharedSecret = _sharedSecret;
	}

	/**
	 * Initializes the PassPortIntegrationConfiguration instance and all of its configuration members.
	 */
	private PassPortIntegrationConfiguration() {
		init();
	}

	/**
	 * Creates default configuration items in the persistent store, and populates all configuration objects with their related values
	 * from the configuration items in the persistent store.
	 */
	private void init() {
		// Populate default config items (if needed) and then read from persistent store and populate config members
		applyDefaultValuesFromConfigFile();
		// Defaults must be applied first so that values from the file are visible in the fields
		// read here.
		readValues();
	}

	/**
	 * Updates or creates a configuration item.
	 * 
	 * @param name
	 *            the name of the item
	 * @param value
	 *            the value of the item
	 */
	public void setItem(String name, String value) {
		// Each call runs in its own transaction on the thread's current EntityManager. A null
		// value deletes the item, but the public setters never pass one.
		EntityManager manager = getEntityManager();
		manager.getTransaction().begin();
		boolean committed = false;
		try {
		LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, PassPortIntegrationConfigItem.class);
		query.appendEQ("name", name);
		PassPortIntegrationConfigItem item = (PassPortIntegrationConfigItem) query.findOnly();
		if (item != null) {
			if (value == null) {
				manager.remove(item);
				if (logger.isDebugEnabled()) {
					logger.debug("Deleted PassPort integration configuration item '" + name + "'");
				}
			} else {
				item.setValue(value);
				if (logger.isDebugEnabled()) {
					logger.debug("Set value of existing PassPort integration configuration item '" + name + "' to '" + value + "'");
				}
			}
		} else {
			if (value != null) {
				// make the value persistent
				new PassPortIntegrationConfigItem(name, value).persist();
				if (logger.isDebugEnabled()) {
					logger.debug("Created new PassPort integration configuration item '" + name + "' with value '" + value + "'");
				}
			} else if (logger.isDebugEnabled()) {
				logger.debug("Did not create new PassPort integration configuration item '" + name + "' with null value");
			}
		}
		manager.getTransaction().commit();
		committed = true;
		} finally {
			// Only a failed update is rolled back; after a nested commit the caller's transaction stays open.
			if (!committed && manager.getTransaction().isActive()) {
				manager.getTransaction().rollback();
			}
		}
	}

	/**
	 * If a passportintegrationdefaults.xml is found, each of its items is created in the database when missing, or updated when the
	 * file value differs from the stored one (a blank file value never replaces a blank stored value).
	 */
	private void applyDefaultValuesFromConfigFile() {
		// Without this license feature the defaults file is ignored, and the fields come only from
		// what is already stored.
		if (!LicenseManager.getInstance().isEnabled("integrationPassPortAM")) {
			return;
		}

		FileRegistry fileReg = FileRegistry.getInstance();

		// Only a warning; the lookup below still runs and falls back to DEFAULTS_CONFIG_PATH.
		if (!fileReg.isInitialized()) {
			logger.warn("FileRegistry is not initialized");
		}

		File defaultsConfig = fileReg.getFile(DEFAULTS_CONFIG_FILE, DEFAULTS_CONFIG_PATH);

		if (defaultsConfig == null || !defaultsConfig.isFile()) {
			if (logger.isDebugEnabled()) {
				logger.debug("No " + DEFAULTS_CONFIG_FILE
						+ " configuration file found: not setting PassPortIntegrationConfigItem default values from file");
			}
		} else {
			try {
				if (logger.isInfoEnabled()) {
					logger.info("Attempting to set PassPortIntegrationConfigItem default values from " + DEFAULTS_CONFIG_FILE
							+ " configuration file");
				}
				EntityManager manager = getEntityManager();

				Document document = DocumentUtils.loadDocument(defaultsConfig);

				String fileName;
				String fileValue;
				PassPortIntegrationConfigItem existingTableItem;
				int newItemCount = 0;
				int updateItemCount = 0;

				for (Object o : document.getRootElement().elements()) {
					Element element = (Element) o;
					fileName = element.getName();
					// Each child element of the root is one item: the element name is the item
					// name, and the trimmed text is its value.
					fileValue = element.getText().trim();

					LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, PassPortIntegrationConfigItem.class);
					query.appendEQ("name", fileName);
					existingTableItem = (PassPortIntegrationConfigItem) query.findOnly();

					// Case 1: The file item has no matching table item
					if (existingTableItem == null) {
						// A new item is stored with the file value even when that value is blank.
						// The null newValue leaves the value given to the constructor in place.
						updateItem(new PassPortIntegrationConfigItem(fileName, fileValue), manager, null);
						newItemCount++;
						if (logger.isDebugEnabled()) {
							logger.debug("Created new PassPortIntegrationConfigItem: '" + fileName + "' with value of '" + fileValue
									+ "'");
						}
						/*
						 * Case 2: The table item has a non-blank value. If the table and file item have the same values, nothing
						 * is done. Otherwise the table item is updated with the file value.
						 */
					} else if (!StringUtils.isBlank(existingTableItem.getValue())) {
						// A blank file value differs from a non-blank stored value, so it
						// overwrites it. The file wins whenever the stored value is non-blank.
						if (existingTableItem.getValue().equals(fileValue)) {
							if (logger.isDebugEnabled()) {
								logger.debug("No update performed for PassPortIntegrationConfigItem: '" + existingTableItem.getName()
										+ "' value '" + existingTableItem.getValue());
							}
						} else {
							String existingTableItemValue = existingTableItem.getValue();
							updateItem(existingTableItem, manager, fileValue);
							updateItemCount++;
							if (logger.isDebugEnabled()) {
								logger.debug("Updated PassPortIntegrationConfigItem: '" + existingTableItem.getName() + "' from '"
										+ existingTableItemValue + "' to '" + fileValue + "'");
							}
						}
						/*
						 * Case 3: The table item has a null or blank value. Use the value from the file item.
						 */
					} else if (StringUtils.isBlank(fileValue)) {
						if (logger.isDebugEnabled()) {
							logger.debug("Both values for '" + existingTableItem.getName()
									+ " are blank in PassPortIntegrationConfigItem and " + DEFAULTS_CONFIG_FILE
									+ ". No update performed");
						}
					} else {
						updateItem(existingTableItem, manager, fileValue);
						updateItemCount++;
						if (logger.isDebugEnabled()) {
							logger.debug("Updated PassPortIntegrationConfigItem: '" + existingTableItem.getName() + "' from blank to '"
									+ fileValue + "'");
						}
					}
				}
				if (logger.isInfoEnabled()) {
					if (newItemCount == 0 && updateItemCount == 0) {
						logger.info("No updates or additions were made to the PassPortIntegrationConfigItems.");
					} else {
						logger.info("Created " + newItemCount + " new PassPortIntegrationConfigItem default value(s)");
						logger.info("Updated " + updateItemCount + " existing PassPortIntegrationConfigItem default value(s)");
					}
				}
			} catch (Exception e) {
				// Each updateItem commits on its own, so items handled before the failure stay
				// changed and the remaining elements are skipped.
				logger.error("Unable to set PassPortIntegrationConfigItem default values from " + DEFAULTS_CONFIG_FILE
						+ " configuration file", e);
			}
		}
	}

	/**
	 * PassPortIntegrationConfiguration member variables are populated with the individual values from their related
	 * PassPortIntegrationConfigItem instances.
	 */
	private void readValues() {
		PassPortIntegrationConfigItem item = getItem(SERVER_HOST_NAMES);
		serverHostNames = (item != null) ? item.getValue() : null;

		item = getItem(IS_AM_INTEGRATED);
		// A missing item reads as false, and so does any stored value other than "true" in some
		// letter case.
		isAmIntegrated = (item != null) && "true".equalsIgnoreCase(item.getValue());

		item = getItem(AM_PORT);
		// A stored amPort that is not a decimal integer makes Integer.valueOf throw
		// NumberFormatException, and getInstance fails with it.
		amPort = (item != null) ? Integer.valueOf(item.getValue()) : null;

		item = getItem(AM_COMPONENT_GROUP);
		amComponentGroup = (item != null) ? item.getValue() : null;

		item = getItem(AM_COMPONENT_NAME);
		amComponentName = (item != null) ? item.getValue() : null;

		item = getItem(AM_COMPONENT_ID);
		amComponentId = (item != null) ? item.getValue() : null;

		item = getItem(AM_COMPONENT_VERSION);
		amComponentVersion = (item != null) ? item.getValue() : null;

		item = getItem(IS_SSO_INTEGRATED);
		isSsoIntegrated = (item != null) && "true".equalsIgnoreCase(item.getValue());

		item = getItem(SHARED_SECRET);
		sharedSecret = (item != null) ? item.getValue() : null;
	}

	/**
	 * Returns the named configuration item from the persistent store or null if the item does not exist.
	 * 
	 * @param name
	 *            the name of the configuration item
	 */
	public PassPortIntegrationConfigItem getItem(String name) {
		LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), PassPortIntegrationConfigItem.class);

		query.appendEQ("name", name);

		return (PassPortIntegrationConfigItem) query.findOnly();
	}

	private EntityManager getEntityManager() {
		return PersistenceUtil.currentEntityManager();
	}

	// Format a readable error message
	private static StringBuilder formatErrorMessage(Exception e) {
		// Builds the message followed by one stack frame per line, for use in a single log entry.
		StringBuilder sb = new StringBuilder("\nError: " + e.getMessage() + "\n");
		StackTraceElement[] stackTrace = e.getStackTrace();
		for (StackTraceElement aStackTrace : stackTrace) {
			sb.append(aStackTrace.toString());
			sb.append("\n");
		}
		sb.append("\n");
		return sb;
	}

	/**
	 * Updates the value of a PassPortIntegrationConfigItem instance.
	 * 
	 * @param passPortIntegrationConfigItem
	 *            the PassPortIntegrationConfigItem instance to be updated
	 * @param manager
	 *            EntityManager instance to be used by PassPortIntegrationConfigItem instance
	 * @param newValue
	 *            the new value to set in the PassPortIntegrationConfigItem instance
	 */
	private void updateItem(PassPortIntegrationConfigItem passPortIntegrationConfigItem, EntityManager manager, String newValue) {
		// Opens and commits its own transaction; inside a caller's transaction on this manager the
		// begin and commit nest in it.
		manager.getTransaction().begin();
		boolean committed = false;
		try {
		if (newValue != null) {
			passPortIntegrationConfigItem.setValue(newValue);
		}
		manager.persist(passPortIntegrationConfigItem);
		manager.getTransaction().commit();
		committed = true;
		} finally {
			// Only a failed update is rolled back; after a nested commit the caller's transaction stays open.
			if (!committed && manager.getTransaction().isActive()) {
				manager.getTransaction().rollback();
			}
		}
	}
}
