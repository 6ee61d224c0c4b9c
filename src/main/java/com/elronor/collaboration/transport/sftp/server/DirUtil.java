package com.elronor.collaboration.transport.sftp.server;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.tradingengine.transport.sftp.SftpMessage;
import com.elronor.util.file.FileUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * SFTP specific directory utilities.
 */
public class DirUtil {
	/**
	 * The logger name is fixed to the ssh.server package rather than this class's own package, so
	 * log settings must target that name.
	 */
	private static final Logger logger = Logger
			.getLogger("com.elronor.collaboration.transport.ssh.server.DirUtil");

	/**
	 * Attaches hierarchy metadata to the specified message, walking up from
	 * the specified directory one level per configured depth. For example,
	 * initial conditions: normDir=/subFolder2/subSubFolder3 subdir depth=2
	 * attrNames=my_HH, my_HM The net result is the message attributes would
	 * be set as follows:
	 * message.setMetadata("my_HM", "subSubFolder3");
	 * message.setMetadata("my_HH", "subFolder2");
	 * 
	 * @param normDir
	 *            The normalized directory containing the file
	 * @param depth
	 *            The directory depth configured in the SFTP subdirectory object
	 * @param message
	 *            The message to attach the attributes to
	 * @param metadataHierarchy
	 *            The list of metadata names to use when creating metadata
	 *            hierarchy
	 */
	public static void attachHierarchyMetadata(String normDir, int depth,
			SftpMessage message, List<String> metadataHierarchy) {
		// Does nothing at all when any input is missing, depth is below 1 or the name list is
		// empty.
		if (normDir != null && depth >= 1 && message != null
				&& metadataHierarchy != null && metadataHierarchy.size() != 0) {

			if (logger.isDebugEnabled()) {
				logger
						.debug("Attaching message attributes; file="
								+ message.getFilename() + ", dir=" + normDir
								+ ", depth=" + depth + ", attr depth="
								+ metadataHierarchy.size());
			}

			String metadataValue;
			String metadataName;
			String workNormDir = normDir;

			// Walks from the deepest directory upward, using name index depth-1 at each level, so
			// the deepest level pairs with the last name. Example: normDir=/x/y/z, depth=3, names
			// [A, B]: level 3 is skipped for z, y is stored under B, and x is stored under A.
			do {
				// Bounds check. If this fails, then that means the list of
				// attribute names is smaller than the current depth and this
				// level is skipped
				if (depth <= metadataHierarchy.size()) {
					metadataName = metadataHierarchy.get(depth - 1);
					metadataValue = FileUtil.decodeName(getName(workNormDir));

					if (logger.isDebugEnabled()) {
						logger.debug("Attaching metadata: dir=" + workNormDir
								+ ", name=" + metadataName + ", value="
								+ metadataValue);
					}

					message.setMetadata(metadataName, metadataValue);
				}

				// The parent walk advances even on skipped levels, so each step stays aligned with
				// its depth. When depth exceeds the real number of directories, the walk reaches
				// "/" (where getName yields null), then gets a null parent, logs a warning and
				// stops.
				workNormDir = getNormParent(workNormDir);
				if (workNormDir == null) {
					logger
							.warn("Ran out of parent directories earlier than expected while attaching message attributes; file="
									+ message.getFilename()
									+ ", normDir="
									+ normDir
									+ ", workNormDir="
									+ workNormDir
									+ ", depth="
									+ depth);
					break;
				}

				depth--;
			} while (depth > 0);
		}
	}

	/**
	 * Returns the normalized parent of the specified normalized file. Does
	 * nothing other than return null if the input is null, blank, or empty. If
	 * the input has no parent (only "/" or "myFile") then null is returned.
	 * This is useful for navigating up from the specified subdirectory
	 * 
	 * @param normFile
	 *            The normalized filename
	 * @return The normalized parent of the specified normalized file
	 */
	public static String getNormParent(String normFile) {
		// Examples: "/a/b" gives "/a", "/a" gives "/", "a/b" gives "a", and "a" gives null.
		if (normFile == null || normFile.length() == 0 || "/".equals(normFile)) {
			return null;
		}

		// Now we know that *at minimum* we have 1 character,
		// so start finding the last index of "/"
		int slashPos;
		String normParent;

		slashPos = normFile.lastIndexOf('/');
		if (slashPos < 0) {
			// not found, so no parent
			return null;
		} else if (slashPos == 0) {
			// found at the first character, which must be "/" so it is the
			// parent
			return "/";
		} else {
			normParent = normFile.substring(0, slashPos);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Parent of " + normFile + " is " + normParent);
		}

		return normParent;
	}

