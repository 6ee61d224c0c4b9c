package com.dalrolia.transport.ioclients.isdnclient;

import com.dalrolia.transport.ioclients.IoClientSettings;
import com.dalrolia.transport.ioclients.IoClientSettingsException;
import com.dalrolia.transport.isdn.IsdnIoCommonSettings;
import com.dalrolia.transport.isdn.IsdnIoCommonSettingsDelegate;
import com.dalrolia.transport.isdn.IsdnLink;
import com.elronor.util.AddressUtil;
import com.elronor.util.IntegerValidationRange;
import com.elronor.util.codec.HexadecimalCodec;

import java.util.Arrays;
import java.util.List;

/**
 * {@link IsdnIoClient} settings.
 * 
 */
public final class IsdnIoClientSettings extends IoClientSettings implements IsdnIoCommonSettings {
	/**
	 * Used as the prefix of every validation message in this class and also given to the delegate.
	 */
	private static final String CLASS_NAME = "IsdnIoClientSettings";
	private static final HexadecimalCodec hexCodec = new HexadecimalCodec();
	/**
	 * A window size of zero is accepted, and the client then leaves the facility window size
	 * unset.
	 */
	public static final IntegerValidationRange X25_WINDOW_SIZE_RANGE = new IntegerValidationRange(0, 7);
	/**
	 * Must stay sorted ascending because validate looks values up with Arrays.binarySearch. Zero
	 * is accepted, and the client then leaves the facility packet size unset.
	 */
	public static final int[] X25_SUPPORTED_PACKET_SIZES = { 0, 128, 256, 512, 1024, 2048, 4096 };
	/**
	 * The limit counts decoded bytes, not hex characters. For example, 32 hex digits give 16 bytes
	 * and pass, while 34 give 17 and fail.
	 */
	public static final int X25_MAX_CALL_USER_DATA_LENGTH = 16;

	/**
	 * Holds the common ISDN settings. All IsdnIoCommonSettings methods below forward to it, and
	 * validate and buildFieldsString call it for those fields.
	 */
	private final IsdnIoCommonSettingsDelegate delegate = new IsdnIoCommonSettingsDelegate(CLASS_NAME);

	private String logicalName;
	private String remoteNumber;
	private String localNumber;
	/*
	 * Facility Package NUA Element X.25 numbers are used to identify a
	 * receiver of an X.25 call. CUD Element User data is optional data that
	 * can accompany an X.25 call request.
	 */
	private String remoteNUA;
	private String localNUA;
	/** Maximum size for receive or send packets */
	private int x25PacketSize = 0;
	/** Send and receive window sizes */
	private int x25WindowSize = 0;
	/** Call user data in HEX notation */
	private String callUserData;
	/**
	 * Decoded form of callUserData, or null when not yet decoded.
	 */
	private byte[] callUserDataArray;

	/**
	 * Get the <em>ISDN Controller - Logical Device Name</em> parameter.
	 * 
	 * @return <em>ISDN Controller - Logical Device Name</em> parameter.
	 */
	public String getLogicalName() {
		return logicalName;
	}

	/**
	 * Set the <em>ISDN Controller - Logical Device Name</em> parameter.
	 * 
	 * @param logicalName
	 *                the <em>ISDN Controller - Logical Device Name</em> parameter.
	 */
	public void setLogicalName(String logicalName) {
		this.logicalName = logicalName;
	}

	/**
	 * Get the <em>ISDN Call - Remote Number</em> parameter.
	 * 
	 * @return <em>ISDN Call - Remote Number</em> parameter.
	 */
	public String getRemoteNumber() {
		return remoteNumber;
	}

	/**
	 * Set the <em>ISDN Call - Remote Number</em> parameter.
	 * 
	 * @param remoteNumber
	 *                the <em>ISDN Call - Remote Number</em> parameter.
	 */
	public void setRemoteNumber(String remoteNumber) {
		this.remoteNumber = remoteNumber;
	}

	/**
	 * Get the <em>ISDN Call - Local Number</em> parameter.
	 * 
	 * @return <em>ISDN Call - Local Number</em> parameter.
	 */
	public String getLocalNumber() {
		return localNumber;
	}

	/**
	 * Set the <em>ISDN Call - Local Number</em> parameter.
	 * 
	 * @param localNumber
	 *                the <em>ISDN Call - Local Number</em> parameter.
	 */
	public void setLocalNumber(String localNumber) {
		this.localNumber = localNumber;
	}

	/**
	 * Get the <em>X.25 Call - Remote NUA</em> parameter.
	 * 
	 * @return <em>X.25 Call - Remote NUA</em> parameter, null if it is not
	 *         specified.
	 */
	public final String getRemoteNUA() {
		return this.remoteNUA;
	}

