/*
 * Holds the settings for an outbound X.25 client. It keeps its own logical name, remote NUA,
 * reverse-charging flag, and call user data and protocol id as hex text, and forwards the brick
 * list and the size settings to a X25IoCommonSettingsDelegate. Each hex field is decoded to bytes
 * on first use and cached until its setter replaces the text. validate chains the superclass and
 * delegate checks, rewrites the NUA into X.121 form, and bounds the decoded lengths. Any
 * IllegalArgumentException is turned into an IoClientSettingsException.
 */
package com.dalrolia.transport.ioclients.x25client;

import com.dalrolia.transport.ioclients.IoClientSettings;
import com.dalrolia.transport.ioclients.IoClientSettingsException;
import com.dalrolia.transport.x25.X25Brick;
import com.dalrolia.transport.x25.X25IoCommonSettings;
import com.dalrolia.transport.x25.X25IoCommonSettingsDelegate;
import com.elronor.util.AddressUtil;
import com.elronor.util.codec.HexadecimalCodec;

import java.util.List;

public class X25IoClientSettings
        extends IoClientSettings
        implements X25IoCommonSettings {
    private static final String CLASS_NAME = "X25IoClientSettings";

    /**
     * One static codec serves both byte-array getters.
     */
    private static final HexadecimalCodec hexCodec = new HexadecimalCodec();

    /**
     * Stores the bricks and the maximum data, packet and window sizes that the X25IoCommonSettings
     * methods below forward to.
     */
    private final X25IoCommonSettingsDelegate delegate = new X25IoCommonSettingsDelegate(CLASS_NAME);
    private String logicalName;
    private String remoteNUA;
    private boolean reverseCharging;
    private String callUserData;
    /**
     * Decoded form of callUserData; null means it has not been decoded since the last set.
     */
    private byte[] callUserDataArray;
    private String protocolId;
    private byte[] protocolIdArray;

    public String getLogicalName() {
        return logicalName;
    }

    public void setLogicalName(String logicalName) {
        this.logicalName = logicalName;
    }

    public final String getRemoteNUA() {
        return remoteNUA;
    }

    public final void setRemoteNUA(String remoteNUA) {
        this.remoteNUA = remoteNUA;
    }

    public final boolean isReverseCharging() {
        return reverseCharging;
    }

    public final void setReverseCharging(boolean reverseCharging) {
        this.reverseCharging = reverseCharging;
    }

    public String getCallUserData() {
        return callUserData;
    }

    /**
     * Decodes on the first call and returns the cached array afterwards. A malformed hex string
     * makes the codec's IllegalArgumentException propagate, and nothing is cached.
     */
    public byte[] getCallUserDataAsByteArray() throws IllegalArgumentException {
        if (callUserDataArray == null) {
            callUserDataArray = hexCodec.byteArrayFromHexString(callUserData);
        }

        return callUserDataArray;
    }

    public void setCallUserData(String callUserData) {
        this.callUserData = callUserData;
        // Dropping the cache makes the next getter decode the new text rather than return stale
        // bytes.
        this.callUserDataArray = null;
    }

    public String getProtocolId() {
        return protocolId;
    }

    public byte[] getProtocolIdAsByteArray() throws IllegalArgumentException {
        if (protocolIdArray == null) {
            // Same lazy decode-and-cache as the call user data, reset by setProtocolId.
            protocolIdArray = hexCodec.byteArrayFromHexString(protocolId);
        }

        return protocolIdArray;
    }

    public void setProtocolId(String protocolId) {
        this.protocolId = protocolId;
        this.protocolIdArray = null;
    }

    @Override
    public void validate() throws IoClientSettingsException {
        super.validate();

        try {
            delegate.validate();
        } catch (IllegalArgumentException ex) {
            throw new IoClientSettingsException(ex.getMessage());
        }

        try {
            // The stored NUA is replaced by its formatted form, so after validate getRemoteNUA and
            // the call table see the normalised address.
            remoteNUA = AddressUtil.formatX121Address(remoteNUA);
        } catch (IllegalArgumentException ex) {
            throw new IoClientSettingsException(CLASS_NAME + " X.25 remote address is invalid", ex);
        }

        try {
            // A null value is allowed and skipped. Otherwise at most 16 decoded bytes are allowed,
            // which is 32 hex digits; 34 digits decode to 17 bytes and are rejected.
            if ((callUserData != null) && (getCallUserDataAsByteArray().length > 16)) {
                throw new IoClientSettingsException(CLASS_NAME + " X.25 call user data is too long: " + callUserData);
            }
        } catch (IllegalArgumentException ex) {
            throw new IoClientSettingsException(CLASS_NAME + " X.25 call user data is invalid: " + callUserData, ex);
        }

        try {
            // At most 4 decoded bytes: "01020304" passes, "0102030405" fails. A bad hex digit ends
            // up in the invalid branch below.
            if ((protocolId != null) && (getProtocolIdAsByteArray().length > 4)) {
                throw new IoClientSettingsException(CLASS_NAME + " X.25 protocol ID is too long: " + protocolId);
            }
        } catch (IllegalArgumentException ex) {
            throw new IoClientSettingsException(CLASS_NAME + " X.25 protocol ID is invalid: " + protocolId, ex);
        }
    }

    @Override
    protected void appendClassName(StringBuilder sb) {
        sb.append(CLASS_NAME);
    }

    @Override
    protected void buildFieldsString(StringBuilder sb) {
        // The superclass fields come first, then the optional logical name and the delegate's
        // fields. remoteNUA is always printed, even when null, and the remaining fields appear
        // only when set.
        super.buildFieldsString(sb);

        if (logicalName != null) {
            sb.append(", logicalName=").append(logicalName);
        }

        delegate.buildFieldsString(sb);

        sb.append(", remoteNUA=").append(remoteNUA);

        // Only the on state is printed; the default off is omitted.
        if (reverseCharging) {
            sb.append(", reverseCharging=on");
        }

        if (callUserData != null) {
            sb.append(", callUserData=").append(callUserData);
        }

        if (protocolId != null) {
            sb.append(", protocolId=").append(protocolId);
        }
    }

    @Override
    public void addBrick(X25Brick brick) {
        // Bricks go to the delegate, and the connecting code walks them in the order they were
        // added.
        delegate.addBrick(brick);
    }

    @Override
    public List<X25Brick> getBricks() {
        return delegate.getBricks();
    }

    @Override
    public int getMaximumDataSize() {
        return delegate.getMaximumDataSize();
    }

    @Override
    public int getPacketSize() {
        return delegate.getPacketSize();
    }

    @Override
    public int getWindowSize() {
        return delegate.getWindowSize();
    }

    @Override
    public void setMaximumDataSize(int maximumDataSize) {
        delegate.setMaximumDataSize(maximumDataSize);
    }

    @Override
    public void setPacketSize(int packetSize) {
        delegate.setPacketSize(packetSize);
    }

    @Override
    public void setWindowSize(int windowSize) {
        delegate.setWindowSize(windowSize);
    }
}
