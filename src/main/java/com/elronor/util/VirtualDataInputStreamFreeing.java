/*
 * Frees the underlying VirtualData once a read reaches end of stream, checking each single-char or
 * array read result for -1. A pending mark holds off the free, because a later reset may need the
 * data again. A reset with no pending mark turns freeing off for the rest of this stream's life.
 */
package com.elronor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class VirtualDataInputStreamFreeing extends VirtualDataInputStream
{
	/**
	 * Set by mark and cleared by reset; while set, reaching end of stream leaves the data unfreed.
	 */
	private boolean inMark = false;
	/**
	 * Once cleared it is never set again, so this stream will then never free the data.
	 */
	private boolean freeAtEof = true;
	
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(VirtualDataInputStreamFreeing.class.getName());
	private static final org.apache.log4j.Logger loggerStackTrace = org.apache.log4j.Logger.getLogger(VirtualDataInputStreamFreeing.class.getName() + "StackTrace");

	@Override
	public synchronized void mark (int readLimit)
	{
		super.mark(readLimit);
		this.inMark = true;
	}

	@Override
	public synchronized void reset ()
	{
		super.reset();
		// With no mark since the last reset, this rewinds to an old mark or the start, so later
		// rereads stay possible.
		if (! this.inMark) {
			this.freeAtEof = false;
		}
		this.inMark = false;
	}

	/**
	 * @see com.elronor.util.VirtualDataInputStream#VirtualDataInputStream(char[], com.elronor.util.VirtualData)
	 */
	public VirtualDataInputStreamFreeing (char[] prependedBuffer, VirtualData buf)
	{
		super(prependedBuffer, buf);
	}

	/**
	 * @see com.elronor.util.VirtualDataInputStream#VirtualDataInputStream(com.elronor.util.VirtualData)
	 */
	public VirtualDataInputStreamFreeing (VirtualData buf)
	{
		super(buf);
	}

	@Override
	public synchronized int read ()
	{
		int result = super.read();
		this.checkForFree(result);
		return result;
	}

	@Override
	public synchronized int read (byte[] b, int offset, int length)
	{
		int result = super.read(b, offset, length);
		this.checkForFree(result);
		return result;
	}

	private void checkForFree (int readResult)
	{
		//
		// If not EOF...
		//
		if (readResult != -1) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(defaultToString() + " potentially freeing " + this.buf.defaultToString() + " with inMark=" + this.inMark + ", freeAtEof=" + this.freeAtEof + ": " + this.buf);
		}
		// Logs the calling stack on its own logger, showing which caller reached end of stream.
		if (loggerStackTrace.isDebugEnabled()) {
			StringWriter sw = new StringWriter();
			new Exception().printStackTrace(new PrintWriter(sw));
			loggerStackTrace.debug(sw.toString());
		}
		if (! this.inMark && this.freeAtEof) {
			this.buf.free();
		}
	}

}
