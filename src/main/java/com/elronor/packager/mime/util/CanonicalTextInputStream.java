package com.elronor.packager.mime.util;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Rewrites line breaks so that a lone CR, a lone LF and a CRLF each come out as CRLF. Example:
 * "a\nb\rc\r\n" reads as "a\r\nb\r\nc\r\n".
 */
public class CanonicalTextInputStream
   extends FilterInputStream
{
   /**
    * Previous byte from the wrapped stream, kept so that an LF right after a CR is dropped; that
    * CR has already produced its LF.
    */
   protected int            lastByte = -1;
   /**
    * Pending LF to return on the next read() after a CR; -1 means nothing is pending.
    */
   protected int            nextByte = -1;

   protected static final byte 
                    B_00 = 0x00,
                    B_FE = (byte)0xFE,
                    B_FF = (byte)0xFF;

   /** @param in input stream to wrap. Must not be null.
   */
   public CanonicalTextInputStream(InputStream in)
   {
      // Wraps in a BufferedInputStream unless the stream is one already.
      super( (in instanceof BufferedInputStream) ? in : new BufferedInputStream(in) );
   }

   /** Recalcualtes the number of characters available to be read based
       on the current implementation of the canonicalization algorithm.
       @return the number of characters available.
   */
   public int available()
      throws IOException
   {
      // A pending LF counts as one extra available byte.
      return in.available() + ((nextByte == -1)  ?  0  :  1);
   }

   public boolean  markSupported()
   {
      // Reports no mark support because the lastByte and nextByte state would not be restored by a
      // reset.
      return false;
   }

   /** Reads in the next character checking for occurrences of the 
       end of line chacters <CR>, <LF> and <CRLF> but returning
       line breaks as <CR><LF>.
   */
   public int read()
      throws IOException
   {
      if( nextByte > -1 )
      {
         int thisByte = nextByte;
         nextByte = -1;
         return thisByte;
      }

      int   readByte,
            thisByte;

      do {
         readByte = in.read();

         // Every CR, and every LF not preceded by a CR, starts a CRLF pair. The CR is returned now
         // and the LF is held in nextByte.
         if( readByte == '\r'  ||  (readByte == '\n'  &&  lastByte != '\r') )
         {
            nextByte = '\n';
            thisByte = '\r';
            break;
         }
         else  if( readByte != '\n' )
         {
            // End of stream (-1) also leaves the loop here and is returned unchanged.
            thisByte = readByte;
            break;
         }

         // Only an LF that follows a CR gets here, and it is skipped. Recording it means "\r\n\n"
         // still yields two line breaks.
         lastByte = readByte;
      } while( true );

      lastByte = readByte;
      return thisByte;
   }

   /** Reads in a series of bytes.  This implementation
       simply calls read() len times, filling in buf[off] through buf[off + len - 1]
       with the individual values returned by read().
      
       @param buf place to put the bytes that are read
       @param off offset into the array buf[] to place the first byte
       @param len number of bytes to read.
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

   /** Skips over and discards n bytes of data.  This implementation
       simply calls read() over and over until it is called n times.
      
       @param n an integer indicating the number of characters to skip.
   */
   public long skip(long n)
      throws IOException
   {
      long count;

      for( count = 0;  n-- > 0;  count++ )
         if( read() == -1 )
            break;
         
      return count;
   }

   /** Examines the first four bytes of the given stream to see if they are
       the Unicode BOM (Byte Order Mark).  If so it returns the buffered
       version of the original input stream.  Otherwise the stream is
       assumed to be ASCII and a wrapper is instantiated that converts
       line breaks to the canonical form of <CR><LF>.

       @param in input stream to perform the above check on.
       @return input stream that supports the canonical text form.
   */
   public static InputStream getInstance(InputStream in)
		throws IOException
   {
      BufferedInputStream  bis;

      bis = (in instanceof BufferedInputStream)  ?
               (BufferedInputStream)in  :
               new BufferedInputStream(in);

		// The mark lets reset() return to the start, so the sniffed bytes are still delivered to
		// the caller.
		bis.mark(4);

      byte[] bom   = new byte[4];
      // count is -1 on an empty stream, so both BOM tests fail and the stream is wrapped.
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

		return new CanonicalTextInputStream(bis);
	}
}
