/*
 * Decodes an HTTP chunked body read from the wrapped stream, so callers see only the chunk data
 * bytes. The field chunkSize holds the bytes left in the current chunk. When it reaches zero, read
 * and skip call getChunkSize, which reads the next size line through readLine; on a zero size it
 * skips the trailers and sets chunkSize to -1 as a lasting end marker. After that, or after close,
 * read returns -1, skip returns 0 and available returns 0.
 */
package com.elronor.tradingengine.transport.http;

import com.dalrolia.util.StringUtil;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Reads a chunked HTTP entity body and removes the chunk headings and trailers.
 */
public class DechunkingInputStream extends FilterInputStream {
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.http.DechunkingInputStream");

    private static final int CR = '\r';
    private static final int LF = '\n';

    /**
     * Bytes left in the current chunk: 0 means the next size line must be read before any more
     * data, and -1 means the last chunk was seen or the stream was closed, after which nothing
     * more is read from the wrapped stream.
     */
    private int chunkSize = 0;

    /**
     * Cleared by the first getChunkSize call; from then on each size line must be preceded by the
     * empty line that ends the previous chunk's data.
     */
    private boolean isFirstChunk = true;

    public DechunkingInputStream(InputStream onnectionInputStream) {
        super(onnectionInputStream);

        if (logger.isDebugEnabled()) {
            logger.debug("Constructed DechunkingInputStream");
        }
    }

    public int available() throws IOException {
        if (chunkSize < 0) {
            return 0;
        }

        int rc = in.available();

        // Caps the wrapped stream's count at the rest of the chunk, e.g. 100 available with
        // chunkSize 30 gives 30; when chunkSize is 0 the raw count is returned unchanged.
        if (rc >= chunkSize && chunkSize != 0) {
            rc = chunkSize;
        }

        return rc;
    }

