package com.elronor.util.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Implements routines to handle strings that have been encoded with
 * the standards from RFC2047
 */
public abstract class RFC2047EncodedWord {

    /**
     * These tokens are the lower-case forms. encodeWord and decodeWord compare against them
     * ignoring case.
     */
    public static final String CONTENT_ENCODING_BASE64           = "b";
    public static final String CONTENT_ENCODING_QUOTED_PRINTABLE = "q";

    /**
     * This is the starting chunk size in characters. encode lowers it by 10 on each retry, so it
     * tries chunks of 30, 20 and 10 characters before giving up.
     */
    private static final int READ_LENGTH    = 30;  // reads this amount of chars at a time
    /**
     * This limit covers one whole encoded word, including the "=?charset?b?" prefix and the "?="
     * suffix. With ISO-2022-JP and Base64 that overhead is 18 characters, which leaves 54 for
     * data. So at most 39 encoded bytes (52 Base64 characters) fit in one word.
     */
    private static final int MAX_LINE_LENGTH = 72; // maximum length of a single encoded word

    public  static final String JAPAN_LANGUAGE_CODE    = "JA";
    public  static final String JAPAN_CHARSET_IANA_CODE = "ISO-2022-JP";
    
    public  static final String KOREAN_LANGUAGE_CODE    = "KO";
    public  static final String KOREAN_CHARSET_IANA_CODE = "ISO-2022-KR";

    public  static final String CHINESE_LANGUAGE_CODE    = "ZH";
    public  static final String CHINESE_CHARSET_IANA_CODE = "ISO-2022-CN";

 /**
  * Converts a string to a RFC2047 encoded string.
  * This method will use the current Locale settings to
  * determine the iana character set to use.
  * It will always use Base64 encoding
  * @param text The string to be encoded.
  * @return The encoded data.
  * @throws IOException If any I/O related error occurs.
  * @throws UnsupportedEncodingException If the system cannot
  * support the given character set.
  * @throws RFC2047EncodeException If the line cannot be encoded
  * in the maximum line length.
  */
    public static String encode(String text) 
        throws IOException, UnsupportedEncodingException, 
    RFC2047EncodeException
    {
        // If the locale's language is not one of the three mapped ones, the charset is null and
        // the text comes back unencoded.
        return encode(text, getDefaultCharacterSet(), CONTENT_ENCODING_BASE64);
    }

    
 /**
  * Returns the iana character set code based on the
  * current system's Locale, or null if the code
  * cannot be found. It will return null if the character
  * set cannot be determined because the current language
  * does not need to be MIME encoded.
  * This method is for informational purposes only.
  * @return The character set string or null if not found
  */
    public static String getDefaultCharacterSet() 
    {

        // Only the language part of the locale is checked; the country is ignored.
        Locale locale = java.util.Locale.getDefault();

        if(locale.getLanguage().equalsIgnoreCase(JAPAN_LANGUAGE_CODE))
            return JAPAN_CHARSET_IANA_CODE;
        
        if(locale.getLanguage().equalsIgnoreCase(KOREAN_LANGUAGE_CODE))
            return KOREAN_CHARSET_IANA_CODE;
        
        if(locale.getLanguage().equalsIgnoreCase(CHINESE_LANGUAGE_CODE))
            return CHINESE_CHARSET_IANA_CODE;
        
        return null;
    }

    
 /**
  * Converts a string to a RFC2047 encoded string.
  * This method will always use Base64 encoding
  * @param text The string to be encoded.
  * @param characterSet The IANA charset to use,
  * if this parameter is null, the text will not
  * be encoded. If you want to use the default Locale,
  * use the encode(String text) function instead.
  * If the string does not need to be encoded, 
  * this parameter to be null and the String
  * will be returned unencoded.
  * @return The encoded data. If charSet is null,
  *  the original string will be returned.
  * @throws IOException If any I/O related error occurs.
  * @throws UnsupportedEncodingException If the system cannot
  * support the given character set.
  * @throws RFC2047EncodeException If the line cannot be encoded
  * in the maximum line length.
  */
    public static String encode(String text, String characterSet) 
        throws IOException, UnsupportedEncodingException, RFC2047EncodeException
    {
        if(characterSet == null)
            return text;

        return encode(text, characterSet, CONTENT_ENCODING_BASE64);
    }