	/**
	 * Returns a string with the top-level parent of the normalized file string
	 * removed from it.
	 * 
	 * @param normFile
	 *            The normalized filename
	 * @return The input file with its top-level parent removed, or null if the
	 *         input does not start with "/"
	 */
	public static String removeNormParent(String normFile) {
		// Only input that begins with "/" yields a value; anything else gives null.
		if (normFile == null || normFile.length() == 0 || "/".equals(normFile)) {
			return null;
		}

		int slashPos;
		String normChild;

		slashPos = normFile.indexOf('/');
		if (slashPos < 0) {
			// not found
			return null;
		} else if (slashPos == 0) {
			// found at the first character, which must be "/" so strip the
			// top-level parent
			String tempNormFile = normFile.substring(slashPos + 1);
			int index = tempNormFile.indexOf('/');
			// The index was found in the text after the leading slash, so it is one less than in
			// normFile and the cut lands on the second slash. Example: "/a/b" gives "/b", keeping
			// that slash, and "/a", with no second slash, gives the root "/".
			normChild = index < 0 ? "/" : normFile.substring(index + 1, normFile.length());
		} else {
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Child of " + normFile + " is " + normChild);
		}

		return normChild;
	}

	/**
	 * Returns the top-level parent of the specified normalized file. Does
	 * nothing other than return null if the input is null, blank, or empty.
	 * 
	 * @param normFile
	 *            The normalized filename
	 * @return The top level parent of the normalized file
	 */
	public static String getTopParent(String normFile) {
		if (normFile == null || normFile.length() == 0 || "/".equals(normFile)) {
			return null;
		}

		int slashPos;
		String normTopParent;
		int index;

		// Only input that begins with "/" yields a value; anything else gives null.
		slashPos = normFile.indexOf('/');
		if (slashPos < 0) {
			// not found
			return null;
		} else if (slashPos == 0) {
			// found at the first character, which must be "/" so get parent
			String tempNormFile = normFile.substring(slashPos + 1);
			index = tempNormFile.indexOf('/');
			if (index == -1) {
				normTopParent = tempNormFile;
			} else {
				// The end index+1 makes up for index having been found after the leading slash.
				// Example: "/a/b" gives "a", and "/a" gives "a" through the branch above.
				normTopParent = normFile.substring(slashPos + 1,
						(index + 1));
			}
		} else {
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Top Parent of " + normFile + " is "
					+ normTopParent);
		}

