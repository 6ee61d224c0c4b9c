package com.elronor.collaboration.transport.http;

import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.transport.sftp.server.DirUtil;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The purpose of this handler is to control whether a particular user is allowed to read or 
 * write a particular path, based on the WebDAV Exchange Point associated with the user and path.
 * <p>
 * Reading is allowed if the exchange point is a consumer or is owned by a remote party.
 * Writing is allowed if the exchange point is a consumer.
 * </p>
 */
public class WebDAVVFSPermissionHandler {
    private static final Logger logger = 
            Logger.getLogger(WebDAVVFSPermissionHandler.class);

	/**
	 * Checks whether the user may read the given path.
	 * 
	 * @param username - Username
	 * @param path - path to read
	 * @param isDirectory - whether the path is a directory (not used)
	 * @return true if the user has read permissions, false otherwise
	 */
	public boolean canRead(String username, String path, boolean isDirectory) {
		WebDAVServerExchangePoint ept = getExchangePoint(username, path);
		
		// A null exchange point from any failed check denies access. Read is allowed for consumer
		// points and for points owned by a RemoteParty.
		return (ept != null 
				 && (ept.isConsumer() 
						 || ept instanceof WebDAVServerExchangePoint && 
							ept.getOwningParty() instanceof RemoteParty));
	}

    /**
     * The adds and deletes will always involve files in the user's directory.
     * 
     * @param username - Username
     * @param path - path to write
     * @param isDirectory - whether the path is a directory (not used)
     * @return true if the user has write permissions, false otherwise
     */
    public boolean canWrite(String username, String path, boolean isDirectory) {
		WebDAVServerExchangePoint ept = getExchangePoint(username, path);		
		
		// Write is narrower than read: only consumer points qualify, whoever owns them.
		return (ept != null && ept.isConsumer());
    }


    /********** PERMISSION CHECKS *************/

    
    /**
     * Obtain an exchange point from user ID and path
     * 
     * @param username user name
     * @param path file path
     * @return exchange point
     */
    private WebDAVServerExchangePoint getExchangePoint(String username, String path) {
    	if (logger.isTraceEnabled()) {
			logger.trace("Username is " + username + 
					     " Path is " + path);
    	}
    	    	
		// A null username or path denies access before any file system work is done.
		if (username == null || path == null) {
			logger.error("Permission denied.  Null value passed as argument.");
			return null;
		}

		// do basic checks on directory path
		String userDir = validateAndExtractUserDirFromPath(username, path);
		if (userDir == null) {
			return null;
		}

		// Check Login - must have an active user - check if PT is enabled and
		// scheduled on
		// 
		WebDAVServerExchangePoint pt = WebDAVServerExchangePointManager
				.get(username, userDir);
		// The lookup is keyed by username and the path relative to the users directory. Finding no
		// point means no access.
		if (pt == null) {
            logger.error("Permission denied. WebDAV Exchange Point is null. User "
                    + "'" + username + "' should have been in the path " + path + " (userDir is " + userDir + ")");
            return null;
		}
		// A disabled or unscheduled point denies access even when the path matches.
		if (!isExchangeAvailable(pt)) {
		    return null;
		}
					
		return pt;
    }

    /**
     * Checks if the user requested path is located in the valid directory subtree.  In other words, checks to see if the 
     * path is actually under the webdav user requested path, under <install>/WebDAVUsers.
     * 
     * @param username user name
     * @param path file path
     * @return user requested path; null if the user requested path is not in the valid directory subtree.
     */
    public String validateAndExtractUserDirFromPath(String username, String path) {
        // Do a little check to ensure the path is beneath the WebDAV home
        // directory. i.e. <install dir>/WebDAVUsers
        // We don't want the users browsing around other directories in the
        // file system.
        File pathDir = new File(path); 
        File usersDir = FileRegistryHelper.getInstance().getWebDAVUsersDir(false);
                
        // Get the canonicalPath for the two items and compare.
        // If the pathDir does not contain the usersDir, then we know the
        // user is trying to do something evil
        String canonicalPathDir;
        String canonicalUsersDir;
        int canonicalUserLength;
        try {
        	// Canonical paths resolve ".", ".." and symbolic links, so the checks below compare
        	// real locations rather than the text the user supplied.
        	canonicalPathDir = pathDir.getCanonicalPath();
        	canonicalUsersDir = usersDir.getCanonicalPath();
            canonicalUserLength = canonicalUsersDir.length();
        } catch (IOException e) {
            logger.error("Error obtaining canonical paths for SFTP. " + e);
            return null;
        }
        
        // check to make sure given path is really a subdirectory.
        if (!canonicalPathDir.startsWith(canonicalUsersDir + File.separator)) {
            logger.error("User Directory Path " + canonicalUsersDir + " is not part of input path: " + canonicalPathDir);
            return null;
        }
    
        // compare the depths.  path must be more than one level below the users dir.      
        int pathDirDepth = FileUtil.getDepth(canonicalPathDir);
        int usersDirDepth = FileUtil.getDepth(canonicalUsersDir);
        
        // If the users directory has depth 3, the path needs depth 5 or more. A path only one
        // level below the users directory is rejected.
        if (pathDirDepth <= usersDirDepth+1) {
            logger.error("User Requested an illegal directory depth. Requested Path is " + canonicalPathDir);
            return null;
        }
                
        return getUserRequestedDirPath(canonicalPathDir, canonicalUsersDir, 
        		canonicalUserLength, username, path);
    }
    
