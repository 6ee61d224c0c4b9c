package com.dalrolia.transport.isdn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Common settings for ISDN endpoints, meant to be used as a delegate.
 */
public final class IsdnIoCommonSettingsDelegate implements IsdnIoCommonSettings {
    /**
     * Class name used in error messages.
     */
    private final String className;

    // list of configured ISDN links
    private final List<IsdnLink> links = new ArrayList<IsdnLink>();

    // size of largest read/write
    private int maximumDataSize = 32768;

    // flag for whether this endpoint only supports 56k B-channels (that is, if technologies other than
    // V110/96000_bit_s and HDLC can't be used)
    private boolean bandwidthLimitedTo56k = false;

    // lowest numbered B-channel that can be used for incoming connections
    private int lowestIncomingChannel = -1;

    // highest numbered B-channel that can be used for incoming connections
    private int highestIncomingChannel = -1;

    // lowest numbered B-channel that can be used for outgoing connections
    private int lowestOutgoingChannel = -1;

    // highest numbered B-channel that can be used for outgoing connections
    private int highestOutgoingChannel = -1;

    // lowest numbered B-channel that can be used for both incoming and outgoing connections on the same channel
    private int lowestTwoWayChannel = -1;

    // highest numbered B-channel that can be used for both incoming and outgoing connections on the same channel
    private int highestTwoWayChannel = -1;

    // maximum number of outstanding (unacknowledged) frames that the system can send. This is a layer 2 setting.
    // allowed range: 0-7
    private int layer2WindowSize;

    // maximum number of outstanding (unacknowledged) packets that the system can send. This is a layer 3 setting.
    // allowed range: 0-7
    private int layer3WindowSize;

    // max size of a layer 3 packet. supported values: 0, 128, 256, 512, 1024, 2048
    private int layer3PacketSize;


    /**
     * <p>Constructor for IsdnIoCommonSettingsDelegate.</p>
     *
     * @param className a {@link java.lang.String} object.
     */
    public IsdnIoCommonSettingsDelegate(String className) {
        // The name is used only as a prefix for validation error messages.
        this.className = className;
    }

    /** {@inheritDoc} */
    @Override
    public List<IsdnLink> getIsdnLinks() {
        // This returns the live list, not a copy. Changes a caller makes to it show up in
        // validate() and buildFieldsString().
        return links;
    }

    /** {@inheritDoc} */
    @Override
    public void addIsdnLink(IsdnLink link) {
        // Duplicates are accepted. Nothing is checked here, so a bad link only fails later, in
        // validate().
        links.add(link);
    }

    /** {@inheritDoc} */
    @Override
    public int getMaximumDataSize() {
        return maximumDataSize;
    }

