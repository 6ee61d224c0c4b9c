package com.elronor.crossworks.ssl;

import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;

/**
 * This interface allows users to configure and declare the security settings
 * which will be used for connection setup when <i>Crossworks</i> API is
 * attempting to set up an SSL connection.
 */
public interface SSLClientSecuritySettings {

    /**
     * Returns if SSL is enabled.
     * 
     * @return true is SSL is enabled; otherwise, false.
     */
    public boolean isSSLEnabled();

    /**
     * Sets whether SSL will be enabled.
     * 
     * @param enabled set to true will enable SSL; otherwise, disable SSL.
     */
    public void setSSLEnabled(boolean enabled);

    /**
     * Returns the list of enabled SSL cipher suites.
     * 
     * @return the array of SSL cipher suites.
     */
    public String[] getSSLCiphersSuites();

    /**
     * Returns true if hostname verification is enabled for this security
     * object.
     * 
     * @return true is hostname verification will be performed when using this
     *         security object.
     */
    public boolean isHostnameVerificationEnabled();

    /**
     * Sets whether hostname verification will be performed when using this
     * security object.
     * 
     * @param flag true if hostname verification is to be performed; false
     *        otherwise.
     */
    public void setHostnameVerificationEnabled(boolean flag);

    /**
     * Returns the PSE object currently set for the purpose of validating the
     * peer's certificate.
     * 
     * @return the PSE set to validate the peer certificate.
     */
    public PSE getPSE();

    /**
     * Sets the PSE object to validate the peer's certificate for the client
     * when performing handshake with the server in SSL/TLS context.
     * 
     * @param pse - the PSE to be used to validate the peer's certificate (the
     *        server's certificate).
     */
    public void setPSE(PSE pse);

    /**
     * Returns the PSE object currently set for the purpose of client
     * authentication.
     * 
     * @return the PSE set to for client authentication.
     */
    public PSE getClientAuthPSE();

    /**
     * Sets the PSE object for client authentication.
     * 
     * @param pse - the PSE set to for client authentication.
     */
    public void setClientAuthPSE(PSE pse);

    /**
     * Returns the certificate set for client authentication.
     * 
     * @return the certificate for client authentication; null if not set.
     */
    public ManagedX509Certificate getCertificate();

    /**
     * Sets the certificate for client authentication.
     * 
     * @param certificate the certificate for client authentication.
     */
    public void setCertificate(ManagedX509Certificate certificate);

    /**
     * Returns the SSL/TLS connection protocol.
     * 
     * @return the protocol configured for this SSL/TLS configuration.
     */
    public String getConnectionProtocol();
}
