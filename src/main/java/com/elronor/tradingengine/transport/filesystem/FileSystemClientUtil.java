package com.elronor.tradingengine.transport.filesystem;

import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;
import com.elronor.tradingengine.util.FileFilter;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.MillisFormat;
import com.elronor.util.file.FileUtil;
import com.elronor.util.file.SmartyFile;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Logger;

/**
 * Utility methods for the file system transport: creating, moving and deleting
 * files with retries, and listing files that are stable or ready to be consumed.
 *
 */
public class FileSystemClientUtil {
	private static final Logger logger = Logger.getLogger(FileSystemClientUtil.class.getCanonicalName());

	/**
	 * The maximum length of file paths supported by the filesystem adapter.
	 */
	public static final int MAX_FILEPATH_LENGTH = 243;

	/**
	 * The default <code>minMillis</code> to use with exponentially increasing sleep in calls to
	 * {@link #createDirectoryWithRetries(File)}, {@link #deleteFileWithRetries(File)} and
	 * {@link #moveFileWithRetries(File, File)}.
	 */
	final static long IO_SLEEP_MIN_MILLIS = 10;

	/**
	 * The default <code>maxMillis</code> to use with exponentially increasing sleep in calls to
	 * {@link #createDirectoryWithRetries(File)}, {@link #deleteFileWithRetries(File)} and
	 * {@link #moveFileWithRetries(File, File)}.
	 */
	final static long IO_SLEEP_MAX_MILLIS = 5000;

	/**
	 * If a .ready file is waiting this long or more for its corresponding file
	 * under the pickup root directory to be moved to the .ready sub-directory,
	 * a warning message will be logged on every poll loop until the file
	 * is successfully moved.
	 */
	final static long WARN_OLD_READY_FILE_MILLIS = 5 * 60 * 1000;



	/**
	 * <p>Create the given directory, via an invocation of {@link File#mkdirs()},
	 * followed by a {@link File#exists()} call on the directory.  If the directory
	 * still does not exist, this is retried until it does or the sleep interval
	 * exceeds {@link #IO_SLEEP_MAX_MILLIS}.</p>
	 *
	 * <p>The interval between retries increases exponentially.  The minimum interval,
	 * used for the first retry attempt, is 10ms.  Retrying stops once the interval
	 * exceeds 5 seconds.</p>
	 *
	 * <p>If the directory could not be created, or the thread is interrupted while
	 * sleeping, <b>false</b> will be returned, and an error will be logged</p>
	 *
	 * @param	dir		the directory to create
	 * @return	<b>true</b> if directory exists or was successfully created, <b>false</b> if
	 *			it could not be created
	 */
	public static boolean createDirectoryWithRetries( final File dir )
	{
		// A path that already exists counts as success even when it is a regular file, since only
		// exists() is checked.
		if ( dir.exists() )
			return true;

		// Sleeps between attempts are 10, 20, 40 … 2560 ms. After the tenth failure sleepMillis is
		// 5120, above 5000, so the method gives up after about 5.1 s of sleeping in total.
		for ( long sleepMillis = IO_SLEEP_MIN_MILLIS, attempts = 1 ; ; attempts++ )
		{
			if ( logger.isDebugEnabled() )
				logger.debug( "Creating directory: " + dir.getAbsolutePath() + "; attempt #" + attempts );

			// The mkdirs() result is not used; exists() decides, so a directory created meanwhile
			// by another thread also counts as success.
			dir.mkdirs();

			if ( dir.exists() )
			{
				logger.debug( "Successfully created directory " + dir.getAbsolutePath() + " on attempt #" + attempts );
				return true;
			}

			// The limit is checked before sleeping, so the last failed attempt is followed by no
			// wait.
			if ( sleepMillis > IO_SLEEP_MAX_MILLIS )
			{
				logger.error( "Failed to create directory " + dir.getAbsolutePath() + " (attempts=" + attempts + ")" );
				return false;
			}

			if ( logger.isDebugEnabled() )
				logger.warn( "Create directory failed for " + dir.getAbsolutePath() + "; sleeping for " + new MillisFormat().format( sleepMillis ) + " before attempting to create directory again" );

			try
			{
				Thread.sleep( sleepMillis );
				sleepMillis *= 2;
			}
			catch ( InterruptedException e )
			{
				logger.error( "Got InterruptedException while trying to create directory " + dir.getAbsolutePath() );
				return false;
			}
		}
	}

