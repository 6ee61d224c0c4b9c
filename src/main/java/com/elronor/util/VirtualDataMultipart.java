/*
 * Presents an ordered list of VirtualData parts as one continuous byte range. Reads turn the
 * shared read position into a part index and a local offset through indexForPosition, which leaves
 * that part's start in the startPos and endPos fields for the caller to use. Writes always go to
 * the last part, so at least one part must be added before any write. removeBytes trims from the
 * tail backwards. The total length is not stored; it is summed from the parts on every call.
 */
package com.elronor.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Vector;

public class VirtualDataMultipart extends VirtualData
{
   private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(VirtualDataMultipart.class);

   // vector to hold sub-VirtualData objects
   protected Vector<VirtualData> virtualDatas;

   // internal fields
   protected long startPos;
   protected long endPos;

   public VirtualDataMultipart()
   {
      virtualDatas = new Vector<>();
      _readPos = 0;
      _count = 0;
   }

   public VirtualDataMultipart(VirtualData[] vds)
   {
      // Arrays.asList is wrapped in a new Vector so that later adds and inserts work on a list
      // that can grow.
      this(new Vector<>(Arrays.asList(vds)));
   }

   public VirtualDataMultipart( Vector<VirtualData> vds )
   {
      this();
      // The caller's vector is kept as the part list itself, so later changes made through either
      // reference are seen by both.
      virtualDatas = vds;
      if (logger.isDebugEnabled()) {
         StringBuilder sb = new StringBuilder();
         for (VirtualData vd : vds) {
            if (sb.length() > 0)
               sb.append(" + ");
            sb.append(vd.defaultToString());
         }
         logger.debug("Constructed "+defaultToString()+" from "+sb);
      }
   }

   public void addVirtualData(VirtualData vd)
   {
      if (logger.isDebugEnabled())
         logger.debug(defaultToString()+" adding "+vd.defaultToString());
      virtualDatas.addElement(vd);
   }

   public VirtualData firstVirtualData() throws NoSuchElementException
   {
      return virtualDatas.firstElement();
   }

   public void free()
   {
      if (logger.isDebugEnabled())
         logger.debug(defaultToString()+" freeing "+size()+" virtual datas");

      // Each part frees its own storage before the list is replaced by an empty one.
      for (int i = 0; i < size(); i++)
         virtualDataAt(i).free();

      virtualDatas = new Vector<>();

      _readPos = 0;
      _count = 0;
      if (logger.isDebugEnabled())
         logger.debug(defaultToString()+" freed");
   }

   /*
    * Returns the index of the sub-VirtualData that contains the given
    * offset, or -1 if the offset is past the end of all the data.
    * startPos is left at the start of the returned sub-VirtualData.
    */
   protected int indexForPosition(long offset)
   {
      int vdIndex = 0;
      startPos = 0;
      endPos = 0;

      // Example with parts of length 10 and 5 and offset 12: the first pass gives endPos 10, and
      // since 12 is not below 10, startPos becomes 10; the second pass gives endPos 15, so index 1
      // is returned with local offset 12-10 = 2.
      while (vdIndex < size()) {
         VirtualData vd = virtualDataAt(vdIndex);
         endPos += vd.length();
         if (offset < endPos)
            // the current virtual data has the offset, so return it
            return vdIndex;
         startPos += vd.length();
         vdIndex++;
      }
      return -1;
   }

   public void insertVirtualDataAt(VirtualData vd, int index)
   {
      if (logger.isDebugEnabled())
         logger.debug(defaultToString()+" inserting "+vd.defaultToString()+" at index "+index);
      virtualDatas.insertElementAt(vd,index);
   }

   public VirtualData lastVirtualData() throws NoSuchElementException
   {
      return virtualDatas.lastElement();
   }

   /*
    * the size of the (linear) collection of virtual datas
    */
   public long length()
   {
      // This walks every part on each call, and read(byte[],int,int) calls it once per read.
      long length = 0;
      for (int i = 0; i < virtualDatas.size(); i++)
      {
         length += virtualDataAt(i).length();
      }
      return length;
   }

