package com.elronor.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that stores everything in a VirtualData; the bytes stay there until writeTo
 * copies them out.
 */
public class VirtualDataOutputStream extends OutputStream
{
   private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(VirtualDataOutputStream.class);

   protected VirtualData buf;

   public VirtualDataOutputStream()
   {
      this.buf = new VirtualData();
      if (logger.isDebugEnabled())
         logger.debug("Constructed "+defaultToString()+" for "+buf.defaultToString());
   }

   public VirtualDataOutputStream( int initialSize )
   {
      this.buf = new VirtualData(initialSize);
      if (logger.isDebugEnabled())
         logger.debug("Constructed "+defaultToString()+" for "+buf.defaultToString()+" with maxBufSize="+initialSize);
   }

   public VirtualDataOutputStream(VirtualData buf)
   {
      // The given VirtualData is used directly, so writes land in the caller's object.
      this.buf = buf;
      if (logger.isDebugEnabled())
         logger.debug("Constructed "+defaultToString()+" for existing "+buf.defaultToString());
   }

   public VirtualDataOutputStream(int initialSize, int maxBufSize, int increment)
   {
      buf = new VirtualData( initialSize, maxBufSize, increment );
      if (logger.isDebugEnabled())
         logger.debug("Constructed "+defaultToString()+" for "+buf.defaultToString()+" with startBufSize="+initialSize+", maxBufSize="+maxBufSize+", bufSizeIncrement="+increment);
   }

   // Write a byte to the data buffer

   public synchronized void write(int b) throws IOException
   {
      buf.write( b );
   }

   // Write an array of bytes to the data buffer

   public synchronized void write( byte b[], int off, int len ) throws IOException
   {
      buf.write( b, off, len );
   }

   // Write the contents of the output stream to another output stream

   public synchronized void writeTo( OutputStream os ) throws IOException
   {
      buf.writeTo( os );
   }

   // Reset the output stream

   public synchronized void reset()
   {
      if (logger.isDebugEnabled())
         logger.debug(defaultToString()+" resetting "+buf.defaultToString());
      buf.reset();
   }

   /**
    * Return the size of the stream
    *
    * @return A long containing the size
    */
   public long size()
   {
      return( buf.length() );
   }

   /**
    * Only the overflow is closed; the buffer is not freed and stays reachable through
    * getVirtualData.
    */
   public void close() throws IOException
   {
      if (logger.isDebugEnabled())
         logger.debug(defaultToString()+" closing overflow file for "+buf.defaultToString());
      buf.closeOverflow();
   }

   public VirtualData getVirtualData()
   {
      return buf;
   }

   /**
    * Strip package to simplify logging output
    */
   protected String defaultToString()
   {
      // Example: "com.elronor.util.VirtualDataOutputStream@1b6d3586" becomes
      // "VirtualDataOutputStream@1b6d3586".
      String s = super.toString();
      return s.substring(s.lastIndexOf('.')+1);
   }

}
