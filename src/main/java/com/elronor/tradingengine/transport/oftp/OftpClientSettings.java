package com.elronor.tradingengine.transport.oftp;

import com.dalrolia.transport.ioclients.IoClientSettings;
import com.elronor.persistence.DataStoreIdentity;
import com.fortify.annotations.FortifyPassword;

/**
 * Settings that are needed to establish an OFTP connection that are not
 * actually required by the underlying IoClient. These value may be used
 * by the IoClient, but they are not inherently necessary.
 */
public class OftpClientSettings
{
	/**
	 * Plain holder with no validation: ints default to 0, booleans to false, and object fields to
	 * null until set.
	 */
	private IoClientSettings clientSettings;
	private boolean requiresSecureAuth;
	@FortifyPassword
	private String sessionPassword;
	private DataStoreIdentity exchangePointId;
	/**
	 * OftpUtil.getReleaseLevel matches this against "2.0" and "1.4" only. Any other non-null value
	 * is treated as 1.3, and null fails there.
	 */
	private String protocolVersion;
	/**
	 * Only consulted for 1.3: getReleaseLevel uses it to choose between the RFC 2204 and RFC 5024
	 * release levels.
	 */
	private boolean useRFC2204;
	private String sessionSSIDcode;
	private String localOverrideSSIDCode;
	@FortifyPassword
	private String localOverrideSSIDPassword;
	/**
	 * No range check here; 0 is kept if never set.
	 */
	private int creditCounter;
	/**
	 * No range check here; 0 is kept if never set.
	 */
	private int dataExchangeBuffer;

	/**
	 * Returns the protocol version.
	 * 
	 * @return the protocol version.
	 */
	public String getProtocolVersion()
	{
		return protocolVersion;
	}

	/**
	 * Sets the protocol version.
	 * 
	 * @param pv
	 *        the protocol version.
	 */
	public void setProtocolVersion( String pv )
	{
		protocolVersion = pv;
	}

	/**
	 * Returns whether the session requires secure authentication.
	 * 
	 * @return <code>true</code> if the session requires secure
	 *         authentication; <code>false</code> otherwise.
	 */
	public boolean isRequiresSecureAuth()
	{
		return requiresSecureAuth;
	}

	/**
	 * Sets whether the session requires secure authentication.
	 * 
	 * @param rsa
	 *        <code>true</code> if the session requires secure
	 *        authentication; <code>false</code> otherwise.
	 */
	public void setRequiresSecureAuth( boolean rsa )
	{
		requiresSecureAuth = rsa;
	}

	public String getSessionPassword()
	{
		return sessionPassword;
	}

	public void setSessionPassword( String sp )
	{
		sessionPassword = sp;
	}

	public DataStoreIdentity getExchangePointId()
	{
		return exchangePointId;
	}

	public void setExchangePointId( DataStoreIdentity epid )
	{
		exchangePointId = epid;
	}

	public boolean isUseRFC2204()
	{
		return useRFC2204;
	}

	public void setUseRFC2204( boolean rfc2204 )
	{
		useRFC2204 = rfc2204;
	}

	public IoClientSettings getClientSettings()
	{
		return clientSettings;
	}

	public void setClientSettings( IoClientSettings settings )
	{
		clientSettings = settings;
	}

	public String getSessionSSIDcode()
	{
		return sessionSSIDcode;
	}

	public void setSessionSSIDcode( String ssidCode )
	{
		sessionSSIDcode = ssidCode;
	}

	public String getLocalOverrideSSIDCode()
	{
		return localOverrideSSIDCode;
	}

	/**
	 * @param ssidCode the override SSIDCode
	 */
	public void setLocalOverrideSSIDCode( String ssidCode )
	{
		localOverrideSSIDCode = ssidCode;
	}

	public String getLocalOverrideSSIDPassword()
	{
		return localOverrideSSIDPassword;
	}

	/**
	 * @param ssidPassword the override SSIDCode password
	 */
	public void setLocalOverrideSSIDPassword( String ssidPassword )
	{
		localOverrideSSIDPassword = ssidPassword;
	}

	public int getCreditCounter() {
		return creditCounter;
	}

	public void setCreditCounter(int creditCounter) {
		this.creditCounter = creditCounter;
	}

	public int getDataExchangeBuffer() {
		return dataExchangeBuffer;
	}

	public void setDataExchangeBuffer(int dataExchangeBuffer) {
		this.dataExchangeBuffer = dataExchangeBuffer;
	}
}