    /** {@inheritDoc} */
    @Override
    public void setMaximumDataSize(int maximumDataSize) {
        this.maximumDataSize = maximumDataSize;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isBandwidthLimitedTo56k() {
        return bandwidthLimitedTo56k;
    }

    /** {@inheritDoc} */
    @Override
    public void setBandwidthLimitedTo56k(boolean limited56) {
        this.bandwidthLimitedTo56k = limited56;
    }

    /** {@inheritDoc} */
    @Override
    public final int getLowestIncomingChannel() {
        return lowestIncomingChannel;
    }

    /** {@inheritDoc} */
    @Override
    public final void setLowestIncomingChannel(int lowestIncomingChannel) {
        this.lowestIncomingChannel = lowestIncomingChannel;
    }

    /** {@inheritDoc} */
    @Override
    public final int getHighestIncomingChannel() {
        return highestIncomingChannel;
    }

    /** {@inheritDoc} */
    @Override
    public final void setHighestIncomingChannel(int highestIncomingChannel) {
        this.highestIncomingChannel = highestIncomingChannel;
    }

    /** {@inheritDoc} */
    @Override
    public final int getLowestOutgoingChannel() {
        return lowestOutgoingChannel;
    }

    /** {@inheritDoc} */
    @Override
    public final void setLowestOutgoingChannel(int lowestOutgoingChannel) {
        this.lowestOutgoingChannel = lowestOutgoingChannel;
    }

    /** {@inheritDoc} */
    @Override
    public final int getHighestOutgoingChannel() {
        return highestOutgoingChannel;
    }

    /** {@inheritDoc} */
    @Override
    public final void setHighestOutgoingChannel(int highestOutgoingChannel) {
        this.highestOutgoingChannel = highestOutgoingChannel;
    }

    /** {@inheritDoc} */
    @Override
    public final int getLowestTwoWayChannel() {
        return lowestTwoWayChannel;
    }

    /** {@inheritDoc} */
    @Override
    public final void setLowestTwoWayChannel(int lowestTwoWayChannel) {
        this.lowestTwoWayChannel = lowestTwoWayChannel;
    }

    /** {@inheritDoc} */
    @Override
    public final int getHighestTwoWayChannel() {
        return highestTwoWayChannel;
    }

    /** {@inheritDoc} */
    @Override
    public final void setHighestTwoWayChannel(int highestTwoWayChannel) {
        this.highestTwoWayChannel = highestTwoWayChannel;
    }

    /** {@inheritDoc} */
    @Override
    public final int getLayer2WindowSize() {
        return layer2WindowSize;
    }

    /** {@inheritDoc} */
    @Override
    public final void setLayer2WindowSize(int layer2WindowSize) {
        this.layer2WindowSize = layer2WindowSize;
    }

    /** {@inheritDoc} */
    @Override
    public final int getLayer3WindowSize() {
        return layer3WindowSize;
    }

    /** {@inheritDoc} */
    @Override
    public final void setLayer3WindowSize(int layer3WindowSize) {
        this.layer3WindowSize = layer3WindowSize;
    }

    /** {@inheritDoc} */
    @Override
    public final int getLayer3PacketSize() {
        return layer3PacketSize;
    }

    /** {@inheritDoc} */
    @Override
    public final void setLayer3PacketSize(int layer3PacketSize) {
        this.layer3PacketSize = layer3PacketSize;
    }

    /**
     * Validates the state of this object to make sure that essential properties are set.
     *
     * @throws java.lang.IllegalArgumentException if an error occurs
     */
    public void validate() throws IllegalArgumentException {
        // An empty link list is rejected before anything else is checked, so a delegate built with
        // no links never passes validation.
        if (links.size() == 0) {
            throw new IllegalArgumentException(className + " requires at least one ISDN link to be declared");
        }

        // Links are checked in list order. The first invalid link stops the loop, so later links
        // are not checked.
        for (IsdnLink link : links) {
            try {
                link.validate();
            } catch (IllegalArgumentException ex) {
                // Only the link's message is kept, with the class name in front of it. The
                // original exception is not attached as the cause.
                throw new IllegalArgumentException(className + " has invalid ISDN link(s): " + ex.getMessage());
            }
        }

        // make sure the outgoing/incoming channels are either both set or empty, and that they are within
        // allowed range
        validateChannels("incoming", lowestIncomingChannel, highestIncomingChannel);
        validateChannels("outgoing", lowestOutgoingChannel, highestOutgoingChannel);
        validateChannels("two-way", lowestTwoWayChannel, highestTwoWayChannel);

        if (!LAYER2_WINDOW_SIZE_RANGE.isInRange(layer2WindowSize)) {
            throw new IllegalArgumentException(className + " layer 2 window size must be in range " +
                    LAYER2_WINDOW_SIZE_RANGE);
        }

        if (!LAYER3_WINDOW_SIZE_RANGE.isInRange(layer3WindowSize)) {
            throw new IllegalArgumentException(className + " layer 3 window size must be in range " +
                    LAYER3_WINDOW_SIZE_RANGE);
        }

        // binarySearch needs SUPPORTED_LAYER3_PACKET_SIZES to stay in ascending order. A value
        // missing from the table, such as 300, gives a negative result. The default of 0 is in the
        // table, so it passes.
        if (Arrays.binarySearch(SUPPORTED_LAYER3_PACKET_SIZES, layer3PacketSize) < 0) {
            throw new IllegalArgumentException(className + " layer 3 packet size unsupported");
        }

        // The default of 32768 passes. Zero or a negative value is rejected.
        if (maximumDataSize <= 0) {
            throw new IllegalArgumentException(className + " maximum data size invalid");
        }
    }

    /**
     * Verifies the ISDN channel ID validity, and also guarantees that the two values are either both set or unset.
     *
     * @param name channels type
     * @param lowestChannel lowest channel
     * @param highestChannel highest channel
     * @throws java.lang.IllegalArgumentException if an error occurs
     */
    private void validateChannels(String name, int lowestChannel, int highestChannel) throws IllegalArgumentException {
        // Rejected when exactly one value is -1 (unset) and the other is set, including 0. For
        // example, -1 and 5 or -1 and 0 are rejected, while -1 and -1 pass this check.
        if ((lowestChannel < 0) != (highestChannel < 0)) {
            throw new IllegalArgumentException(className + " lowest and highest " + name +
                    " channels must be both set or empty");
        }

        if (!CHANNEL_RANGE.isInRange(lowestChannel)) {
            throw new IllegalArgumentException(className + " lowest " + name + " channel must be in range " +
                    CHANNEL_RANGE);
        }

        if (!CHANNEL_RANGE.isInRange(highestChannel)) {
            throw new IllegalArgumentException(className + " highest " + name + " channel must be in range " +
                    CHANNEL_RANGE);
        }

        // When both values are -1 (no limitation), they are equal and pass this check.
        if (highestChannel < lowestChannel) {
            throw new IllegalArgumentException(className + " highest " + name +
                    " channel must be greater or equal to lowest " + name + " channel");
        }
    }

    /**
     * Appends the settings fields, each prefixed with ", ", to the given builder.
     *
     * @param sb builder to append to
     */
    public void buildFieldsString(StringBuilder sb) {
        // Each link is rendered with IsdnLink.toString().
        sb.append(", links=").append(Arrays.deepToString(links.toArray()));
        sb.append(", maximumDataSize=").append(maximumDataSize);
        sb.append(", bandwidthLimitedTo56k=").append(bandwidthLimitedTo56k);
        sb.append(", lowestIncomingChannel=").append(lowestIncomingChannel);
        sb.append(", highestIncomingChannel=").append(highestIncomingChannel);
        sb.append(", lowestOutgoingChannel=").append(lowestOutgoingChannel);
        sb.append(", highestOutgoingChannel=").append(highestOutgoingChannel);
        sb.append(", lowestTwoWayChannel=").append(lowestTwoWayChannel);
        sb.append(", highestTwoWayChannel=").append(highestTwoWayChannel);
        sb.append(", layer2WindowSize=").append(layer2WindowSize);
        sb.append(", layer3WindowSize=").append(layer3WindowSize);
        sb.append(", layer3PacketSize=").append(layer3PacketSize);
    }
}
