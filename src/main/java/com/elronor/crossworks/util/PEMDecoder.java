package com.elronor.crossworks.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;


/**
 * PEM Decoder class.
 */
public class PEMDecoder
{
    /** Constructor. */
    public PEMDecoder()
    {
    }

    /**
     * Decodes PEM text: the prefix line is skipped, then the base64 lines up to the
     * suffix line (the first one starting with '-'), which is skipped too.
     */
    public byte[] decodeBuffer(InputStream in) throws IOException
    {
        PushbackInputStream inStream = new PushbackInputStream(in);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        decodeBufferPrefix(inStream, outStream);
        int b;
        while ((b = inStream.read()) != -1 && b != '-')
        {
            text.write(b);
        }
        if (b == '-')
        {
            inStream.unread(b);
            decodeBufferSuffix(inStream, outStream);
        }
        outStream.write(java.util.Base64.getMimeDecoder().decode(text.toByteArray()));
        return outStream.toByteArray();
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
