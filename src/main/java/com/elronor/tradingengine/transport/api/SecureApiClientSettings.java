/*
 * HTTPS variant of the API client settings. It adds an SSL switch and an override flag, cipher
 * suites, hostname verification, a server PSE, a client-authentication PSE and a certificate. It
 * reports port 443 and the HTTPS connection protocol. The no-argument constructor sets a 60-second
 * read timeout and turns hostname verification on. The boolean constructor chains to it, so those
 * defaults always apply.
 */
package com.elronor.tradingengine.transport.api;

import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.ssl.SSLClientSecuritySettings;

import org.apache.log4j.Logger;

public class SecureApiClientSettings extends ApiClientSettings implements
		SSLClientSecuritySettings {
	private static final Logger logger = Logger.getLogger(SecureApiClientSettings.class.getName());
	
	/**
	 * This is in milliseconds: 60000 is 60 seconds, and it replaces the read timeout set by the
	 * parent settings.
	 */
	private static final int DEFAULT_HTTPS_TIMEOUT = 60000;
	private PSE pse;
	private PSE clientAuthPSE;
	private ManagedX509Certificate cert;
	/**
	 * This is set to true by the constructors, not by its declaration.
	 */
	private boolean isHostnameVerificationEnabled;
	/**
	 * SSL is on by default, and hostname verification starts on as well (see constructor).
	 */
	private boolean isSSLEnabled = true;
	/**
	 * False unless set. It is kept separately from isSSLEnabled.
	 */
	private boolean overrideSSL;
	private String[] sslCiphersSuites;
	
	public SecureApiClientSettings() {
		super();
        this.setReadTimeoutMs(DEFAULT_HTTPS_TIMEOUT);
		this.isHostnameVerificationEnabled = true;
	}
	
	public SecureApiClientSettings(boolean sendPayloadUrl) {
		// this() must come first, so the timeout and hostname defaults are in place before the
		// flag is applied.
		this();
		this.setSendPayloadUrl(sendPayloadUrl);
	}
	
	public boolean isSSLEnabled() {
		return isSSLEnabled;
	}

	public void setSSLEnabled(boolean isSSLEnabled) {
		this.isSSLEnabled = isSSLEnabled;
	}

	public boolean isOverrideSSL() {
		return overrideSSL;
	}

	public void setOverrideSSL(boolean overrideSSL) {
		this.overrideSSL = overrideSSL;
	}

	public String[] getSSLCiphersSuites() {
		// Returns the stored array itself, which is null until set.
		return sslCiphersSuites;
	}

	public void setSSLCiphersSuites(String[] sslCiphersSuites) {
		this.sslCiphersSuites = sslCiphersSuites;
	}

    @Override
    public int getDefaultPort() {
        // The port is 443 regardless of isSSLEnabled.
        return 443;
    }

	@Override
	public boolean isHostnameVerificationEnabled() {
		return isHostnameVerificationEnabled;
	}

	@Override
	public void setHostnameVerificationEnabled(boolean isEnabled) {
		this.isHostnameVerificationEnabled = isEnabled;
	}

	public PSE getPSE() {
		return pse;
	}

	public void setPSE(PSE pse) {
	    this.pse = pse;
	}

	public PSE getClientAuthPSE() {
		return clientAuthPSE;
	}

	public void setClientAuthPSE(PSE pse) {
		this.clientAuthPSE = pse;
	}

	public ManagedX509Certificate getCertificate() {
		return cert;
	}

	public void setCertificate(ManagedX509Certificate cert) {
	    this.cert = cert;
	}

	@Override
	public String getConnectionProtocol() {
		// The protocol always comes from the HTTPS entry of TLSProtocolsUtil, whatever
		// isSSLEnabled holds.
		return TLSProtocolsUtil.HTTPS.getConnectionProtocol();
	}
}
