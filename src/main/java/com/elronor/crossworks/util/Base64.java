package com.elronor.crossworks.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * Base 64 encoding and decoding for a number of utilities.
 */

// -----------------------------------------------------------------------
// Description
// -----------------------------------------------------------------------
//   Base 64 encoding and decoding.  These methods simply direct to
//   static methods in the package:  com.elronor.util.codec
// ***********************************************************************

public abstract class Base64
{

    // -----------------------------------------------------------------------
    // Decodes the specified character data.
    // -----------------------------------------------------------------------
    public static byte[] decode(InputStream in) throws IOException
    {
    	return com.elronor.util.codec.Base64.decode (in);
    }

    // -----------------------------------------------------------------------
    // Decodes the specified character data to the specified stream.
    // -----------------------------------------------------------------------
    public static void decode(InputStream in, OutputStream out) throws IOException
    {
    	com.elronor.util.codec.Base64.decode(in, out);
    }

    // -----------------------------------------------------------------------
    // Decodes the specified character data.
    // -----------------------------------------------------------------------
    public static byte[] decode(String in) throws IOException
    {
    	return com.elronor.util.codec.Base64.decode(in);
    }

    // -----------------------------------------------------------------------
    // Encodes the specified input in base64 format.
    // -----------------------------------------------------------------------
    public static String encode(byte[] in) throws IOException
    {
        return com.elronor.util.codec.Base64.encode (in);
    }

    // -----------------------------------------------------------------------
    // Encodes the specified character data to the specified stream.
    // -----------------------------------------------------------------------
    public static void encode(InputStream in, OutputStream out)
        throws IOException
    {
    	com.elronor.util.codec.Base64.encode(in, out);
    }

    // -----------------------------------------------------------------------
    // Encodes the specified character data and return the encoded string
    // -----------------------------------------------------------------------
    public static String encodeWithoutLineSuffix(byte[] in)
    {
    	return com.elronor.util.codec.Base64.encodeWithoutLineSuffix(in);
    }
    
    // -----------------------------------------------------------------------
    // Encodes the specified character data and write encoded string to output
    // stream
    // -----------------------------------------------------------------------
    public static void encodeWithoutLineSuffix(InputStream in, OutputStream out)
    		throws IOException
    {
    	com.elronor.util.codec.Base64.encodeWithoutLineSuffix(in, out);
    }
}
