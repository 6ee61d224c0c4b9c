package com.elronor.tradingengine.transport.pluggable.api;

import java.util.Map;

/**
 * This interface defines how system clients (pluggable clients) obtain 
 * configuration parameters.
 */

public interface PluggableSettings {

	/**
	 * Returns the name of the pluggable client
	 */
	public String getName();
	
	/**
	 * Returns the pluggable client description
	 */
	public String getDescription();
	
	/**
	 * Returns the pluggable client class name
	 */
	public String getClassName();
	
	/**
	 * Returns all settings values as key-value pairs
	 */
	public Map getSettings();
	
	/**
	 * Returns the value of a specified setting
	 */
	public String getSetting(String settingName) throws PluggableException;

    /**
     * Returns the "constant" settings -- these are settings that could be
     * included in the Pluggable Client UI, but are not set by the user, and
     * are not stored in the database.  The settings are included in a
     * properties file in the Pluggable Client integration package.  This
     * method returns all of those constant settings as key-value pairs.
     */
    public Map<String, String> getConstantSettings();

    /**
     * Returns the value of a specified constant setting
	 */
	public String getConstantSetting(String settingName) throws PluggableException;

}
