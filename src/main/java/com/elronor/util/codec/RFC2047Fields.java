/*
 * Holds a decoded text together with the charset and content encoding it came from.
 * RFC2047EncodedWord builds one per encoded word in decodeWord, and one for the whole string in
 * decodeEx.
 */
package com.elronor.util.codec;

public class RFC2047Fields
{
    public RFC2047Fields(String text, String characterSet, String encoding)
    {
        this.decodedText   = text;
        this.characterSet = characterSet;
        this.encoding      = encoding;
    }

    public void   setDecodedText(String text)     { this.decodedText = text; }
    public String getDecodedText()                { return this.decodedText; }

    public void   setCharacterSet(String charSet) { this.characterSet = charSet; }
    public String getCharacterSet()               { return this.characterSet; }
    
    public void   setEncoding(String enc)         { this.encoding = enc;    }
    public String getEncoding()                   { return this.encoding;    }

    /**
     * These fields are package-private, so classes in this package can read or set them without
     * the accessors.
     */
    String decodedText;
    String characterSet;
    String encoding;
}
