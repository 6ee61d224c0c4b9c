/*
 * Holds the protocol parameters for one OFTP connection as a mutable bean: release level, SSID
 * codes, passwords, exchange buffer and credit sizes, capability flags, and identifiers linking it
 * to an exchange point, a connection and a remote partner. Callers fill it through setters and
 * read it back through getters, and the field initialisers supply defaults until a setter
 * overrides them. OftpVirtualFile reads the buffer size and compression flag when it builds each
 * file. copy builds a new instance and fills it through copyInto, and toString renders the state
 * for logging with both passwords masked.
 */
package com.elronor.tradingengine.transport.oftp.protocol;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.lang.Copyable;
import com.elronor.persistence.DataStoreIdentity;
import com.fortify.annotations.FortifyNotPrivate;
import com.fortify.annotations.FortifyPassword;

/**
 * OFTP Protocol specific settings
 */
public class OftpProtocolSettings implements Copyable
{
    /**
     * Stored exactly as given, with no range check, and zero until set.
     */
    private int protocolReleaseLevel;

    @FortifyNotPrivate
    private String mySSIDCode;
    @FortifyNotPrivate
    private String remoteSSIDCode;

    /**
     * Neither password is ever written out by toString, which prints a mask or null in its place.
     */
    @FortifyPassword
    private String myPassword;
    @FortifyPassword
    private String remotePassword;

    /**
     * Stays 0 until set. The setter accepts any int, including zero or negative values, and passes
     * nothing on to other code.
     */
    private int dataExchangeBufferSize;

    /**
     * Defaults to 'B'. The setter stores any char unchanged.
     */
    private char sendReceiveCapabilities = 'B';
    /**
     * Off by default, so a virtual file built from fresh settings handles its exchange buffers
     * uncompressed.
     */
    private boolean bufferCompressionSupported = false;

    private boolean specialLogic = false;

    /**
     * Zero until set, and kept without validation like the other numeric settings.
     */
    private int creditCounterSize;

    private boolean secureAuth = false;

    /**
     * Exchange point id
     */
    private DataStoreIdentity<ExchangePoint> exchangePointId;

    /**
     * Connection id
     */
    private String connectionId;

    /**
     * Remote partner oid
     */
    private long remotePartnerOID;

    /**
     * Whether this protocol is restart capable.
     */
    boolean restartCapable = true;

    /**
     * Leaves the int and long fields at 0 and the strings and exchangePointId null, so a caller
     * must set at least the buffer size before a virtual file uses these settings.
     */
    public OftpProtocolSettings()
    {
    }

    /**
     * @return the protocolReleaseLevel
     */
    public int getProtocolReleaseLevel()
    {
        return protocolReleaseLevel;
    }

    /**
     * @param protocolReleaseLevel
     *            the protocolReleaseLevel to set
     */
    public void setProtocolReleaseLevel(int protocolReleaseLevel)
    {
        this.protocolReleaseLevel = protocolReleaseLevel;
    }

    /**
     * @return the mySSIDCode
     */
    public String getMySSIDCode()
    {
        return mySSIDCode;
    }

    /**
     * @param mySSIDCode
     *            the mySSIDCode to set
     */
    public void setMySSIDCode(String mySSIDCode)
    {
        this.mySSIDCode = mySSIDCode;
    }

    /**
     * @return the remoteSSIDCode
     */
    public String getRemoteSSIDCode()
    {
        return remoteSSIDCode;
    }

    /**
     * @param remoteSSIDCode
     *            the remoteSSIDCode to set
     */
    public void setRemoteSSIDCode(String remoteSSIDCode)
    {
        this.remoteSSIDCode = remoteSSIDCode;
    }

    /**
     * @return the myPassword
     */
    public String getMyPassword()
    {
        return myPassword;
    }

    /**
     * @param myPassword
     *            the myPassword to set
     */
    public void setMyPassword(String myPassword)
    {
        this.myPassword = myPassword;
    }

    /**
     * @return the remotePassword
     */
    public String getRemotePassword()
    {
        return remotePassword;
    }

    /**
     * @param remotePassword
     *            the remotePassword to set
     */
    public void setRemotePassword(String remotePassword)
    {
        this.remotePassword = remotePassword;
    }

    /**
     * @return the dataExchangeBufferSize
     */
    public int getDataExchangeBufferSize()
    {
        // OftpVirtualFile copies this value into its own exchangeBufferSize when it is
        // constructed, so changing it later does not affect files that already exist.
        return dataExchangeBufferSize;
    }

    /**
     * @param dataExchangeBufferSize
     *            the dataExchangeBufferSize to set
     */
    public void setDataExchangeBufferSize(int dataExchangeBufferSize)
    {
        this.dataExchangeBufferSize = dataExchangeBufferSize;
    }

    /**
     * @return the sendReceiveCapabilities
     */
    public char getSendReceiveCapabilities()
    {
        return sendReceiveCapabilities;
    }

    /**
     * @param sendReceiveCapabilities
     *            the sendReceiveCapabilities to set
     */
    public void setSendReceiveCapabilities(char sendReceiveCapabilities)
    {
        this.sendReceiveCapabilities = sendReceiveCapabilities;
    }

    /**
     * @return the bufferCompressionSupported
     */
    public boolean isBufferCompressionSupported()
    {
        // Read by the OftpVirtualFile constructor into its isCompressed flag, which selects how
        // that file processes its exchange buffers.
        return bufferCompressionSupported;
    }