	/**
	 * Moves a file from one location to another, first deleting the target file
	 * if it already exists.
	 * 
	 * @param sourceFile The file to move
	 * @param targetFile The desired new location/name of the file
	 * @throws IOException If the file cannot be put in place - either due to an existing
	 * target file that cannot be deleted, or some other I/O exception
	 * @throws UnableToDeleteException if existing file could not be deleted.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings( value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "file.delete return value is not needed here" )
	public static void moveOverwrite( final File sourceFile, final File targetFile )
		throws IOException, UnableToDeleteException {
		// Try to remove the target file if it already exists
		if ( targetFile.exists() )
		{
			if ( logger.isDebugEnabled() )
				logger.debug( "Deleting existing file: " + targetFile );

			// The delete result is ignored and the exists() check below decides. A failure
			// surfaces as IOException, not UnableToDeleteException.
			targetFile.delete();

			if ( targetFile.exists() )
				// Couldn't delete the target file 
				throw new IOException( "Unable to delete existing file " + //$NON-NLS-1$
										targetFile.getAbsolutePath()
										+ "; file not moved: " //$NON-NLS-1$
										+ sourceFile.getAbsolutePath() );
		}

		// Move the file
		if ( !moveFileWithRetries( sourceFile, targetFile ) )
			throw new IOException( "Unable to move " + sourceFile.getAbsolutePath() + " to " //$NON-NLS-1$ //$NON-NLS-2$
									+ targetFile.getAbsolutePath() );
	}



	/**
	 * <p>Move a file to the specified destination.  The file's source and target
	 * paths must be in the same file system(!).  Won't move file if <code>targetFile</code>
	 * already exists.  The file is moved via an invocation of {@link File#renameTo(File)},
	 * which is retried until it succeeds.</p>
	 *
	 * <p>The interval between retries increases exponentially.  The minimum interval,
	 * used for the first retry attempt, is 10ms.  Retrying stops once the interval
	 * exceeds 5 seconds.</p>
	 *
	 * @param	sourceFile	the file to be moved
	 * @param	targetFile	the desired new location/name of the file
	 * @return	<b>true</b> if file has been successfully moved, <b>false</b> if
	 *			<code>targetFile</code> already existed or the thread was interrupted
	 *			while waiting to retry
	 * @throws	IOException if <code>sourceFile</code> does not exist, disappears without
	 *			the target appearing, or could not be moved before retrying stopped
	 * @throws UnableToDeleteException if deleting a leftover source file is interrupted
	 * @see #createDirectoryWithRetries(File)
	 */
	public static boolean moveFileWithRetries( final File sourceFile, final File targetFile )
		throws IOException, UnableToDeleteException
	{
		// An existing target is never overwritten here; the caller gets false. moveOverwrite turns
		// that into an IOException if the target reappears after its delete.
		if ( targetFile.exists() )
		{
			if ( logger.isDebugEnabled() )
				logger.debug( "File " + sourceFile.getAbsolutePath() + " could not be moved because target file " + targetFile.getAbsolutePath() + " already exists" );

			return false;
		}

		if ( !sourceFile.exists() )
			throw new IOException( "Source file " + sourceFile + " does not exist; and therefore cannot be moved to target file " + targetFile );

		// This uses the same schedule as createDirectoryWithRetries: at most ten renameTo attempts
		// and about 5.1 s of sleeping in total.
		for ( long sleepMillis = IO_SLEEP_MIN_MILLIS, attempts = 1 ; ; attempts++ )
		{
			if ( logger.isDebugEnabled() )
				logger.debug( "Moving " + sourceFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath() + "; attempt #" + attempts );

			if ( sourceFile.renameTo( targetFile ) )
			{
				// success
				if ( logger.isDebugEnabled() )
					logger.debug( "File " + sourceFile.getAbsolutePath() + " successfully moved on attempt #" + attempts );

				return true;
			}

			// The target was absent at the start, so its appearance after a failed renameTo is
			// taken to mean the move happened. A source left behind is deleted so that only the
			// target remains.
			if ( targetFile.exists() )
			{
				// renameTo() reported failure, but the target now exists.  If the
				// source file is still there too, delete it explicitly.
				if ( sourceFile.exists() )
				{
					logger.warn( "File.renameTo() reported failure; source file " + sourceFile.getAbsolutePath() + " still exists, and target file " + targetFile.getAbsolutePath() + " exists too (even though it did not initially)" );
					logger.warn( "Attempting to explicitly delete source file following partially failed rename operation: " + sourceFile.getAbsolutePath() );
					// deleteFileWithRetries only logs when the source cannot be removed, so true
					// is returned even then.
					deleteFileWithRetries( sourceFile );
				} else
					logger.warn( "File.renameTo() reported failure; but rename apparently succeeded because source file " + sourceFile.getAbsolutePath() + " no longer exists, and target file " + targetFile.getAbsolutePath() + " exists" );
				return true;
			}

			// If neither file exists the data is gone, so retrying cannot help.
			if ( !sourceFile.exists() )
				throw new IOException( "File.renameTo() reported failure; after which neither source file " + sourceFile.getAbsolutePath() + " nor target file " + targetFile.getAbsolutePath() + " exists" );

			if ( sleepMillis > IO_SLEEP_MAX_MILLIS )
				throw new IOException( "Failed to move " + sourceFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath() + " (attempts=" + attempts + ")" );

			if ( logger.isDebugEnabled() )
				logger.warn( "Move of " + sourceFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath() + " failed; sleeping for " + new MillisFormat().format( sleepMillis ) + " before attempting to move file again" );

			try
			{
				Thread.sleep( sleepMillis );
				sleepMillis *= 2;
			}
			catch ( InterruptedException e )
			{
				logger.error( "Got InterruptedException while trying to move file " + sourceFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath() );
				// An interruption returns false, the same value as for an existing target, so
				// callers cannot tell the two apart.
				return false;
			}
		}
	}