 /**
  * Converts a string to a RFC2047 encoded string.
  * @param text The string to be encoded.
  * @param characterSet The IANA charset to use, if this parameter is null,
  *                  the text will be returned unencoded.
  * @param encoding  The content encoding, "b" for Base64 or "q" for
  *                  quoted printable; if this parameter is null,
  *                  the text will be returned unencoded.
  * @return The encoded data.
  * @throws IOException If any I/O related error occurs.
  * @throws UnsupportedEncodingException If the system cannot
  * support the given character set.
  * @throws RFC2047EncodeException If the line cannot be encoded
  * in the maximum line length.
  */
    public static String encode(String text, String characterSet, String encoding) 
        throws IOException, UnsupportedEncodingException, RFC2047EncodeException
    {
        // If either argument is null, text is returned as is, even when it is null. Once both are
        // set, text must be non-null, because text.length() is called on it below.
        if(characterSet == null || encoding == null)
            return text;

        StringBuffer encodedText = new StringBuffer();

        int readLength = READ_LENGTH;
        int startIndex = 0;
        // Empty text skips the loop and yields an empty string.
        int textLength = text.length();

        // Each pass encodes the next chunk of at most readLength characters. All chunks in one
        // result share that length, except possibly the last.
        while(startIndex < textLength)
        {
            String subString = text.substring(startIndex, 
                                              Math.min(readLength+startIndex, textLength));

            String word = encodeWord(subString, characterSet, encoding);

            if(word.length() <= MAX_LINE_LENGTH)
            {
                encodedText.append(word);
                startIndex += subString.length();

                // Words after the first go on continuation lines, each folded with CRLF plus a
                // space. decodeEx splits on that whitespace.
                if(startIndex < textLength)
                    encodedText.append("\r\n ");
            }
            else
            {
                // If a chunk overflows, the whole string starts over with a shorter chunk, so the
                // output never mixes chunk sizes. If 30, 20 and 10 all overflow, the next value is
                // 0 and the encode fails.
                readLength -= 10;  // decrement by 10 chars
                if(readLength <= 0)
                    throw new RFC2047EncodeException("Cannot encode data into maximum line length");
                // start over from the beginning with the shorter read length
                startIndex = 0;
                // This discards the words already built at the longer chunk length.
                encodedText.setLength(0);
            }
        }

        return encodedText.toString();
    }

    /**
     * Builds one "=?charset?x?data?=" word. The Base64 branch first maps the IANA name to a Java
     * charset name. Any encoding other than "b" takes the quoted-printable branch.
     */
    private static String encodeWord(String word, String characterSet, String encoding)
        throws IOException, UnsupportedEncodingException
    {
        StringBuffer encodedWord = new StringBuffer();

        // build the word description
        encodedWord.append("=?"+characterSet+"?");

        if(encoding.equalsIgnoreCase(CONTENT_ENCODING_BASE64)) // Base64 encoding
        {
            byte[] raw = word.getBytes(EncodingName.toJava(characterSet));
            String data = com.elronor.util.codec.Base64.encodeWithoutLineSuffix(raw);
            // The letter written out is always the lower-case constant, whatever case the caller
            // passed in.
            encodedWord.append(CONTENT_ENCODING_BASE64+"?");
            encodedWord.append(data);
        }
        else // assume quoted printable stuff
        {
            byte[] encodedData = QuotedPrintable.encode(word.getBytes(characterSet));
            encodedWord.append(CONTENT_ENCODING_QUOTED_PRINTABLE+"?");
            // Quoted-printable keeps spaces, tabs and '?' as they are; in an encoded word they would
            // end it (RFC 2047, 4.2), so they are written as hex octets.
            encodedWord.append(new String(encodedData).replace(" ", "=20").replace("\t", "=09").replace("?", "=3F"));
        }

        encodedWord.append("?=");

        return encodedWord.toString();
    }


 /**
  * Parses an RFC2047 encoded string
  * @param text The RFC2047 encoded string
  * @return The decoded string
  * @throws IOException If any I/O errors occur.
  * @throws UnsupportedEncodingException If the system cannot
  * support the encoding described on the text.
  * @throws RFC2047DecodeException If certain Decode related
  * errors occur.
  */
    public static String decode(String text)
        throws IOException, UnsupportedEncodingException,
    RFC2047DecodeException
    {
        // Only the text is kept; the charset and encoding that were found are dropped.
        return decodeEx(text).getDecodedText();
    }


