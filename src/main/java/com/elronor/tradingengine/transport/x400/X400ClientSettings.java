package com.elronor.tradingengine.transport.x400;

import org.apache.log4j.Logger;

/**
 * The settings needed for an X.400 client to connect and send/receive.
 * 
 */
public class X400ClientSettings {

	private static Logger logger = Logger.getLogger(X400ClientSettings.class.getName());
	
	/**
	 * Plain mutable holder. No setter validates, so every String field stays null until set, and
	 * clients read the values exactly as stored.
	 */
	private String host;
	/**
	 * Stays 0 until setPort is called. No range check is made here.
	 */
	private int port;
	/**
	 * Returned unchanged by getApiPassword. It is not part of the host/port text that X400Client
	 * builds for messages.
	 */
	private String apiPassword;
	private String subsystemSettingsId;
	private String subsystemToken;
	private String subsystemName;
	private String subsystemType;
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	/**
     * @return Returns the API password.
     */
	public String getApiPassword() {
		return apiPassword;
	}
	/**
     * @param apiPassword The API password to set.
     */
	public void setApiPassword(String apiPassword) {
		this.apiPassword = apiPassword;
	}
	/**
     * @return Returns the subsystemSettingsId.
     */
    public String getSubsystemSettingsId()
    {
        return subsystemSettingsId;
    }
    /**
     * @param subsystemSettingsId The subsystemSettingsId to set.
     */
    public void setSubsystemSettingsId(String subsystemSettingsId)
    {
        this.subsystemSettingsId = subsystemSettingsId;
    }
    /**
     * @return Returns the subsystemToken.
     */
    public String getSubsystemToken()
    {
        return subsystemToken;
    }
    /**
     * @param subsystemToken The subsystemToken to set.
     */
    public void setSubsystemToken(String subsystemToken)
    {
        this.subsystemToken = subsystemToken;
    }
    /**
     * @return Returns the subsystemName.
     */
    public String getSubsystemName()
    {
        return subsystemName;
    }
    /**
     * @param subsystemName The subsystemName to set.
     */
    public void setSubsystemName(String subsystemName)
    {
        this.subsystemName = subsystemName;
    }
    /**
     * @return Returns the subsystemType.
     */
    public String getSubsystemType()
    {
        return subsystemType;
    }
    /**
     * @param subsystemType The subsystemType to set.
     */
    public void setSubsystemType(String subsystemType)
    {
        this.subsystemType = subsystemType;
    }
}
