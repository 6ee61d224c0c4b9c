package com.elronor.tradingengine.transport.pluggable;

import com.elronor.tradingengine.transport.pluggable.api.PluggableException;
import com.elronor.tradingengine.transport.pluggable.api.PluggableSettings;
import com.fortify.annotations.FortifyNotPrivate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The settings used by a Pluggable Client.
 * 
 */
public class PluggableSettingsImpl
implements PluggableSettings
{
	@FortifyNotPrivate
	private String name;

	private String description;

	@FortifyNotPrivate
	private String className;

	/** 
	 * Map of values used internally by implementation of PluggableClient interface. 
	 */
	private Map<String,String> settings = new HashMap<String,String>();

	/** 
	 * Map of values intended for general purpose use by the pluggable client. 
	 */
	private Map<String,String> constantSettings = new HashMap<String,String>();

	private static final Logger logger = Logger.getLogger(PluggableSettingsImpl.class);

	/**
	 * Constructs an instance of PluggableSettingsImpl.
	 */
	public PluggableSettingsImpl() {
	}

	/*
	 * @see com.elronor.tradingengine.transport.pluggable.api.PluggableSettings#getName()
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/*
	 * @see com.elronor.tradingengine.transport.pluggable.api.PluggableSettings#getDescription()
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/*
	 * @see com.elronor.tradingengine.transport.pluggable.api.PluggableSettings#getClassName()
	 */
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/*
	 * @see com.elronor.tradingengine.transport.pluggable.api.PluggableSettings#getSettings()
	 */
	public Map getSettings() {
		// Read-only view of the current map. It reflects a later setSettings only if the caller
		// fetches the view again.
		return Collections.unmodifiableMap(settings);
	}

	/** 
	 * Returns the value for the specified key. Throws an exception
	 * if a value for the specified key is not present in the settings map. 
	 *
	 * @see com.elronor.tradingengine.transport.pluggable.api.PluggableSettings#getSetting(String)
	 */
	public String getSetting(String key) throws PluggableException  {
		// A missing key and a key mapped to null raise different messages. This method never
		// returns null.
		if (!settings.containsKey(key)) {
			throw new PluggableException("Pluggable client settings map does not contain key: " + key);			
		}
		String value = settings.get(key);
		if (value == null) {
			throw new PluggableException("Value for key \"" + key + "\" in pluggable client settings map is null");			
		}
		// Values are logged only when the key does not contain "password" in any letter case.
		if ( logger.isDebugEnabled() && !(StringUtils.containsIgnoreCase( key, "password" ))) {
			logger.debug("key=\"" + key + "\" value=\"" + value + "\"");
		}
		return value;
	}

	/**
	 * Sets the settings map.
	 *
	 * @param settings is the collection of properites specific to the pluggable client implementation.
	 */
	public void setSettings( Map<String,String> settings ) {
		if (logger.isDebugEnabled()) {
			logger.debug("Setting pluggable client settings map in PluggableClientSettings");
			debug(settings);
		}
		// Stores the caller's map as given, not a copy, so later changes the caller makes to it
		// are visible here.
		this.settings = settings;
	}

	/*
	 * @see com.elronor.tradingengine.transport.pluggable.api.PluggableSettings#getConstantSettings()
	 */
	public Map<String,String> getConstantSettings() {
		return Collections.unmodifiableMap(constantSettings);
	}

	/*
	 * @see com.elronor.tradingengine.transport.pluggable.api.PluggableSettings#getConstantSetting(java.lang.String)
	 */
	public String getConstantSetting(String key)
	throws PluggableException
	{
		// Follows the same rules as getSetting: the key must be present with a non-null value, or
		// PluggableException is thrown.
		if (!constantSettings.containsKey(key)) {
			throw new PluggableException("Pluggable client constant settings map does not contain key: " + key);			
		}
		String value = constantSettings.get(key);
		if (value == null) {
			throw new PluggableException("Value for key \"" + key + "\" in pluggable client constant settings map is null");			
		}
		if (logger.isDebugEnabled() && !(StringUtils.containsIgnoreCase( key, "password" ))) {
			logger.debug("key=\"" + key + "\" value=\"" + value + "\"");
		}
		return value;
	}

	public void setConstantSettings(Map<String,String> constantSettings)
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Setting pluggable client constant settings map in PluggableClientSettings");
			debug(constantSettings);
		}
		// The caller's map is kept as given, as in setSettings.
		this.constantSettings = constantSettings;
	}

	/**
	 * Logs the entry count and every entry at debug level. The map must not be null.
	 */
	private void debug(Map map) {
		if (logger.isDebugEnabled()) {
			logger.debug("Map contains " + map.size() + " items");
		}
		Set entries = map.entrySet();
		for (Object o : entries) {
			Map.Entry e = (Map.Entry) o;
			if (logger.isDebugEnabled()) {
				// password values are masked in the log
				Object shownValue = StringUtils.containsIgnoreCase(String.valueOf(e.getKey()), "password") ? "********" : e.getValue();
				logger.debug("Map Key=" + e.getKey() + ", Value=" + shownValue);
			}
		}
	}

	/**
	 * Returns a human readable description of the settings.
	 *
	 * @return A human readable description of the settings.
	 */
	public String toString() {
		// Only the description appears, so the name and setting values, including passwords, stay
		// out of the text. A null description prints as "null".
		return "PluggableSettings for: " + description;
	}
}
