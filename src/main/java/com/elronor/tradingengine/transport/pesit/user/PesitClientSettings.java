package com.elronor.tradingengine.transport.pesit.user;

import com.dalrolia.transport.ioclients.tcptlsclient.TcpTLSIoClientSettings;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.persistence.DataStoreIdentity;
import com.fortify.annotations.FortifyNotPassword;
import com.fortify.annotations.FortifyPassword;

/**
 * Holds the PeSIT client settings for one connection. Setters store values as given, with no range
 * or null checks. Int fields not initialized here start at 0, and strings start at null.
 */
public class PesitClientSettings extends TcpTLSIoClientSettings
{
    /**
     * Credentials for authentication
     */
    private String username;
    /**
     * Marks the field for Fortify static analysis only; it has no effect at run time.
     */
    @FortifyPassword
    private String password;

    /**
     * The ID of the object that holds PeSIT specific properties.
     */
    private DataStoreIdentity exchangePointId;

    /**
     * Advanced settings
     */
    private int bufferSize;
    /**
     * Zero until set, and nothing here checks that these values are positive.
     */
    private int kbPerSyncPoint;
    private int maxOutstandingSyncPoints;
    private boolean supportNegativeAcknowledgement;

    /**
     * Timeout settings in seconds
     */
    private int connectionTimeoutSecs = 90;
    /**
     * Like the 90 s connection default above, these defaults (120 s transfer, 45 s network, 120 s
     * protocol) hold only until the matching setter runs. Zero and negative values are stored
     * unchecked.
     */
    private int transferTimeoutSecs = 120;
    private int networkTimeoutSecs = 45;
    private int protocolTimeoutSecs = 120;

    /**
     * TLS protocols enabled for client connections.
     */
    private final String[] protocols = TLSProtocolsUtil.PeSitTLS.getEnabledClientProtocols();

    /**
     * The logical names of the two endpoints of the connection.
     */
    private String localIdentifier;
    private String remoteIdentifier;

    @FortifyPassword
    private String localPassword;
    @FortifyPassword
    private String remotePassword;

    /**
     * Boolean indicating that if local settings are overridden for the session
     */
    private boolean localSettingsOverridden;

    /**
     * Boolean indicating that if remote password is overridden for the session
     */
    @FortifyNotPassword
    private boolean remotePasswordOverridden;

    /**
     * Flag to force Type B compatibility with CFT servers that do
     * not report that they are CFT as the PM_SYSTEM.
     */
    private boolean cftCompatibilityEnabled;

    /**
     * Zero by default, and stored without checking that it lies within 0-100.
     */
    private int allocationSizePercentage = 0;

    /**
     * False by default, so hostname verification stays off until the setter is called.
     */
    private boolean isHostnameVerificationEnabled;

    public String getUsername()
    {
        return username;
    }
    public void setUsername(String username)
    {
        this.username = username;
    }
    public String getPassword()
    {
        return password;
    }
    public void setPassword(String password)
    {
        this.password = password;
    }
    public DataStoreIdentity getExchangePointId()
    {
        return exchangePointId;
    }
    public void setExchangePointId(final DataStoreIdentity newId)
    {
        exchangePointId = newId;
    }
    public int getBufferSize()
    {
        return bufferSize;
    }
    public void setBufferSize(final int newSize)
    {
        bufferSize = newSize;
    }
    public int getKbPerSyncPoint()
    {
        return kbPerSyncPoint;
    }
    public void setKbPerSyncPoint(final int newValue)
    {
        kbPerSyncPoint = newValue;
    }
    public int getMaxOutstandingSyncPoints()
    {
        return maxOutstandingSyncPoints;
    }
    public void setMaxOutstandingSyncPoints(final int newValue)
    {
        maxOutstandingSyncPoints = newValue;
    }
    public boolean getSupportNegativeAcknowledgement()
    {
        return supportNegativeAcknowledgement;
    }
    public void setSupportNegativeAcknowledgement(final boolean nackSupport)
    {
        supportNegativeAcknowledgement = nackSupport;
    }

    /**
     * Returns a copy so callers cannot change the array held here. That array is filled once, when
     * the object is built, from TLSProtocolsUtil.PeSitTLS.
     */
    @Override
    public String[] getProtocols()
    {
        return protocols.clone();
    }

    public void setLocalIdentifier(final String myIdentifier)
    {
        localIdentifier = myIdentifier;
    }

    public String getLocalIdentifier()
    {
        return localIdentifier;
    }

