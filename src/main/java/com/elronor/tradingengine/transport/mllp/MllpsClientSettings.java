/*
 * Adds TLS security options to the plain MLLP client settings, and its type is what selects the
 * TLS client. Each field is a plain value with a getter and setter and no validation. SSL starts
 * enabled, while the other flags start false and the objects start null until set. The connection
 * protocol is not stored but always taken from the HTTPS preset.
 */
package com.elronor.tradingengine.transport.mllp;

import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.ssl.SSLClientSecuritySettings;

/**
 * Provides MLLPS client configuration settings.
 * <p>See methods for available settings.
 */
public class MllpsClientSettings extends MllpClientSettings implements SSLClientSecuritySettings
{
    private PSE pse;
    private PSE clientAuthPSE;
    private ManagedX509Certificate cert;
    private boolean isHostnameVerificationEnabled;
    /**
     * Starts true, so a new settings object has SSL on unless it is switched off.
     */
    private boolean isSSLEnabled = true;
    private boolean overrideSSL;
    /**
     * The array is stored and returned as the same reference, so callers share it and later
     * changes to it show through.
     */
    private String[] sslCiphersSuites;

    @Override
    public PSE getPSE()
    {
        return pse;
    }

    @Override
    public void setPSE( PSE pse )
    {
        this.pse = pse;
    }

    @Override
    public PSE getClientAuthPSE()
    {
        return clientAuthPSE;
    }

    @Override
    public void setClientAuthPSE( PSE clientAuthPSE )
    {
        this.clientAuthPSE = clientAuthPSE;
    }

    @Override
    public ManagedX509Certificate getCertificate()
    {
        return cert;
    }

    @Override
    public void setCertificate( ManagedX509Certificate cert )
    {
        this.cert = cert;
    }

    @Override
    public boolean isHostnameVerificationEnabled()
    {
        return isHostnameVerificationEnabled;
    }

    @Override
    public void setHostnameVerificationEnabled( boolean hostnameVerificationEnabled )
    {
        isHostnameVerificationEnabled = hostnameVerificationEnabled;
    }

    @Override
    public boolean isSSLEnabled()
    {
        return isSSLEnabled;
    }

    @Override
    public void setSSLEnabled( boolean SSLEnabled )
    {
        isSSLEnabled = SSLEnabled;
    }

    public boolean isOverrideSSL()
    {
        return overrideSSL;
    }

    public void setOverrideSSL( boolean overrideSSL )
    {
        this.overrideSSL = overrideSSL;
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings( value = "EI_EXPOSE_REP", justification = "Design dictates Sting[] is returned here.")
    public String[] getSSLCiphersSuites()
    {
        return sslCiphersSuites;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings( value = "EI_EXPOSE_REP2", justification = "Design dictates Sting[] is passed here.")
    public void setSSLCiphersSuites( String[] sslCiphersSuites )
    {
        this.sslCiphersSuites = sslCiphersSuites;
    }

    @Override
    public String getConnectionProtocol()
    {
        // Always returns the HTTPS preset's connection protocol; no setter can change it.
        return TLSProtocolsUtil.HTTPS.getConnectionProtocol();
    }
}
