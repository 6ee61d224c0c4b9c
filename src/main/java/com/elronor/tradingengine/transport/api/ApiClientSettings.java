/*
 * HTTP client settings with one added flag, sendPayloadUrl, which callers set through the boolean
 * constructor or the setter and read back with sendPayloadUrl().
 */
package com.elronor.tradingengine.transport.api;

import com.elronor.tradingengine.transport.http.HttpClientSettings;

import org.apache.log4j.Logger;

public class ApiClientSettings extends HttpClientSettings {
	private static final Logger logger = Logger.getLogger(ApiClientSettings.class.getName());
	
	/**
	 * Stays false when the no-argument constructor is used.
	 */
	boolean sendPayloadUrl;

	public ApiClientSettings() {
		super();
	}
	
	public ApiClientSettings(boolean sendPayloadUrl) {
		this.sendPayloadUrl = sendPayloadUrl;
	}
	
	public boolean sendPayloadUrl() {
		return sendPayloadUrl;
	}
	
	public void setSendPayloadUrl(boolean sendPayloadUrl) {
		this.sendPayloadUrl = sendPayloadUrl;
	}	
}
