// SSH replacement (no registry serves the original library): the native directory behind the virtual file system ("com.maverick.sshd.vfs.VFSRoot") and
// its permission handler ("com.maverick.sshd.vfs.VFSPermissionHandler", a class name), both system properties.
package com.maverick.sshd.vfs;

import com.maverick.sshd.SftpFileAttributes;
import com.maverick.util.UnsignedInteger32;

import java.io.File;
import java.io.IOException;

public class VFSRoot {

    public static File getRoot() throws IOException {
        String root = System.getProperty("com.maverick.sshd.vfs.VFSRoot");
        if (root == null) {
            throw new IOException("No virtual file system root is set");
        }
        return new File(root).getCanonicalFile();
    }

    /** The configured handler, or one that lets the user do everything below the root. */
    public static VFSPermissionHandler getPermissionHandler() throws IOException {
        String name = System.getProperty("com.maverick.sshd.vfs.VFSPermissionHandler");
        if (name != null) {
            try {
                return (VFSPermissionHandler) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IOException("Unable to create the VFS permission handler " + name, e);
            }
        }
        return new VFSPermissionHandler() {
            public boolean canRead(String username, String group, String path) { return true; }
            public boolean canWrite(String username, String group, String path) { return true; }
            public boolean canExecute(String username, String group, String path) { return true; }
            public String getVFSHomeDirectory(String username) { return "/" + username; }
            public SftpFileAttributes getPermissions(String username, String path) {
                SftpFileAttributes a = new SftpFileAttributes();
                a.setPermissions(new UnsignedInteger32((new File(path).isDirectory()
                    ? SftpFileAttributes.S_IFDIR : SftpFileAttributes.S_IFREG) | 0644));
                return a;
            }
        };
    }
}
