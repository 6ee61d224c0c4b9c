package com.elronor.util.io;

import com.elronor.util.ByteFormat;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * com.elronor.util.io.WatchedOutputStream
 *
 * A WatchedOutputStream wraps around an OutputStream and keeps track of
 * the rate of bytes written over time.  If the rate falls below the
 * configured minimum, checked every watcherSleepSecs seconds, then
 * the stream is automatically aborted.
 *
 * It uses a separate thread to monitor the rate.
 *
 * Note that this is different than a TimeoutStream or InactivityTimeoutStream
 * which would disconnect the stream based on a time period between
 * data transmissions.
 */
public class WatchedOutputStream extends AbstractWatchedOutputStream
{
	// --------------------------------------------------------------------------------------
	//		instance variables
	// --------------------------------------------------------------------------------------
	private static Logger logger = Logger.getLogger("com.elronor.util.io.WatchedOutputStream");

	// --------------------------------------------------------------------------------------
	//		static getter routines for the defaults read from system properties
	// --------------------------------------------------------------------------------------
	public static int getDefaultWatcherSleepSecs()
	{
		return defaultWatcherSleepSecs;
	}

	public static int getDefaultMinBytesPerSec()
	{
		return defaultMinBytesPerSec;
	}
		
	// --------------------------------------------------------------------------------------
	//		constructors
	// --------------------------------------------------------------------------------------
	public WatchedOutputStream(OutputStream outStream)
	{
		this(outStream, defaultWatcherSleepSecs, defaultMinBytesPerSec);
	}

	public WatchedOutputStream(OutputStream outStream, int watcherSleepSecs, int minBytesPerSec)
	{
		super(outStream);

		logger.debug("Creating new WatchedOutputStream");
		// The count rises once the wrapped write returns, and a BufferedOutputStream can return
		// before the bytes move on, which would overstate the rate. Any subclass is rejected too,
		// because of instanceof.
		if (outStream instanceof BufferedOutputStream)
		{
			throw new IllegalArgumentException(
			"You cannot wrap a BufferedOutputStream with a WatchedOutputStream (though vice-versa is OK)");
		}

		logger.debug ("watcherSleepSecs=" + watcherSleepSecs);
		logger.debug ("minBytesPerSec="   + minBytesPerSec);
		// The one-argument constructor passes the static defaults, so a zero or negative system
		// property makes construction fail here.
		if (watcherSleepSecs <= 0) throw new IllegalArgumentException("WatchedOutputStream: watcherSleepSecs must be greater than 0");
		if (minBytesPerSec   <= 0) throw new IllegalArgumentException("WatchedOutputStream: minBytesPerSec must be greater than 0");
        
		// note: the watcher thread is started by startWatcherThread, which is only called by write()

		this.watcherSleepSecs   = watcherSleepSecs;

		// form used by sleep() routine
		this.watcherSleepMillis = watcherSleepSecs * 1000;

		// the stream is aborted below this rate per second
		this.minBytesPerSec = minBytesPerSec;
	}

	// ---------------------------------------------------------------------------
	//		OutputStream overridden methods
	// ---------------------------------------------------------------------------

	@Override
	public void write(int b) throws IOException
	{
		startWatcherThread();

		this.out.write(b);
		// Counted after the write, so a write that throws is not counted.
		setByteCount(getByteCount() + 1);
	}

	/**
	 * Writes the bytes to the underlying stream in chunks of CHUNK_SIZE,
	 * updating the byte count after each chunk.
	 */
	@Override
	public void write(byte[] bytes, int off, int len) throws IOException
	{
		startWatcherThread();

		int currentOff = off;
		int lenRemain  = len;

		int chunkLen;
        
		// Zero or negative len writes nothing but still starts the watcher. Example: len 2500 goes
		// out as 1024, 1024, 452.
		while (lenRemain > 0)
		{
			chunkLen = Math.min(CHUNK_SIZE, lenRemain);
			this.out.write(bytes, currentOff, chunkLen);
			// Counting per chunk lets a rate check during a long write see partial progress.
			setByteCount(getByteCount() + chunkLen);
			currentOff += chunkLen;
			lenRemain  -= chunkLen;
		}
	}

	@Override
	public void write(byte[] bytes) throws IOException
	{
		write(bytes, 0, bytes.length);
	}

	@Override
	public void close() throws IOException
	{
		logger.debug("Closing WatchedOutputStream");
		// Listeners get their final update, with the full count, before the wrapped stream closes.
		stopWatching();
		out.close();
	}

	// ---------------------------------------------------------------------------------------
	//		Utility methods
	// ---------------------------------------------------------------------------------------
	@Override
	public long getBytesPerSec()
	{
		// startMillis stays 0 until the watcher starts. For a stream with no writes the count is
		// 0, so the rate is 0.
		long elapsedMillis = System.currentTimeMillis() - this.startMillis;
		// Within the first second, the whole count is reported as the rate.
		if (elapsedMillis <= 1000)
		{
			// if time hasn't elapsed, then jsut return the byteCount as the bytes/sec
			logger.debug("Transfer took less than one second");
			return getByteCount();
		}
		else
		{
			// Integer division, for example 3000 bytes in 2500 ms gives 2 secs and a rate of 1500.
			long elapsedSecs = (elapsedMillis / 1000);
			long bytesPerSec = getByteCount() / elapsedSecs;
			if (logger.isDebugEnabled())
				logger.debug("Byte rate is: " + (new ByteFormat()).format(bytesPerSec) + "/sec");
			return bytesPerSec;
		}
	}
	
	/**
	 * Return the total bytes processed so far (instance var is named byteCount)
	 * This method is synchronized because the routine that changes byteCount is synchronized.
	 */
	public synchronized long getByteCount()
	{
		return this.byteCount;
	}


	// ---------------------------------------------------------------------------------------
	//		abstract methods
	// ---------------------------------------------------------------------------------------

	/**
	 * These methods are declared abstract in the superclass, because the implementation is
	 * meaningful, and slightly different for different subclasses.
	 */
	@Override
	protected void announceAborted()
	{
		// On a rate abort this runs on the watcher thread.
		Iterator<Listener> iter = this.registeredListeners.iterator();
		while (iter.hasNext())	
		{
			Listener listener = iter.next();
			listener.aborted(this, getAbortedMsg());
		}
	}

	@Override
	protected void announceProgress()
	{
		Iterator<Listener> iter = this.registeredListeners.iterator();
		while (iter.hasNext())	
		{
			Listener listener = iter.next();
			// Runs on the watcher thread each interval, and on the caller's thread from
			// stopWatching.
			listener.statusUpdate(this, getByteCount(), getBytesPerSec());
		}
	}
}
