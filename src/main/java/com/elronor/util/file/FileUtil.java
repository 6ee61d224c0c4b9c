package com.elronor.util.file;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.util.Counter;
import com.elronor.util.ByteFormat;
import com.elronor.util.OsInfo;
import com.elronor.util.SystemUtil;
import com.elronor.util.io.IoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * FileUtil contains a set of static utility methods used to manipulate a
 * java.io.File.
 *
 */
public final class FileUtil {

	/**
	 * Log instance for this class.
	 */
	private static final Logger logger =
		Logger.getLogger(FileUtil.class);

	/**
	 * Construction of this class is disallowed.
	 */
	private FileUtil() {
	}

	/**
     * Make sure a directory exists and is writeable.
     * @param dir The directory to check
     * @throws FileNotFoundException If the directory does not exist
     * @throws NotADirectoryException If the file exists but is not a directory
     * @throws IOException If the directory exists but is not writeable
     */
    public static void assertWriteableDir(final File dir)
			throws IOException {
        // Existence is checked first because isDirectory() and canWrite() also return false for a
        // missing path, so a missing directory gets FileNotFoundException rather than
        // NotADirectoryException.
        if (!dir.exists())
            throw new FileNotFoundException(
			StringUtil.lookupMessageResource("dirNotFound") + ": " + dir);

        if (!dir.isDirectory())
            throw new NotADirectoryException(
			StringUtil.lookupMessageResource("notDir") + ": " + dir);

        if (!dir.canWrite())
            throw new IOException(
			StringUtil.lookupMessageResource("dirNotWriteable") + ": " + dir);
    }

	/**
	 * Create a filename by prepending a prefix to a file name using a
	 * pathSeparator to join them.
	 *
	 * @param parent the parent
	 * @param name the name to prepend
	 * @param pathSeparator the path separator
	 * @return The fully qualified name
	 */
	public static String qualifyName(final String parent,
		final String name,
		String pathSeparator) {

		// A blank parent returns name exactly as given, even if name is null or blank.
		if (StringUtil.isNullEmptyOrBlank(parent))
			return name;

		if (StringUtil.isNullEmptyOrBlank(name))
			return parent;

		if (StringUtil.isNullEmptyOrBlank(pathSeparator))
			pathSeparator = "/";

		// This avoids a doubled separator. For example, ("a/", "b") gives "a/b", and so does ("a",
		// "b", "").
		if (parent.endsWith(pathSeparator))
			return parent + name;

		return parent + pathSeparator + name;
	}

	/**
	 * Create a filename by prepending a prefix to a file name using a "/"
	 * to join them.
	 *
	 * @param parent the parent
	 * @param name the name to prepend
	 * @return The fully qualified name
	 */
	public static String qualifyName(final String parent, final String name) {
		return qualifyName(parent, name, "/");
	}

	/**
	 * Append a pathSeparator character to a file
	 * @param directory The directory
	 * @param pathSeparator The path separator
	 * @return The name with the pathSeparator appended
	 */
	public static String appendPathSeparator(
		String directory,
		final String pathSeparator) {

		// There is no null or blank check here, so a null directory throws NullPointerException.
		if (directory.endsWith(pathSeparator))
			return directory;
		return directory + pathSeparator;
	}

	/**
 	 * Checks for an absolute path using the rules of the current platform.
 	 *
 	 * @param path the file path
 	 * @return true if the path is determined absolute
 	 */
	public static boolean isAbsolutePath(final String path) {
		return OsInfo.isWindows() ? isAbsolutePathWindows(path) : isAbsolutePathUnix(path);
	}

	/**
	 * Checks for an absolute UNIX path.
	 *
	 * @param path the file path
	 * @return true if the path is determined absolute
	 */
	public static boolean isAbsolutePathUnix(final String path) {
		return path.startsWith("/");
	}

	/**
	 * Checks for an absolute Windows path.
	 *
	 * @param path the file path
	 * @return true if the path is determined absolute
	 */
	public static boolean isAbsolutePathWindows(final String path) {
		// A leading backslash covers both UNC paths and root-relative paths. Only the first two
		// chars are tested for a drive, so "C:foo" also counts as absolute.
		return path.startsWith("\\")
			|| path.length() >= 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':';
	}

	/**
	 * Checks for an absolute Windows or UNIX path.
	 *
	 * @param path the file path
	 * @return true if the path is determined absolute
	 */
	public static boolean isAbsolutePathEither(final String path) {
		return isAbsolutePathUnix(path) || isAbsolutePathWindows(path);
	}