   public void overWrite( long pos, int b )
      throws IOException
   {
      // A position at or past the end is ignored silently, so this never grows the data.
      if (pos >= length()) {
         // ignore request if offset past the data end
         if (loggerIO.isDebugEnabled())
            loggerIO.debug(defaultToString()+" not overwriting a single byte at position "+pos+" (past length of "+length()+")");
         return;
      }
      if (loggerIO.isDebugEnabled())
         loggerIO.debug(defaultToString()+" overwriting a single byte at position "+pos);

      int vdIndex = indexForPosition(pos);
      // Subtracting startPos turns the global position into an offset inside the chosen part.
      if (vdIndex >= 0)
         virtualDataAt(vdIndex).overWrite( pos-startPos, b );
   }


   public int read()
   {
      if (isEOF()) {
         if (loggerIO.isDebugEnabled())
            loggerIO.debug("Read from "+ defaultToString()+" returning -1 for EOF");
         return -1;
      }
      if (loggerIO.isDebugEnabled())
         if (_lastDebugReadPos < 0 || _readPos <= _lastDebugReadPos || _readPos >= _lastDebugReadPos + 1024) {
            loggerIO.debug("Reading one byte from "+ defaultToString()+" at position "+_readPos);
            _lastDebugReadPos = _readPos;
         }

      int vdIndex = indexForPosition(_readPos);
      if (vdIndex == -1) return -1;
      VirtualData vd = virtualDataAt(vdIndex);
      // Each part keeps its own read marker, so it is set from the global position before every
      // read.
      vd.setReadPosMarker(_readPos - startPos);
      int b = vd.read();
      // The global position moves only when a real byte came back, so -1 leaves it unchanged.
      if (b != -1)
         _readPos++;
      return b;
   }


   public synchronized int read( byte[] b, int off, int len )
   {
      if (isEOF()) {
         if (loggerIO.isDebugEnabled())
            loggerIO.debug("Read from "+ defaultToString()+" returning -1 for EOF");
         return -1;
      }
      if (loggerIO.isDebugEnabled())
         if (_lastDebugReadPos < 0 || _readPos <= _lastDebugReadPos || _readPos >= _lastDebugReadPos + (1024L * len)) {
            loggerIO.debug("Reading "+len+" bytes from "+this+" at position "+_readPos+" to offset "+off+" in byte array");
            _lastDebugReadPos = _readPos;
         }

      // The request is capped at the bytes left; with a length of 15, _readPos at 12 and len 100,
      // len becomes 3.
      len = (int)Math.min( len, length()-_readPos );
      int readCount = 0;

      int vdIndex = indexForPosition(_readPos);
      if (vdIndex == -1) return -1;

      while ((len > 0) && (vdIndex < size()))
      {
         VirtualData vd = virtualDataAt(vdIndex);
         vd.setReadPosMarker(_readPos-startPos);

         // Each request stops at the end of the current part, so a read that spans parts is split
         // across passes of the loop.
         int requestBytes = (int)Math.min( len, vd.length()-vd.getReadPosMarker() );
         int receivedBytes = vd.read( b, off, requestBytes );
         if (receivedBytes == -1) {
            // -1 is reported only when no bytes were read on this call; otherwise the count so far
            // is returned.
            if (readCount == 0)
               readCount = -1;
            break;
         }
         off += receivedBytes;
         readCount += receivedBytes;
         _readPos += receivedBytes;
         len -= receivedBytes;

         // if we didn't get what we asked for, don't try any more
         if (receivedBytes != requestBytes)
            break;

         // Advancing startPos by the part's length means the next part's marker,
         // _readPos-startPos, is 0. After reading all 10 bytes of the first part, both values are
         // 10.
         startPos += vd.length();
         vdIndex++;
      }
      return ( readCount );
   }

