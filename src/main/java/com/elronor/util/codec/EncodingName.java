package com.elronor.util.codec;

import javax.mail.internet.MimeUtility;

/**
 * Maps the charset names of MIME (RFC 2047 encoded words, Content-Type headers) to Java encoding
 * names.
 */
public final class EncodingName
{
    private EncodingName()
    {
    }

    /**
     * @return the Java name of the MIME charset, e.g. "ISO8859_1" for "iso-8859-1"; an unknown
     *         name is returned as it is
     */
    public static String toJava(String mimeCharset)
    {
        return MimeUtility.javaCharset(mimeCharset);
    }
}