	/**
	 * Copies a file, or a directory recursively, from source to target.
	 *
	 * @param source the source file or directory
	 * @param target the target file or directory
	 * @throws IOException
	 */
	public static void copy(final File source, final File target)
		throws IOException {

		if (logger.isDebugEnabled())
			logger.debug("Copying " + source + " to " + target);

		if (null == source)
			throw new IllegalArgumentException(
				"Source file or directory cannot be null");
		if (null == target)
			throw new IllegalArgumentException(
				"Target file or directory cannot be null");

		if (!source.exists())
			throw new java.io.FileNotFoundException(
				"Source file or directory does not exist: " + source);

		// Directories are copied recursively and merged into an existing target directory. Files
		// that already exist there are overwritten.
		if (source.isDirectory()) {
			if (target.exists()) {
				if (target.isDirectory() == false)
					throw new NotADirectoryException(
						"Source is a directory, but target is not: " + target);
			} else {
				// This helper only logs when creation fails. A target directory that could not be
				// made surfaces later, as a failure to open a child file.
				mkdirs(target, logger);
			}
			String[] contents = source.list();
			for (String content : contents) {
				copy(new File(source, content), new File(target, content));
			}
			return;
		}

		// An existing writable target is truncated and overwritten by FileOutputStream. Only an
		// existing read-only target is refused up front.
		if (target.exists() && !target.canWrite()) {
			throw new CannotWriteException(
				"Cannot write to target file: " + target);
		}

		// copy source to target
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		try {

			FileInputStream fis = new FileInputStream(source);
			// ioBufferBytes is read on every call, so setIOBufferBytes affects later copies. A
			// value of zero or less makes the buffered stream constructors throw
			// IllegalArgumentException.
			bis = new BufferedInputStream(fis, ioBufferBytes);
			FileOutputStream fos = new FileOutputStream(target);
			bos = new BufferedOutputStream(fos, ioBufferBytes);

			// Reads go one byte at a time, but through the buffers, so each read() is not a
			// separate system call.
			while (true) {
				int b = bis.read();
				if (-1 == b) {
					break;
				}
				bos.write(b);
			}
		} finally {
			// The output is closed first so its buffered bytes are flushed into the target.
			IoUtil.close(bos);
			IoUtil.close(bis);
		}
	}

	/**
	 * Copies file from source to target and deletes source when done.
	 *
	 * @param source the source
	 * @param target the target
	 * @throws IOException
	 */
	public static void copyDelete(final File source, final File target)
		throws IOException {
		// The source is deleted only if the copy returned normally, because copy throws on any
		// failure.
		copy(source, target);
		delete(source);
	}

	/**
	 * Copies file from source to target, deletes source, and then renames target to source.
	 *
	 * @param source the source
	 * @param target the target
	 * @throws IOException
	 */
	public static void copyDeleteRename(final File source, final File target)
		throws IOException {
		copy(source, target);
		delete(source);
		// A failed rename is only logged. The source has already been deleted at that point, so
		// the data remains only at target.
		if (false == target.renameTo(source)) {
			logger.warn("Unable to rename " + target + " to " + source);
		}
	}

	/**
	 * Deletes a file, or a directory recursively.
	 *
	 * @param deleteMe the file or directory to delete
	 * @throws IOException if it still exists afterwards
	 */
	public static void delete(final File deleteMe) throws IOException {

		// A null or missing path is a no-op, not an error.
		if (null == deleteMe)
			return;

		if (logger.isDebugEnabled())
			logger.debug("Deleting: " + deleteMe);

		if (!deleteMe.exists())
			return;

		// Children are removed first because File.delete() fails on a non-empty directory. A child
		// that cannot be removed throws and stops the walk.
		if (deleteMe.isDirectory()) {
			String[] contents = deleteMe.list();
			for (String content : contents) {
				delete(new File(deleteMe, content));
			}
		}

		if (!deleteMe.delete()) {
			logger.warn("Unable to delete " + deleteMe);
		}

		// Whether this method throws depends on this check, not on delete()'s return value.
		if (deleteMe.exists())
			throw new IOException("Could not delete: " + deleteMe);
	}

	/**
	 * Copy a file, converting it to DOS text format.
	 *
	 * @param source the source
	 * @param target the target
	 * @throws IOException
	 */
	public static void copyDos(final File source, final File target)
		throws IOException {
		copyText(source, target, "\r\n");
	}

	/**
	 * Copy a file, converting it to UNIX text format.
	 *
	 * @param source the source
	 * @param target the target
	 * @throws IOException
	 */
	public static void copyUnix(final File source, final File target)
		throws IOException {
		copyText(source, target, "\n");
	}

	/**
	 * Copy a file, converting it to Macintosh text format.
	 *
	 * @param source the source
	 * @param target the target
	 * @throws IOException
	 */
	public static void copyMac(final File source, final File target)
		throws IOException {
		copyText(source, target, "\r");
	}