	/**
	 * Set the <em>X.25 Call - Remote NUA</em> parameter.
	 * 
	 * @param remoteNUA
	 *                the <em>X.25 Call - Remote NUA</em> parameter, null if
	 *                it is not specified.
	 */
	public final void setRemoteNUA(String remoteNUA) {
		this.remoteNUA = remoteNUA;
	}

	/**
	 * Get the <em>X.25 Call - Local NUA</em> parameter.
	 * 
	 * @return <em>X.25 Call - Local NUA</em> parameter, null if it is not
	 *         specified.
	 */
	public final String getLocalNUA() {
		return this.localNUA;
	}

	/**
	 * Set the <em>X.25 Call - Local NUA</em> parameter.
	 * 
	 * @param localNUA
	 *                the <em>X.25 Call - Local NUA</em> parameter, null if
	 *                it is not specified.
	 */
	public final void setLocalNUA(String localNUA) {
		this.localNUA = localNUA;
	}

	/**
	 * Get the <em>X.25 Call - Packet Size</em> parameter.
	 * 
	 * @return The <em>X.25 Call - Packet Size</em> parameter.
	 */
	public final int getX25PacketSize() {
		return x25PacketSize;
	}

	/**
	 * Set the <em>X.25 Call - Packet Size</em> parameter.
	 * 
	 * @param x25PacketSize
	 *                the <em>X.25 Call - Packet Size</em> parameter.
	 */
	public final void setX25PacketSize(int x25PacketSize) {
		this.x25PacketSize = x25PacketSize;
	}

	/**
	 * Get the <em>X.25 Call - Window Size</em> parameter.
	 * 
	 * @return The <em>X.25 Call - Window Size</em> parameter.
	 */
	public final int getX25WindowSize() {
		return x25WindowSize;
	}

	/**
	 * Set the <em>X.25 Call - Window Size</em> parameter.
	 * 
	 * @param x25WindowSize
	 *                the <em>X.25 Call - Window Size</em> parameter.
	 */
	public final void setX25WindowSize(int x25WindowSize) {
		this.x25WindowSize = x25WindowSize;
	}

	/**
	 * Get the X.25 call user data string. This string can be parsed into
	 * binary data using <code>getCallUserDataAsByteArray()</code>.
	 * 
	 * @return The X.25 call user data as a hex string.
	 */
	public String getCallUserData() {
		return callUserData;
	}

	/**
	 * Get the X.25 call user data as a byte array
	 * 
	 * @return The X.25 call user data as a byte array.
	 * @throws IllegalArgumentException
	 *                 if the user data string cannot be translated
	 */
	public byte[] getCallUserDataAsByteArray() throws IllegalArgumentException {
		// Decoded once and cached until setCallUserData is called. The same array instance is
		// returned every time, so changing it changes what later callers and the call table
		// receive.
		if (callUserDataArray == null) {
			callUserDataArray = hexCodec.byteArrayFromHexString(callUserData);
		}
		return callUserDataArray;
	}

