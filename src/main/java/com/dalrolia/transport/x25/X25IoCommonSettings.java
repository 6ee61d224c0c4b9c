package com.dalrolia.transport.x25;

import com.elronor.util.IntegerValidationRange;

import java.util.List;

public interface X25IoCommonSettings {
    IntegerValidationRange WINDOW_SIZE_RANGE = new IntegerValidationRange(1, 7);

    /** Datalink settings */
    int[] SUPPORTED_PACKET_SIZES = { 128, 256, 512, 1024, 2048, 4096 };

    List<X25Brick> getBricks();

    void addBrick(X25Brick brick);

    int getWindowSize();

    void setWindowSize(int size);

    /**
     * Gets the X.25 packet size
     *
     * @return the X.25 packet size.
     */
    int getPacketSize();

    /**
     * Sets the X.25 packet size
     *
     * @param size
     *            the new X.25 packet size
     */
    void setPacketSize(int size);

    /**
     * Return the maximum document size in bytes.
     *
     * @return the maximum document size in bytes.
     */
    int getMaximumDataSize();

    /**
     * Set the maximum document size in bytes.
     */
    void setMaximumDataSize(int maximumDataSize);


}