		return normTopParent;
	}

	/**
	 * Returns the name portion of the specified normalized file. This is the
	 * filename without parent directories. This does nothing other than return
	 * null if the input is null, blank, or empty. If the input has no parent
	 * (only "/" or "myFile") then null is returned. This is useful for deriving
	 * sub dir names
	 * 
	 * @param normFile
	 *            The normalized filename
	 * @return The name portion of the specified normalized file
	 */
	public static String getName(String normFile) {
		// Examples: "/a/b" gives "b", "a/b" gives "b" and "/a" gives "a". A trailing slash gives
		// "", and input with no slash gives null.
		if (normFile == null || normFile.length() == 0 || "/".equals(normFile)) {
			return null;
		}

		// Now we know that *at minimum* we have 1 character,
		// so start finding the last index of "/"
		int slashPos;
		String name;

		slashPos = normFile.lastIndexOf('/');
		if (slashPos < 0) {
			// not found, so no parent
			return null;
		} else {
			name = normFile.substring(slashPos + 1, normFile.length());
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Name portion of " + normFile + " is " + name);
		}

		return name;
	}

	/**
	 * Generates a valid directory from the specified subdirectory. This method
	 * does *not* verify that the subdirectory exists. The operation performed by
	 * this method is simply a "statement level check" where different elements
	 * of the specified subdirectory are checked for validity. For example,
	 * given the subdirectory being specified as "dir1\dir2\./dir3\" then the
	 * generated result (a return value) will be "/dir1/dir2/dir3".<br/>
	 * <br/>
	 * Replacements done:
	 * <ul>
	 * <li>Blanks/nulls converted to "/"</li>
	 * <li>All backward slashes converted to "/"</li>
	 * <li>"/./" sequences and leading "./" or trailing "/." removed</li>
	 * <li>A single trailing "/" removed (unless the result is "/")</li>
	 * <li>Everything prefixed with a single "/" character</li>
	 * </ul>
	 * 
	 * @param subdir
	 *            The specified subdirectory
	 * @return Valid normalized subdirectory
	 * @throws SshServerException
	 *             An error occurs if subdir is specified as a UNC path, starts
	 *             with a drive letter, or contains ".." path components
	 */
	public static String normalize(String subdir) throws SshServerException {

		if (logger.isDebugEnabled()) {
			logger.debug("Normalizing: " + subdir);
		}

		// Null / empty / white spaces are valid; means do nothing
		if (StringUtil.isNullEmptyOrBlank(subdir)) {
			// Blank input maps to the root, so callers always get "/" rather than null.
			return "/";
		}

		// This must run before backslashes are converted, otherwise a leading pair of backslashes
		// would become "//" and pass.
		if (subdir.startsWith("\\\\")) {
			throw new SshServerException(
					"Subdirectory cannot be specified as a UNC path");
		}

		if (subdir.length() >= 2 && Character.isLetter(subdir.charAt(0))
				&& subdir.charAt(1) == ':') {
			throw new SshServerException(
					"Subdirectory cannot start with a drive letter");
		}

		// Convert backslashes to forward slashes so that only "/" needs to be
		// handled from here on
		subdir = subdir.replace("\\", "/");

		// Get rid of redundant ./ sequences (the result will be XXX/YYY/ZZZ
		// as opposed to XXX/./YYY/./ZZZ. A terminating /. sequence is handled
		// with the following steps
		while (subdir.contains("/./")) {
			subdir = subdir.replace("/./", "/");
		}

		// Any subdirectory starting with "./" is a bad thing...replace it with
		// "/"
		if (subdir.startsWith("./")) {
			// The slash is kept, so "./a" becomes "/a".
			subdir = subdir.substring(1);
		}

		// Any subdirectory that ends with "/." is a bad thing...drop the "."
		if (subdir.endsWith("/.")) {
			// Only the dot is dropped. The trailing "/" left behind is removed by the single-slash
			// step below, so "a/." ends as "/a".
			subdir = subdir.substring(0, subdir.length() - 1);
		}

		// The ".." checks run only after backslashes and "." segments are handled, so "a\..\b" and
		// "./../b" are caught too.
		if (subdir.startsWith("../") || subdir.equals("..")) {
			throw new SshServerException(
					"Subdirectory cannot start with \"../\"");
		}

		if (subdir.endsWith("/..")) {
			throw new SshServerException(
					"Subdirectory cannot end with \"/..\"");
		}

		if (subdir.contains("/../")) {
			throw new SshServerException(
					"Subdirectory cannot contain \"/../\" as a path component");
		}

		// Remove a single trailing "/". Of course we can't forget the case
		// where subDir="/", so have a length check as well
		if (subdir.length() > 1 && subdir.endsWith("/")) {
			// Only one slash is removed, so "a//" ends as "/a/".
			subdir = subdir.substring(0, subdir.length() - 1);
		}

		// Everything gets prefixed with /
		if (!subdir.startsWith("/")) {
			subdir = "/" + subdir;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Normalized: " + subdir);
		}

		return subdir;
	}

	/**
	 * This method checks the user's subdirectory for protected directories (for
	 * example .working and .ssh)
	 * 
	 * @param path
	 *            The path for a specified user
	 * @return true if .working or .ssh is found in the user's path to prevent
	 *         accessing these protected directories
	 */
	public static boolean doesUserPathContainProtectedDirectory(String path) {
		// This is a plain substring match anywhere in the path, so names that merely contain
		// ".working" or ".ssh", such as "a.sshkeys", also return true.
		int index1 = path.indexOf(".working");
		int index2 = path.indexOf(".ssh");

		if (index1 != -1 || index2 != -1) {
			return true;
		} else {
			return false;
		}
	}
}