	/**
	 * Copies a text file line by line, ending each line with lineTerminator.
	 *
	 * @param source
	 * @param target
	 * @param lineTerminator
	 * @throws IOException
	 */
	public static void copyText(final File source, final File target, final String lineTerminator)
		throws IOException {

		if (source == null) {
			throw new IllegalArgumentException("Source cannot be null");
		}

		if (target == null) {
			throw new IllegalArgumentException("Target cannot be null");
		}

		if (StringUtil.isNullOrEmpty(lineTerminator)) {
			throw new IllegalArgumentException(
				"Line terminator cannot be null or empty");
		}

		if (!source.exists()) {
			throw new java.io.FileNotFoundException(
				"Source does not exist: " + source);
		}

		if (!source.isFile()) {
			throw new NotAFileException("Source is not a file: " + source);
		}

		// If target is an existing directory, the copy goes inside it under the source's name.
		File myTarget = target;
		if (target.exists() && target.isDirectory()) {
			myTarget = new File(myTarget, source.getName());
		}

		// Existing files are never overwritten, unlike in copy().
		if (myTarget.exists()) {
			throw new FileAlreadyExistsException("Target already exists: " + myTarget);
		}

		File parent = myTarget.getParentFile();
		if (parent != null && !parent.exists()) {
			if (!parent.mkdirs()) {
				throw new IOException(
					"Unable to make make directories: " + parent);
			}
		}

		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {
			reader
				= new BufferedReader(new java.io.FileReader(source));
			writer = new BufferedWriter(new java.io.FileWriter(myTarget));

			String line = null;
			// readLine() strips \n, \r and \r\n alike, so mixed terminators are normalised. The
			// last line gets lineTerminator even if the source had none. FileReader and FileWriter
			// use the platform default charset.
			while ((line = reader.readLine()) != null) {
				writer.write(line, 0, line.length());
				writer.write(lineTerminator, 0, lineTerminator.length());
			}
		} finally {
			IoUtil.close(reader);
			IoUtil.close(writer);
		}
	}

	/**
	 * 1024 * 1024 = 1,048,576 bytes.
	 */
	private static final int MEGABYTE = 1024 * 1024;