	/**
	 * Finds the next sequence number for files named <i>prefix</i> + number + <i>postfix</i>
	 * in the given directory, i.e. the highest number found plus one (0 if none is found).
	 * 
	 * @param directory
	 *            Must be a directory, not a filename
	 * @param filenamePrefix
	 *            File prefix, not blank, not null.
	 * @param filenamePostfix
	 *            Can be blank
	 * @return the next sequence number as a string
	 * @exception IOException
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings( value = "DLS_DEAD_LOCAL_STORE", justification = "bogus findbugs, result of increment is used" )
	public static String findNextSequenceForRepeatingFilename(final File directory,
											 final String filenamePrefix,
											 final String filenamePostfix)
		throws IOException
	{
		// Starting at -1 makes an empty directory, or one with only unparsable names, yield "0".
		// For example, prefix "out" and postfix ".txt" give the mask "out*.txt", and files
		// out7.txt and out12.txt return "13".
		long maxSequenceFound = -1;
		int count = 0;
		int badParse = 0;
		final String targetFileMask = filenamePrefix + "*" + filenamePostfix; //$NON-NLS-1$

		// Case sensitivity of the match follows the operating system (IOCase.SYSTEM). The
		// directory must be listable: list() returns null otherwise, and the loop below then
		// throws NullPointerException.
		final String[] matchingFilenames =
			directory.list( new WildcardFileFilter( targetFileMask, IOCase.SYSTEM ) );

		for ( final String matchingFilename : matchingFilenames )
		{
			count++;
			try
			{
				// Parsing the counter may throw a NumberFormatException
				final String unmaskedCounter = matchingFilename.substring( filenamePrefix.length(),
																matchingFilename.length() - filenamePostfix.length() );

				// The text the wildcard matched must parse as a long. "out.txt" leaves an empty
				// string and "outA.txt" leaves "A"; both are counted in badParse, as are values
				// beyond the long range. A negative counter parses but never exceeds a
				// non-negative one.
				final long value = Long.valueOf( unmaskedCounter );
				if ( value > maxSequenceFound )
					maxSequenceFound = value;
			}
			catch ( final NumberFormatException e )
			{
				badParse++;
			}
		}

		if ( logger.isDebugEnabled() )
			logger.debug( "highest sequence=" + maxSequenceFound + //$NON-NLS-1$
				" found for file mask " + directory + "/" + targetFileMask + //$NON-NLS-1$ //$NON-NLS-2$
				" out of " + count + " matches" + //$NON-NLS-1$
				(badParse > 0? ", with " + badParse + " that could not be parsed": "") ); //$NON-NLS-1$

		// A highest counter of Long.MAX_VALUE would wrap to Long.MIN_VALUE here.
		return Long.toString( maxSequenceFound += 1 );
	}

	/**
	 * <p>Delete a directory or file, trying again and again until the delete operation is successful,
	 * or the sleep interval, which doubles after each attempt, exceeds {@link #IO_SLEEP_MAX_MILLIS}.
	 * Uses {@link File#delete()} as its action.</p>
	 *
	 * <p>Logs at error level before returning if directory or file could not be deleted.</p>
	 *
	 * @param file the dir/file to be deleted
	 * @throws UnableToDeleteException if interrupted while waiting to retry
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings( value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "file.delete return value is not needed here" )
	public static void deleteFileWithRetries( final File file )
		throws UnableToDeleteException
	{
		// This uses the same schedule as the other retry loops. Giving up only logs and returns
		// normally; only an interruption throws. A missing file ends the loop on the first pass. A
		// non-empty directory, which File.delete() cannot remove, uses up all ten attempts.
		for ( long sleepMillis = IO_SLEEP_MIN_MILLIS, attempts = 1 ; ; attempts++ )
		{
			if ( logger.isDebugEnabled() )
				logger.debug( "Deleting file: " + file.getAbsolutePath() + "; attempt #" + attempts );

			file.delete();

			if ( file.exists() )
			{
				if ( sleepMillis > IO_SLEEP_MAX_MILLIS )
				{
					logger.error( "Failed to delete file " + file.getAbsolutePath() + " (attempts=" + attempts + ")" );
					break;
				}

				if ( logger.isDebugEnabled() )
					logger.warn( "Delete failed for file " + file.getAbsolutePath() + "; sleeping for " + new MillisFormat().format( sleepMillis ) + " before attempting to delete again" );

				try
				{
					Thread.sleep( sleepMillis );
					sleepMillis *= 2;
				}
				catch ( InterruptedException e )
				{
					throw new UnableToDeleteException( "Got InterruptedException while trying to delete file " + file.getAbsolutePath() );
				}
			}
			else
			{
				if ( logger.isDebugEnabled() )
					logger.debug( "File " + file.getAbsolutePath() + " successfully deleted on attempt " + attempts );
				break;
			}
		}
	}

	/**
	 * Adds the entries of the directory to the given list as <CODE>SmartyFile</CODE>s,
	 * without recursing into sub-directories.
	 *
	 * @param	smartyFileList	the list to add to
	 * @param	directory	the directory to examine
	 */
	public static void addSmartyFilesToList( final List<SmartyFile> smartyFileList, final File directory )
	{
		// Call overloaded version with recursion disabled
		recursiveAddSmartyFilesToList( smartyFileList, directory, 0, 0 /*maxDepth*/, false, false, null, true );
	}

