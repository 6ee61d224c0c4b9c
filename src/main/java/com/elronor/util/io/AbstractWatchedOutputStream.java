package com.elronor.util.io;

import com.dalrolia.util.StringUtil;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Wraps an output stream and runs a background Watcher thread that compares the write rate with a
 * minimum at a fixed interval. When the rate is too low, or the stream is marked aborted, the
 * Watcher closes the wrapped stream and notifies listeners. Subclasses supply the rate calculation
 * and the listener notifications.
 */
public abstract class AbstractWatchedOutputStream extends FilterOutputStream
{
	// -----------------------------------------------------------------------------------
	// listeners
	// -----------------------------------------------------------------------------------
	public interface Listener
	{
		/**
		 * Listener.statusUpdate
		 * <p>
		 * 
		 * @param   wos
		 *				The watched stream reporting its progress.
		 * @param   totalWrite
		 *				Total bytes written by <code>wos</code>.
		 * @param   bytesPerSec
		 *				Bytes transferred/sec over the lifetime of <code>wos</code>.
		 */
		public void statusUpdate(AbstractWatchedOutputStream wos, long totalWrite, long bytesPerSec);

		/**
		 * Listener.aborted
		 * <p>
		 *
		 * @param   wos
		 *				See Listener.statusUpdate() for discussion of
		 *				the object passed as "wos".
		 * @param   reason
		 *				Message describing why the watched stream was aborted.
		 */
		public void aborted(AbstractWatchedOutputStream wos, String reason);
	}

	// --------------------------------------------------------------------------------------
	//		instance variables
	// --------------------------------------------------------------------------------------
	private static Logger logger = Logger.getLogger("com.elronor.ui.webtrader.applet.model.AbstractDocumentState");

	/**
	 * Largest slice handed to the wrapped stream in one call, so the byte count advances during a
	 * large write.
	 */
	protected static final int	CHUNK_SIZE = 1024;

	protected static final int	DEFAULT_MIN_BYTES_PER_SEC = 200;
	protected static final int	DEFAULT_SLEEP_SECS = 60;

	protected long		byteCount = 0;
	protected String	abortedMsg;

	// defaults for the watcher sleep interval and the minimum number of bytes to be processed per second
	protected static int	defaultWatcherSleepSecs  = DEFAULT_SLEEP_SECS;
	/**
	 * These defaults are shared by all instances and are set by readSystemProperties. A stream
	 * copies them when it is built, so a change affects only streams created afterwards.
	 */
	protected static int	defaultMinBytesPerSec = DEFAULT_MIN_BYTES_PER_SEC;

	// this is the WatchedOutputStream's private thread, which wakes periodically to check the rate
	protected long startMillis;
	protected int  watcherSleepSecs;
	protected Thread watcherThread;

	protected volatile boolean aborted = false;
	protected boolean paused = false;
	protected int  minBytesPerSec;
	/**
	 * Must stay equal to watcherSleepSecs * 1000, for example 60 secs gives 60000. Values above
	 * 2147483 secs overflow int.
	 */
	protected int  watcherSleepMillis;	// just a form, for convenience, of watcherSleepSecs
	private long sizeRead = 0;

	/**
	 * A HashSet, so adding the same listener twice registers it once, and the order of
	 * notification is unspecified.
	 */
	protected Set<Listener>  registeredListeners = new HashSet<>();


	// pull system properties only once, not for every instance
	static
	{
		// Runs once at class load. A later call re-reads both properties and overwrites the
		// defaults.
		readSystemProperties();
	}

	public AbstractWatchedOutputStream(OutputStream outStream)
	{
		super(outStream); // this sets out = outStream;
	}

	/**
	 * Each property is handled on its own. A missing, blank or non-integer value leaves that
	 * default unchanged, and a bad value is only printed to standard output. Zero and negative
	 * values are accepted here.
	 */
	public static void readSystemProperties()
	{
		String prop = null;
		try
		{
			String systemMinBytesPerSec;
			prop = "com.elronor.util.io.WatchedOutputStream.minBytesPerSec";
			systemMinBytesPerSec = System.getProperty(prop);
			if (! StringUtil.isNullEmptyOrBlank(systemMinBytesPerSec))
			{
				defaultMinBytesPerSec = Integer.parseInt(systemMinBytesPerSec);
			}
		}
		catch (NumberFormatException nfe)
		{
			System.out.println("Bad value for sytem property: " + prop + "; " + nfe.toString());
		}

		String systemWatcherSleepSecs;
		try
		{
			prop = "com.elronor.util.io.WatchedOutputStream.watcherSleepSecs";
			systemWatcherSleepSecs = System.getProperty(prop);
			if (! StringUtil.isNullEmptyOrBlank(systemWatcherSleepSecs))
			{
				defaultWatcherSleepSecs = Integer.parseInt(systemWatcherSleepSecs);
			}
		}
		catch (NumberFormatException nfe)
		{
			System.out.println("Bad value for sytem property: " + prop + "; " + nfe.toString());
		}
	}

	protected final void startWatcherThread()
	{
		// Every write calls this, so the guard keeps one watcher per stream. The field is never
		// cleared, so a stopped or finished watcher is never replaced.
		if (null != this.watcherThread)	return; // thread already started
		
		logger.debug("Starting watcher thread");

		this.watcherThread = new Watcher();
		this.watcherThread.setName("Watcher-for-"+Thread.currentThread().getName());
		this.watcherThread.start();
	}

