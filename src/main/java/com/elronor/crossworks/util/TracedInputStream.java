/*
 * Serves bytes from an in-memory buffer and copies every byte returned by either read method into
 * a second buffer, so getTracedData yields exactly the bytes consumed so far, in order.
 */
package com.elronor.crossworks.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Traced input stream retains a log all bytes read through this stream for later retrieval.
 *
 */
public class TracedInputStream extends InputStream
{
    /**
     * _in supplies the bytes; _os records those already handed out.
     */
    ByteArrayInputStream _in;
    ByteArrayOutputStream _os;

    /** Useful for txns... */
    public TracedInputStream(byte[] inBytes)
    {   
        _in = new ByteArrayInputStream(inBytes);
        _os = new ByteArrayOutputStream(); 
    }

    public TracedInputStream(ByteArrayInputStream is)
    {
        _in = is;
        _os = new ByteArrayOutputStream();
    }

    /**
     * Drains the whole stream into memory first, up to 1024 bytes per read; 3000 bytes might
     * arrive as 1024, 1024 and 952.
     */
    public TracedInputStream(InputStream is)
    {
        byte[] data  = new byte[1024];
        int readCount;

        ByteArrayOutputStream inBytes = new ByteArrayOutputStream();
        try
        {
            // buffer the whole input stream
            while ((readCount = is.read(data)) != -1)
            { inBytes.write(data, 0, readCount); }
            _in = new ByteArrayInputStream(inBytes.toByteArray());
            _os = new ByteArrayOutputStream(8192);
        }
        catch (IOException ex)
        {
            System.out.println("Fatal Error");
        }

    }

    public byte[] getTracedData() { return _os.toByteArray(); }

    public int read()
        throws IOException
    { 
        int b = _in.read();
        // The -1 end-of-stream marker is returned but never recorded.
        if (b >= 0)
        { _os.write(b); }
        return b; 
    }

    public int read(byte[] b, int off, int len)
            throws IOException
        {
            int r = _in.read(b,off,len);
            // Only the r bytes actually filled, starting at off, are recorded; a result of 0 or -1
            // adds nothing.
            if (r > 0)
            {
                _os.write(b,off,r);
            }
            return r;
        }
    
   
}
