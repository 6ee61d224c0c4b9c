package com.elronor.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream for a VirtualData.<BR>
 *
 **/
public class VirtualDataInputStream extends InputStream
{

	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(VirtualDataInputStream.class.getName());

	/**
	 * The VirtualData from which the characters will be read.
	 */
	protected VirtualData buf;

	/**
	 * For handling reads that start before the VirtualData
	 */
	protected char[] prependedBuffer = null;
	/**
	 * -1 means no prepended chars (single-argument constructor). Otherwise it is the index of the
	 * next prepended char and reaches prependedLength once all are read.
	 */
	protected int prependedIndex = -1;
	protected int prependedLength = 0;

	/**
	 * The currently marked position into the VirtualData or prependedBuffer.
	 */
	protected long mark = 0;

	/**
	 * Creates a new VirtualDataInputStream from an existing VirtualData
	 * object, and prepends the prependedBuffer to it
	 *
	 * @param prependedBuffer
	 *                the array of characters to be prepended to the buffer,
	 *                remember to adjust the offset by subtracting the number
	 *                of charcters in this array....
	 * @param buf
	 */
	public VirtualDataInputStream (char[] prependedBuffer, VirtualData buf)
	{
		super();
		this.buf = buf;
		// The read position lives in the VirtualData, so creating a stream rewinds it for every
		// reader sharing buf.
		buf.setReadPosMarker(0L);
		this.prependedBuffer = prependedBuffer;
		prependedIndex = 0;
		// prependedBuffer must not be null.
		prependedLength = prependedBuffer.length;
		if (logger.isDebugEnabled()) {
			logger.debug("Constructed " + defaultToString() + " for " + buf.defaultToString() + " with " + prependedLength + " prepended characters");
		}
	}

	public VirtualDataInputStream (VirtualData buf)
	{
		super();
		this.buf = buf;
		buf.setReadPosMarker(0L);
		if (logger.isDebugEnabled()) {
			logger.debug("Constructed " + defaultToString() + " for " + buf.defaultToString());
		}
	}

	/**
	 * Returns the lesser of the two values: <code>2147483647</code> or
	 * <code>this.length - this.readPos + this.prependedBuffer.length - this.prependedIndex</code>.
	 * The value returned is:
	 * <code>(int) Math.min(2147483647, buf.length() - buf.getReadPosMarker() + this.prependedBuffer.length - this.prependedIndex)</code>.
	 * <p>
	 */
	public synchronized int available ()
	{
		int remaining = 0;
		if (prependedIndex != -1) {
			remaining = prependedBuffer.length - prependedIndex;
		}
		// Capped because the sum is a long and available() returns int.
		return (int) Math.min(2147483647, buf.length() - buf.getReadPosMarker() + remaining);
	}

	/**
	 * See the general contract of the <code>mark</code> method of
	 * <code>InputStream</code>.
	 * <p>
	 * The <code>readLimit</code> arguments is ignored.
	 *
	 * @param readLimit
	 *                ignored.
	 */
	public synchronized void mark (int readLimit)
	{
		// mark holds one position across both sources. Values below prependedLength index the
		// prepended chars; larger ones are the buf position plus prependedLength. With 4 prepended
		// chars and buf at 10, mark becomes 14.
		if (prependedIndex != -1 && prependedIndex < prependedLength) {
			mark = prependedIndex;
		}
		else {
			mark = buf.getReadPosMarker() + prependedLength;
		}
	}

	/**
	 * Tests if this input stream supports the <code>mark</code> and
	 * <code>reset</code> methods. The <code>markSupported</code> method of
	 * <code>VirtualDataInputStream</code> returns <code>true</code>.
	 *
	 * @return <code>true</code> always.
	 */
	public boolean markSupported ()
	{
		return true;
	}

	/**
	 * Reads the next char from this input stream.
	 */
	public synchronized int read ()
	{
		if (prependedIndex != -1 && prependedIndex < prependedLength) {
			return prependedBuffer[prependedIndex++];
		}
		return buf.read();
	}

	/**
	 * Reads up to <code>length</code> chars into an array of chars from the
	 * buffer. The first char read is stored into element
	 * <code>b[offset]</code>, the next one into <code>b[offset+1]</code>,
	 * and so on.
	 *
	 * @param b
	 *                destination buffer.
	 * @param offset
	 *                offset at which to start storing bytes.
	 * @param length
	 *                maximum number of chars to read.
	 * @return the number of chars read, or -1 if there are no more chars.
	 */
	public synchronized int read (byte[] b, int offset, int length)
	{
		int bytesRead = 0;
		if (prependedIndex != -1) {
			while (prependedIndex < prependedLength && bytesRead < length) {
				// Each char is narrowed to its low 8 bits.
				b[offset++] = (byte) prependedBuffer[prependedIndex++];
				bytesRead++;
			}
		}
		int bufRead = buf.read(b, offset, length - bytesRead);
		if (bufRead < 0) {
			return bytesRead == 0 ? -1 : bytesRead;
		}
		return bufRead + bytesRead;
	}

	/**
	 * See the general contract of the <code>reset</code> method of
	 * <code>InputStream</code>.
	 */
	public synchronized void reset ()
	{
		// Returning into the prepended chars also rewinds buf to 0, so reading runs through the
		// remaining prepended chars and then buf from its start.
		if (prependedIndex != -1 && mark < prependedLength) {
			buf.setReadPosMarker(0L);
			prependedIndex = (int) mark;
		}
		else {
			buf.setReadPosMarker(mark - prependedLength);
		}
	}

	/**
	 * Skips <code>n</code> characters of data from the input stream,
	 * first from the prepended characters, then from the VirtualData.
	 *
	 * @param n
	 *                the number of characters to be skipped.
	 * @return the number of characters skipped, from the prepended
	 *         characters and the VirtualData together.
	 */
	public synchronized long skip (long n)
	{
		int remaining = 0;
		if (prependedIndex != -1 && prependedIndex < prependedLength) {
			remaining = prependedBuffer.length - prependedIndex;
			if (remaining < n) {
				prependedIndex = prependedLength;
				n -= remaining;
			}
			else {
				prependedIndex += n;
				remaining = (int) n;
				n = 0;
			}
		}
		n = Math.min(n, buf.length() - buf.getReadPosMarker());
		long pos = buf.getReadPosMarker() + n;
		buf.setReadPosMarker(pos);
		// As documented above, this is the number of chars skipped.
		return n + remaining;
	}

	/**
	 * Closes this input stream by closing the overflow file of the VirtualData.
	 *
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		if (logger.isDebugEnabled()) {
			logger.debug(defaultToString() + " closing overflow file for " + buf.defaultToString());
		}
		// Only the overflow file is closed; the VirtualData itself is not freed here.
		this.buf.closeOverflow();
	}

	protected String defaultToString ()
	{
		String s = super.toString();
		// Keeps the simple class name and hash, for example VirtualDataInputStream@1b6d3586.
		return s.substring(s.lastIndexOf('.') + 1);
	}

}