	/**
	 * Set the X.25 call user data string.
	 * <p>
	 * X.25 calls can send additional data in the call request message under
	 * the form of a string formatted in hex (e.g. 1B1B20414243).
	 * </p>
	 * 
	 * @param callUserData
	 *                The X.25 call user data as a hex string.
	 */
	public void setCallUserData(String callUserData) {
		this.callUserData = callUserData;
		// Dropping the cached bytes forces the next read to decode the new string.
		this.callUserDataArray = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void validate() throws IoClientSettingsException {
		// Base settings are checked first, then the common ISDN settings. Their
		// IllegalArgumentException is rethrown as a settings exception carrying the same message.
		super.validate();

		try {
			delegate.validate();
		} catch (IllegalArgumentException ex) {
			throw new IoClientSettingsException(ex.getMessage());
		}

		// The remote number is always checked, while the local number and both NUAs below are
		// checked only when non-null.
		if (!AddressUtil.isValidIsdnNumber(remoteNumber)) {
			throw new IoClientSettingsException(CLASS_NAME + " remote ISDN number is invalid: " + remoteNumber);
		}
		if (localNumber != null && !AddressUtil.isValidIsdnNumber(localNumber)) {
			throw new IoClientSettingsException(CLASS_NAME + " local ISDN number is invalid: " + localNumber);
		}
		if (remoteNUA != null && !AddressUtil.isValidX121Address(remoteNUA)) {
			throw new IoClientSettingsException(CLASS_NAME + " remote NUA is invalid: " + remoteNUA);
		}
		if (localNUA != null && !AddressUtil.isValidX121Address(localNUA)) {
			throw new IoClientSettingsException(CLASS_NAME + " local NUA is invalid: " + localNUA);
		}
		// A packet size absent from the supported list is rejected, for example 300 or 8192.
		if (Arrays.binarySearch(X25_SUPPORTED_PACKET_SIZES, x25PacketSize) < 0) {
			throw new IoClientSettingsException(CLASS_NAME + " unsupported X.25 packet size: " + x25PacketSize);
		}
		if (!X25_WINDOW_SIZE_RANGE.isInRange(x25WindowSize)) {
			throw new IoClientSettingsException(CLASS_NAME + " unsupported X.25 window size: " + x25WindowSize);
		}
		// Decoding runs inside the try so a malformed hex string is reported as invalid. The
		// too-long exception is not an IllegalArgumentException and passes through unchanged. For
		// example, 1B1B20414243 decodes to 6 bytes and passes.
		try {
			if (callUserData != null && getCallUserDataAsByteArray().length > X25_MAX_CALL_USER_DATA_LENGTH) {
				throw new IoClientSettingsException(CLASS_NAME + " X.25 call user data too long: " + callUserData);
			}
		} catch (IllegalArgumentException ex) {
			throw new IoClientSettingsException(CLASS_NAME + " X.25 call user data invalid: " + callUserData);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void appendClassName(StringBuilder sb) {
		sb.append(CLASS_NAME);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void buildFieldsString(StringBuilder sb) {
		// Required values are always printed and optional ones only when set. The common ISDN
		// fields are appended last.
		super.buildFieldsString(sb);
		if (logicalName != null) {
			sb.append(", logicalName=").append(logicalName);
		}
		sb.append(", remoteNumber=").append(remoteNumber);
		if (localNumber != null) {
			sb.append(", localNumber=").append(localNumber);
		}
		if (remoteNUA != null) {
			sb.append(", remoteNUA=").append(remoteNUA);
		}
		if (localNUA != null) {
			sb.append(", localNUA=").append(localNUA);
		}
		sb.append(", x25WindowSize=").append(x25WindowSize);
		sb.append(", x25PacketSize=").append(x25PacketSize);
		if (callUserData != null) {
			sb.append(", callUserData=").append(callUserData);
		}
		delegate.buildFieldsString(sb);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addIsdnLink(IsdnLink link) {
		delegate.addIsdnLink(link);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHighestIncomingChannel() {
		return delegate.getHighestIncomingChannel();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHighestOutgoingChannel() {
		return delegate.getHighestOutgoingChannel();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHighestTwoWayChannel() {
		return delegate.getHighestTwoWayChannel();
	}

	/**
	 * {@inheritDoc}
	 */
	public List<IsdnLink> getIsdnLinks() {
		return delegate.getIsdnLinks();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLayer2WindowSize() {
		return delegate.getLayer2WindowSize();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLayer3PacketSize() {
		return delegate.getLayer3PacketSize();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLayer3WindowSize() {
		return delegate.getLayer3WindowSize();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLowestIncomingChannel() {
		return delegate.getLowestIncomingChannel();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLowestOutgoingChannel() {
		return delegate.getLowestOutgoingChannel();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLowestTwoWayChannel() {
		return delegate.getLowestTwoWayChannel();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getMaximumDataSize() {
		return delegate.getMaximumDataSize();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBandwidthLimitedTo56k() {
		return delegate.isBandwidthLimitedTo56k();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBandwidthLimitedTo56k(boolean bandwidthLimitedTo56k) {
		delegate.setBandwidthLimitedTo56k(bandwidthLimitedTo56k);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHighestIncomingChannel(int highestIncomingChannel) {
		delegate.setHighestIncomingChannel(highestIncomingChannel);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHighestOutgoingChannel(int highestOutgoingChannel) {
		delegate.setHighestOutgoingChannel(highestOutgoingChannel);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHighestTwoWayChannel(int highestTwoWayChannel) {
		delegate.setHighestTwoWayChannel(highestTwoWayChannel);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLayer2WindowSize(int layer2WindowSize) {
		delegate.setLayer2WindowSize(layer2WindowSize);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLayer3PacketSize(int layer3PacketSize) {
		delegate.setLayer3PacketSize(layer3PacketSize);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLayer3WindowSize(int layer3WindowSize) {
		delegate.setLayer3WindowSize(layer3WindowSize);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLowestIncomingChannel(int lowestIncomingChannel) {
		delegate.setLowestIncomingChannel(lowestIncomingChannel);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLowestOutgoingChannel(int lowestOutgoingChannel) {
		delegate.setLowestOutgoingChannel(lowestOutgoingChannel);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLowestTwoWayChannel(int lowestTwoWayChannel) {
		delegate.setLowestTwoWayChannel(lowestTwoWayChannel);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMaximumDataSize(int maximumDataSize) {
		delegate.setMaximumDataSize(maximumDataSize);
	}
}
