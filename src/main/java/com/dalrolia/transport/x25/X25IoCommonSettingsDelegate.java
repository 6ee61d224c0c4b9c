package com.dalrolia.transport.x25;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class X25IoCommonSettingsDelegate implements X25IoCommonSettings {
    private final String className;
    private final List<X25Brick> bricks = new ArrayList<X25Brick>();
    private int windowSize = 0;
    private int packetSize = 0;
    private int maximumDataSize = 32768;

    public X25IoCommonSettingsDelegate(String className) {
        this.className = className;
    }

    /**  {@inheritDoc} */
    @Override
    public List<X25Brick> getBricks() {
        return bricks;
    }

    /**
     * Adds brick to the list of bricks
     *
     * @param brick
     *            the new brick
     */
    @Override
    public void addBrick(final X25Brick brick) {
        bricks.add(brick);
    }

    /**
     * Gets the X.25 window size
     *
     * @return the X.25 window size.
     */
    @Override
    public final int getWindowSize() {
        return windowSize;
    }

    /**
     * Sets the X.25 window size
     *
     * @param windowSize
     *            the new window size
     */
    @Override
    public final void setWindowSize(final int windowSize) {
        this.windowSize = windowSize;
    }

    /**
     * Gets the X.25 packet size
     *
     * @return the X.25 packet size.
     */
    @Override
    public final int getPacketSize() {
        return packetSize;
    }

    /**
     * Sets the X.25 packet size
     *
     * @param packetSize
     *            the new packet size
     */
    @Override
    public final void setPacketSize(final int packetSize) {
        this.packetSize = packetSize;
    }

    /**
     * Return the maximum document size in bytes.
     *
     * @return the maximum document size in bytes.
     */
    @Override
    public int getMaximumDataSize() {
        return maximumDataSize;
    }

    /**
     * Set the maximum document size in bytes.
     */
    @Override
    public void setMaximumDataSize(final int maximumDataSize) {
        this.maximumDataSize = maximumDataSize;
    }

    public void validate() throws IllegalArgumentException {
        if (bricks.size() == 0) {
            throw new IllegalArgumentException(className + " requires at least one brick");
        }

        for (final X25Brick brick : bricks) {
            try {
                brick.validate();
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException(className + " has invalid brick(s): " + ex.getMessage(), ex);
            }
        }

        if ((windowSize != 0) && (!WINDOW_SIZE_RANGE.isInRange(windowSize))) {
            throw new IllegalArgumentException(className + " windows size (" + windowSize + ") must be in range " + WINDOW_SIZE_RANGE);
        }

        if ((packetSize != 0) && (Arrays.binarySearch(SUPPORTED_PACKET_SIZES, packetSize) < 0)) {
            throw new IllegalArgumentException(className + " packet size (" + packetSize + ") unsupported");
        }

        if (maximumDataSize <= 0) {
            throw new IllegalArgumentException(className + " maximum data size (" + maximumDataSize + ") must be a positive integer");
        }
    }

    public void buildFieldsString(final StringBuilder sb) {
        sb.append(", bricks=").append(Arrays.deepToString(bricks.toArray()));
        sb.append(", windowSize=").append(windowSize);
        sb.append(", packetSize=").append(packetSize);
        sb.append(", maximumDataSize=").append(maximumDataSize);
    }

}
