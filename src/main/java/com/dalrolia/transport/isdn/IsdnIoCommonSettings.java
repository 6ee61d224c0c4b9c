package com.dalrolia.transport.isdn;

import com.elronor.util.IntegerValidationRange;

import java.util.List;

/**
 * Common settings interface for ISDN endpoints.
 */
public interface IsdnIoCommonSettings {
    /**
     * The valid B-channel number range. -1 means that there is no limitation.
     */
    IntegerValidationRange CHANNEL_RANGE = new IntegerValidationRange(-1, 4095);

    /**
     * The valid layer 2 window size range.
     */
    IntegerValidationRange LAYER2_WINDOW_SIZE_RANGE = new IntegerValidationRange(0, 7);

    /**
     * The valid layer 3 window size range.
     */
    IntegerValidationRange LAYER3_WINDOW_SIZE_RANGE = new IntegerValidationRange(0, 7);

    /**
     * The supported layer 3 packet sizes, in ascending order.
     */
    int[] SUPPORTED_LAYER3_PACKET_SIZES = {
        0, 128, 256, 512, 1024, 2048
    };

    /**
     * Returns all configured ISDN links.
     *
     * @return configured ISDN links
     */
    List<IsdnLink> getIsdnLinks();

    /**
     * Adds a configured ISDN link.
     *
     * @param link link to add
     */
    void addIsdnLink(IsdnLink link);

    /**
     * Returns the maximum number of bytes that can be transferred in a single read/write operation.
     *
     * @return maximum read/write size
     */
    int getMaximumDataSize();

    /**
     * Sets the maximum number of bytes that can be transferred in a single read/write operation.
     *
     * @param maximumDataSize maximum read/write size
     */
    void setMaximumDataSize(int maximumDataSize);

    /**
     * Returns whether this endpoint only supports 56k B-channels (that is, if technologies other than
     * V110/96000_bit_s and HDLC can't be used).
     *
     * @return if the bandwidth is limited to 56000 bits/s
     */
    boolean isBandwidthLimitedTo56k();

    /**
     * Sets whether this endpoint only supports 56k B-channels (that is, if technologies other than
     * V110/96000_bit_s and HDLC can't be used).
     *
     * @param bandwidthLimitedTo56k if the bandwidth is limited to 56000 bits/s
     */
    void setBandwidthLimitedTo56k(boolean bandwidthLimitedTo56k);

    /**
     * Returns the lowest B-channel number that can be used for incoming connections.
     *
     * @return lowest incoming channel, or -1 there is no limitation on this side
     */
    int getLowestIncomingChannel();

    /**
     * Specifies the lowest B-channel number that can be used for incoming connections.
     *
     * @param lowestIncomingChannel lowest incoming channel, or -1 there is no limitation on this side
     */
    void setLowestIncomingChannel(int lowestIncomingChannel);

    /**
     * Returns the highest B-channel number that can be used for incoming connections.
     *
     * @return highest incoming channel, or -1 there is no limitation on this side
     */
    int getHighestIncomingChannel();

    /**
     * Specifies the highest B-channel number that can be used for incoming connections.
     *
     * @param highestIncomingChannel highest incoming channel, or -1 there is no limitation on this side
     */
    void setHighestIncomingChannel(int highestIncomingChannel);

    /**
     * Returns the lowest B-channel number that can be used for outgoing connections.
     *
     * @return lowest outgoing channel, or -1 there is no limitation on this side
     */
    int getLowestOutgoingChannel();

    /**
     * Specifies the lowest B-channel number that can be used for outgoing connections.
     *
     * @param lowestOutgoingChannel lowest outgoing channel, or -1 there is no limitation on this side
     */
    void setLowestOutgoingChannel(int lowestOutgoingChannel);

    /**
     * Returns the highest B-channel number that can be used for outgoing connections.
     *
     * @return highest outgoing channel, or -1 there is no limitation on this side
     */
    int getHighestOutgoingChannel();

    /**
     * Specifies the highest B-channel number that can be used for outgoing connections.
     *
     * @param highestOutgoingChannel highest outgoing channel, or -1 there is no limitation on this side
     */
    void setHighestOutgoingChannel(int highestOutgoingChannel);

    /**
     * Returns the lowest B-channel number that can be used for bidirectional connections, which essentially allows
     * both endpoints to dial each other over the same channel. If a value exists, it can be used by both Listener
     * and Connector, but only one of them can open the same channel number at a single point of time.
     *
     * @return lowest two-way channel, or -1 if such channel doesn't exist
     */
    int getLowestTwoWayChannel();

    /**
     * Specifies the lowest B-channel number that can be used for bidirectional connections, which essentially allows
     * both endpoints to dial each other over the same channel. If a value exists, it can be used by both Listener
     * and Connector, but only one of them can open the same channel number at a single point of time.
     *
     * @param lowestTwoWayChannel lowest two-way channel, or -1 if such channel doesn't exist
     */
    void setLowestTwoWayChannel(int lowestTwoWayChannel);

    /**
     * Returns the highest B-channel number that can be used for bidirectional connections, which essentially allows
     * both endpoints to dial each other over the same channel. If a value exists, it can be used by both Listener
     * and Connector, but only one of them can open the same channel number at a single point of time.
     *
     * @return highest two-way channel, or -1 if such channel doesn't exist
     */
    int getHighestTwoWayChannel();

    /**
     * Specifies the highest B-channel number that can be used for bidirectional connections, which essentially allows
     * both endpoints to dial each other over the same channel. If a value exists, it can be used by both Listener
     * and Connector, but only one of them can open the same channel number at a single point of time.
     *
     * @param highestTwoWayChannel highest two-way channel, or -1 if such channel doesn't exist
     */
    void setHighestTwoWayChannel(int highestTwoWayChannel);

    /**
     * Returns the layer 2 window size. This is the maximum number of outstanding (unacknowledged) frames that the
     * system can send, for HDLC connections.
     *
     * @return layer 2 window size
     */
    int getLayer2WindowSize();

    /**
     * Specifies the layer 2 window size. This is the maximum number of outstanding (unacknowledged) frames that the
     * system can send, for HDLC connections.
     *
     * @param layer2WindowSize layer 2 window size
     */
    void setLayer2WindowSize(int layer2WindowSize);

    /**
     * Returns the layer 3 window size. This is the maximum number of outstanding (unacknowledged) packets that the
     * system can send, for HDLC connections.
     *
     * @return layer 3 window size
     */
    int getLayer3WindowSize();

    /**
     * Specifies the layer 3 window size. This is the maximum number of outstanding (unacknowledged) packets that the
     * system can send, for HDLC connections.
     *
     * @param layer3WindowSize layer 3 window size
     */
    void setLayer3WindowSize(int layer3WindowSize);

    /**
     * Returns the layer 3 packet size.
     *
     * @return layer 3 packet size
     */
    int getLayer3PacketSize();

    /**
     * Specifies the layer 3 packet size.
     *
     * @param layer3PacketSize layer 3 packet size
     */
    void setLayer3PacketSize(int layer3PacketSize);
}
