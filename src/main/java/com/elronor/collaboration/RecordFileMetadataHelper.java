/*
 * Reads record-file layout settings from a message's metadata and builds record attributes from
 * them, using either the local or the virtual set of keys depending on a boolean flag.
 * getRecordAttributes calls the four single-field readers and fails when the format, length or
 * padding code is absent; the character set may stay null. Each reader reports a missing or blank
 * value with a sentinel, null or -1. A value that is present but cannot be parsed or is out of
 * range raises the unchecked RecordFileMetadataHelperException instead.
 */
package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess;
import com.elronor.util.codec.HexadecimalCodec;

public final class RecordFileMetadataHelper {

    public static RecordFileAccess.RecordAttributes getRecordAttributes(final Message message, final boolean local) throws RecordFileMetadataHelperException {
        RecordFileAccess.RecordFormat recFormat = RecordFileMetadataHelper.getRecordFormat(message, local);
        int recLength = RecordFileMetadataHelper.getRecordLength(message, local);
        int paddingCode = RecordFileMetadataHelper.getPaddingCode(message, local);
        String charSet = RecordFileMetadataHelper.getCharSet(message, local);
        // -1 is the readers' sentinel for an absent value, so a real length or padding code of 0
        // still passes. charSet is not checked and may be null in the result.
        if (recFormat == null || recLength == -1 || paddingCode == -1)
            throw new RecordFileMetadataHelperException("Missing mandatory " + (local ? "local" : "virtual") + "metadata attribute [format=" + recFormat + ", length=" + recLength + ", paddingCode=" + paddingCode + "]");
        return new RecordFileAccess.RecordAttributes(recFormat, recLength, paddingCode, charSet);
    }

    public static RecordFileAccess.RecordFormat getRecordFormat(final Message message, final boolean local) throws RecordFileMetadataHelperException {
        String recFormatStr = message.getMetadata(local ? "LocalFileRecordFormat" : "VirtualFileRecordFormat");
        if (StringUtil.isNullEmptyOrBlank(recFormatStr))
            return null;
        try {
            // An exact match on the enum constant name is tried first, and it is case-sensitive.
            return RecordFileAccess.RecordFormat.valueOf(recFormatStr);
        } catch (IllegalArgumentException ex) {
            // Fall back to comparing only letters and digits, ignoring case.
            String modifiedRecFormatStr = RecordFileMetadataHelper.toCanonicalRecordFormatForm(recFormatStr);
            // Loose match: input "ab-1" becomes "AB1" and matches any constant whose name also
            // reduces to "AB1". The first such constant in declaration order wins.
            for (RecordFileAccess.RecordFormat recFormat : RecordFileAccess.RecordFormat.values()) {
                if (RecordFileMetadataHelper.toCanonicalRecordFormatForm(recFormat.name()).equals(modifiedRecFormatStr))
                    return recFormat;
            }
            // Reached only when no constant matches even loosely; the original valueOf failure is
            // kept as the cause.
            throw new RecordFileMetadataHelperException("Invalid " + (local ? "local" : "virtual") + " record format metadata value: " + recFormatStr, ex);
        }
    }

    /**
     * Drops every character that is not a letter or digit, then upper-cases the rest. For example,
     * " x_y 2" becomes "XY2".
     */
    private static String toCanonicalRecordFormatForm(final String input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); ++i) {
            char c = input.charAt(i);
            if (Character.isLetterOrDigit(c))
                sb.append(c);
        }
        return sb.toString().toUpperCase();
    }

    public static int getRecordLength(final Message message, final boolean local) throws RecordFileMetadataHelperException {
        String recLengthStr = message.getMetadata(local ? "LocalFileRecordLength" : "VirtualFileRecordLength");
        if (StringUtil.isNullEmptyOrBlank(recLengthStr))
            return -1;
        else {
            try {
                // The string is not trimmed here, so a value with surrounding spaces fails to
                // parse and is reported as invalid. Zero is accepted.
                int recLength = Integer.parseInt(recLengthStr);
                if (recLength < 0)
                    throw new IllegalArgumentException("Record length out of range");
                else
                    return recLength;
            } catch (Exception ex) {
                // Catching Exception wraps both the parse failure and the negative-length check in
                // the same helper exception.
                throw new RecordFileMetadataHelperException("Invalid " + (local ? "local" : "virtual") + " record length metadata value: " + recLengthStr, ex);
            }
        }
    }

    public static int getPaddingCode(final Message message, final boolean local) throws RecordFileMetadataHelperException {
        String paddingCodeStr = message.getMetadata(local ? "LocalFilePaddingChar" : "VirtualFilePaddingChar");
        if (StringUtil.isNullEmptyOrBlank(paddingCodeStr))
            return -1;
        else {
            try {
                int paddingCode = -1;
                // A "0x" or "0X" prefix after trimming selects hex parsing, and the trimmed
                // string, prefix included, goes to the codec. Anything else is parsed as decimal.
                if (paddingCodeStr.trim().toUpperCase().startsWith("0X"))
                    paddingCode = new HexadecimalCodec().integerFromHexString(paddingCodeStr.trim());
                else
                    paddingCode = Integer.parseInt(paddingCodeStr.trim());
                // Only single-byte codes 0 to 255 are accepted. For example, "32" is returned as
                // 32, while "256" or "-1" is rejected.
                if ((paddingCode < 0) || (paddingCode > 0xFF))
                    throw new IllegalArgumentException("Padding code value is out of range");
                else
                    return paddingCode;
            } catch (Exception ex) {
                throw new RecordFileMetadataHelperException("Invalid " + (local ? "local" : "virtual") + " paddingCode metadata value: " + paddingCodeStr, ex);
            }
        }
    }

    public static String getCharSet(final Message message, final boolean local) {
        // Unlike the other readers there is no blank check, so null or a blank string is returned
        // unchanged.
        return message.getMetadata(local ? "LocalFileCharSet" : "VirtualFileCharSet");
    }

    /**
     * Unchecked, with private constructors, so only this helper creates it.
     */
    public static final class RecordFileMetadataHelperException extends RuntimeException {

        private RecordFileMetadataHelperException(String msg) {
            super(msg);
        }

        private RecordFileMetadataHelperException(String msg, Throwable cause) {
            super(msg, cause);
        }

    }

}