    /**
     * Decodes whitespace-separated encoded words and joins their texts with no separator, which
     * undoes the folding done by encode. Every token must be a complete encoded word; plain text
     * between words makes decodeWord throw. Empty or all-whitespace input gives empty text with a
     * null charset and a null encoding.
     */
    public static RFC2047Fields decodeEx(String text)
        throws IOException, UnsupportedEncodingException,
    RFC2047DecodeException
    {
        StringBuffer decodedText = new StringBuffer();
        StringTokenizer tok = new StringTokenizer(text);
        String characterSet=null, encoding=null;

        while (tok.hasMoreTokens())
        {
            RFC2047Fields fields = decodeWord(tok.nextToken());
            decodedText.append(fields.getDecodedText());

            // The first word fixes the charset and encoding. Every later word must match them
            // exactly, case included.
            if((characterSet == null) || (encoding == null))
            {
                characterSet = fields.getCharacterSet();
                encoding = fields.getEncoding();
            }
            else
            {
                if(characterSet.equals(fields.getCharacterSet()) &&
                   encoding.equals(fields.getEncoding()))
                {
                    // All is ok
                }
                else
                    throw new RFC2047DecodeException("Cannot have different encodings within a single RFC2047 encoded string.");
            }
        }

        return new RFC2047Fields(decodedText.toString(), characterSet, encoding);
    }


    private static RFC2047Fields decodeWord(String word) 
        throws IOException, UnsupportedEncodingException,
    RFC2047DecodeException
    {
        // StringTokenizer drops empty tokens, so "=?cs?b?data?=" splits into "=", "cs", "b",
        // "data" and "=".
        StringTokenizer tok = new StringTokenizer(word, "?");

        if(!tok.hasMoreTokens())
            throw new RFC2047DecodeException("Missing start delimeter");
        String part = tok.nextToken();

        if(!part.equals("="))
            throw new RFC2047DecodeException("Invalid start delimeter");

        if(!tok.hasMoreTokens())
            throw new RFC2047DecodeException("Missing charset");

        String characterSet = tok.nextToken();

        if(!tok.hasMoreTokens())
            throw new RFC2047DecodeException("Missing encoding");

        String encoding = tok.nextToken();

        if(!tok.hasMoreTokens())
            throw new RFC2047DecodeException("Missing encoded text");

        String encodedText = tok.nextToken();

        // A fifth token must follow the data; anything after it is never read.
        if(!tok.hasMoreTokens())
            throw new RFC2047DecodeException("Missing end delimeter");

        part = tok.nextToken();
        if(!part.equals("="))
            throw new RFC2047DecodeException("Invalid end delimeter");

        // The encoding is returned as written in the word, so it may be "B" or "Q"; both cases are
        // accepted here.
        if(encoding.equalsIgnoreCase(CONTENT_ENCODING_BASE64)) // Base64 encoding
        {
            // Base64 data is ASCII, so the platform default charset used by getBytes leaves it
            // unchanged.
            byte decodedData[] = 
                Base64.decode( new ByteArrayInputStream(encodedText.getBytes()) );

            String retString = 
                new String(decodedData, EncodingName.toJava(characterSet));
            return new RFC2047Fields(retString, characterSet, encoding);
        }
        else // assume quoted printable encoding
        {
            // Any encoding letter other than b ends up here.
            byte decodedData[] = 
                QuotedPrintable.decode( encodedText.getBytes() );

            String retString = 
                new String(decodedData, EncodingName.toJava(characterSet));
            return new RFC2047Fields(retString, characterSet, encoding);
        }
    }

    /**
     * Runs a manual round-trip check of args[0] in ISO-2022-JP, first with Base64 and then with
     * quoted-printable. If no argument is given, the index error is caught and printed.
     */
    public static void main(String[] args) 
    {
        try
        {
            System.out.println("Encoding"+args[0]);            
            String output = encode(args[0], JAPAN_CHARSET_IANA_CODE);
            System.out.println("Encoded "+output);

            String decoded = decode(output);
            System.out.println("Decoded "+decoded);

            if(decoded.equals(args[0]))
                System.out.println("It works!");
            else
                System.out.println("Failure!");

            // check the base64 and quoted printable modes
            System.out.println(encode(args[0]));

            System.out.println("Encoding QP"+args[0]);            
            output = encode(args[0], JAPAN_CHARSET_IANA_CODE, CONTENT_ENCODING_QUOTED_PRINTABLE);
            System.out.println("Encoded "+output);

            decoded = decode(output);
            System.out.println("Decoded "+decoded);

            if(decoded.equals(args[0]))
                System.out.println("It works!");
            else
                System.out.println("Failure!");

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
