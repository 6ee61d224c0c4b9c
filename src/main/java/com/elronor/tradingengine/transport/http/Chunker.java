package com.elronor.tradingengine.transport.http;

import com.dalrolia.util.StringUtil;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * The <code>Chunker</code> class writes HTTP chunks. Instance methods are not synchronized
 */
public class Chunker implements HttpConstants
{
    
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.http.Chunker");

    /** A buffer used for writing chunks; not synchronized!! */
    private final byte[] buf = new byte[40 * 1024]; // 40K
    
    
    /** Default chunk size in bytes (64KB) */
    public static final long DEFAULT_CHUNK_SIZE_BYTES = 65536;
    
    
    
    public Chunker()
    {
    }
    
    
    /**
     * Writes <code>data</code> to <code>os</code> as a series
     * of chunks. If <code>data</code> contains zero bytes, only
     * the final zero-size chunk and the empty line are written.
     * 
     * @param data VirtualData to write; cannot be null
     * @param os OutputStream to write onto; cannot be null
     */
    public void chunk(VirtualData data, OutputStream os)
    throws IOException
    {
        chunk(data, os, DEFAULT_CHUNK_SIZE_BYTES);
    }
    
    
    
    /**
     * Writes <code>data</code> to <code>os</code> as a series
     * of chunks. All chunks will be <code>chunkSizeBytes</code>
     * long except the last one, which may be shorter. If
     * <code>data</code> contains zero bytes, only the final
     * zero-size chunk and the empty line are written.
     * 
     * @param data VirtualData to write; cannot be null
     * @param os OutputStream to write onto; cannot be null
     * @param chunkSizeBytes desired length of each chunk;
     *   must be greater than 0
     */
    public void chunk(VirtualData data, OutputStream os, long chunkSizeBytes)
    throws IOException
    {
        assertValidParms(data, os, chunkSizeBytes);
        // Only bytes from the read position marker to the end are sent. For example, a length of
        // 100000 with the marker at 0 and 65536-byte chunks gives 1 full chunk and a final chunk
        // of 34464 bytes.
        final long numBytes = data.length() - data.getReadPosMarker();
        final long numFullChunks = numBytes / chunkSizeBytes;
        final long lastChunkSizeBytes = numBytes % chunkSizeBytes;
        
        if (logger.isDebugEnabled())
        {
            logger.debug("startPos=" + data.getReadPosMarker() +
                    ", numBytes=" + numBytes +
                    ", chunkSizeBytes=" + chunkSizeBytes +
                    ", numFullChunks=" + numFullChunks +
                    ", lastChunkSizeBytes=" + lastChunkSizeBytes);
        }
        
        for (long chunkNum = 1; chunkNum <= numFullChunks; chunkNum += 1)
        {
            logger.debug("Writing full chunk " + chunkNum + " of " + numFullChunks);
            writeChunk(data, chunkSizeBytes, os);
        }

        // The partial chunk is skipped if chunk size
        // divides evenly into the body size.
        writePartialChunk(data, os, lastChunkSizeBytes);
        // The zero-size chunk and blank line are always written, even for empty data.
        writeLastChunkAndEmptyLine(os);
        
        // Assert that data did not unexpectedly contain more bytes
        final int c = data.read();
        if (c != -1)
        {
            throw new IOException("VirtualData was longer than expected " +
                    "while writing body of chunked HTTP POST request");
        }
    }
    
    
    /**
     * Writes the partial (i.e. non-full-length) chunk from the
     * specified VirtualData. If <code>lastChunkSizeBytes</code> is zero,
     * it simply does nothing and returns. Otherwise, it writes
     * a partial chunk of the specified size.
     * @param data    VirtualData to read the chunk from; cannot be null
     * @param os      OutputStream to write the chunk to; cannot be null
     * @param lastChunkSizeBytes   number of bytes to write
     * @throws IOException if called from writeChunk():
     *  <ul>
     *    <li>error occurs reading from the VirtualData.</li>
     *    <li>bytes read from the VirtualData is less than expected.</li>
     *    <li>error occurs writing CRLF at the end of the chunk.</li>
     *  </ul>
     * @throws IOException if called from writeChunkSizeLine()
     *  <ul>
     *    <li>error occurs writing the chunk-size line</li>
     *  </ul>
     */
    private void writePartialChunk(VirtualData data, OutputStream os,
        long lastChunkSizeBytes)
    throws IOException
    {
        // When the size divides evenly, a zero-size chunk here would end the body early, so
        // nothing is written.
        if (lastChunkSizeBytes == 0)
        {
            return;
        }
        
        logger.debug("Writing final (partial) chunk; size=" + lastChunkSizeBytes + " bytes");
        try
        {
            writeChunk(data, lastChunkSizeBytes, os);
        }
        catch (IOException e)
        {
            throw new IOException("I/O error writing final (partial) " +
                "chunk of HTTP chunked data (size=" + lastChunkSizeBytes + ")" +
                ": " + e);
        }
    }
    
    
    /**
     * Writes the zero-length final chunk followed by an empty line.
     * 
     * @param os OutputStream to write the chunk to; cannot be null
     * @throws IOException if any error occurs
     */
    private void writeLastChunkAndEmptyLine(OutputStream os)
    throws IOException
    {
        logger.debug("Writing last chunk with size=0");
        try
        {
            writeChunkSizeLine(0, os);
        }
        catch (IOException e)
        {
            throw new IOException ("I/O error writing " +
                "last chunk of HTTP chunked data: " + e);
        }
        
        logger.debug("Writing blank line following last chunk");
        try
        {
            // The blank line with no trailers ends the chunked body.
            os.write(CRLF_ENCODED);
        }
        catch (IOException e)
        {
            throw new IOException ("I/O error writing blank line " +
                "following last chunk of HTTP chunked data: " + e);
        }
    }
    
    
    /**
     * Writes a single chunk from the given VirtualData. Does NOT write
     * the final 0-size chunk. Writes <code>chunkSize</code> bytes to
     * <code>os</code>.
     * 
     * @param data    VirtualData to read the chunk from; cannot be null
     * @param os OutputStream to write the chunk to; cannot be null
     * @throws IOException if:
     *  <ul>
     *    <li>error occurs reading from the VirtualData.</li>
     *    <li>bytes read from the VirtualData is less than expected.</li>
     *    <li>error occurs writing CRLF at the end of the chunk.</li>
     *  </ul>
     */
    private void writeChunk (VirtualData data, long chunkSize, OutputStream os)
    throws IOException
    {
        writeChunkSizeLine(chunkSize, os);
        int bytesRead = 0;
        long bytesLeftInChunk = chunkSize;
        while (bytesLeftInChunk > 0)
        {
            // Each read is bounded by both the remaining chunk bytes and the buffer size.
            int bytesToRead = (int)Math.min(bytesLeftInChunk, buf.length);
            bytesRead = data.read(buf, 0, bytesToRead);
            // A short read throws rather than sending fewer bytes than the size line declared,
            // which would break the chunk framing.
            if (bytesRead < bytesToRead)
            {
                throw new IOException("VirtualData was shorter than expected " +
                        "while writing body of chunked HTTP POST request");
            }
            
            os.write(buf, 0, bytesRead);
            bytesLeftInChunk -= bytesRead;
        }
        
        logger.debug("Writing CRLF following chunk");
        // Each chunk's data must be followed by CRLF before the next size line.
        os.write(CRLF_ENCODED);
        return;
    }
    
    
    
    /**
     * Writes the chunk-size line, which must contain the
     * chunk size represented in hex, followed by a CRLF.
     * 
     * @throws IOException if any I/O error occurs.
     */
    private void writeChunkSizeLine(long chunkSize, OutputStream os)
    throws IOException
    {
        // Lower-case hex without leading zeros, e.g. 65536 gives "10000" and 34464 gives "86a0".
        final String chunkSizeString = Long.toHexString(chunkSize);
        os.write(StringUtil.encode(chunkSizeString + "\r\n"));
        return;
    }
    
    
    
    
    private void assertValidParms(VirtualData data, OutputStream os, long chunkSizeBytes)
    {
        if (data == null)
        {
            throw new IllegalArgumentException("Chunker.chunk(): " +
                    "VirtualData cannot be null");
        }
        if (os == null)
        {
            throw new IllegalArgumentException("Chunker.chunk(): " +
                    "OutputStream cannot be null");
        }
        // Rejecting 0 also prevents a division by zero when chunk() computes the chunk counts.
        if (chunkSizeBytes < 1)
        {
            throw new IllegalArgumentException("Chunker.chunk(): " +
                    "Chunk size must be greater than 0");
        }
    }

}
