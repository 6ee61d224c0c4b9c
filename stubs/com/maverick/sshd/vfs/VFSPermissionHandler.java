// SSH replacement (no registry serves the original library): decides what a user may do with a native path of the virtual file system, and where the
// user's virtual home is.
package com.maverick.sshd.vfs;

import com.maverick.sshd.SftpFileAttributes;

import java.io.FileNotFoundException;

public interface VFSPermissionHandler {

    boolean canRead(String username, String group, String path);

    boolean canWrite(String username, String group, String path);

    boolean canExecute(String username, String group, String path);

    SftpFileAttributes getPermissions(String username, String path) throws FileNotFoundException;

    String getVFSHomeDirectory(String username) throws FileNotFoundException;
}