    /**
     * @param bufferCompressionSupported
     *            the bufferCompressionSupported to set
     */
    public void setBufferCompressionSupported(boolean bufferCompressionSupported)
    {
        this.bufferCompressionSupported = bufferCompressionSupported;
    }

    /**
     * @return the specialLogic
     */
    public boolean isSpecialLogic()
    {
        return specialLogic;
    }

    /**
     * @param specialLogic
     *            the specialLogic to set
     */
    public void setSpecialLogic(boolean specialLogic)
    {
        this.specialLogic = specialLogic;
    }

    /**
     * @return the creditCounterSize
     */
    public int getCreditCounterSize()
    {
        return creditCounterSize;
    }

    /**
     * @param creditCounterSize
     *            the creditCounterSize to set
     */
    public void setCreditCounterSize(int creditCounterSize)
    {
        this.creditCounterSize = creditCounterSize;
    }

    /**
     * @return the secureAuth
     */
    public boolean isSecureAuth()
    {
        return secureAuth;
    }

    /**
     * @param secureAuth
     *            the secureAuth to set
     */
    public void setSecureAuth(boolean secureAuth)
    {
        this.secureAuth = secureAuth;
    }

    /**
     * @return the restartCapable
     */
    public boolean isRestartCapable()
    {
        // True unless setRestartCapable(false) has been called, since the field starts as true.
        return restartCapable;
    }

    /**
     * @param restartCapable
     *            the restartCapable to set
     */
    public void setRestartCapable(boolean restartCapable)
    {
        this.restartCapable = restartCapable;
    }

    public DataStoreIdentity<ExchangePoint> getExchangePointId()
    {
        return this.exchangePointId;
    }

    public void setExchangePointId(DataStoreIdentity<ExchangePoint> exchangePointId)
    {
        this.exchangePointId = exchangePointId;
    }

    public String getConnectionId()
    {
        return this.connectionId;
    }

    public void setConnectionId(String connectionId)
    {
        this.connectionId = connectionId;
    }

    public long getRemotePartnerOID()
    {
        return this.remotePartnerOID;
    }

    public void setRemotePartnerOID(long remotePartnerOID)
    {
        this.remotePartnerOID = remotePartnerOID;
    }

    public Object copy()
    {
        OftpProtocolSettings theCopy = new OftpProtocolSettings();
        // Routing through copyInto keeps a single list of assignments, so copy and copyInto always
        // carry the same fields.
        copyInto(theCopy);

        return theCopy;
    }

    public void copyInto(Object destination)
    {
        // A null destination returns silently rather than throwing, so copyInto(null) has no
        // effect.
        if (destination == null)
        {
            return;
        }

        // Throws ClassCastException if the destination is any other type. The caller must
        // therefore pass an OftpProtocolSettings instance.
        OftpProtocolSettings theCopy = (OftpProtocolSettings) destination;
        theCopy.protocolReleaseLevel = protocolReleaseLevel;
        // Assignments copy references, so the copy points to the same String objects and the same
        // DataStoreIdentity object as the source.
        theCopy.mySSIDCode = mySSIDCode;
        theCopy.remoteSSIDCode = remoteSSIDCode;
        theCopy.myPassword = myPassword;
        theCopy.remotePassword = remotePassword;
        theCopy.sendReceiveCapabilities = sendReceiveCapabilities;
        theCopy.bufferCompressionSupported = bufferCompressionSupported;
        theCopy.specialLogic = specialLogic;
        theCopy.secureAuth = secureAuth;
        theCopy.restartCapable = restartCapable;
        theCopy.exchangePointId = exchangePointId;
        theCopy.creditCounterSize = creditCounterSize;
        theCopy.dataExchangeBufferSize = dataExchangeBufferSize;

    }

    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("OftpProtocolSettings");
        // For example, the output starts with OftpProtocolSettings{protocolReleaseLevel=0,
        // mySSIDCode='null' for a freshly constructed instance.
        sb.append("{protocolReleaseLevel=").append(protocolReleaseLevel);
        sb.append(", mySSIDCode='").append(mySSIDCode).append('\'');
        sb.append(", remoteSSIDCode='").append(remoteSSIDCode).append('\'');
        // Passwords are masked so they never end up in logs
        sb.append(", myPassword='").append(myPassword != null ? "****" : null).append('\'');
        // A null password prints as 'null' and any non-null password prints as '****'. The text
        // therefore shows only whether a password is set, never its length or content.
        sb.append(", remotePassword='").append(remotePassword != null ? "****" : null).append('\'');
        sb.append(", dataExchangeBufferSize=").append(dataExchangeBufferSize);
        sb.append(", sendReceiveCapabilities=").append(sendReceiveCapabilities);
        sb.append(", bufferCompressionSupported=").append(bufferCompressionSupported);
        sb.append(", specialLogic=").append(specialLogic);
        sb.append(", creditCounterSize=").append(creditCounterSize);
        sb.append(", secureAuth=").append(secureAuth);
        // Printed through the identity object's own toString, or as null when unset.
        sb.append(", exchangePointId=").append(exchangePointId);
        sb.append(", connectionId='").append(connectionId).append('\'');
        sb.append(", remotePartnerOID=").append(remotePartnerOID);
        sb.append(", restartCapable=").append(restartCapable);
        sb.append('}');
        return sb.toString();
    }
}
