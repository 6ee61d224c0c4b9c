package com.elronor.collaboration.transport.ssh.server;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.sftp.server.DirUtil;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePointManager;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.vfs.VFSPermissionHandler;
import com.maverick.util.UnsignedInteger32;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * SshVFSPermissionHandler provides an implementation of the VFSPermissionHandler interface in the
 * SSH library that controls access to the server's file system.
 */

public class SshVFSPermissionHandler implements VFSPermissionHandler {

  private static final String CLASS_NAME = "SshVFSPermissionHandler";
  private static final Logger logger = Logger.getLogger("com.elronor.collaboration.transport.ssh.server.SshVFSPermissionHandler");

  /**
   * Octal POSIX mode bits: 0666 is read and write for owner, group and others, and 0444 is read
   * only for all three.
   */
  long fileReadAndWrite = 0666;
  long fileRead = 0444;
  /**
   * Instance field overwritten by every getPermissions call and then read back in the same call.
   */
  long filePermissions = 0;

  // This attribute needs to be set if you want to have a different home directory for the virtual
  // file system than the username. The default is the username.
  private static String homedirectory;


  /**
   * Determines whether the user has read permission for the virtual file.
   *
   * @param username The string username for the VFS
   * @param group    The string value of the user's group.
   * @param path     The path to the file.
   * @return A boolean value of true if user has read permission for the file or false if user does
   *         not have read permission.
   */
  @Override
  public boolean canRead(String username, String group, String path) {
    logger.debug("Username is " + username + " Group is " + group + " Path is " + path);

    // Read access needs only a path inside the caller's own user directory. Unlike canWrite, there
    // is no protected-directory or exchange-point check.
    if (username != null && path != null) {
      // Extract, validate and return userDirectory based on user requested directory
      String userDir = validateAndExtractUserDirFromPath(username, path);
      if (userDir != null) {
        return true; // Allow read
      }
    } else {
      logger.error("Read permission denied.  Null value passed as argument.");
      return false;
    }
    return false; // Do not allow read
  }


  /**
   * Determines whether the user has write permission for the virtual file.
   *
   * @param username The string username for the VFS.
   * @param group    The string value of the user's group.
   * @param path     The path to the file.
   * @return A boolean value of true if user has write permission for file or false if user does not
   *         have write permission.
   */
  @Override
  public boolean canWrite(String username, String group, String path) {
    logger.debug("Username is " + username + " Group is " + group + " Path is " + path);

    if (username != null && path != null) {
      // Extract, validate and return userDirectory based on user requested directory
      String userDir = validateAndExtractUserDirFromPath(username, path);
      if (userDir == null) {
        return false;
      }
      // Let's make sure the path the user is accessing is not to a protected directory
      if (DirUtil.doesUserPathContainProtectedDirectory(userDir)) {
        logger.debug("Write permission denied. Path contains a protected directory " + path);
        return false;
      }
      // check if we are allowed to access this directory
      SftpServerExchangePoint pt = SftpServerExchangePointManager.get(username, userDir);
      if (pt == null) {
        logger.error("Write permission denied. SFTP Exchange Point is null. User " + username + " should have been in the path " + path);
        return false;
      }
      return isExchangeAvailable(pt);
    } else { // if uName or path is null
      logger.error("Write permission denied.  Null value passed as argument.");
      return false;
    }
  }


  /**
   * Determines whether the user has execute permission for the virtual file.
   *
   * @param username The string username for the VFS.
   * @param group    The string value of the user's group.
   * @param path     The path to the file.
   * @return A boolean value of true if user has execute permission for file or false if user does
   *         not have execute permission.
   */
  @Override
  public boolean canExecute(String username, String group, String path) {
    logger.debug("Username is " + username + " Group is " + group + " Path is " + path);
    // Execute is always refused, whatever the user or path.
    return false;
  }


