package com.elronor.crossworks.util;

import java.io.IOException;

/**
 * <p>Support quoted-printable encoding of content.</p>
 */

// -----------------------------------------------------------------------
// Description
// -----------------------------------------------------------------------
//   Quoted-printable encoding and decoding.
// ***********************************************************************

public abstract class QuotedPrintable
{

    // -----------------------------------------------------------------------
    // Encodes the specified input to a "quoted printable" string.
    // -----------------------------------------------------------------------
    public static byte[] encode(byte[] in) throws IOException
    {
        return com.elronor.util.codec.QuotedPrintable.encode(in);
    }
    
    // -----------------------------------------------------------------------
    // Decodes a quoted printable encoded string.
    // -----------------------------------------------------------------------
    public static byte[] decode(byte[] in)
    {
		return com.elronor.util.codec.QuotedPrintable.decode(in);
    }


}
