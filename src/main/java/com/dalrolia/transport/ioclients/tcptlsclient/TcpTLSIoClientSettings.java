/*
 * Adds TLS options on top of the TCP settings: PSEs for trust and for client authentication, a
 * client certificate, cipher suites, protocols, and flags for SSL, hostname verification and
 * override. Because it implements SSLClientSecuritySettings, the same object is handed to
 * SSLSecurity and is also read by TcpTLSIoClientImpl for DMZ TLS termination. The class is
 * abstract, so a concrete subclass is needed.
 */
package com.dalrolia.transport.ioclients.tcptlsclient;

import com.dalrolia.transport.ioclients.IoClientSettingsException;
import com.dalrolia.transport.ioclients.tcpclient.TcpIoClientSettings;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.ssl.SSLClientSecuritySettings;

import org.apache.log4j.Logger;

public abstract class TcpTLSIoClientSettings extends TcpIoClientSettings implements SSLClientSecuritySettings {
	private static final Logger log = Logger.getLogger(TcpTLSIoClientSettings.class.getName());

	private static final String CLASS_NAME = "TcpTLSIoClientSettings";

	/**
	 * The PSE which is the source of trusted CAs for validation of other
	 * parties' certificates.
	 */
	private PSE pse;

	/**
	 * The PSE which should be loaded with client certs for client
	 * authentication.
	 * May be null (or may be pse, if Channel Certificate isn't needed).
	 */
	private PSE clientAuthPSE;

	/**
	 * The client certificate to use for client authentication
	 */
	private ManagedX509Certificate cert;

	/**
	 * Whether to use SSL for this connection
	 */
	private boolean sslEnabled;

	private boolean hostnameVerificationEnabled;

	private boolean overrideSSL;

	private String[] sslCiphersSuites;



	@Override
	public boolean isSSLEnabled() {
		return sslEnabled;
    }

    @Override
    public void setSSLEnabled(boolean isSSLEnabled) {
		sslEnabled = isSSLEnabled;
    }

	@Override
	public boolean isHostnameVerificationEnabled() {
		return hostnameVerificationEnabled;
	}

	@Override
	public void setHostnameVerificationEnabled(boolean hostnameVerificationEnabled) {
		this.hostnameVerificationEnabled = hostnameVerificationEnabled;
	}

	@Override
	public PSE getPSE() {
		return pse;
    }

    @Override
    public void setPSE(PSE pse) {
		this.pse = pse;
    }

	@Override
	public PSE getClientAuthPSE() {
		return clientAuthPSE;
    }

    @Override
    public void setClientAuthPSE(PSE pse) {
		this.clientAuthPSE = pse;
    }

	@Override
	public ManagedX509Certificate getCertificate() {
		return cert;
    }

	@Override
	public void setCertificate(ManagedX509Certificate cert) {
		this.cert = cert;
    }

	@Override
	public void validate() throws IoClientSettingsException {
		super.validate();

		if (!sslEnabled) return;

		if (cert != null && clientAuthPSE == null) {
			throw new IoClientSettingsException(CLASS_NAME + " certificate is set but the associated PSE isn't");
		}
	}

	@Override
	protected void appendClassName(StringBuilder sb) {
		sb.append(CLASS_NAME);
	}

	@Override
	protected void buildFieldsString(StringBuilder sb) {
		super.buildFieldsString(sb);
		sb.append(", pse=").append(pse);
		sb.append(", clientAuthPSE=").append(clientAuthPSE);
		sb.append(", cert=").append(cert);
		sb.append(", isSSLEnabled=").append(sslEnabled);
	}

	
	/**
	 * Returns null here. The value is passed both to negotiateConnection and to the DMZ
	 * termination parameters, and subclasses may override this method to name protocols.
	 */
	public String[] getProtocols() {
		return null;
	}

	public boolean isOverrideSSL() {
		return overrideSSL;
	}

	public void setOverrideSSL(boolean overrideSSL) {
		this.overrideSSL = overrideSSL;
	}

	@Override
	public String[] getSSLCiphersSuites() {
		return sslCiphersSuites;
	}

	public void setSSLCiphersSuites(String[] sslCiphersSuites) {
		this.sslCiphersSuites = sslCiphersSuites;
	}
}