  /**
   * Retrieves the file permissions of the virtual file.
   *
   * @param username The string username for the VFS.
   * @param path     The path to the file.
   * @return An object containing the file attributes of the virtual file.
   * @throws FileNotFoundException Thrown whenever username or path is null.
   */
  @Override
  public SftpFileAttributes getPermissions(String username, String path) throws FileNotFoundException {
    logger.debug("User name is " + username + "  Path is " + path);

    if (username != null && path != null) {
      SftpFileAttributes sftpFile = new SftpFileAttributes();

      File userFile = new File(path);

      // Protected paths report read-only modes to the client. Anything else is reported
      // read-write, whether or not a write would be allowed.
      if (DirUtil.doesUserPathContainProtectedDirectory(path)) {
        logger.debug("Read only permission. Path contains a protected directory " + path);
        if (userFile.isDirectory()) {
          // 0040000 is the POSIX directory type bit, so a protected directory is reported as
          // 040444.
          filePermissions = 0040000 + fileRead;
        } else {
          // 0100000 is the POSIX regular-file type bit, so a writable file is reported as 0100666.
          filePermissions = 0100000 + fileRead;
        }
      } else {

        if (userFile.isDirectory()) {
          filePermissions = 0040000 + fileReadAndWrite;
        } else {
          filePermissions = 0100000 + fileReadAndWrite;
        }
      }

      // file type and mode bits as an unsigned 32-bit value
      UnsignedInteger32 permissions = new UnsignedInteger32(filePermissions);
      sftpFile.setPermissions(permissions);
      return sftpFile;
    } else { // if username or path is null
      throw new FileNotFoundException("No File Permissions set due to null value");
    }
  }


  /**
   * Gets the virtual file system's home directory.
   *
   * @param username The string username for which the home directory is being retrieved.
   * @return The full path to the username's home directory.
   * @throws FileNotFoundException Thrown whenever username is null.
   */
  @Override
  public String getVFSHomeDirectory(String username) throws FileNotFoundException {
    if (username == null) {
      throw new FileNotFoundException("No VFS Home Directory due to null value for username.");
    }
    logger.debug("Username is " + username);

    String vfsHomeDirectory;

    // If the home directory is null or empty, return the username as the vfs home directory
    if (StringUtil.isNullEmptyOrBlank(homedirectory)) {
      vfsHomeDirectory = "/" + username;
    } else {
      vfsHomeDirectory = "/" + homedirectory;
    }
    logger.debug("VFS Home Directory is " + vfsHomeDirectory);
    return vfsHomeDirectory;
  }


  /**
   * Sets the transport home directory to the file path specified. (Note: This can be the UNC Path.)
   *
   * @param nfsHomedirectory The file path as String.
   */
  public static void setTransportHomeDir(String nfsHomedirectory) {
    // Affects every handler instance, including ones already created.
    homedirectory = nfsHomedirectory;
  }


  /**
   * Extract and validate userDirectory out of Full pathDir.<br>
   * 1. Check if pathDir is exactly the UserHomeDirs.<br>
   * 2. Check that username is part of the pathDir.<br>
   * 3. Check if the user is attempting to access a directory that does not belong to him.<br>
   * 4. Check if the user is requesting an illegal directory depth.<br>
   *
   * @param username - User name
   * @param path     - Accessed path or user requested directory
   * @return UserHome directory if validation passes or null if validation fails
   */
  public String validateAndExtractUserDirFromPath(String username, String path) {
    File pathDir = new File(path);

    // Get the Users Directory
    File usersDir = FileRegistryHelper.getInstance().getSshUsersDir(false);

    String canonicalPathDir, canonicalUsersDir;
    int canonicalUserLength;
    try {
      // Canonical paths resolve "..", "." and links first, so the prefix and depth checks below
      // see the real location.
      canonicalPathDir = pathDir.getCanonicalPath();
      canonicalUsersDir = usersDir.getCanonicalPath();
      canonicalUserLength = canonicalUsersDir.length();
    } catch (IOException e) {
      logger.error("Error obtaining canonical paths for SFTP. " + e);
      return null;
    }

    // Check if User Directory Path is part of the input path
    String usersDirPrefix = canonicalUsersDir.endsWith(File.separator) ? canonicalUsersDir : canonicalUsersDir + File.separator;
    if (!canonicalPathDir.equals(canonicalUsersDir) && !canonicalPathDir.startsWith(usersDirPrefix)) {
      logger.error("User Directory Path " + canonicalUsersDir + " is not part of input path: " + canonicalPathDir);
      return null;
    }
    // Check if the user is requesting an illegal directory depth
    int pathDirDepth = FileUtil.getDepth(canonicalPathDir);
    int usersDirDepth = FileUtil.getDepth(canonicalUsersDir);
    // Requested path Directory must at-least have one subDirectory below the users home,
    // say usersDirDepth = 3 and user is requesting for some directory under /Users/abc/xyz.
    // So minimum that he can request would be 3+1=/Users/abc/xyz/<something/abc>, others
    // would be illegal requests.
    if (pathDirDepth <= (usersDirDepth + 1)) {
      logger.error("User Requested an illegal directory depth. Requested Path is " + canonicalPathDir);
      return null;
    }

    // Determine user specific directory requested
    return getUserRequestedDirPath(canonicalPathDir, canonicalUsersDir, canonicalUserLength, username, path);
  }


