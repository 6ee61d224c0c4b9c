package com.elronor.util;

import com.elronor.util.io.AbstractWatchedOutputStream;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Buffers written bytes into a VirtualData that adopts a given file, while the base class watches
 * the transfer and reports progress or abort to registered listeners.
 */
public class WatchedVirtualDataOutputStream extends AbstractWatchedOutputStream
{

   private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("com.elronor.util.io.WatchedVirtualOutputStream");
   protected VirtualData buf;

   /**
    * Creates a watched stream buffering into a VirtualData that adopts the given file
    *
    * @param out The underlying OutputStream
    * @param fileToAdopt A File to be adopted by the VirtualData buffer
    * @param renameAdopted Passed on to the VirtualData when adopting the file
    */
   public WatchedVirtualDataOutputStream(OutputStream out, File fileToAdopt, boolean renameAdopted) throws IOException
   {
      super(out);
      buf = new VirtualData(fileToAdopt, renameAdopted);
   }

   /**
    * Write a byte to the output stream
    * 
    * @param b An int containing the byte written
    */

   public synchronized void write(int b) throws IOException
   {
      // Each write calls startWatcherThread, so watching begins with the first byte written.
      startWatcherThread();
      buf.write(b);
   }

   /**
    * Write an array of bytes into the output stream
    *
    * @param b A byte[] containing the bytes to add
    * @param off An int specifying the offset in the byte[]
    * @param len An int specifying the number of bytes from the offset to read from
    */
   
   public synchronized void write(byte b[], int off, int len) throws IOException
   {
      startWatcherThread();
      buf.write(b, off, len);
   }

   /**
    * Read all of the bytes from an InputStream, writing them into the buffer
    *
    * @param input An InputStream to read from
    */
   
   public void readFrom(InputStream input) throws IOException
   {
      readFrom(input, -1);
   }

   /**
    * Read bytes from an InputStream, writing them into the buffer
    *
    * @param input An InputStream to read from
    * @param count A long containing the number of bytes to read, or -1 to read all
    */
   
   public void readFrom(InputStream input, long count) throws IOException
   {
      // A count of -1 means read until the input reports end of stream.
      boolean countOff = (count == -1);
      byte data[] = buf.createTempBuffer();

      int numRead = 0;
      // Pause and abort are checked before every chunk, so a transfer stops at a chunk boundary.
      while ((!isPaused() && !getAborted()) && (countOff || count > 0))
      {
         if (countOff)
            numRead = input.read(data);
         else
            numRead = input.read(data, 0, (int)Math.min(count, data.length));
         if (numRead == -1) break;
         write(data, 0, numRead);
         setSizeRead(getSizeRead() + numRead);
         if (!countOff) count -= numRead;
      }

      // On pause or abort both the input and the underlying out are closed. out is set to null, so
      // close() later skips it.
      if (isPaused() || getAborted()) closeStreams(input);
   }

   private void closeStreams(InputStream input)
   {
      IoUtil.close(input);
      // Clears only the local parameter; the caller's reference is unaffected.
      input = null;

      IoUtil.close(out);
      out = null;
   }

   /**
    * Write all of the bytes in the buffer to a new OutputStream
    *
    * @param output An OutputStream
    */
   
   public synchronized void writeTo(OutputStream output) throws IOException
   {
      buf.writeTo(output);
   }

   /**
    * Reset the buffer
    */

   public synchronized void reset()
   {
      buf.reset();
   }

   /**
    * Return the size of the buffer
    * @return A long containing the byte count
    */
   
   public long size()
   {
      return buf.length();
   }

   /**
    * Closes the OutputStream
    */

   public void close() throws IOException
   {
      logger.debug("Closing WatchedOutputStream");
      stopWatching();

      // Closing frees the buffer, so its content cannot be read after close.
      buf.closeOverflow();
      buf.free();

      // out is already null here if readFrom closed it after a pause or abort.
      if (out != null)
      {
         out.close();
         out = null;
      }
   }

   /**
    * Return a handle to the underlying VirtualData object
    *
    * @return A VirtualData 
    */

   public VirtualData getVirtualData()
   {
      return buf;
   }

   public synchronized long getByteCount() {
      // Reports the buffer's own write count, not the bytes read from input.
      return buf._count;
   }

   @Override
   protected void announceAborted() {
      for (AbstractWatchedOutputStream.Listener listener : registeredListeners) {
         listener.aborted(this, getAbortedMsg());
      }
   }

   @Override
   protected void announceProgress() {
      for (AbstractWatchedOutputStream.Listener listener : registeredListeners) {
         listener.statusUpdate(this, getByteCount(), getBytesPerSec());
      }
   }

   @Override
   public long getBytesPerSec() {
      long ellapsedTimeMillis = System.currentTimeMillis() - startMillis;
      // Within the first second the total byte count is returned as the rate.
      if (ellapsedTimeMillis <= 1000) {
         logger.debug("Transfer took less than one second");
         return getByteCount();
      }

      long totalSecs = ellapsedTimeMillis / 1000;
      // Integer division truncates. 5000 bytes over 2500 ms gives 2 seconds and 2500 bytes/sec.
      long rate = getByteCount() / totalSecs;
      if (logger.isDebugEnabled()) logger.debug("Byte rate is: " + new ByteFormat().format(rate) + "/sec");

      return rate;
   }
}