    public void close() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Closing DechunkingInputStream");
        }

        super.close();

        // Setting -1 makes later read, skip and available report the end through the chunkSize < 0
        // checks, without touching the closed stream.
        chunkSize = -1;
    }

    public int read() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Attempting to read one byte from DechunkingInputStream with chunkSize=" + chunkSize);
        }

        // getChunkSize is only called once the current chunk is used up; it returns the new size,
        // or -1 at the end of the body.
        if (chunkSize <= 0 && getChunkSize() <= 0) {
            return -1;
        }

        int b = in.read();

        // The size line promised more bytes, so an end of the wrapped stream inside a chunk is an
        // error, not a normal end.
        if (b < 0) {
            String error = "Error reading one byte from DechunkingInputStream with chunkSize=" + chunkSize + ": premature EOF";
            logger.error(error);
            throw new EOFException(error);
        }

        chunkSize--;

        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Attempting to read " + len + " bytes from DechunkingInputStream with chunkSize=" + chunkSize);
        }

        if (chunkSize <= 0 && getChunkSize() <= 0) {
            return -1;
        }

        // Keeps a read inside the current chunk so the CRLF and next size line are never handed to
        // the caller, e.g. chunkSize 5 and len 100 reads at most 5 bytes.
        if (len > chunkSize) {
            len = chunkSize;
        }

        int count = in.read(b, off, len);

        if (count < 0) {
            String error = "Error reading " + len + " bytes from DechunkingInputStream with chunkSize=" + chunkSize + ": premature EOF";
            logger.error(error);
            throw new EOFException(error);
        }

        // The wrapped read may return fewer than len bytes; only the count actually read is taken
        // off the chunk.
        chunkSize -= count;

        return count;
    }

    public long skip(long n) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Attempting to skip " + n + " bytes from DechunkingInputStream with chunkSize=" + chunkSize);
        }

        // With && binding tighter than ||, a non-positive n returns 0 before any size line is
        // read.
        if (n <= 0 || chunkSize <= 0 && getChunkSize() <= 0) {
            return 0;
        }

        // A skip never crosses a chunk boundary, e.g. chunkSize 10 and n 50 skips at most 10, so
        // callers wanting more must call again.
        if (n > chunkSize) {
            n = chunkSize;
        }

        n = in.skip(n);

        chunkSize -= n;

        return n;
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * Throws rather than delegating, since marking the wrapped stream would not save chunkSize or
     * isFirstChunk, and a reset would replay chunk headings as data.
     */
    public synchronized void mark(int readlimit) {
        logger.error("Attempt to perform unsupported mark() on DechunkingInputStream");
        throw new UnsupportedOperationException("DechunkingInputStream does not support mark()");
    }

    public synchronized void reset() throws IOException {
        logger.error("Attempt to perform unsupported reset() on DechunkingInputStream");
        throw new UnsupportedOperationException("DechunkingInputStream does not support reset()");
    }

    private int getChunkSize() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Reading chunk size from DechunkingInputStream");
        }

        if (chunkSize < 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Immediately returning chunk size of -1");
            }

            return -1;
        }

        String line = readLine();

        // After the first chunk, the line just read is the CRLF that ends the previous chunk's
        // data and must be empty; the size line comes next.
        if (!isFirstChunk) {
            if (line.length() != 0) {
                String error = "Error reading chunk size from DechunkingInputStream: expecting blank line at end of previous chunk, got \"" + line + '"';
                logger.error(error);
                throw new IOException(error);
            } else {
                line = readLine();
            }
        }

        isFirstChunk = false;

        // Anything after ';' is dropped, e.g. "1a;x=y" yields "1a", which parses as 26.
        int i = line.indexOf(';');
        String size = i < 0 ? line : line.substring(0, i);

        try {
            // Parsed as hex; a leading '-' is accepted by parseInt and caught below, and a value
            // above 7fffffff throws NumberFormatException, which is wrapped as an IOException.
            chunkSize = Integer.parseInt(size.trim(), 16);

            if (chunkSize < 0) {
                String error = "Error reading chunk size from DechunkingInputStream: negative chunk size from \"" + line + '"';
                logger.error(error);
                throw new IOException(error);
            }
        }
        catch (NumberFormatException e) {
            String error = "Error reading chunk size from DechunkingInputStream: invalid chunk size from \"" + line + '"';
            logger.error(error, e);
            throw (IOException) new IOException(error).initCause(e);
        }

        // A zero-size chunk ends the body: the trailers are consumed up to the closing empty line,
        // and -1 makes this call and all later ones return end-of-stream.
        if (chunkSize == 0) {
            skipTrailers();
            chunkSize = -1;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Read chunk size from DechunkingInputStream: " + chunkSize);
        }

        return chunkSize;
    }

    private void skipTrailers() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Skipping trailers in DechunkingInputStream");
        }

        // Reads and discards each trailer line until the empty line that ends the body.
        while (readLine().length() > 0)
            ;
    }

    private String readLine() throws IOException {
        // The buffer holds the line plus its CR, so a line of more than 1023 bytes before the CR
        // fails with "line too long".
        byte[] buf = new byte[1024];
        int len = 0;

        do {
            int c = in.read();

            if (c == -1) {
                String error = "Error reading text line from DechunkingInputStream: premature EOF";
                logger.error(error);
                throw new EOFException(error);
            }

            if (c == LF) {
                // LF must follow a CR; a bare LF, or LF as the first byte, throws. The CR is
                // dropped and the bytes are decoded with the charset named by
                // StringUtil.getEncodingName().
                if (len != 0 && buf[len - 1] == CR) {
                    String line = new String(buf, 0, len - 1, StringUtil.getEncodingName());

                    if (logger.isDebugEnabled()) {
                        logger.debug("Read line from DechunkingInputStream: \"" + line + '"');
                    }

                    return line;
                } else {
                    String error = "Error reading text line from DechunkingInputStream: line not terminated by CRLF";
                    logger.error(error);
                    throw new IOException(error);
                }
            }

            if (len >= buf.length) {
                String error = "Error reading text line from DechunkingInputStream: line too long";
                logger.error(error);
                throw new IOException(error);
            }

            buf[len++] = (byte) c;
        } while (true);
    }
}