    /**
     * Obtains the path that the user actually requests
     * @param canonicalPathDir normalized path that's actually in the file system.
     * @param canonicalUsersDir normalized path from user level.
     * @param canonicalUserLength length of canonicalUsersDir
     * @param username - user name
     * @param path - path
     * @return normalized path from the WebDAVUsers directory.
     */
    public String getUserRequestedDirPath(String canonicalPathDir,
    		String canonicalUsersDir, int canonicalUserLength,
    		String username, String path) {
        // Strips the users directory prefix by length. For example, "/opt/x/WebDAVUsers" has
        // length 18, so "/opt/x/WebDAVUsers/user1/in" becomes "/user1/in".
        String nameSpacePath = canonicalPathDir.substring(canonicalUserLength);

        String path1 = normalizePath(nameSpacePath);
        
    	// Check for the upward path
        String path2 = DirUtil.removeNormParent(path1);
        
        // A null result ends the check with no path, which denies access.
        if (path2 == null) {
            logger.error("Error encountered with user requested directory path.  Path is " + path);
            return null;
        }
        
        // The path is at least 1 directory deeper than the WebDAV user's home directory 
        // (i.e. <install dir>/WebDAVUsers/username), so check to see if the remaining path 
        // begins with the username.  Otherwise, they are trying to hijack someone else's directories.
        String UserName = DirUtil.getTopParent(path2);
        // The top directory must equal the username ignoring case, so user "User1" may use
        // directory "user1".
        if (!username.equalsIgnoreCase(UserName)) {
            logger.error("User " + username + " is illegally attempting to access a " +
            		 "directory that it does not own. Path is " + path);
            return null;
        }
        
        // Now that we know that:
        // - they haven't gone above the webdav users dir
        // - this is really within their own subdir
        // we can return the really path they're trying to look in.

        // Remove parent since it might be a subdirectory.
        // If the normalized file path is a root path then we need
        // to add a forward slash to the string so removing the norm parent will not
        // return null.
        String path3 = DirUtil.removeNormParent(path2 + "/");

        if (logger.isTraceEnabled()) {
			logger.trace("nameSpacePath='" + nameSpacePath + "'" + " path1='"
					+ path1 + "'" + " path2='" + path2 + "'" + " path3='"
					+ path3 + "'");
		}
        // If removing the parent from the slash-terminated path gives null, the path still
        // containing the username is returned.
        return (path3 != null ? path3 : path2);
    }
    
    /**
     * Determines if the Exchange Point is available to read or write to.
     * @param pt the exchange point
     * @return true if the exchange point is enabled and scheduled on
     */
    private boolean isExchangeAvailable(WebDAVServerExchangePoint pt) {
    	// Not enabled
		if (!pt.isEnabled()) {
			logger.warn("Access to SftpExchangePoint is not allowed because exchange is disabled: " + pt);
			return false;
		}
		
	    // check if exchange point is scheduled on
		if (!pt.isScheduledOn()) {
			logger.warn("Access to SftpExchangePoint is not allowed because exchange schedule is off: " + pt);
			return false;
		}
		
		return true;
    }
    
    /**
     * Returns null instead of throwing when DirUtil.normalize fails, and the failure is only
     * logged.
     */
    private String normalizePath(String fileName) {
        String newPath = null;
        try {
        	newPath = DirUtil.normalize(fileName);
        } catch (Exception e){
            logger.error("Unable to normalize path "+ fileName, e);
        }
        return newPath;
    }
}