    public void setRemoteIdentifier(final String remoteIdentifier)
    {
        this.remoteIdentifier = remoteIdentifier;
    }

    public String getRemoteIdentifier()
    {
        return remoteIdentifier;
    }

    public void setLocalPassword(final String myPassword)
    {
        localPassword = myPassword;
    }

    public String getLocalPassword()
    {
        return localPassword;
    }

    public void setRemotePassword(String remotePassword)
    {
        this.remotePassword = remotePassword;
    }

    /**
     * Enables Type B transfers to communicate with CFT servers that do not
     * report their PM_SYSTEM as CFT.
     */
    public boolean isCftCompatibilityEnabled()
    {
        return cftCompatibilityEnabled;
    }

    public void setCftCompatibilityEnabled(boolean cftCompatibilityEnabled)
    {
        this.cftCompatibilityEnabled = cftCompatibilityEnabled;
    }

   /**
    * @return the boolean value which represents
    * if local settings overridden for the current session
    */
    public boolean areLocalSettingsOverridden()
    {
        return localSettingsOverridden;
    }

    /**
     * this method set the value of 'localSettingsOverridden '
     * based on this method parameter
     * @param  localSettingsOverridden the boolean value which represents
     *            if local settings overridden for the current session
     */
    public void setLocalSettingsOverridden(boolean localSettingsOverridden)
    {
        this.localSettingsOverridden = localSettingsOverridden;
    }

    /**
     * Gets the value of remotePasswordOverridden
     * @return
     *        a boolean value indicating remote password is overridden for the session
     */
    public boolean isRemotePasswordOverridden()
    {
        return remotePasswordOverridden;
    }

    /**
     * Sets the value of remotePasswordOverridden
     * @param remotePasswordOverridden
     *            Boolean value indicating remote password is overridden for the session
     */
    public void setRemotePasswordOverridden(boolean remotePasswordOverridden)
    {
        this.remotePasswordOverridden = remotePasswordOverridden;
    }

    public String getRemotePassword() { return remotePassword; }

    public int getConnectionTimeoutSecs()
    {
        return connectionTimeoutSecs;
    }

    /**
     * Connection Timeout in Seconds for times to establlish the transport connection with the server
     */
    public void setConnectionTimeoutSecs(int connectionTimeoutSecs)
    {
        this.connectionTimeoutSecs = connectionTimeoutSecs;
    }

    /**
     * Transfer Timeout in Seconds for times to send one sync point and receive its caller acknowledgment of this sync point
     */
    public int getTransferTimeoutSecs()
    {
        return transferTimeoutSecs;
    }

    /**
     * Transfer Timeout in Seconds for times to send one sync point and receive its caller acknowledgment of this sync point
     */
    public void setTransferTimeoutSecs(int transferTimeoutSecs)
    {
        this.transferTimeoutSecs = transferTimeoutSecs;
    }

    /**
     * Network Timeout in Seconds for time to handle the error on the TCP layer connection
     *  and to specify the time to recover when the call remains inoperative
     */
    public int getNetworkTimeoutSecs()
    {
        return networkTimeoutSecs;
    }

    /**
     * Network Timeout in Seconds for time to handle the error on the TCP layer connection
     *  and to specify the time to recover when the call remains inoperative
     */
    public void setNetworkTimeoutSecs(int networkTimeoutSecs)
    {
        this.networkTimeoutSecs = networkTimeoutSecs;
    }

    /**
     * Protocol Timeout in Seconds for time to send one protocol message on the  receipt of this message by the partner
     */
    public int getProtocolTimeoutSecs()
    {
        return protocolTimeoutSecs;
    }

    /**
     * Protocol Timeout in Seconds for time to send one protocol message on the  receipt of this message by the partner
     */
    public void setProtocolTimeoutSecs(int protocolTimeoutSecs)
    {
        this.protocolTimeoutSecs = protocolTimeoutSecs;
    }

    public int getAllocationSizePercentage()
    {
        return allocationSizePercentage;
    }

    public void setAllocationSizePercentage(int allocationSizePercentage)
    {
        this.allocationSizePercentage = allocationSizePercentage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHostnameVerificationEnabled()
    {
        return isHostnameVerificationEnabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHostnameVerificationEnabled(boolean value)
    {
        this.isHostnameVerificationEnabled = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConnectionProtocol()
    {
        // Taken from the PeSIT TLS profile on every call rather than from a field, so no setter
        // here can change it.
        return TLSProtocolsUtil.PeSitTLS.getConnectionProtocol();
    }

}