	/**
	 * Recursively adds the files of the directory, up to <i>maxDepth</i> levels deep,
	 * to the given list as <CODE>SmartyFile</CODE>s, optionally filtered.
	 *
	 * @param	smartyFileList	the list to add to
	 * @param	directory	the directory to examine
	 * @param	depth	the current depth
	 * @param	maxDepth	the maximum sub-directory depth
	 * @param	filterOption	<b>true</b> to filter file names
	 * @param	negativeFilterOption	the negation option passed to the filter
	 * @param	filterConditions	the filter conditions
	 */
	public static void recursiveAddSmartyFilesToList( final List<SmartyFile> smartyFileList, final File directory,
			final int depth, final int maxDepth, final boolean filterOption,
			final boolean negativeFilterOption, final String filterConditions )
	{
		// Call overloaded version with recursion enabled
		recursiveAddSmartyFilesToList( smartyFileList, directory, depth, maxDepth, filterOption,
										negativeFilterOption, filterConditions, false );
	}

	/**
	 * Adds the entries of the directory to the given list as <CODE>SmartyFile</CODE>s.
	 * Dot-prefixed names are skipped; sub-directories get their recursive length saved
	 * and are either recursed into or, if <i>disableRecurse</i> is set, added themselves.
	 */
	private static void recursiveAddSmartyFilesToList( final List<SmartyFile> smartyFileList,
			final File directory, final int depth, final int maxDepth, final boolean filterOption,
			final boolean negativeFilterOption, final String filterConditions,
			final boolean disableRecurse )
	{
		// Depth counts from the starting directory at 0. With maxDepth 0 only the starting
		// directory's entries are listed; maxDepth 1 also lists their sub-directories.
		if ( depth > maxDepth )
		{
			logger.debug( "Reached maximum sub-directory scanning depth of " + maxDepth );
			return;
		}

		// This check also applies to the starting directory, so a dot-prefixed root yields
		// nothing.
		if ( isDotPrefixedName( directory ) )
			return;

		if ( logger.isDebugEnabled() )
			logger.debug( "Getting date/size stats for files in directory: " + directory.getAbsolutePath() );

		// With filtering on, the filter also screens sub-directory names. A directory whose name
		// is rejected is neither descended into nor added.
		final String[] fileNames = filterOption? directory.list( new FileFilter( filterConditions, negativeFilterOption ) ): directory.list();
		// list() gives null when the path is not a directory or cannot be read; that case is
		// logged and treated as empty.
		if ( fileNames == null )
		{
			logger.warn( "Specified directory is not a directory (or the files were filtered)(or other error trying to list its contents): " + directory.getAbsolutePath() );
			return;
		}

		for ( final String filename : fileNames )
		{
			final SmartyFile smartyFile = new SmartyFile( directory.getPath(), filename );

			// A directory's total content size is saved so that moveToReadyDirectory can later
			// compare it against the current size.
			if ( smartyFile.isDirectory() )
				smartyFile.setSavedLength( SmartyFile.recursiveLength( smartyFile ) );

			// When recursing, a sub-directory is only descended into, never added itself; with
			// recursion disabled it is added as a single entry. For a descended directory, the dot
			// check happens at the start of the recursive call.
			if ( smartyFile.isDirectory() && !disableRecurse )
				recursiveAddSmartyFilesToList( smartyFileList, smartyFile, depth + 1, maxDepth, filterOption, negativeFilterOption, filterConditions );
			else
			if ( !isDotPrefixedName( smartyFile ) )
				smartyFileList.add( smartyFile );
		}
	}

