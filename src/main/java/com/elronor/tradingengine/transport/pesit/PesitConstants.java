/*
 * Defines the shared constants for the PeSIT transport: integer codes for compression, file type
 * and record format, text labels for some of those codes, and default values for ports, buffer
 * sizes, sync points and the various timeouts. The compression codes are also loaded once, when
 * the class loads, into a map from their string form to a display name.
 */
package com.elronor.tradingengine.transport.pesit;

import java.util.HashMap;

/**
 * <p>
 * This common class is to hold constants that are used by the PeSIT transport.
 * </p>
 */
public class PesitConstants {

    /** Compression types used */
    public static final int COMPRESSION_OFF=0;
    public static final int COMPRESSION_HORIZONTAL = 1;
    public static final int COMPRESSION_VERTICAL = 2;
    public static final int COMPRESSION_BOTH = 3;

    /**
     * Keyed by the decimal string of a compression code, not the int itself, so a lookup of code 3
     * must use "3", which yields "PeSIT horizontal & vertical"; sized for the four codes added
     * below.
     */
    public static final HashMap<String, String> pesitCompressionLookup = new HashMap<String, String>(4);

    static {
        pesitCompressionLookup.put(String.valueOf(COMPRESSION_OFF), "None");
        pesitCompressionLookup.put(String.valueOf(COMPRESSION_HORIZONTAL), "PeSIT horizontal");
        pesitCompressionLookup.put(String.valueOf(COMPRESSION_VERTICAL), "PeSIT vertical");
        pesitCompressionLookup.put(String.valueOf(COMPRESSION_BOTH), "PeSIT horizontal & vertical");
    }


    // Pesit File Types
    public static final int FILE_TYPE_ASCII = 0;
    public static final int FILE_TYPE_EBCDIC = 1;
    public static final int FILE_TYPE_BINARY = 2;
    /**
     * Only the ASCII and binary codes have a label here; FILE_TYPE_EBCDIC has no matching label
     * constant.
     */
    public static final String FRIENDLY_FILE_TYPE_ASCII = "text";
    public static final String FRIENDLY_FILE_TYPE_BINARY = "binary";

    // Record format type
    public static final int RECORD_FORMAT_FIXED = 0;
    public static final int RECORD_FORMAT_VARIABLE = 1;
    //FRIENDLY names for the record format types
    public static final String FRIENDLY_RECORD_FORMAT_FIXED = "fixed";
    public static final String FRIENDLY_RECORD_FORMAT_VARIABLE = "variable";

    public static final int DEFAULT_PORT = 1761;
    /**
     * The buffer size and the default record length share the same value, 32700.
     */
    public static final int DEFAULT_BUFFER_SIZE = 32700;
    public static final int DEFAULT_RECORD_LENGTH = 32700;
    public static final int DEFAULT_KB_PER_SYNC = 1024;
    public static final int DEFAULT_MAX_OUTSTANDING_SYNC = 3;
    public static final int DEFAULT_CONNECT_TIMEOUT_SECS = 30;

    public static final int DEFAULT_COMPRESSION = COMPRESSION_OFF;

    public static final int DEFAULT_FILE_TYPE = FILE_TYPE_BINARY;

    /**
     * 50000 milliseconds is 50 seconds.
     */
    public static final int DEFAULT_SERVER_TIMEOUT_MILLISECS = 50000;
    public static final String DEFAULT_FILE_NAME = "NOT-SPECIFIED";

    public static final int DEFAULT_RECORD_FORMAT = RECORD_FORMAT_FIXED;

    // Timeout defaults
    public static final int DEFAULT_CONNECTION_TIMEOUT_SECS = 90;
    /**
     * Each server-side timeout default here is 45 seconds longer than its caller-side counterpart,
     * for example 165 against 120.
     */
    public static final int DEFAULT_TRANSFER_TIMEOUT_CALLER_SECS = 120;
    public static final int DEFAULT_TRANSFER_TIMEOUT_SERVER_SECS = 165;
    public static final int DEFAULT_NETWORK_TIMEOUT_SECS = 45;
    public static final int DEFAULT_READ_TIMEOUT_CALLER_SECS = 120;
    public static final int DEFAULT_READ_TIMEOUT_SERVER_SECS = 165;
    public static final int DEFAULT_PROTOCOL_TIMEOUT_CALLER_SECS = 120;
    public static final int DEFAULT_PROTOCOL_TIMEOUT_SERVER_SECS = 165;

    public static final int APPLICATION_NAME_LENGTH = 8;


    public static final int DEFAULT_PESIT_MAX_FILES_PER_POLLING_INTERVAL = 1;
    /**
     * Upper bound for the files-per-polling-interval setting, while the default above allows one
     * file per interval.
     */
    public static final int LIMIT_PESIT_MAX_FILES_PER_POLLING_INTERVAL = Integer.MAX_VALUE;

    public static final int DEFAULT_PESIT_FILE_SIZE_DELTA_FOR_TRANSFORMED_FILES = 0;

    public static final boolean PESIT_TCP_NO_DELAY = false;
}
