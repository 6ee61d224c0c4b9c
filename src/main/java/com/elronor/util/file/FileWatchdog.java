package com.elronor.util.file;

import java.io.File;

/**
 * A daemon thread that checks a file every delay milliseconds and calls doOnChange() when the
 * file's modification time has moved since the last check (or the file has appeared).
 */
public abstract class FileWatchdog extends Thread
{
	/** The default delay between checks, one minute. */
	public static final long DEFAULT_DELAY = 60000;

	protected String filename;
	protected long delay = DEFAULT_DELAY;

	private final File file;
	private long lastModified;
	private volatile boolean interrupted = false;

	protected FileWatchdog(String filename)
	{
		this.filename = filename;
		this.file = new File(filename);
		this.lastModified = file.lastModified();
		setDaemon(true);
	}

	public void setDelay(long delay)
	{
		this.delay = delay;
	}

	/**
	 * Asks the thread to stop; it ends at its next wake-up without checking again.
	 */
	public void setInterrupted()
	{
		interrupted = true;
		interrupt();
	}

	protected abstract void doOnChange();

	protected void checkAndConfigure()
	{
		long modified = file.lastModified();
		if (modified != 0 && modified != lastModified)
		{
			lastModified = modified;
			doOnChange();
		}
	}

	@Override
	public void run()
	{
		while (!interrupted)
		{
			try
			{
				Thread.sleep(delay);
			}
			catch (InterruptedException e)
			{
				// set by setInterrupted; the loop condition ends the thread
			}
			if (!interrupted)
			{
				checkAndConfigure();
			}
		}
	}
}