	private static boolean isDotPrefixedName( final File file )
	{
		if ( FileUtil.isDotPrefixedName( file ) )
		{
			if ( logger.isDebugEnabled() )
				logger.debug( "Ignoring file \"" + file + "\" because its name begins with a dot" );

			return true;
		}
		return false;
	}

	/**
	 * For each <CODE>SmartyFile</CODE> in the list, check its saved last
	 * modified time and length.  If both match their current values,
	 * the file is considered to be stable, and it is moved from its
	 * current location to a matching file in the <i>.ready</i> sub directory.
	 *
	 * @throws UnableToConsumeException 
	 */
	public static void moveToReadyDirectory( final List<SmartyFile> smartyFileList ) throws UnableToConsumeException
	{
		// No filtering is applied, so the boolean result would always be true and is dropped.
		moveToReadyDirectory( smartyFileList, false, null, false );
	}

	/**
	 * For each <CODE>SmartyFile</CODE> in the list, check its saved last
	 * modified time and length.  If both match their current values,
	 * the file is considered to be stable, and it is moved from its
	 * current location to a matching file in the <i>.ready</i> sub directory.
	 * This method uses a <i>filterConditions</i> String and <i>negativeFilterCondition</i> boolean
	 * to filter the files.
	 *
	 * @return	false if any file was skipped by the filter, else true
	 * @throws UnableToConsumeException 
	 */
	public static boolean moveToReadyDirectory( final List<SmartyFile> smartyFileList,
			final boolean filterOption, final String filterConditions, final boolean negativeFilterCondition ) throws UnableToConsumeException
	{
		// Whatever its name says, this flag only turns false when the filter skips a file. An
		// empty list returns true.
		boolean smartyFileListEmpty = true;

		if ( logger.isDebugEnabled() )
			logger.debug( "Checking " + smartyFileList.size() + " file(s) from previous call to list() to look for ones with stable lastModified and length values..." );

		for ( final SmartyFile smartyFile : smartyFileList )
		{
			// An overlong path is skipped for this pass. isPathLengthValid may also move the file
			// into an "excluded" sibling folder.
			if ( !isPathLengthValid( smartyFile.getAbsolutePath() ) )
				continue;

			if ( logger.isDebugEnabled() )
				logger.debug( "File stats for " + smartyFile.getAbsolutePath() + ": lastModified=" + smartyFile.lastModified() + ", length=" + smartyFile.length() );

			// The ready copy sits beside the file: dir/name moves to dir/.ready/name.
			final File readySubDirectory = new File( smartyFile.getParentFile(), ".ready" );
			final File readyFile = new File( readySubDirectory, smartyFile.getName() );

			// Filter, do not post, if filterOption is true and the file does not match filterCondition in filterOption
			if ( filterOption && !(new FileFilter( filterConditions, negativeFilterCondition ).accept( readyFile.getName() )) ) {
				smartyFileListEmpty = false;
				continue; // continue to next files
			}
			else if ( readyFile.exists() )
			{
				final long readyFileAgeMillis = System.currentTimeMillis() - readyFile.lastModified();

				final StringBuilder msg = new StringBuilder();
				msg.append("File ").append(smartyFile.getAbsolutePath())
				   .append(" will not be eligible for moving to the ")
				   .append(".ready")
				   .append(" sub-directory until previously-received file is consumed: ")
				   .append(readyFile.getAbsolutePath())
				   .append("; age=")
				   .append(new MillisFormat().format(readyFileAgeMillis));

				// Warn if the file has been waiting to be swept too long
				if ( readyFileAgeMillis > WARN_OLD_READY_FILE_MILLIS )
					logger.warn(msg.toString());
				else
					logger.debug(msg.toString());
			}
			else
				if ( smartyFile.lastModified() == smartyFile.savedLastModified() &&
					 SmartyFile.recursiveLength( smartyFile ) == smartyFile.savedLength() )
				{
					// This branch is reached only when lastModified and the recursive length still
					// equal the values saved when the list was built. If the .ready directory
					// cannot be created, the file stays where it is for this poll.
					if ( !createDirectoryWithRetries( readySubDirectory ) ){
						logger.error("Failed to create directory " + readySubDirectory.getAbsolutePath()
								+ ". This may be" + " due to some interruption or please check the permission access on the sub-directory "
								+ readySubDirectory.getParent());
						if (logger.isDebugEnabled()){
							logger.debug("Moving to next sub directory.");
						}
						continue;
					}

					if ( logger.isDebugEnabled() )
						logger.debug( "File is stable: " + smartyFile.getAbsolutePath() + "; moving to " + readyFile.getAbsolutePath() );

					// A single renameTo is tried, not moveFileWithRetries, so a file that cannot
					// be moved causes no waiting. It stays in place and is examined again on the
					// next poll.
					if ( !smartyFile.renameTo( readyFile ) ){
						logger.warn( "Unable to move file " + smartyFile.getAbsolutePath() + " to " + readyFile.getAbsolutePath() + "; assuming it is still being written; waiting for next polling cycle" );
					}
				}
				else
					logger.debug( "File is not yet stable: " + smartyFile.getAbsolutePath() + " savedLastModified=" + smartyFile.savedLastModified() + " savedLength=" + smartyFile.savedLength() );
		}

		return smartyFileListEmpty;
	}

