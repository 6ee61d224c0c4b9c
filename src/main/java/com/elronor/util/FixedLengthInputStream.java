package com.elronor.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The FixedLengthInputStream is and InputStream wrapper that ensure that only
 * the specified number of bytes can be read from the core InputStream.
 */
public class FixedLengthInputStream extends InputStream {

    /**
     * Upper bound on bytes handed out. _bytesRead counts what has been passed on so far.
     */
    private long _length = 0;

    private long _bytesRead = 0;

    private InputStream _source = null;

    /**
     * Creates a new instance of FixedLengthInputStream with the specified
     * source InputStream and fixed number of bytes that are read from the core
     * InputStream.
     * 
     * @param source
     *            the core InputStream to read bytes from.
     * @param length
     *            the number of bytes to read.
     */
    public FixedLengthInputStream(InputStream source, long length) {
        _source = source;
        _length = length;
    }

    /*
     * This method behaves as the core InputStream, limited to the bytes left
     * within the fixed length.
     * 
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException {
        // Clamped so this never reports more than the bytes left within _length.
        return (int) Math.min(_source.available(), _length - _bytesRead);
    }

    /*
     * This method closes the core InputStream.
     * 
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException {
        // Closing this wrapper also closes the source stream.
        _source.close();
    }

    /*
     * This method behaves exactly as the core InputStream.
     * 
     * @see java.io.InputStream#mark(int)
     */
    public void mark(int readLimit) {
        _source.mark(readLimit);
    }

    /*
     * Marks are not supported, since reset always throws.
     * 
     * @see java.io.InputStream#markSupported()
     */
    public boolean markSupported() {
        return false;
    }

    /*
     * This method behaves exactly as the core InputStream as long as the
     * specified number of bytes haven't been read from _source.
     * 
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        int data = -1;
        // Once _length bytes are consumed, -1 is returned without touching the source.
        if (_bytesRead < _length) {
            data = _source.read();
            _bytesRead++;
        }
        return data;
    }

    /*
     * This method behaves exactly as the core InputStream as long as the
     * specified number of bytes haven't been read from _source.
     * 
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] b) throws IOException {
        int num = -1;
        if (_bytesRead < _length) {
            // The cast is reached only when the remaining count is below b.length, so it fits in
            // an int. Example: _length 10, 7 read, b.length 8 asks the source for 3.
            int _byteCount = b.length <= (_length - _bytesRead) ? b.length : (int) (_length - _bytesRead);
            num = _source.read(b, 0, _byteCount);
            _bytesRead += num;
        }
        return num;
    }

    /*
     * This method behaves exactly as the core InputStream as long as the
     * specified number of bytes haven't been read from _source.
     * 
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int num = -1;
        if (_bytesRead < _length) {
            int byteCount = len <= (_length - _bytesRead) ? len : (int) (_length - _bytesRead);
            num = _source.read(b, off, byteCount);
            _bytesRead += num;
        }
        return num;
    }

    /*
     * This method always throws an IOException (not an
     * UnsupportedOperationException).
     * 
     * @see java.io.InputStream#reset()
     */
    public void reset() throws IOException {
        // mark is forwarded to the source, but a reset always throws.
        throw new IOException("Not supported.");
    }

    /*
     * This method behaves exactly as the core InputStream as long as the
     * specified number of bytes haven't been read from _source.
     * 
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long n) throws IOException {
        long num = 0;
        if (_bytesRead < _length) {
            num = _source.skip(Math.min(n, _length - _bytesRead));
            _bytesRead += num;
        }
        return num;
    }
}