  /**
   * Determine user specified directory requested
   *
   * @param canonicalPathDir   - Canonical User Dir path to be validated.
   * @param canonicalUsersDir  - Canonical Users Dir.
   * @param canonicalUserLength- User length to be used to extract current directory.
   * @param username           - User.
   * @param path               - Non-canonical user dir path used in logging exception.
   * @return userSpecifiedDir path.
   */
  public String getUserRequestedDirPath(String canonicalPathDir, String canonicalUsersDir, int canonicalUserLength, String username, String path) {
    // Determine Namespace path.  Namespace path is the user specific directory,
    // say for User UserHomeDirs/ns/abc/xyz/dirForSomeEntity the user specific
    // directory would be UserHomeDirs/ns/abc/xyz.  And for pathDir of
    // /Users/dirName, the namespace path would be /dirName.
    String nameSpacePath = canonicalPathDir.substring(canonicalUserLength);
    //if we are good up to here, normalize the namespace path, that is, get rid of dot-dot in middle of path
    nameSpacePath = normalizePath(nameSpacePath);
    // Normalize Parent dirs like /../ and remove from left most path to right.
    String pathTemp = DirUtil.removeNormParent(nameSpacePath);
    // Check if we could RemoveNormParent successfully.
    if (pathTemp != null) {
      // Extract top parent directory from namespace path and compare with username.
      // This extracted top dir should match with username
      String uNameTemp = DirUtil.getTopParent(pathTemp);
      // Validate if user is  trying to access dir that doesn't belong to him
      if (!FileUtil.encodeName(username).equalsIgnoreCase(uNameTemp)) {
        logger.error("User " + username + " is illegally attempting to access a directory " +
                     "that it does not own. Path is " + path);
        return null;
      }
      // Remove top parent from namespace path to get the userSpecify dir path
      String userSpecifyDirPath = DirUtil.removeNormParent(pathTemp);
      if (userSpecifyDirPath != null) {
        return userSpecifyDirPath; // UserSpecifyDirectory found return it
      } // Else Error below
    } // Error below
    logger.error("Error encountered with user requested directory path.  Path is " + path);
    return null;
  }


  /**
   * Check if we are allowed to access SftpExchangePoint.<br>
   *
   * @param pt
   * @return true / false - if can access / can't access
   */
  private boolean isExchangeAvailable(SftpServerExchangePoint pt) {
    if (!pt.isEnabled()) {
      logger.warn("Access to SftpExchangePoint is not allowed because exchange is disabled: " + pt);
      return false;
    }

    if (!pt.isScheduledOn()) {
      logger.warn("Access to SftpExchangePoint is not allowed because exchange schedule is off: " + pt);
      return false;
    }

    return true;
  }


  /**
   * Normalize the received path
   *
   * @param path
   * @return normalized path
   */
  private String normalizePath(String path) {
    try {
      return DirUtil.normalize(path);
    } catch (Exception e) {
      logger.error("Unable to normalize path " + path, e);
      return null;
    }
  }

}
