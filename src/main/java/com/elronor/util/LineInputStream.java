package com.elronor.util;

import com.dalrolia.util.StringUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A subclass of FilterInputStream that adds the ability to read
 * messages in the line-oriented fashion.
 * This class is similar to BufferedReader. It is used to read lines from an
 * input stream.
 */
public class LineInputStream extends FilterInputStream
{
	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("com.elronor.util.LineInputStream");

	private int maxSize;

// Constants

	private final static byte CR = (byte) 0x0d;
	private final static byte LF = (byte) 0x0a;


/**
 * Constructor.
 */
   
    public LineInputStream(InputStream is, int max)
    {
		super (is);
    	maxSize = max;
	}


/**
 * Reads data into a byte array, until LF or the end of the stream is
 * read, or maxSize bytes have been stored.
 * CR characters are skipped and the LF is not returned as part of the line.
 * If nothing could be read from the stream, the method returns null.
 * The bytes read are decoded with the encoding given by
 * StringUtil.getEncodingName().
 */

    public String readLine() throws IOException
    {
		byte bytes[];
		String line = null;
    	int i;
    	int j=0;
    	int k=0;

    	// A new buffer of maxSize bytes is made on each call. maxSize must be positive: with zero
    	// the loop never runs and null is returned without reading anything.
    	bytes = new byte[maxSize];

    	// j counts every byte read, k only the bytes stored in the line
    	while (k < maxSize)
    	{
	    	i = read();
    	
    	    if (i == -1)
	    	   	break;
	    	else
	    		j++;

    	    // CR bytes are dropped anywhere in the line, not only before LF. Example: "ab\r\n"
    	    // reads four bytes (j=4) and returns "ab" (k=2).
    	    if (i == '\r')
    	    	continue;

    	    if (i == '\n')
    	    	break;

    	    bytes [k++] = (byte) (i & 0xFF);
    	}
		
    	// This tests j, not k. A bare "\n" reads one byte and returns "", while null means the
    	// stream ended before any byte was read.
    	if (j == 0)
    	{
    		logger.debug("Input stream was empty; For socket-based input streams this may indicate the socket was closed");
    	}
    	else
    	{
			line = new String(bytes, 0, k, StringUtil.getEncodingName());
			// When the buffer fills, the loop stops before reading the LF, so the rest of the line
			// comes back from the next call.
			if (k == maxSize)
			{
				logger.warn("readLine() reached maximum buffer size of " +maxSize+"; line truncation may have occurred; line=" + line);
			}
    	}

    	return line;
    }

}
