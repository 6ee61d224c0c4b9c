package com.elronor.util.archive;

import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * An Archive represents an abstract collection of files and/or directories.
 * These files and directories are actually grouped together in a concrete
 * subclass. The idiom of an Archive allows zip, tar, and other archives to
 * have a common protocol of archiving files and extracting files.
 * <p>
 * Archives should only be used in the following manner:<br>
 * 1.) To archive files and directories, create an empty Archive and then call
 * {@link #archive(File, File)}.<br>
 * 2.) To extract files and directories, create an Archive in a concrete
 * subclass with an input stream and then call {@link #extract(File)}.
 * <p>
 * Archives should never be used in mixed-operations.  For example after
 * calling {@link #archive(File, File)}, never call {@link #extract(File)}
 * on the Archive.  Likewise, if {@link #extract(File)} is called on an
 * Archive, then {@link #archive(File, File)} should never be called.
 * <p>
 * Concrete subclasses should implement their own mechanism for determining if
 * their internal archive stream or archive output stream is valid.
 * {@link #archive(File, File)} assumes the archive output stream is valid in
 * some way.  {@link #extract(File)} assumes the archive input stream is valid
 * in some way.
 */
public abstract class Archive
{
	/** The Logger for this Archive. */
	private Logger logger = null;
	/** The ArchiveListener for this Archive. */
	private ArchiveListener listener = null;
	
	/** If this Archive need GNU Format. Default = false */
	private boolean needsGNUFormat = false;
	
	/**
	 * Creates an Archive with the specified Logger.
	 * 
	 * @param logger Logger to be used to log messages.  May be null.
	 */
	protected Archive(Logger logger)
	{
		this.logger = logger;
	}
	
	/**
	 * Creates an Archive with the specified listener.
	 * 
	 * @param logger Logger to be used to log messages.  May be null.
	 * @param listener ArchiveListener that receives status change notifications
	 *    from the Archive while it is archiving/extracting.  May be null.
	 */
	protected Archive(Logger logger, ArchiveListener listener)
	{
		this(logger);
		this.listener = listener;
	}
	
	/**
	 * Adds entries to this Archive by recursively walking the filesystem at
	 * the input source.  If the input source is a directory, then that directory
	 * is archived, as well as any files contained within it.  For example, if
	 * this method is called with /tmp/foo/bar as an input source, then
	 * an entry for /tmp/foo/bar is created as well as an entry for any files
	 * contained in /tmp/foo/bar.  In the same example if this method is called
	 * with /tmp/foo/bar/myFile.txt then the archive would only contain an entry
	 * for /tmp/foo/bar/myFile.txt.
	 * <p>
	 * This method assumes the underlying archive output stream is ready to
	 * receive entries.
	 * 
	 * @param source  File to be archived.  May be a file or directory.
	 * @param root    File that represents the root of the archived path.  For
	 *    example if the source subdirectory is /tmp/foo/bar/dir1/dir2 and the
	 *    root is /tmp/foo then the archived path will be bar/dir1/dir2.
	 * 
	 * @exception IOException if there is a problem archiving any of the files
	 *    or directories.
	 */
	protected void archive(File source, File root)
		throws IOException
	{
		if(logger != null && logger.isDebugEnabled()) {
			logger.debug("Archiving " + source.getCanonicalPath() + " with root " +
				root.getCanonicalPath());
		}
		// Both paths are made canonical so the root length lines up with the prefix of every
		// canonical path produced during the walk.
		source = source.getCanonicalFile();
		String rootPath = root.getCanonicalPath();
		int rootPathLength = rootPath.length();
		// The length is counted one past the root so the separator after it is stripped too. For
		// root /tmp/foo (8 chars) the value is 9, and /tmp/foo/bar becomes "bar". A root such as
		// "/" already ends with the separator and keeps length 1.
		if (!rootPath.endsWith(File.separator))
		{
			rootPathLength++;
		}
		if(hasListeners())
		{
			// The tree is walked once to count entries before anything is written, so the listener
			// gets its total up front.
			notifyStart(countEntries(source, rootPathLength));
		}
		archive(source, rootPathLength);
	}
	
	/**
	 * Archives the given <code>ArrayList</code> of <code>File</code> objects
	 * to the archive root.
	 * 
	 * @param source  <code>ArrayList</code> of <code>File</code> objects to
	 *    archive.
	 *    
	 * @exception IOException if there is a problem archiving any of the files
	 *    or directories.
	 */
	protected void archive(ArrayList<File> source)
		throws IOException
	{
		// Each listed file is archived against its own root, and the listener gets one start
		// notification per item in the list.
		for(File fileToArchive : source)
		{
			if(logger != null && logger.isDebugEnabled()) {
				logger.debug("Archiving " + fileToArchive.getCanonicalPath() + " to archive root.");
			}
			fileToArchive = fileToArchive.getCanonicalFile();
			File root = null;
			// A directory is its own root, so it gets no entry of its own (its name strips to
			// empty) and its contents are named relative to it. A plain file is rooted at its
			// parent and stored under its bare name.
			if(fileToArchive.isDirectory()) {
				root = fileToArchive;
			}
			else if(fileToArchive.getParentFile() == null) {
				root = fileToArchive;
			}
			else {
				root = fileToArchive.getParentFile();
			}
			String rootPath = root.getCanonicalPath();
			int rootPathLength = rootPath.length();
			if (!rootPath.endsWith(File.separator))
			{
				rootPathLength++;
			}
			if(hasListeners())
			{
				notifyStart(countEntries(fileToArchive, rootPathLength));
			}
			archive(fileToArchive, rootPathLength);
		}
	}
	
	/**
	 * Helper method responsible for archiving the given <code>File</code> source.
	 * It calls the correct helper method depending on whether the
	 * <code>File</code> object represents a <code>File</code> or a directory.
	 * 
	 * @param source <code>File</code> to archive 
	 * @param rootPathLength Length of the path to archive
	 * 
	 * @throws IOException if there is a problem reading or writing the
	 *    <code>File</code> data
	 */
	private void archive(File source, int rootPathLength)
		throws IOException
	{
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("Archiving " + source.getCanonicalPath() + " with root path " +
					"length " + rootPathLength);
		}
		
		// Anything that is neither a directory nor a regular file, such as a missing path, is
		// skipped without an entry.
		if(source.isDirectory())
		{
			// If this directory contains files larger than the TAR size limit,
			// the entries are written using the GNU format
			if(getMaxFileLength(source) > 8589934591L)
			{
				if (logger != null && logger.isDebugEnabled())
				{
					logger.debug(source.getCanonicalPath() + " will be added to archive using " +
							"needsGNUFromat = true as there is at least one entry in the source " +
							"directory root having size greater than " +
							"TAR_FILESIZE_LIMITATION " + 8589934591L);
				}
				// 8589934591 is 2^33 - 1, the largest size 11 octal digits can hold. The whole
				// subtree is scanned here, and scanned again for every subdirectory below it. The
				// flag is never cleared, so once set it applies to every later entry of this
				// Archive. A single file passed in directly is checked in the branch below.
				needsGNUFormat = true;
			}
			archiveDirectory(source, rootPathLength);
		}
		else if(source.isFile())
		{
			if(source.length() > 8589934591L)
			{
				needsGNUFormat = true;
			}
			archiveFile(source, rootPathLength);
		}
	}
	
	/**
	 * Returns the maximum file length for the given <code>File</code> object.
	 * If this object represents a simple file then it returns the file length.
	 * If this object represents a directory then it recursively calls this
	 * method to return the maximum file length of objects in the directory.
	 * 
	 * @param	dir	Directory or file to check
	 * 
	 * @return	Maximum file length for the given <code>File</code> dir
	 */
	private long getMaxFileLength(File dir)
	{
		// Holds the biggest file size found so far in this directory tree
		long maxSize = 0;
		
		// Return this file size if it is actually a file
		if(!dir.isDirectory())
			return dir.length();
		
		// Else call recursively on the entries in the directory
		File[] files = dir.listFiles();
		if(files == null)
			return maxSize;
		for(File file : files) {
			// An empty directory yields 0. Only regular file lengths count; directories add no
			// size of their own.
			maxSize = Math.max(maxSize, getMaxFileLength(file));
		}
		
		if (logger != null && logger.isDebugEnabled())
			logger.debug("Current MaxSize for " + dir.getAbsolutePath() + " is: " + maxSize);

		// Return this maxSize
		return maxSize;
	}
	
	/**
	 * Helper method responsible for processing directories and calling the
	 * correct method to archive the directory and its contents.  This method
	 * operates recursively.
	 * 
	 * @param dir            Directory to archive.
	 * @param rootPathLength Length of the path to source minus the root
	 *    directory.
	 * 
	 * @exception IOException if there is a problem reading/writing the
	 *    directory or its contents.
	 */
	private void archiveDirectory(File dir, int rootPathLength)
		throws IOException
	{
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("Archiving directory " + dir.getCanonicalPath() +
				" with root path length " + rootPathLength);
		}
		// The directory entry is written before its children. For the root itself no entry is
		// created (putEntry returns null), but its children are still archived.
		putEntry(dir, rootPathLength);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			archive(file, rootPathLength);
		}
	}
	
	/**
	 * Handles the case when a file is encountered during the recursive walk of
	 * the filesystem.
	 * 
	 * @param file           File to be archived.
	 * @param rootPathLength Length of the path to source minus the root
	 *    directory.
	 * 
	 * @exception IOException if there is a problem reading or writing from the
	 *    file or the archive.
	 */
	private void archiveFile(File file, int rootPathLength)
		throws IOException
	{
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("Archiving file " + file.getCanonicalPath() +
				" with root path length " + rootPathLength);
		}
		ArchiveEntry entry = null;
		FileInputStream fis = null;
		try
		{
			// The file is opened before the entry header is written, so a file that cannot be
			// opened is skipped with a warning and leaves no header behind.
			fis = new FileInputStream(file);
			entry = putEntry(file, rootPathLength);
			if (logger != null && logger.isDebugEnabled()) {
				logger.debug("Writing " + entry.getSize() + "-byte file " +
					file.getCanonicalPath() + " to archive output stream");
			}
			// The data must follow its header directly. The entry size was taken from
			// file.length() when the header was written.
			copyStream(fis, getArchiveOutputStream());
			if (logger != null && logger.isDebugEnabled()) {
				logger.debug("Wrote " + entry.getSize() + "-byte file " +
					file.getCanonicalPath() + " to archive output stream");
			}
		}
		catch (FileNotFoundException fnfe)
		{
			if (logger != null) {
				logger.warn("Unable to open " + file.getCanonicalPath() +
					": skipping", fnfe);
			}
		}
		finally {
			// The input file and the entry are always closed. A failure closing the entry is only
			// logged, while an IOException from copying still propagates after this block.
			IoUtil.close(fis);
			try
			{
				if (entry != null)
				{
					entry.close();
				}
			}
			catch (IOException ioe) {
				if (logger != null) {
					logger.warn("Error closing entry [" + entryToString(entry) +
						"] for " + file.getCanonicalPath(), ioe);
				}
			}
		}
	}
	
	/**
	 * Creates a new entry in the archive, and writes the required header
	 * information.  After this method is called, the returned entry can be
	 * written to.
	 * <p>
	 * If this method returns a <code>null</code> value, then no entry was
	 * created for the specified <code>File</code> instance.
	 * 
	 * @param file           <code>File</code> instance to create the entry for.
	 * @param rootPathLength Length of the path that will be removed from the
	 *    entry name.
	 * 
	 * @return <code>ArchiveEntry</code> that has been created, or
	 *    <code>null</code> if no entry was created.
	 * 
	 * @exception IOException if there is a problem writing to the entry.
	 */
	private ArchiveEntry putEntry(File file, int rootPathLength)
		throws IOException
	{
		String entryName = getEntryName(file, rootPathLength);
		// Null means the file is the root itself, whose name strips to nothing.
		if(entryName == null)
		{
			if(logger != null
			&& logger.isDebugEnabled())
			{
				logger.debug("Not creating archive entry for filesystem root " +
					file.getCanonicalPath());
			}
			return null;
		}
		if(hasListeners())
		{
			// Directories are reported with LENGTH_DIRECTORY in place of a byte count.
			notifyUpdate(file.getCanonicalPath(), (file.isDirectory() ? ArchiveListener.LENGTH_DIRECTORY : file.length()));
		}
		ArchiveEntry entry = createEntry(entryName);
		entry.setTime(file.lastModified());
		// Directories are recorded with size 0.
		entry.setSize((file.isFile() ? file.length() : 0));
		// The format choice must reach the entry before write(), which writes the header.
		entry.changeMagicField(needsGNUFormat);
		entry.write();
		
		if(logger != null
		&& logger.isDebugEnabled())
		{
			logger.debug("Created archive entry [" + entryToString(entry) +
				"] for " + file.getCanonicalPath());
		}
		
		return entry;
	}
	
	/**
	 * Helper method responsible for determining the name of the entry in the
	 * archive, which is the canonical path with the root path stripped off.
	 * Directory names end with a slash.  Some examples:
	 * <p>
	 *  /Test/foo is directory       with root /Test will return foo/<br>
	 *  /Test/foo/bleh is file       with root /Test/foo will return bleh<br>
	 *  /Test is file                with root / will return Test<br>
	 *  /Test/foo is directory       with root / will return Test/foo/<br>
	 *  /Test/foo/bleh is file       with root / will return
	 *    Test/foo/bleh<br>
	 * <p>
	 * 
	 * @param file           File being added to the archive.
	 * @param rootPathLength Length of the path that should be removed in the
	 *    constructed entry name.
	 * 
	 * @return Name of the <code>ArchiveEntry</code> that will be added to the
	 *    archive.  Note the name of the root file, e.g. what's specified as
	 *    rootPathLength will not be included as part of the entry name.  This
	 *    value will be <code>null</code> if no entry should be created for
	 *    <code>file</code>.
	 * 
	 * @exception IOException when there is a problem getting the canonical
	 *    path of the <code>file</code>.
	 */
	protected String getEntryName(File file, int rootPathLength)
		throws IOException
	{
		// Entry names always use '/', whatever the platform separator is.
		String entryName = file.getCanonicalPath().replace(File.separatorChar, '/');
		if(file.isDirectory()
		&& !entryName.endsWith("/"))
		{
			// For the root directory itself the trailing slash makes the name exactly
			// rootPathLength long, e.g. "/tmp/foo/" with length 9, so it strips to empty and null
			// is returned.
			entryName += "/";
		}
		// The file must lie under the root; a path shorter than rootPathLength makes substring
		// throw.
		entryName = entryName.substring(rootPathLength);
		return (entryName.length() == 0 ? null : entryName);
	}
	
	/**
	 * Returns true if this Archive has an ArchiveListener that it should
	 * notify.
	 * 
	 * @return true if this Archive has an ArchiveListener.
	 */
	protected boolean hasListeners()
	{
		return (listener != null);
	}
	
	/**
	 * Notifies the ArchiveListener that archiving/extracting is
	 * about to start.  This occurs before any entries are added to the
	 * Archive.
	 */
	protected void notifyStart(long count)
	{
		if(listener != null)
		{
			listener.start(count);
		}
	}
	
	/**
	 * Notifies the ArchiveListener that the archiving/extracting entry has
	 * been processed.
	 */
	protected void notifyUpdate(String name, long length)
	{
		if(listener != null)
		{
			listener.update(name, length);
		}
	}
	
	/**
	 * Helper method that allows subclasses to easily copy an input stream's
	 * contents to an output stream.  A buffer is used to minimize reads and
	 * writes and the streams are not closed before exit.  That responsibility
	 * is left up to the caller.
	 * 
	 * @param is InputStream that is read from by this method.
	 * @param os OutputStream that this method writes to.
	 * 
	 * @exception IOException if there is a problem reading from the input
	 *    stream or writing to the output stream.
	 */
	protected void copyStream(InputStream is, OutputStream os)
		throws IOException
	{
		byte buffer[] = new byte[8192];
		int count;
		// read() returns -1 at end of stream. Neither stream is closed here.
		while((count = is.read(buffer)) > 0)
		{
			os.write(buffer, 0, count);
		}
	}
	
	/**
	 * Creates a new ArchiveEntry to be placed into the archive.  Subclasses
	 * of Archive must return an ArchiveEntry instance specific to that
	 * archive.
	 * 
	 * @param name Name of the entry in the archive.
	 * 
	 * @return An ArchiveEntry instance for the entry.
	 */
	protected abstract ArchiveEntry createEntry(String name);
	
	/**
	 * Returns the OutputStream of this Archive.  Note some Archives may
	 * have been set up to read from an InputStream at construction time, and
	 * those archives will not have an OutputStream.  In that case, this method
	 * should return null and warn through any logging mechanisms.
	 * 
	 * @return The OutputStream of this Archive.  Some Archives may not have
	 *    one.
	 */
	protected abstract OutputStream getArchiveOutputStream();
	
	/**
	 * Returns that InputStream of this Archive.  Note some Archives may have
	 * been set up to write to an OutputStream at construction time, and those
	 * archives will not have an InputStream.  In that case, this method
	 * should return null and warn through any logging mechanisms.
	 * 
	 * @return The InputStream of this Archive.  Some Archives may not have
	 *    one.
	 */
	protected abstract InputStream getArchiveInputStream();
	
	/**
	 * Returns the "next" ArchiveEntry in this Archive.  The way this works
	 * is defined by the subclassing class.
	 * 
	 * @return Next ArchiveEntry in this Archive.  If there are no more
	 *    entries (or no entries at all!) then this method returns null.
	 * 
	 * @exception IOException when there is a problem reading the next entry.
	 */
	protected abstract ArchiveEntry getNextEntry()
		throws IOException;
	
	/**
	 * Extracts all entries of this Archive into the specified directory.
	 * 
	 * @param dest Directory to extract to.
	 * 
	 * @exception IOException if there is a problem reading from the archive
	 *    input stream or writing to the destination path.
	 */
	protected void extract(File dest)
		throws IOException
	{
		if(logger != null && logger.isDebugEnabled()) {
			logger.debug("Extracting to " + dest.getCanonicalPath());
		}
		ArchiveEntry entry;
		// The loop ends when getNextEntry returns null, so an empty archive extracts nothing.
		while((entry = getNextEntry()) != null)
		{
			extract(entry, dest);
		}
	}
	
	/**
	 * Extracts a single entry to the given file system destination.
	 * 
	 * @param entry ArchiveEntry to be extracted.
	 * @param dest Destination for the entry's data.
	 * 
	 * @exception IOException if there is a problem reading the archive input
	 *    stream or writing to the destination file.
	 */
	private void extract(ArchiveEntry entry, File dest)
		throws IOException
	{
		if(logger != null && logger.isDebugEnabled()) {
			logger.debug("Extracting archive entry [" + entryToString(entry) +
				"] to " + dest.getCanonicalPath());
		}
		File destFile = new File(dest, entry.getName());
		// The destination is checked before anything is created, so an entry name such as "../x"
		// fails the whole extraction with an IOException instead of writing outside dest.
		checkInside(new File(dest, ""), destFile, entry);
		if(hasListeners()) {
			// An entry size of -1 is reported to the listener as LENGTH_FILE_UNKNOWN.
			notifyUpdate(destFile.getCanonicalPath(), (entry.isDirectory() ? ArchiveListener.LENGTH_DIRECTORY :
				(entry.getSize() == -1 ? ArchiveListener.LENGTH_FILE_UNKNOWN : entry.getSize())));
		}
		if(entry.isDirectory())
		{
			extractDirectory(destFile);
		}
		else
		{
			extractFile(entry, destFile);
		}
		if(logger != null && logger.isDebugEnabled()) {
			logger.debug("Setting mod time of " + destFile.getCanonicalPath() + " to " +
				new Date(entry.getTime()));
		}
		// The modification time is set after the content is written, since writing the file would
		// otherwise overwrite it. A failure here is only logged.
		if(!destFile.setLastModified(entry.getTime()) && logger != null)
		{
			logger.error("Error setting the last modified property on the "+destFile.getName());
		}
	}
	
	/**
	 * Makes sure that the destination of an entry lies within the base
	 * directory that the archive is extracted to.
	 * 
	 * @param base Directory the archive is extracted to.
	 * @param destFile Destination of the entry.
	 * @param entry ArchiveEntry being extracted.
	 * 
	 * @exception IOException if the destination lies outside of the base
	 *    directory.
	 */
	private void checkInside(File base, File destFile, ArchiveEntry entry)
		throws IOException
	{
		String basePath = base.getCanonicalPath();
		String destPath = destFile.getCanonicalPath();
		// The separator is appended so that a sibling such as /data/out2 does not pass as inside
		// /data/out. Canonical paths have ".." and symbolic links resolved before they are
		// compared.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The base directory itself counts as inside.
		if(!destPath.equals(basePath) && !destPath.startsWith(prefix))
		{
			throw new IOException("Archive entry " + entry.getName() +
				" would be extracted outside of " + basePath);
		}
	}
	
	/**
	 * Helper method responsible for creating the destination directory
	 * represented by <code>destDir</code> if it doesn't exist.
	 * 
	 * @param destDir Directory to create if it doesn't exist.
	 * 
	 * @exception IOException when there is a problem creating the directory.
	 */
	private void extractDirectory(File destDir)
		throws IOException
	{
		if(logger != null && logger.isDebugEnabled()) {
			logger.debug("Extracting directory " + destDir.getCanonicalPath());
		}
		if(!destDir.exists())
		{
			// A failure to create the directory is only logged, and extraction goes on.
			if(!destDir.mkdirs() && logger != null) {
				logger.error("Error creating directory " + destDir.getName());
			}
		}
	}
	
	/**
	 * Helper method responsible for creating a file destination and reading
	 * from the archive input stream to populate that file.
	 * 
	 * @param entry ArchiveEntry that represents the file.
	 * @param destFile Destination of the file.
	 * 
	 * @exception IOException when there is a problem reading from the archive
	 *    input stream or there is a problem writing to the destination file.
	 */
	private void extractFile(ArchiveEntry entry, File destFile)
		throws IOException
	{
		if(logger != null && logger.isDebugEnabled()) {
			logger.debug("Extracting file " + destFile.getCanonicalPath());
		}
		File parent = destFile.getParentFile();
		// Parent directories are created because a file entry may arrive before, or without, an
		// entry for its directory. If creation fails, the FileOutputStream below throws.
		if((parent != null) && !parent.exists() && !parent.mkdirs()) {
			if(logger != null && logger.isDebugEnabled()) {
				logger.debug("Error creating directory : "+parent.getPath());
			}
		}
		FileOutputStream fos = new FileOutputStream(destFile);
		try
		{
			if (logger != null && logger.isDebugEnabled()) {
				logger.debug("Reading " + entry.getSize() + "-byte file " +
					destFile.getCanonicalPath() + " from archive input stream");
			}
			// copyStream reads until end of stream, so the archive input stream must report end at
			// the boundary of the current entry.
			copyStream(getArchiveInputStream(), fos);
		}
		finally {
			// Only the output file is closed; the archive input stream stays open for the next
			// entry.
			IoUtil.close(fos);
			if (logger != null && logger.isDebugEnabled()) {
				logger.debug("Read " + destFile.length() + "-byte file " +
					destFile.getCanonicalPath() + " from archive input stream");
			}
		}
	}
	
	/**
	 * Counts all the entries this Archive contains.  This is done by performing
	 * the actual walk to discover entries.
	 * 
	 * @param source The <code>File</code> to count entries for.
	 * @param rootPathLength Length of the root path that is used to add entry
	 *    names to a local canonical path.
	 * 
	 * @return The number of entries this Archive contains.
	 * 
	 * @exception IOException If there is a problem counting the entries.
	 */
	protected long countEntries(File source, int rootPathLength)
		throws IOException
	{
		// These counts mirror the archive walk: one per regular file, one per directory except the
		// root, and nothing for other paths. A file that later cannot be opened is still counted.
		if(source.isFile())
		{
			return 1;
		}
		else if(source.isDirectory())
		{
			long count = 0;
			if(getEntryName(source, rootPathLength) != null)
			{
				count++;
			}
			File[] files = source.listFiles();
			if (files != null) {
				for (File file : files) {
					count += countEntries(file, rootPathLength);
				}
			}
			return count;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Helper method responsible for generating a nice string
	 * representation of an <code>ArchiveEntry</code> instance.
	 * 
	 * @param entry <code>Entry</code> to render as a nice string
	 * 
	 * @return	A nice represntation of an <code>ArchiveEntry</code> instance
	 */
	protected String entryToString(ArchiveEntry entry)
	{
		return(
			entry.getName() +
			", " +
			new Date(entry.getTime()) +
			", " +
			entry.getSize()
		);
	}
}