	/**
	 * Reads a text file and returns its contents, ending each line with
	 * lineEnder.
	 *
	 * @param file a text file
	 * @param lineEnder the line terminator; the system's line ender if null
	 * @return the file's contents
	 * @throws IOException
	 * @throws IllegalArgumentException if the text file is larger than
	 * {@value #MEGABYTE MEGABYTE}
	 */
	public static String readWithLineEnders(final File file, String lineEnder) throws IOException {

		// The limit is applied to the byte length on disk. A missing file has length 0, so it
		// passes this check and then fails in FileReader with FileNotFoundException.
		if (file.length() > MEGABYTE) {
			throw new IllegalArgumentException(
				"File '" + file + "' length=" + new ByteFormat().format2(file.length())
				+ "; readWithLineEnders cannot read files large than " + MEGABYTE);
		}

		if (lineEnder == null) {
			lineEnder = SystemUtil.getInstance().getLineEnder();
		}

		BufferedReader br = new BufferedReader(new FileReader(file));
		// The cast cannot overflow because the length is at most MEGABYTE here.
		StringBuilder sb = new StringBuilder((int) file.length());

		try {
			String line;
			// Every line gets lineEnder, including the last.
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append(lineEnder);
			}
		} finally {
			br.close();
		}
		return sb.toString();
	}

	/**
	 * Finds a unique filename.  If the file is unique, returns it; otherwise,
	 * inserts a sequence number in ascending order, beginning with '2',
	 * between name and suffix, returning a unique filename.
	 *
	 * @param directory the directory
	 * @param name name without suffix
	 * @param suffix the suffix
	 * @return A unique file
	 */
	public static File getUniqueName(final File directory,
										final String name,
										final String suffix) {

		if (logger.isDebugEnabled()) {
			logger.debug("getUniqueName: directory=" + directory
					+ ", base name=" + name + ", suffix=" + suffix);
		}

		// No separator is placed before the number. For example, "report" + ".txt" tries
		// report.txt, then report2.txt, report3.txt, and so on. The file found is not created
		// here, so the name is only free at the moment it was checked.
		File file = new File(directory, name + suffix);
		boolean exists = file.exists();

		if (exists) {
			int seqNum = 2;
			while (exists) {
				file = new File(directory, name + seqNum + suffix);
				exists = file.exists();
				++seqNum;
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Returning unique name: " + file);
		}

		return file;
	}

	/**
	 *	Finds a unique filename.  If the file is unique, returns it; otherwise,
	 * tacks on a sequence number in ascending order, beginning with '2',
	 * returning a unique filename.
	 *
	 * @param directory the directory
	 * @param name The starting name
	 * @return A unique name
	 */
	public static File getUniqueName(final File directory, final String name) {

		if (logger.isDebugEnabled()) {
			logger.debug("getUniqueName: directory=" + directory
					+ ", base name=" + name);
		}

		File file = new File(directory, name);
		boolean exists = file.exists();

		if (exists) {
			int seqNum = 2;
			while (exists) {
				file = new File(directory, name + seqNum);
				exists = file.exists();
				++seqNum;
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Returning unique name: " + file);
		}

		return file;
	}

	/**
	 * Move a file or directory.  If useMove is set, performs a Java File
	 * rename (e.g. a move).  Otherwise, uses the more expensive copy + delete.
	 *
	 * @param source the source
	 * @param target the target
	 * @param useMove Java-File rename if true, copy + delete otherwise
	 * @throws IOException if the source does not exist, the target already
	 * exists, or the move fails
	 * @throws SecurityException if the target directory exists and security
	 * settings do not allow it to be overwritten
	 */
	public static void move(final File source,
		final File target,
		final boolean useMove)
			throws IOException, SecurityException {

		if (logger.isDebugEnabled()) {
			logger.debug("Moving " + source + " to " + target
					+ " (useMove=" + useMove + ")");
		}

		if (!source.exists()) {
			throw new java.io.FileNotFoundException(
				"Source does not exist: " + source);
		}

		// Both branches refuse an existing target. Neither the rename nor the copy ever
		// overwrites.
		if (target.exists()) {
			throw new FileAlreadyExistsException("Target already exists: " + target);
		}

		if (useMove) {
			// File.renameTo is platform dependent and can fail, for example across file systems.
			// With useMove set, such a failure is not retried as a copy.
			boolean moved = source.renameTo(target);
			if (!moved) {
				throw new IOException(
					"Could not move " + source + " to " + target);
			}
		} else {
			copyDelete(source, target);
		}
	}

	/**
	 * Move a file or directory: first try a Java File rename, then fall
	 * back to a copy + delete process.
	 *
	 * @param source
	 * @param target
	 * @throws IOException if the source does not exist or the target already
	 * exists.
	 * @throws SecurityException if the target directory exists and security
	 * settings do not allow it to be overwritten
	 */
	public static void moveOrCopyAndDelete(final File source, final File target)
		throws IOException, SecurityException {

		if (logger.isDebugEnabled()) {
			logger.debug("Moving " + source + " to " + target);
		}

		if (!source.exists()) {
			throw new java.io.FileNotFoundException(
				"Source does not exist: " + source);
		}

		if (target.exists()) {
			throw new FileAlreadyExistsException("Target already exists: " + target);
		}

		// Any rename failure falls back to copy then delete, which also works across file systems.
		boolean moved = source.renameTo(target);

		if (!moved) {
			if (logger.isDebugEnabled()) {
				logger.debug(
					"True move failed; attempting Copy/Delete operation");
			}
			copyDelete(source, target);
		}
	}

	/**
	 * Prune a directory to be below a certain size by deleting the oldest
	 * files in the directory.  This method is useful to put something close
	 * to a "file size limit" on a given directory.
	 *
	 * <P>NOTE: if this method deletes files, it only deletes files, NOT
	 * directories</P>
	 *
	 * @param dirToPrune The directory to clean.
	 * @param maxBytes Remove files until the directory's byte count is no more
	 * than this value.
	 * @throws NotADirectoryException if dirToPrune is not a directory.
	 */
	public static void pruneDirectory(final File dirToPrune, final long maxBytes)
		throws NotADirectoryException {

		// if nothing to do, leave
		if ((0 == maxBytes) || (null == dirToPrune)
			|| !dirToPrune.exists()) {
			// Only a maxBytes of 0 disables pruning. A negative value is below any total, so every
			// file would be deleted.
			return;
		}

		if (!dirToPrune.isDirectory()) {
			throw new NotADirectoryException();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Checking if " + dirToPrune + " requires pruning");
		}

		String[] files = dirToPrune.list();

		// if the directory is empty, leave
		if ((null == files) || (0 == files.length)) {
			return;
		}

		// Iteration order, and so which files are deleted first, comes from DateComparableFile's
		// ordering. TreeSet keeps only one of any entries that compare equal.
		TreeSet<DateComparableFile> sortedFiles
			= new TreeSet<DateComparableFile>();
		String directory = dirToPrune.getPath();
		long totalBytes = 0;

		for (String file : files) {
			DateComparableFile dcFile = new DateComparableFile(directory, file);
			// Subdirectories are neither counted nor deleted, and the files inside them are not
			// included in totalBytes.
			if (dcFile.isDirectory() == false) {
				totalBytes += dcFile.length();
				sortedFiles.add(dcFile);
			}
		}

		if (totalBytes <= maxBytes) {
			return;
		}

		if (logger.isInfoEnabled()) {
			logger.info("Directory " + dirToPrune + " bytes=" + totalBytes
					+ " (max=" + maxBytes
					+ "); commencing pruning...");
		}

		int prunedCount = 0;
		long prunedBytes = 0L;
		Iterator iterator = sortedFiles.iterator();
		while ((totalBytes > maxBytes) && iterator.hasNext()) {
			File file = (File) iterator.next();
			// The length is read before deleting, because a deleted file reports length 0.
			long fileBytes = file.length();
			if (logger.isDebugEnabled()) {
				logger.debug("Deleting: " + file.getName() + " (" + fileBytes
						+ " bytes)");
			}
			// A failed delete is still counted as pruned, so the loop cannot spin forever on an
			// undeletable file. The logged totals can then overstate what was freed.
			if (!file.delete()) {
				logger.warn("Unable to delete " + file);
			}
			++prunedCount;
			prunedBytes += fileBytes;
			totalBytes -= fileBytes;
		}

		int filesLeft = sortedFiles.size() - prunedCount;

		if (logger.isInfoEnabled()) {
			logger.info("Pruning completed: pruned " + prunedCount
					+ " files (" + prunedBytes + " bytes); "
					+ "directory now contains " + filesLeft + " files ("
					+ totalBytes + " bytes)");
		}
	}

	/**
	 * Returns the extension of the file name, including the dot.
	 * @param filePath
	 * @return The extension
	 */
	public static String getExtension(final String filePath) {
		if (StringUtil.isNullEmptyOrBlank(filePath))
			return "";

		String name = new File(filePath).getName();

		if (StringUtil.isNullEmptyOrBlank(name))
			return "";

		// The dot is searched for in the name only, not the directory part. For example, "a/b.txt"
		// gives ".txt", "a.b.c" gives ".c", and "a." gives "".
		int dotLoc = name.lastIndexOf('.');

		// a file of .foo has an extension of empty string
		if (dotLoc < 1 || dotLoc == name.length() - 1)
			return "";

		return name.substring(dotLoc);
	}

	/**
	 * Get the name of the file without the path, regardless of the platform
	 * directory separator
	 * @param filePath The path
	 * @param separatorChar The separator
	 * @return The name of the file
	 */
	public static String getName(final String filePath,
		final char separatorChar) {

		if (StringUtil.isNullEmptyOrBlank(filePath))
			return "";

		String myFilePath = filePath;

		// strip a trailing separator
		if (myFilePath.charAt(myFilePath.length() - 1) == separatorChar) {

			// special case on either windows or unix where file path of "/"
			if (myFilePath.length() == 1)
				return myFilePath;

			// Only one trailing separator is stripped. For example, "a/b/" gives "b", but "a//"
			// gives "".
			myFilePath = myFilePath.substring(0, myFilePath.length() - 1);
		}

		// on windows, file paths such as c:<separator> are not
		// treated specially here
		int slashLoc = myFilePath.lastIndexOf(separatorChar);

		// return just the name of the file with no directory path
		if (slashLoc == -1)
			return myFilePath;

		return myFilePath.substring(slashLoc + 1);
	}

	/** Default substitution character; also separates the original filename and sequence number. */
	public static final char SUBST_CHAR = '_';

	/**
	 * Inserts a sequence number before the file's extension, or appends it
	 * if there is no extension.
	 * @param filePath
	 * @param seqNum
	 * @return The name
	 */
	public static String insertSequenceNumber(final String filePath, final int seqNum) {

		// The last dot anywhere in the string is used, including one in a directory part. For
		// example, "a.txt" with 3 gives "a_3.txt", and ".profile" with 3 gives ".profile_3".
		int dotLoc = filePath.lastIndexOf('.');

		// insert sequence number between filename and extension
		if (dotLoc >= 1 && dotLoc != filePath.length() - 1)
			return filePath.substring(0, dotLoc) + SUBST_CHAR + seqNum
					+ '.' + filePath.substring(dotLoc + 1);

		// append sequence number to end of filename
		else
			return filePath + SUBST_CHAR + seqNum;
	}

	/**
	 * Depth is int the number of separators contained in the
	 * path.  For example, "/foo/bar/oof.rab" has a depth of two.
	 *
	 * @param path the path
	 * @return the path's depth
	 */
	public static int getDepth(final String path, final char separatorChar) {

		// An empty path throws StringIndexOutOfBoundsException at the charAt below. For example,
		// "foo/bar/" gives depth 1, and "foo" gives 0.
		int lenMinusOne = path.length() - 1;
		String pathMinusTrailingSlash = path;

		// ignore a trailing separator
		if (path.charAt(lenMinusOne) == separatorChar) {
			pathMinusTrailingSlash = path.substring(0, lenMinusOne);
		}

		// now count each slash
		int depth = 0;

		for (int i = 0; i < pathMinusTrailingSlash.length(); i++)
			if (separatorChar == pathMinusTrailingSlash.charAt(i))
				++depth;

		if (logger.isDebugEnabled()) {
			logger.debug("Computed depth of path \"" + pathMinusTrailingSlash + "\": " + depth);
		}

		return depth;
	}

	/**
	 * Computes the depth of a path using the platform's separator character.
	 *
	 * @param path the path
	 * @return The depth
	 */
	public static int getDepth(final String path) {
		return getDepth(path, File.separatorChar);
	}

	/**
	 * Convenience method for calling {@link #isDotPrefixedName(File)}.
	 * @param path The path to check
	 * @return True if the file passed in starts with the dot.
	 */
	public static boolean isDotPrefixedName(final String path) {
		// "." and ".." also count as dot-prefixed.
		return !StringUtil.isNullEmptyOrBlank(path) && isDotPrefixedName(new File(path));
	}

	/**
	 * Checks to see if the name of the file passed in begins with a dot.  Returns true if the name does start with a dot.
	 * @param file File to check
	 * @return True if the file passed in starts with the dot.
	 */
	public static boolean isDotPrefixedName(final File file) {
		String name = file.getName();
		return !StringUtil.isNullEmptyOrBlank(name) && name.startsWith(".");
	}

	/**
	 * Combination of {@link #isDotPrefixedName(File)} and
	 * {@link File#isHidden()}.
	 * @param file the file to check
	 * @return true if the file passed in is hidden or is a dot-prefixed name
	 */
	public static boolean isHiddenOrDotPrefixed(final File file) {
		return file.isHidden() || isDotPrefixedName(file);
	}

	/**
	 * Convenience method that retrieves the canonical file using
	 * {@link File#getCanonicalFile()}, but does not throw
	 * {@link IOException}.  If an IOException is caught, this returns file's
	 * absolute form.
	 *
	 * @param file the file
	 * @return the file's canonical file, or its absolute file if an error occurs
	 */
	public static File getCanonicalFile(final File file) {

		try {
			return file.getCanonicalFile();

		} catch (IOException e) {
			logger.warn(
				"Could not convert file to canonical form; converting to "
				+ "absolute form instead; file=" + file, e);
			// The fallback is absolute but not canonical, so ".." segments and links are kept.
			return file.getAbsoluteFile();
		}
	}

	/**
	 * Convenience method that retrieves the canonical path using
	 * {@link File#getCanonicalPath()}, but does not throw
	 * {@link IOException}.  If an IOException is caught, this returns file's
	 * absolute path.
	 *
	 * @param file the file
	 * @return the file's canonical path.
	 */
	public static String getCanonicalPath(final File file) {

		try {
			return file.getCanonicalPath();

		} catch (IOException e) {
			logger.warn(
				"Could not get canonical path; returning absolute path "
				+ "instead; file=" + file, e);
			return file.getAbsolutePath();
		}
	}

	/**
	 * This value is shared by every thread, and writes are not synchronized.
	 */
	private static int ioBufferBytes = 32 * 1024;

	public static void setIOBufferBytes(int ioBufferBytes) {
		FileUtil.ioBufferBytes = ioBufferBytes;
	}

	public static final int MAX_FILENAME_LENGTH = 256;
	/**
	 * These are the defaults for beautifyName and beautifyPath only. needsEncoding also leaves
	 * space and '-' alone.
	 */
	public static final String ALLOWED_NON_LETTER_OR_DIGIT_CHARS = "_.";

	/**
	 * Convert passed-in name to a safe file name:  only letters, digits, _,
	 * ., -, space and % are kept; other characters are escaped.  A name
	 * longer than two-fifty-six characters is truncated before encoding.
	 *
	 * @param name a String
	 * @return Returns the encoded version of name
	 */
	public static String encodeName(String name) {

		// A null or blank name is returned unchanged, even though needsEncoding reports it as
		// needing encoding.
		if (StringUtil.isNullEmptyOrBlank(name)) {
			return name;
		}

		if (name.length() > MAX_FILENAME_LENGTH) {
			if (logger.isDebugEnabled()) {
				logger.debug("Truncating name to "
					+ MAX_FILENAME_LENGTH + ": " + name);
			}
			// Truncation happens before escaping, so the result can be longer than
			// MAX_FILENAME_LENGTH. Each escaped char grows to three or more chars.
			name = name.substring(0, MAX_FILENAME_LENGTH);
		}

		StringBuilder buf = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); ++i) {
			buf.append(encodeCharacter(name.charAt(i)));
		}

		return buf.toString();
	}

	/**
	 * Encodes each component of a path, keeping existing %xx escapes and a
	 * Windows drive root, and joins the components with the platform's
	 * separator character.
	 * @param thePath a path name that needs to be encoded
	 * @see #encodeName(String)
	 * @see #needsEncoding(String)
	 * @return the encoded path
	 */
	public static String encodePath(String thePath) {
		if (thePath == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(thePath.length());
		// A leading separator yields an empty first component, so the root separator survives.
		// Trailing empty components are dropped by split, so "a/b/" becomes "a" + separator + "b".
		// Both / and \ are split on, but only File.separatorChar is written back.
		String[] components = thePath.split("[/]|[\\\\]");
		for (int i = 0; i < components.length; i++) {

			// test for a windows file system root
			if (IS_WINDOWS && (i == 0)
				&& (components[i].length() == 2)
				&& Character.isLetter(components[i].charAt(0))
				&& components[i].endsWith(":")) {
				sb.append(components[i]);

				// walk component to encode any % chars, if
				// encoding is needed
			} else {
				// The cap counts input chars per component, not output length.
				for (int j = 0; (j < components[i].length())
						&& (j < MAX_FILENAME_LENGTH); j++) {
					char ch = components[i].charAt(j);
					// A '%' followed by two chars that parse as hex is kept as an existing escape.
					// A '%' in the last two positions falls through and is escaped like any other
					// char.
					if (ch == '%'
						&& j < components[i].length()-2) {
						try {
							Integer.parseInt(components[i].substring(j+1,j+3),
								16);
							sb.append(ch);
						} catch (NumberFormatException e) {
							// numbers don't parse, encode the %
							if (j+2 < MAX_FILENAME_LENGTH) {
								sb.append(encodeCharacter(ch));
							} else {
								break; // no room to add stuff
							}
						}
					} else if (needsEncoding(ch)) {
						// Escaping stops the component once it would begin at input index 254 or
						// later.
						if (j+2 < MAX_FILENAME_LENGTH) {
							sb.append(encodeCharacter(ch));
						} else {
							break; // no room to add stuff
						}
					} else
						sb.append(ch);
				}
			}
			if (i < components.length-1) {
				sb.append(File.separatorChar);
			}
		}
		return sb.toString();
	}

	/**
	 * Reconstitute a string with possibly escaped chars.
	 *
	 * @param name possibly escaped filename
	 * @return a clear text filename
	 */
	public static String decodeName(String name) {

		if (StringUtil.isNullEmptyOrBlank(name)) {
			return name;
		}

		StringBuilder buf = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); ++i) {
			char ch = name.charAt(i);
			// Exactly two chars after '%' are read as hex. Non-hex chars throw
			// NumberFormatException. A '%' in the last two positions is kept literally.
			if (ch == '%' && i < name.length()-2) {
					buf.append(Character.valueOf(
						(char)Integer.parseInt(name.substring(i+1,i+3),16)).toString());
				// Together with the loop increment, this skips the '%' and both hex digits.
				i += 2;
			} else {
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	/**
	 * Determine if a filename is null, empty, blank, too long, or contains
	 * characters that need to be encoded.
	 *
	 * @param name the file name
	 * @return true if the name needs encoding
	 */
	public static boolean needsEncoding(final String name) {

		// Blank counts as needing encoding, so callers treat it as unusable as is.
		if (StringUtil.isNullEmptyOrBlank(name)) {
			return true;
		}

		if (name.length() > MAX_FILENAME_LENGTH) {
			return true;
		}

		for (int i = 0; i < name.length(); ++i) {
			if (needsEncoding(name.charAt(i))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Determine if a char needs to be encoded in a file name.
	 *
	 * @param ch the char
	 * @return true if the char is not a ., _, space, -, or an alphanum
	 */
	private static boolean needsEncoding(final char ch) {
		// isLetterOrDigit accepts non-ASCII letters and digits, so they pass through unescaped.
		return !Character.isLetterOrDigit(ch)
			&& ch != '_'
			&& ch != ' '		// leave spaces alone
			&& ch != '.'
			&& ch != '-';
	}

	/**
	 * Encodes the character if it needs encoding.
	 *
	 * @param ch the char
	 * @return '%' followed by the hex value String that represents the char
	 * value, or the char itself if no encoding is needed
	 */
	private static String encodeCharacter(final char ch) {

		// toHexString adds no padding. Tab (0x9) becomes "%9", '%' becomes "%25", and chars of
		// 0x100 or above give three or four digits. decodeName reads exactly two digits, so only
		// the two-digit forms round-trip.
		return needsEncoding(ch) ? '%' + Integer.toHexString(ch)
				: Character.valueOf(ch).toString();
	}

	/** Whether the platform is Windows. */
	private static final boolean IS_WINDOWS = OsInfo.isWindows();

	/**
	 * Beautifies a path, also keeping the platform's separator character.
	 *
	 * @param beautifyMe
	 * @return The string
	 */
	public static String beautifyPath(final String beautifyMe) {
		// The separator is added to the allowed set so directory structure is kept.
		return beautifyPath(
			beautifyMe,
			ALLOWED_NON_LETTER_OR_DIGIT_CHARS + File.separatorChar,
			SUBST_CHAR);
	}

	/**
	 * <p>Method beautifyPath</p> Beautify a path string.
	 *
	 * @param beautifyMe The path to beautify
	 * @param allowedNonLetterOrDigitChars The characters allowed
	 * @param substChar The substitution character
	 * @return A beautified name
	 */
	public static String beautifyPath(
			final String beautifyMe,
			final String allowedNonLetterOrDigitChars,
			final char substChar) {

		StringBuilder newName = new StringBuilder(beautifyMe.length());

		for (int i = 0; i < beautifyMe.length(); i++) {

			final char c = beautifyMe.charAt(i);
			char newC = substChar;

			// The colon is kept only at index 1 on Windows, as in "C:\x". On other platforms "a
			// b:c" becomes "a_b_c". The output always has the input's length.
			if(Character.isLetterOrDigit(c)
					|| (allowedNonLetterOrDigitChars.indexOf(c)) > -1
					|| (c == ':' && IS_WINDOWS && i == 1)) {
				newC = c;
			}

			newName.append(newC);
		}

		return newName.toString();
	}

	/**
	 * Beautifies a name using the default allowed and substitution characters.
	 *
	 * @param beautifyMe
	 * @return The string
	 */
	public static String beautifyName(final String beautifyMe) {
		return beautifyName(
			beautifyMe,
			ALLOWED_NON_LETTER_OR_DIGIT_CHARS,
			SUBST_CHAR);
	}

	/**
	 * <p>Method beautifyName</p> Beautifies a string
	 *
	 * @param beautifyMe The string to beautify
	 * @param allowedNonLetterOrDigitChars The allowed characters
	 * @param substChar The substitution character
	 * @return A beautified name
	 */
	public static String beautifyName(
		final String beautifyMe,
		final String allowedNonLetterOrDigitChars,
		final char substChar) {

		StringBuilder newName = new StringBuilder(beautifyMe.length());

		for (int i = 0; i < beautifyMe.length(); i++) {

			final char c = beautifyMe.charAt(i);
			char newC = substChar;

			// Unlike beautifyPath, separators are replaced here. For example, "a/b c" becomes
			// "a_b_c".
			if(Character.isLetterOrDigit(c)
					|| (allowedNonLetterOrDigitChars.indexOf(c)) > -1) {

				newC = c;
			}

			newName.append(newC);
		}

		return newName.toString();
	}

	/**
	 * If the file name is longer than maxLength, truncates it from the front
	 * and prefixes it with the next value of the named counter.
	 *
	 * @param		fileName String the full path and filename
	 * @param		maxLength int
	 * @param		counterName String the name of the counter
	 * @return		fileName String
	 */
	public static String checkFilenameLength(String fileName, final int maxLength, final String counterName) {

		if (fileName != null && fileName.length() > maxLength) {
			String origFileName = fileName;
			// The counter advances only when truncation is needed.
			String fileNumber = Long.toString(Counter.getInstance(counterName).incrementCounter());
			// The tail is kept so the extension survives, but leading directories may be cut. For
			// example, a 15-char name with maxLength 10 and counter 7 gives "7_" plus the last 8
			// chars. maxLength must exceed the counter's digit count plus one, or substring
			// throws.
			String truncatedFileName = fileName.substring(fileName.length() - maxLength + fileNumber.length() + 1);
			fileName = fileNumber + "_" + truncatedFileName;
			logger.warn("Filename length exceeds size limit.  Renaming [" + origFileName + "] to [" + fileName + "].");
		}
		return fileName;
	}

	/**
	 * Inspect a directory to see if it can be used for writing. This method will
	 * attempt to create the directory if it doesn't exist.
	 *
	 * @param directory
	 * @throws java.io.IOException
	 */
	public static void validateDirectory(final java.io.File directory)
		throws java.io.IOException {

		if (!directory.exists()) {
			if (logger.isInfoEnabled()) {
				logger.info("Creating directory: " + directory.getAbsolutePath());
			}
			if (!directory.mkdirs()) {
				// mkdirs doesn't report why it failed, so try to figure out
				// what the user needs to change in order to create the directory.
				String systemUsername = SystemUtil.getInstance().getUsername();
				// The path is made absolute first, so a relative path still has a parent to
				// inspect.
				File parent = directory.getAbsoluteFile().getParentFile();
				if (parent != null && parent.exists()) {
					if (!parent.canWrite()) {
						logger.warn("User " + systemUsername + " does not have write permissions for directory: " + parent);
					}
				}
				throw new IOException("Unable to create directory: " + directory.getAbsolutePath() + "; check permissions to create directory as user: " + systemUsername);

			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("directory.mkdirs() return 'false', the directory may already exist[" + directory.exists() + "], or there was a problem creating it.");
				}
			}
		} else if (!directory.isDirectory()) {
			// An existing directory passes without any writability check.
			throw new IOException("Directory to validate is not a directory: " + directory.getAbsolutePath());
		}
	}

	/**
	 *  Iterates throughout directories/files and returns true if there are files within
	 * directories starting with directoryPath.  Will use recursion to path subdirectories.
	 *
	 * @param directoryPath File
	 * @param excludeSubdirectoryPaths Set<File>
	 * @return boolean
	 * @throws FileNotFoundException
	 */
	public static boolean doesDirectoryContainFiles(final File directoryPath, Set<File> excludeSubdirectoryPaths) throws java.io.FileNotFoundException {

		// listFiles() returns null for a non-directory or on an I/O error, and either case is
		// treated as empty.
		File[] filesAndDirs = directoryPath.listFiles();
		if (filesAndDirs != null) {
			List<File> filesDirs = Arrays.asList(filesAndDirs);
			for (File file : filesDirs) {
				if (file.isFile()) {
					return true;
				}
				// File.equals compares abstract pathnames, so excluded entries must use the same
				// path form as the children built here. The set must not be null. The starting
				// directory itself is never checked against it.
				if (!excludeSubdirectoryPaths.contains(file)
						&& doesDirectoryContainFiles(file, excludeSubdirectoryPaths)) {
					return true;
				}
			}
		}

		return false;
	}
	/**
	 * Create the directory specified by the abstract pathname, including any necessary
	 * but nonexistent parent directories.
	 *
	 * @param directory directory path to create
	 * @param logger used for INFO messages if directory is not created
	 */
	public static void mkdirs(File directory, Logger logger) {
		if (directory != null
			&& !directory.exists()) {
			// Failure is reported only through an INFO log, never thrown. A null logger reports
			// nothing.
			boolean created = directory.mkdirs();
			if (!created
					&& logger != null
					&& logger.isInfoEnabled()) {
				logger.info("Could not verify creation of directory: " + directory);
			}
		}
	}

	/**
	 * Create the directory specified by the abstract pathname, including any necessary
	 * but nonexistent parent directories.
	 *
	 * @param directory directory path to create
	 */
	public static void mkdirs(File directory) {
		mkdirs(directory, logger);
	}
}
