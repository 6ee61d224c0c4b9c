package com.elronor.tradingengine.transport.oftp;

import com.dalrolia.transport.ioclients.tcptlsclient.TcpTLSIoClientSettings;
import com.dalrolia.transport.util.TLSProtocolsUtil;

/**
 * Configuration Settings for the OftpTcpTLSIoClient.
 */
public class OftpTcpTLSIoClientSettings extends TcpTLSIoClientSettings
{
    /**
     * Read once per settings object. getProtocols() hands out this same array, so a caller who
     * changes it changes this object's protocol list.
     */
    private String[] protocols = TLSProtocolsUtil.OftpTLS.getEnabledClientProtocols();

    @Override
    public String[] getProtocols()
    {
        return protocols;
    }

    /**
     * Whether TLS hostname verification should be performed.
     */
    private boolean isHostnameVerificationEnabled;

    /**
     * Whether TLS hostname verification should be performed.
     * @return <code>true</code> if hostname verification should be performed, otherwise <code>false</code>
     */
    @Override
    public boolean isHostnameVerificationEnabled()
    {
        return isHostnameVerificationEnabled;
    }

    /**
     * Sets whether TLS hostname verification should be performed.
     * @param value <code>true</code> if hostname verification should be performed, otherwise <code>false</code>
     */
    @Override
    public void setHostnameVerificationEnabled(boolean value)
    {
        isHostnameVerificationEnabled = value;
    }

    /**
     * Read from the shared OftpTLS configuration on every call; it is not stored per instance.
     */
    @Override
    public String getConnectionProtocol()
    {
        return TLSProtocolsUtil.OftpTLS.getConnectionProtocol();
    }
}
