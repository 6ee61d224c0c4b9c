package com.elronor.util.archive;

import java.io.IOException;

/**
 * An ArchiveEntry represents a collection of bytes in an Archive.  These
 * bytes may represent a single file, or a directory, or perhaps something
 * else.  An ArchiveEntry is the responsibility of an Archive and should
 * not be instantiated by anything else.
 * <p>
 * In order to minimize I/O contention, all ArchiveEntry-specific data is
 * contained in the ArchiveEntry instance itself.  For example the
 * OutputStream or InputStream handles.
 */
public abstract class ArchiveEntry
{
	/**
	 * Returns the name of this ArchiveEntry.  This value may reside inside
	 * the Archive instance itself, or it could be one its fields.
	 * 
	 * @return The name of this ArchiveEntry.  This value may reside inside
	 *    the Archive instance itself, or it could be one its fields.
	 */
	public abstract String getName();
	
	/**
	 * Sets the modification time of this ArchiveEntry.  This value is only
	 * stored in memory and is not persistent.
	 * 
	 * @param time The modification time, in milliseconds. @see java.util.Date#getTime()
	 */
	public abstract void setTime(long time);
	
	/**
	 * Returns the last modification time of this ArchiveEntry.
	 * 
	 * @return The last modification time of this ArchiveEntry, in milliseconds.
	 *    @see java.util.Date#getTime()
	 */
	public abstract long getTime();
	
	/**
	 * Sets the size, in bytes, of this ArchiveEntry.  This value is only
	 * stored in memory and is not persistent.
	 * 
	 * @param size The new size of this ArchiveEntry.
	 */
	public abstract void setSize(long size);
	
	/**
	 * Returns the size of this ArchiveEntry.
	 * 
	 * @return The size, in bytes, of this ArchiveEntry.
	 */
	public abstract long getSize();
	
	/**
	 * Returns true if this ArchiveEntry represents a directory.
	 * 
	 * @return True if this ArchiveEntry represents a directory.
	 */
	public abstract boolean isDirectory();
	
	/**
	 * Called after the fields of this entry have been set.  When
	 * this method is called this entry should be written to the Archive.
	 * 
	 * @exception IOException if there is a problem writing the entry to its
	 *    Archive.
	 */
	public abstract void write()
		throws IOException;
	
	/**
	 * Closes this entry once its data has been written.
	 * 
	 * @exception IOException If there is a problem closing streams of the
	 *    entry.
	 */
	public abstract void close()
		throws IOException;

	/**
	 * Tells this entry whether its header needs the GNU format, which the
	 * Archive requests when a file is larger than the TAR file size limit.
	 * 
	 * @param shouldChange <code>true</code> if the GNU format is needed.
	 */
	public void changeMagicField(boolean shouldChange)
	{
		// Does nothing by default, this will be overridden by subclasses
	}
}