   public void removeBytes( long numBytes )
   {
      if (logger.isDebugEnabled())
         logger.debug(defaultToString()+" removing "+numBytes+" bytes");
      int vdIndex = size();
      // Bytes are removed from the last part first. With parts of 10 and 5 and numBytes 8, the
      // last part loses 5 and the first part loses 3.
      while ((numBytes > 0) && (vdIndex-- > 0))
      {
         long remove = Math.min( numBytes, virtualDataAt(vdIndex).length() );
         virtualDataAt(vdIndex).removeBytes( remove );
         numBytes -= remove;
         _count -= remove;
         // _count is clamped so that it never goes below zero when more bytes are removed than
         // were counted as written.
         if (_count < 0)
            _count = 0;
      }
   }

   public void removeVirtualDataAt(int index)
   {
      virtualDatas.removeElementAt(index);
   }

   public void reset()
   {
      if (logger.isDebugEnabled())
         logger.debug(defaultToString()+" resetting "+size()+" virtual datas");
      for (int i=0; i<size(); i++)
      {
         virtualDataAt(i).reset();
      }
      // Once every part has been reset, the read position and the written count go back to zero as
      // well.
      _readPos = 0;
      _count = 0;
   }

   public void setVirtualDataAt( VirtualData vd, int index)
   {
      if (logger.isDebugEnabled())
         logger.debug(defaultToString()+" setting "+vd.defaultToString()+" at index "+index);
      virtualDatas.setElementAt(vd,index);
   }

   public int size()
   {
      return virtualDatas.size();
   }

   public VirtualData virtualDataAt(int index)
   {
      return virtualDatas.get(index);
   }


   public void write(byte[] b, int off, int len) throws IOException
   {
      if (loggerIO.isDebugEnabled())
         if (_lastDebugWritePos < 0 || _count <= _lastDebugWritePos || _count >= _lastDebugWritePos + (1024L * len)) {
            loggerIO.debug("Writing "+len+" bytes from offset "+off+" in an array to "+this+" at position "+_count);
            _lastDebugWritePos = _count;
         }

      try
      {
         // All appended bytes go to the last part. _count grows only after that write returns
         // without throwing.
         lastVirtualData().write(b,off,len);
         _count += len;
      }
      catch(NoSuchElementException e)
      {
         // lastElement throws NoSuchElementException when there are no parts; it is rethrown as an
         // IOException with the original as its cause.
         IOException ioe = new IOException("Unable to write to empty virtual data multipart");
         ioe.initCause(e);
         loggerIO.error("Error writing to "+defaultToString(), ioe);
         throw ioe;
      }
   }

   public void write(int b) throws IOException
   {
      if (loggerIO.isDebugEnabled())
         if (_lastDebugWritePos < 0 || _count <= _lastDebugWritePos || _count >= _lastDebugWritePos + 1024) {
            loggerIO.debug("Writing one byte to "+this+" at position "+_count);
            _lastDebugWritePos = _count;
         }
      
      try
      {
         // As with the array write, an empty multipart has no last part, and the
         // NoSuchElementException is turned into an IOException.
         lastVirtualData().write(b);
         _count++;
      }
      catch(NoSuchElementException e)
      {
         IOException ioe = new IOException("Unable to write to empty virtual data multipart");
         ioe.initCause(e);
         loggerIO.error("Error writing to "+defaultToString(), ioe);
         throw ioe;
      }
   }

   // Utility method to close any overflow files

   public void closeOverflow() throws IOException
   {
      if (logger.isDebugEnabled())
         logger.debug(defaultToString()+" closing overflow files of "+size()+" virtual datas");
      // Each part closes its own overflow file, in list order; an IOException from one part stops
      // the loop before the parts after it.
      for (int i=0; i<size(); i++)
         virtualDataAt(i).closeOverflow();
   }

   @Override
   public boolean equals(Object obj)
   {
      return super.equals(obj);
   }

}
