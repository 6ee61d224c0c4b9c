package com.elronor.util.archive;

/**
 * Defines an interface for managing the status of an Archive.  The idiom
 * is similar to implementing ActionListener or other *Listener objects
 * in the Swing GUI.  These ArchiveListeners can provide the user feedback
 * about the status of reading or writing the archive, such as a percent
 * complete status bar.
 */
public interface ArchiveListener
{
	/** Length reported for an entry that is a directory. */
	long LENGTH_DIRECTORY = -1L;
	
	/** Indicates that the Archive file length is currently un-determinable. */
	long LENGTH_FILE_UNKNOWN = -2L;
	
	/**
	 * To be called before any archiving/extracting occurs.  This could allow
	 * an ArchiveListener to calculate a percent complete indicator.
	 * 
	 * @param numberOfEntries The total number of entries to be added to the
	 *    Archive.
	 */
	void start(long numberOfEntries);
	
	/**
	 * To be called when an Archive's entry is archived or extracted.
	 * 
	 * @param name Name of the file.
	 * @param length The length of the entry being processed.
	 */
	void update(String name, long length);
}
