// XML Signature replacement (no registry serves the original library): Base64, handed on to java.util.Base64 (decoding ignores line breaks).
package com.ibm.xml.dsig.util;

import java.nio.charset.StandardCharsets;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static byte[] decode(byte[] data) {
        return decode(new String(data, StandardCharsets.US_ASCII));
    }
}
