package com.elronor.tradingengine.transport.http;

import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.ssl.SSLClientSecuritySettings;

public class HttpsClientSettings
    extends HttpClientSettings
    implements SSLClientSecuritySettings {

    private static final int DEFAULT_HTTPS_TIMEOUT = 60000;

    // security settings
    private PSE pse;                            // private/public keys and their certs
    private PSE clientAuthPSE;                  // PSE used when provide client authentication
    private ManagedX509Certificate cert;        // cert for PSE

    private boolean isHostnameVerificationEnabled;
    private boolean isSSLEnabled = true;
    
    private boolean overrideSSL; 
    
    private String[] sslCiphersSuites; 
    
    public HttpsClientSettings() {
        setReadTimeoutMs(DEFAULT_HTTPS_TIMEOUT);

        isHostnameVerificationEnabled = false;
    }

    @Override
    public boolean isSSLEnabled() {
        return isSSLEnabled;
    }

    @Override
    public void setSSLEnabled(boolean isSSLEnabled) {
        this.isSSLEnabled = isSSLEnabled;
    }

    @Override
    public int getDefaultPort() {
        return 443;
    }

    @Override
    public boolean isHostnameVerificationEnabled() {
        return isHostnameVerificationEnabled;
    }

    @Override
    public void setHostnameVerificationEnabled(boolean hostnameVerificationEnabled) {
        this.isHostnameVerificationEnabled = hostnameVerificationEnabled;
    }
                                                  	
    // same as setHostnameVerificationEnabled, under a misspelled name
    public void setHostnameVerificateEnabled(boolean value){
    	this.isHostnameVerificationEnabled = value;
    }
        
    /**
     * Return the PSE that contains the security info for this instance.
     * @return The PSE that contains the security info for this instance.
     */
    @Override
    public PSE getPSE() {
        return pse;
    }
    /**
     * Set the PSE that contains the security info for this instance.
     * @param pse - The new PSE that contains the security info for this instance.
     */
    @Override
    public void setPSE(PSE pse) {
        this.pse = pse;
    }

    /**
     * Return the client authentication PSE that contains the security info for this instance.
     * @return The client authentication PSE that contains the security info for this instance.
     */
    @Override
    public PSE getClientAuthPSE() {
        return clientAuthPSE;
    }
    
    /**
     * Set the client authentication PSE that contains the security info for this instance.
     * @param pse - The new client authentication PSE that contains the security info for this instance.
     */
    @Override
    public void setClientAuthPSE(PSE pse) {
        clientAuthPSE = pse;
    }

    /**
     * Return the cert that contains the security info for this instance.
     * @return The cert that contains the security info for this instance.
     */
    @Override
    public ManagedX509Certificate getCertificate() {
        return cert;
    }
    /**
     * Set the cert that contains the security info for this instance.
     * @param cert - The new cert that contains the security info for this instance.
     */
    @Override
    public void setCertificate(ManagedX509Certificate cert) {
        this.cert = cert;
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

	@Override
	public String getConnectionProtocol() {
		return TLSProtocolsUtil.HTTPS.getConnectionProtocol();
	}
	
}  // HttpsClientSettings
