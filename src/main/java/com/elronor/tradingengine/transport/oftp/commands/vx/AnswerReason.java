package com.elronor.tradingengine.transport.oftp.commands.vx;

import org.apache.log4j.Logger;

/**
 * Enumerates the reason codes for the SFNA and EFNA commands
 */
public enum AnswerReason {
    /**
     * No Error, File accepted
     */
    NO_ERROR(0),
    /**
     * error in the file name parameter
     */
    INVALID_FILENAME(1),
    /**
     * Sub-ID destination code is invalid
     */
    INVALID_DESTINATION(2),
    /**
     * Sub-ID originator code is invalid
     */
    INVALID_ORIGIN(3),
    /**
     * sender's record format is not supported
     */
    RECORD_FORMAT_NOT_SUPPORTED(4),
    /**
     * sender's maximum record length is not supported
     */
    MAX_RECORD_LENGTH_NOT_SUPPORTED(5),
    /**
     * file size exceeds the administrative limit
     */
    FILE_SIZE_TO_LARGE(6),
    /**
     * No constants exist for codes 7 to 9.
     */
    INVALID_RECORD_COUNT(10),
    INVALID_BYTE_COUNT(11),
    /**
     * access method failure
     */
    ACCESS_METHOD_FAILURE(12),
    /**
     * Duplicate file transmission
     */
    DUPLICATE_FILE(13),
    /**
     * receiver cannot support file direction specified by the originator
     */
    FILE_DIRECTION_REFUSED(14),
    /**
     * receiver does not support the specified cipher suite
     */
    CIPHER_SUITE_NOT_SUPPORTED(15),
    /**
     * receiver does not support encrypted files
     */
    ENCRYPTED_FILE_NOT_ALLOWED(16),
    /**
     * receiver does not support unencrypted files
     */
    UNENCRYPTED_FILE_NOT_ALLOWED(17),
    /**
     * specified use of compression was not supported
     */
    COMPRESSION_NOT_ALLOWED(18),
    /**
     * sender sent a signed file but receiver does not support signed messages
     */
    SIGNED_NOT_ALLOWED(19),
    /**
     * sender sent an unsigned file but receiver expects only signed files
     */
    UNSIGNED_NOT_ALLOWED(20),
    /**
     * sender's signature does not match receiver's public key
     */
    INVALID_FILE_SIGNATURE(21),
    /**
     * sender's message failed decryption
     */
    FILE_DECRYPTION_FAILURE(22),
    /**
     * specified compression format was not supported
     */
    FILE_DECOMPRESSION_FAILURE(23),
    /**
     * unspecified error occurred
     */
    UNSPECIFIED_REASON(99),
    /**
     * unknown reason
     */
    UNKNOWN(-1);
    private static final Logger logger = Logger.getLogger( SFNA.class.getName() );

    int value;

    AnswerReason( int value ) {
        this.value = value;
    }

    /**
     * For UNKNOWN this is the last code passed to setValue, not necessarily -1.
     */
    public int getValue() {
        return value;
    }

    public void setValue( int value ) {
        this.value = value;
    }

    /**
     * Maps a received reason code to its constant. Codes 7 to 9, negatives and any value without a
     * case log an error and return UNKNOWN. A new constant needs a matching case here.
     */
    public static AnswerReason getReason( int reasonCode ) {
        AnswerReason reason;

        switch( reasonCode ) {
            case 0: {
                reason = NO_ERROR;
                break;
            }
            case 1: {
                reason = INVALID_FILENAME;
                break;
            }
            case 2: {
                reason = INVALID_DESTINATION;
                break;
            }
            case 3: {
                reason = INVALID_ORIGIN;
                break;
            }
            case 4: {
                reason = RECORD_FORMAT_NOT_SUPPORTED;
                break;
            }
            case 5: {
                reason = MAX_RECORD_LENGTH_NOT_SUPPORTED;
                break;
            }
            case 6: {
                reason = FILE_SIZE_TO_LARGE;
                break;
            }
            case 10: {
                reason = INVALID_RECORD_COUNT;
                break;
            }
            case 11: {
                reason = INVALID_BYTE_COUNT;
                break;
            }
            case 12: {
                reason = ACCESS_METHOD_FAILURE;
                break;
            }
            case 13: {
                reason = DUPLICATE_FILE;
                break;
            }
            case 14: {
                reason = FILE_DIRECTION_REFUSED;
                break;
            }
            case 15: {
                reason = CIPHER_SUITE_NOT_SUPPORTED;
                break;
            }
            case 16: {
                reason = ENCRYPTED_FILE_NOT_ALLOWED;
                break;
            }
            case 17: {
                reason = UNENCRYPTED_FILE_NOT_ALLOWED;
                break;
            }
            case 18: {
                reason = COMPRESSION_NOT_ALLOWED;
                break;
            }
            case 19: {
                reason = SIGNED_NOT_ALLOWED;
                break;
            }
            case 20: {
                reason = UNSIGNED_NOT_ALLOWED;
                break;
            }
            case 21: {
                reason = INVALID_FILE_SIGNATURE;
                break;
            }
            case 22: {
                reason = FILE_DECRYPTION_FAILURE;
                break;
            }
            case 23: {
                reason = FILE_DECOMPRESSION_FAILURE;
                break;
            }
            case 99: {
                reason = UNSPECIFIED_REASON;
                break;
            }
            default: {
                logger.error( "Unknown Answer code (SFNA/EFNA) received:" + reasonCode );
                // UNKNOWN is one constant for the whole JVM, so after this its value holds the
                // most recent unrecognised code, not -1.
                UNKNOWN.setValue( reasonCode );
                reason = UNKNOWN;
            }
        }
        return reason;
    }
}