	/**
	 * Return true if the path is not null and at most {@link #MAX_FILEPATH_LENGTH} characters long.
	 * Otherwise log an error, trying first to move an overlong file to an "excluded" sub-folder.
	 * @param path
	 * @return true if the path is valid, false otherwise
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings( value = "REC_CATCH_EXCEPTION", justification = "exception is used for logging only, ignored" )
	private static boolean isPathLengthValid( final String path )
	{
		// The limit applies to the absolute path: 243 characters pass, 244 fail.
		if ( (path != null) && (path.length() <= MAX_FILEPATH_LENGTH) )
			// Normal, valid path
			return true;

		// A null path is rejected without any log entry.
		if ( path == null )
			// Null file instance
			return false;

		// Path too long
		StringBuffer errorMessage = new StringBuffer();

		errorMessage.append("Error consuming file: ").append(path)
					.append(".  The path is to long(")
					.append(path.length())
					.append(" chars).  Paths must be at most ")
					.append(MAX_FILEPATH_LENGTH).append(" characters.");
		try
		{
			// The overlong file is moved into an "excluded" folder beside it, under a GUID-based
			// name.
			final File oldFile = new File( path );
			final File excludedFolder =
				new File( oldFile.getParentFile(), "excluded" );

			// If we can create the folder or it already exists, try to move file
			if ( excludedFolder.mkdir() || excludedFolder.exists() )
			{
				// mkdir without parents is enough because the parent is the file's own directory.
				final File newFile = new File( excludedFolder.getAbsoluteFile(),
											   GUIDGenerator.getInstance().getGUID() + FileUtil.getExtension( path ) );

				FileUtil.moveOrCopyAndDelete( oldFile, newFile );
				// Success is judged by which files exist afterwards, not by a return value.
				if ( !oldFile.exists() && newFile.exists() )
				{
					errorMessage.append("  File has been renamed to: ")
								.append(newFile.getAbsolutePath())
								.append(".  Browse to this file and rename it before placing it back in application pickup.");
				}
				else
				{
					errorMessage.append("  File could not be renamed: ")
								.append(oldFile.getAbsolutePath())
								.append(".  Browse to this file and shorten its path.");
				}
			}
		}
		catch ( final Exception ignore )
		{
			// Any exception replaces the whole message, dropping the length details.
			errorMessage = new StringBuffer( "Error checking path length for file: " + path );
		}

		logger.error( errorMessage.toString() );
		// The result is false even when the file was moved, so the caller never processes an
		// overlong path.
		return false;
	}

	/**
	 * Check if the specified directory is a ready directory.
	 *
	 * @param directory the directory
	 * @return <b>true</b> if the directory's name is the ready sub-directory name;
	 *         otherwise, <b>false</b> will be returned.
	 */
	private static boolean isReadyDirectory( final File directory )
	{
		// This is an exact, case-sensitive name match.
		return ".ready".equals(directory.getName());
	}

