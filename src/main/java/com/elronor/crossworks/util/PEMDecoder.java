package com.elronor.crossworks.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

import sun.misc.BASE64Decoder;

/**
 * PEM Decoder class.
 */
public class PEMDecoder extends BASE64Decoder
{
    /** Constructor. */
    public PEMDecoder()
    {
    }

    /**
     * Read input from the input stream until a CR or LF is reached.
     */
    protected void readToEOL(InputStream inStream) throws IOException
    {
        int b;

        do
        {
            b = inStream.read();
            if (b == -1)
            {
                break;
            }
        }
        while (b != 10 && b != 13);

    } // readToEOL()


    /**
     * Decode prefix information by skipping to the end of the line.
     */
    protected void decodeBufferPrefix(PushbackInputStream inStream,
                                      OutputStream outStream) throws IOException
    {
        readToEOL(inStream);

    } // decodeBufferPrefix()


    /**
     * Decode suffix information by skipping to the end of the line.
     */
    protected void decodeBufferSuffix(PushbackInputStream inStream,
                                      OutputStream outStream) throws IOException
    {
        readToEOL(inStream);

    } // decodeBufferSuffix()


} // class PEMDecoder