	/**
	 * Sends listeners one last update, then ends the Watcher by interrupting its sleep. This does
	 * not close the wrapped stream. Before the first write there is no thread, so only the update
	 * happens.
	 */
	public void stopWatching() 
	{
		// one final update
		announceProgress();

		if (null != this.watcherThread)
		{
			if (! this.watcherThread.isInterrupted())
			{
				logger.debug("Stopping watcher thread");

				this.watcherThread.interrupt();
			}
		}
	}

	public synchronized String getAbortedMsg()
	{
		return this.abortedMsg;
	}

	public synchronized boolean getAborted()
	{
		return this.aborted;
	}

	protected synchronized void setAborted(String abortedMsg)
	{
		logger.warn(abortedMsg);
		this.aborted    = true;
		this.abortedMsg = abortedMsg;
	}

	public synchronized boolean isPaused()
	{
		return this.paused;
	}

	public synchronized void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	/**
	 * Marks the stream as aborted with the given reason.
	 */	
	public synchronized void forceAbort(String reasonMessage)
	{
		// Nothing is closed here. A running watcher closes the wrapped stream when it next wakes.
		setAborted(reasonMessage);
	}

	/**
	 * Sets the total number of bytes processed so far.
	 */
	protected synchronized void setByteCount(long byteCount)
	{
		this.byteCount = byteCount;
	}

	// --------------------------------------------------------------------------------------
	//		Getter and Setter methods below for instance vars
	//		
	// --------------------------------------------------------------------------------------

	public void setWatcherSleepSecs(int watcherSleepSecs)
	{
		this.watcherSleepSecs = watcherSleepSecs;
		this.watcherSleepMillis = watcherSleepSecs*1000;
	}

	// ---------------------------------------------------------------------------------------
	//		abstract methods
	// ---------------------------------------------------------------------------------------

	/**
	 * These methods must be implemented in a subclass, because the Watcher thread will call them.
	 * That is, the subclass is the object that knows how to calculate the current bytes per
	 * second (it may be different in various subclasses), and it is responsible for notifying
	 * the registered Listener objects, if any
	 */
	public abstract long getBytesPerSec();
	protected abstract void announceAborted();
	protected abstract void announceProgress();

	// -----------------------------------------------------------------------------------
	//		inner classes 
	// -----------------------------------------------------------------------------------
	protected class Watcher extends Thread
	{
		/**
		 * Watcher.run
		 */
		@Override
		public void run()
		{
			super.run();

			// This loop will continue until the watcherThread is interrupted, or the stream
			// has been aborted or its rate fell below the minimum
			long bytesPerSec;
			// The rate is measured from the first write, when the watcher starts, not from
			// construction.
			AbstractWatchedOutputStream.this.startMillis = System.currentTimeMillis();
			try
			{
				while(true)
				{
					// Announcing before each sleep gives listeners an update as soon as writing
					// starts and then once per interval.
					announceProgress();
					logger.debug("Watcher: Sleeping for "+ watcherSleepSecs + " seconds...");
					Thread.sleep(watcherSleepMillis);

					bytesPerSec = getBytesPerSec();

					// keep watching while the rate is acceptable and the stream hasn't been aborted
					if (bytesPerSec >= minBytesPerSec && !aborted) continue;

					// if you got here, it's time to abort the stream
					try
					{
						// If aborted was already set elsewhere, the existing reason is kept rather
						// than replaced by the rate message.
						if (!aborted)
						{
							setAborted("AbstractWatchedOutputStream automatically closed stream because rate fell to " +
							bytesPerSec + " bytes/sec, which is below requested minimum of " + minBytesPerSec);
						}

						// close the output stream immediately
						logger.debug("Calling close on underlying OutputStream");
						out.close();
						logger.debug("Finished close of underlying OutputStream");
					}
					catch (IOException ioe)
					{
						logger.error("IOException closing output stream: " + ioe.toString());
					}
					finally
					{
						// Runs even if the close throws, so listeners always hear about the abort.
						announceAborted();
					}
					// The watcher ends after one abort and is never restarted for this stream.
					return;
				}
			}
			catch(InterruptedException ce)
			{
				// logged at debug, because interruption is the normal way the Watcher stops
				logger.debug("Watcher thread interrupted (this is normal); shutting down");
			}
		}
	}


	/**
	 * Add a listener for status updates
	 * 
	 * @param   listener
	 *				implementation of the Listener interface. Can be null, in which case
	 *				it is ignored.
	 */
	public void addListener(Listener listener)
	{
		if (listener != null)
		{
			this.registeredListeners.add(listener);
		}
	}

	/**
	 * Remove a listener for status updates
	 */
	public void removeListener(Listener listener)
	{
		this.registeredListeners.remove(listener);
	}

	/**
	 * Set the aborted flag on/off
	 *
	 * @param aborted boolean value for whether the stream was aborted
	 */
	public void setAborted(boolean aborted)
	{
		// Unlike setAborted(String), this neither logs nor changes abortedMsg. Setting true makes
		// the watcher abort at its next wake-up whatever the rate, and listeners then get the
		// earlier message, or null if there was none.
		this.aborted = aborted;
	}

	public long getSizeRead()
	{
		return sizeRead;
	}

	/**
	 * Sets the size read
	 * @param totalRead
	 */
	public void setSizeRead(long totalRead)
	{
		sizeRead = totalRead;
	}
}