	/**
	 * Get the unconsumed ready files from the specified directory.
	 *
	 * @param directory a <b>java.io.File</b> java.io.File
	 * @param maxDepth the maximum directory traversal depth
	 * @param shouldFilter <b>true</b> to filter
	 * @param filterConditions filter conditions
	 * @param negativeFilterCondition negate filter
	 * @return a set of files
	 * @exception UnableToConsumeException if some files in the specified folder are retrieved
	 *            unsuccessfully
	 */
	public static HashSet<ConsumptionFileDescription> listReadyFiles( final File directory,
			final int maxDepth, final boolean shouldFilter, final String filterConditions,
			final boolean negativeFilterCondition ) throws UnableToConsumeException {
		// includeDirectoryNames is off, so only regular files are returned.
		return listReadyFiles( directory, maxDepth, false, shouldFilter, filterConditions, negativeFilterCondition );
	}

	/**
	 * Get the unconsumed ready files from the specified directory.
	 *
	 * @param directory a <b>java.io.File</b> java.io.File
	 * @param maxDepth the maximum directory traversal depth
	 * @param includeDirectoryNames <b>true</b> to include directory names on listing, in addition to files
	 * @return a set of files
	 * @throws UnableToConsumeException if some files in the specified folder are retrieved
	 *            unsuccessfully
	 */
	public static HashSet<ConsumptionFileDescription> listReadyFiles( final File directory,
			final int maxDepth, final boolean includeDirectoryNames ) throws UnableToConsumeException {
		// Filtering is off, so every entry of each .ready directory is considered.
		return listReadyFiles( directory, maxDepth, includeDirectoryNames, false /* shouldFilter */, null /* filterConditions */, false /* negativeFilterCondition */);
	}

	/**
	 * <p>Get the descriptions of the files found in the .ready directories under the specified
	 * directory, sorted by the natural ordering of the files.</p>
	 *
	 * @param directory the root directory from which to recursively inspect for .ready directories
	 * @param maxDepth the maximum directory traversal depth
	 * @param includeDirectoryNames <b>true</b> to include directory names on listing, in addition to file names
	 * @param shouldFilter <b>true</b> if filename filtering should be done
	 * @param filterConditions the filter conditions for file names
	 * @param negativeFilterCondition the negation option passed to the filter
	 * @return a set of file description objects
	 * @throws UnableToConsumeException if a .ready directory could not be listed
	 */
	public static HashSet<ConsumptionFileDescription> listReadyFiles( final File directory,
			  final int maxDepth, final boolean includeDirectoryNames, final boolean shouldFilter,
			  final String filterConditions, final boolean negativeFilterCondition ) throws UnableToConsumeException {
		// The TreeSet orders entries by SmartyFile's natural ordering and keeps only one of any
		// entries that compare equal. convertToHashSet keeps that order in a LinkedHashSet, so
		// callers iterating the returned HashSet see sorted order.
		final SortedSet<SmartyFile> sortedSet = new TreeSet<SmartyFile>(); /* TreeSet is sorted by the natural ordering of the elements  */
		recursiveAddReadyFilesToSet( sortedSet, directory, 0, maxDepth, includeDirectoryNames, shouldFilter, filterConditions, negativeFilterCondition );
		return convertToHashSet( sortedSet );
	}

