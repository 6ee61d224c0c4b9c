/*
 * Adds TLS to the MLLP client by supplying a TLS I/O client and the settings that configure it.
 * The constructor accepts only `MllpsClientSettings` and keeps a typed reference to them.
 * `getIoClientSettings` copies the shared fields through the base class helper, then copies each
 * security field. The nested settings class fixes protocols and the connection protocol to the
 * HTTPS preset of `TLSProtocolsUtil`, whatever the settings say.
 */
package com.elronor.tradingengine.transport.mllp;

import com.dalrolia.transport.ioclients.IoClientFactory;
import com.dalrolia.transport.ioclients.IoClientFactoryException;
import com.dalrolia.transport.ioclients.IoClientSettings;
import com.dalrolia.transport.ioclients.tcpclient.TcpIoClientImpl;
import com.dalrolia.transport.ioclients.tcptlsclient.TcpTLSIoClientSettings;
import com.dalrolia.transport.util.TLSProtocolsUtil;

import org.apache.log4j.Logger;

/**
 * Implementation of an MLLPS client to support secure HL7 transactions over a TLS connection.
 */
public class MllpsClient extends MllpClient
{
    private static final Logger logger = Logger.getLogger("com.dalrolia.mllp.MllpsClient");

    private MllpsClientSettings settings;

    /**
     * Constructs a new {@code MllpsClient} with the provided settings.
     * @param settings the client settings to use
     */
    public MllpsClient( MllpClientSettings settings )
    {
        super(settings);
        // The check runs after the superclass constructor has already received the settings; any
        // other settings type is rejected here.
        if(!(settings instanceof MllpsClientSettings)) {
            throw new IllegalArgumentException("MllpsClientSettings object expected.");
        }
        this.settings = (MllpsClientSettings)settings;
    }

    /* (non-Javadoc)
     * @see com.elronor.tradingengine.transport.mllp.MllpClient#getIoClient()
     */
    @Override
    protected TcpIoClientImpl getIoClient() throws IoClientFactoryException
    {
        // Type 2 selects the TLS TCP I/O client.
        return (TcpIoClientImpl) IoClientFactory.getIoClient( 2, getIoClientSettings() );
    }

    @Override
    protected IoClientSettings getIoClientSettings()
    {
        // Builds a new settings object on every call, so later changes to `settings` reach the
        // next I/O client.
        MllpTLSIoClientSettings ioClientSettings = new MllpTLSIoClientSettings();

        // Fills the fields shared with the plain client before the TLS-specific fields below.
        getCommonIoClientSettings( ioClientSettings );

        ioClientSettings.setCertificate( settings.getCertificate() );
        ioClientSettings.setClientAuthPSE( settings.getClientAuthPSE() );
        ioClientSettings.setHostnameVerificationEnabled( settings.isHostnameVerificationEnabled() );
        ioClientSettings.setOverrideSSL( settings.isOverrideSSL() );
        ioClientSettings.setPSE( settings.getPSE() );
        ioClientSettings.setSSLCiphersSuites( settings.getSSLCiphersSuites() );
        ioClientSettings.setSSLEnabled( settings.isSSLEnabled() );

        return ioClientSettings;
    }

    /**
     * Overrides protocol selection so enabled protocols and the connection protocol always come
     * from the HTTPS preset.
     */
    private static class MllpTLSIoClientSettings extends TcpTLSIoClientSettings
    {
        @Override
        public String[] getProtocols()
        {
            return TLSProtocolsUtil.HTTPS.getEnabledClientProtocols();
        }

        @Override
        public String getConnectionProtocol()
        {
            return TLSProtocolsUtil.HTTPS.getConnectionProtocol();
        }
    }
}
