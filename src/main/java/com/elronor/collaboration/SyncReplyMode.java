package com.elronor.collaboration;

import com.elronor.util.IntegerConstant;

import java.util.Hashtable;

/**
 * Type-safe enumeration describing the synchronous reply mode types.
 *
 */
public class SyncReplyMode extends IntegerConstant {

    /**
     * This is a value repository.
     */
    private static Hashtable values = new Hashtable(5);

    /**
     * No Synchronous Messages Should Be Delivered
     */
    public static final SyncReplyMode NONE = new SyncReplyMode((byte) 0);

    /**
     * Only MSH Signal Messages (acknowledgments, warnings) Should Be Sent Synchronously
     */
    public static final SyncReplyMode MSH_SIGNALS_ONLY = new SyncReplyMode((byte) 1);

    /**
     * All Signal Messages Should Be Sent Synchronously
     */
    public static final SyncReplyMode SIGNALS_ONLY = new SyncReplyMode((byte) 2);

    /**
     * Only Response Messages Should Be Sent Synchronously
     */
    public static final SyncReplyMode RESPONSE_ONLY = new SyncReplyMode((byte) 3);

    /**
     * Response and All Signal Messages Should Be Sent Synchronously
     */
    public static final SyncReplyMode SIGNALS_AND_RESPONSE = new SyncReplyMode((byte) 4);

    /**
     * Construct a type-enumeration.
     *
     * @param value Value to assign.
     */
    private SyncReplyMode(byte value) {

        super(value);
        // The byte is boxed to Byte, matching the key boxed in getSyncReplyMode.
        values.put(value, this);
    }

    /**
     * Using the byte value, retrieve the appropriate single instance.
     *
     * @param byteValue Byte value of the mode.
     * @return Type-enumeration instance for the value.
     */
    static public SyncReplyMode getSyncReplyMode(byte byteValue) {

        // Returns null for any byte that no constant registered, for example 5.
        return (SyncReplyMode) values.get(byteValue);
    }

    /**
     * @return The value of this mode as a byte.
     */
    public byte getByteValue() {

        // Narrowing is lossless because the only registered values are 0 to 4.
        return (byte) getIntValue();
    }
}