	/**
	 * Recursively add the files of the .ready directories under the specified directory
	 * to the given set.
	 *
	 * @param set the set to add to
	 * @param directory a <b>java.io.File</b> java.io.File
	 * @exception UnableToConsumeException if a .ready directory could not be listed
	 */
	private static void recursiveAddReadyFilesToSet( final Set<SmartyFile> set, final File directory,
			final int depth, final int maxDepth, final boolean includeDirectoryNames,
			final boolean shouldFilter, final String filterConditions,
			final boolean negativeFilterCondition ) throws UnableToConsumeException
	{
		// This follows the same depth rule as the scan: maxDepth 0 reads only root/.ready, and
		// maxDepth 1 also reads root/a/.ready.
		if ( depth > maxDepth )
			return;

		if ( isDotPrefixedName( directory ) )
			return;

		final File[] files  = directory.listFiles();
		// An unlistable ordinary directory only logs a warning, while an unlistable .ready
		// directory throws in addFilesToSet.
		if ( files == null )
			logger.warn( "Specified directory is not a directory (or other error trying to list its contents): " + directory.getAbsolutePath() );
		else
			for ( final File file : files )
			{
				// Plain files outside .ready directories are ignored. A .ready directory is read
				// through addFilesToSet rather than by recursion, so the dot-prefix check above
				// never excludes it, and nothing nested below it is searched.
				if ( file.isDirectory() )
				{
					// Recursion condition
					if ( isReadyDirectory( file ) )
						addFilesToSet( set, file, includeDirectoryNames, shouldFilter, filterConditions, negativeFilterCondition );
					else
					{
						recursiveAddReadyFilesToSet( set, file, depth + 1, maxDepth, includeDirectoryNames,
													 shouldFilter, filterConditions, negativeFilterCondition );
					}
				}
			}
	}

	private static void addFilesToSet( final Set<SmartyFile> set, final File directory, final boolean includeDirectoryNames,
			final boolean shouldFilter, final String filterConditions,
			final boolean negativeFilterCondition ) throws UnableToConsumeException
	{
		final String[] fileNames = directory.list();
		if ( fileNames == null )
			throw new UnableToConsumeException( "Failure listing files from " + directory.getAbsolutePath() + ".  The directory is unavailable." );

		// The filter is tested against the bare entry name.
		for ( final String filename : fileNames )
		{
			// Filter?
			if ( !shouldFilter || new FileFilter( filterConditions, negativeFilterCondition ).accept( filename ) )
			{
				final SmartyFile smartyFile = new SmartyFile( directory, filename );
				// An entry removed between list() and this check is not a file, so it is dropped
				// unless directory names are included.
				if ( smartyFile.isFile() || includeDirectoryNames )
					set.add( smartyFile );
			}
		}
	}

	/**
	 * Convert the specified set of SmartyFile objects to a LinkedHashSet of ConsumptionFileDescription.
	 * A LinkedHashSet maintains the iteration ordering of the given set.
	 * 
	 * A LinkedHashSet is used to provide predictable iteration order which is the order in which elements were inserted into the set.
	 * Note that insertion order is not affected if an element is re-inserted into the set.
	 *
	 * @param smartyFileSet the input set
	 * @return HashSet of ConsumptionFileDescriptions 
	 */
	private static HashSet<ConsumptionFileDescription> convertToHashSet( @SuppressWarnings( "rawtypes" ) final Set smartyFileSet )
	{
		final HashSet<ConsumptionFileDescription> results = new LinkedHashSet<ConsumptionFileDescription>( smartyFileSet.size() );

		// Iterate through the set, since not all sets are index based collections.
		final Iterator<?> it = smartyFileSet.iterator();
		for ( int i = 0; i < smartyFileSet.size(); i++ )
		{
			final SmartyFile smartyFile = (SmartyFile) it.next();
			// Each description carries the lastModified saved on the SmartyFile, not a fresh
			// reading.
			results.add(new ConsumptionFileDescription(smartyFile.getAbsolutePath(),smartyFile.savedLastModified()));
		}

		return results;
	}
}
