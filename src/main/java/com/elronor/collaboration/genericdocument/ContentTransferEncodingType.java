package com.elronor.collaboration.genericdocument;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

/**
 * The content transfer encoding type.
 */
public class ContentTransferEncodingType extends StringConstant {

    /**
     * This must be declared before the constants. Static initializers run in textual order, and
     * each constructor registers itself in this table.
     */
    private static Hashtable<String, ContentTransferEncodingType> constants = new Hashtable<String, ContentTransferEncodingType>();

    /**
     * 7bit
     */
    public static final ContentTransferEncodingType ENCODING_7BIT = new ContentTransferEncodingType(
            "7bit");

    /**
     * 8bit
     */
    public static final ContentTransferEncodingType ENCODING_8BIT = new ContentTransferEncodingType(
            "8bit");

    /**
     * binary
     */
    public static final ContentTransferEncodingType ENCODING_BINARY = new ContentTransferEncodingType(
            "binary");

    /**
     * base64
     */
    public static final ContentTransferEncodingType ENCODING_BASE64 = new ContentTransferEncodingType(
            "base64");

    /**
     * quoted-printable
     */
    public static final ContentTransferEncodingType ENCODING_QUOTED_PRINTABLE = new ContentTransferEncodingType(
            "quoted-printable");

    /**
     * Creates the constant and registers it under its lower-case name.
     */
    private ContentTransferEncodingType(String type) {
        super(type);
        // The key is stored in lower case, so lookups ignore case.
        constants.put(type.toLowerCase(), this);
    }

    /**
     * Look up for a content transfer encoding type based on a specific string type. A string type
     * of null, the empty string or a blank string will result in returning ENCODING_BINARY as the
     * default. If the specific type is not found in this table, this method will return
     * ENCODING_BINARY.
     */
    public static ContentTransferEncodingType getContentTransferEncodingType(String type) {
        // Null, empty or blank input defaults to binary.
        if (StringUtil.isNullEmptyOrBlank(type)) {
            return ENCODING_BINARY;
        }
        ContentTransferEncodingType thisType = constants
                .get(type.toLowerCase());
        // An unknown name also defaults to binary. For example, "BASE64" returns ENCODING_BASE64,
        // while "x-token" returns ENCODING_BINARY.
        if (thisType == null) {
            thisType = ENCODING_BINARY;
        }
        return thisType;
    }

}
