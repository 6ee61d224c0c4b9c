package com.elronor.packager.mime.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Reads text line by line and ends every line with the platform line separator instead of its
 * original CR, LF or CRLF.
 */
public class DeCanonicalTextInputStream
   extends FilterInputStream
{
   
   protected static final byte 
                    B_00 = 0x00,
                    B_FE = (byte)0xFE,
                    B_FF = (byte)0xFF;
   
   byte[] bytesReadBuffer = null;
   int readCount = 0;
   String lineSeparator;
   int lineSeparatorIndex = 0;
   BufferedReader reader;

   /** @param in input stream to wrap. Must not be null.
   */
   public DeCanonicalTextInputStream(InputStream in) 
      throws UnsupportedEncodingException
   {
      super( (in instanceof BufferedInputStream) ? in : new BufferedInputStream(in) );
      lineSeparator = System.getProperty("line.separator");
      // All data is taken through this reader, decoded as US-ASCII.
      reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
   }

   public boolean  markSupported()
   {
      // Reports no mark support because the line buffer and separator position would not be
      // restored by a reset.
      return false;
   }

   /** Recalcualtes the number of characters available to be read based
       on the current implementation of the canonicalization algorithm.
       @return the number of characters available.
   */
   public int available()
      throws IOException
   {
      int bufferSize = 0;
      if( bytesReadBuffer != null )
      {
         // Counts the unread bytes of the current line. Separator characters still to be returned
         // are not included.
         bufferSize = bytesReadBuffer.length - readCount;
      }
      return bufferSize + in.available();
   }

   /** Reads in the next character line by line, returning
       line breaks as the platform line separator.
   */
   public int read()
      throws IOException
   {
      if( bytesReadBuffer == null )
      {
         // readLine strips CR, LF or CRLF and returns null at end of input. Every line gets a
         // separator, including a final line that had none, and an empty line yields only the
         // separator.
         String nextLine = reader.readLine();
         if( nextLine == null )
         {
            return -1;
         }
         // Encodes the line with the platform default charset.
         bytesReadBuffer = nextLine.getBytes();
         readCount = 0;
         lineSeparatorIndex = 0;
      }
      
      // Once the line's bytes are used up, the separator is returned one character per call. With
      // "\r\n" this takes two calls, and the second clears the buffer so the next call reads a new
      // line.
      if( readCount == bytesReadBuffer.length )
      {
         char sep = lineSeparator.charAt(lineSeparatorIndex++);
         if (lineSeparatorIndex >= lineSeparator.length())
         {
            bytesReadBuffer = null;
         }
         return sep;
      }
      
      return bytesReadBuffer[readCount++] & 0xFF;
   }
   
   /** @see #read()
   */
   public int read(byte[] buf, int off, int len)
      throws IOException
   {
      int   count,
            b;

      for( count = 0;  count < len;  count++ )
      {
         if( (b = read()) == -1 )
            return (count > 0)  ?  count  :  -1;
         buf[off++] = (byte)b;
      }

      return len;
   }

   /** Examines the first four bytes of the given stream to see if they are
       the Unicode BOM (Byte Order Mark).  If so it returns the buffered
       version of the original input stream.  Otherwise the stream is
       assumed to be ASCII and a wrapper is instantiated that converts
       line breaks to the platform line separator.

       @param in input stream to perform the above check on.
       @return input stream with platform line breaks.
   */
   public static InputStream getInstance(InputStream in)
		throws IOException
   {
      BufferedInputStream  bis;

      bis = (in instanceof BufferedInputStream)  ?
               (BufferedInputStream)in  :
               new BufferedInputStream(in);

		bis.mark(4);

      byte[] bom   = new byte[4];
      int    count = bis.read(bom);

		bis.reset();

		// UTF-32 is tested first because its little-endian mark FF FE 00 00 also begins with the
		// UTF-16 mark FF FE.
		if( count >= 4  &&
		    ((bom[0] == B_00  &&  bom[1] == B_00  &&  bom[2] == B_FE  &&  bom[3] == B_FF)  ||
		     (bom[0] == B_FF  &&  bom[1] == B_FE  &&  bom[2] == B_00  &&  bom[3] == B_00))
		  )
			return bis;   // BOM is UTF-32

		if( count >= 2  &&
		    ((bom[0] == B_FE  &&  bom[1] == B_FF)  ||  (bom[0] == B_FF  &&  bom[1] == B_FE)) )
			return bis;   // BOM is UTF-16

		return new DeCanonicalTextInputStream(bis);
	}
}
