// SSH replacement (no registry serves the original library): the file system an SFTP session works on. Paths are the client's (virtual) paths; handles
// are opaque byte strings.
package com.maverick.sshd.platform;

import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.SftpFile;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.SshContext;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface NativeFileSystemProvider {

    void init(SessionChannel session, SshContext context) throws IOException;

    boolean fileExists(String path) throws IOException;

    String getRealPath(String path) throws IOException;

    String getDefaultPath() throws FileNotFoundException;

    SftpFileAttributes getFileAttributes(String path) throws IOException, FileNotFoundException, PermissionDeniedException;

    SftpFileAttributes getFileAttributes(byte[] handle) throws IOException, InvalidHandleException, PermissionDeniedException;

    byte[] openFile(String path, UnsignedInteger32 flags, SftpFileAttributes attributes) throws PermissionDeniedException, IOException;

    int readFile(byte[] handle, UnsignedInteger64 offset, byte[] buf, int start, int length) throws InvalidHandleException, IOException;

    void writeFile(byte[] handle, UnsignedInteger64 offset, byte[] data, int start, int length) throws InvalidHandleException, IOException;

    void closeFile(byte[] handle) throws IOException, InvalidHandleException;

    byte[] openDirectory(String path) throws PermissionDeniedException, IOException;

    SftpFile[] readDirectory(byte[] handle) throws InvalidHandleException, IOException;

    void removeFile(String path) throws PermissionDeniedException, IOException;

    void renameFile(String oldPath, String newPath) throws PermissionDeniedException, IOException;

    boolean makeDirectory(String path) throws PermissionDeniedException, IOException;

    void removeDirectory(String path) throws PermissionDeniedException, IOException;

    void setFileAttributes(String path, SftpFileAttributes attributes) throws PermissionDeniedException, IOException;

    void setFileAttributes(byte[] handle, SftpFileAttributes attributes) throws PermissionDeniedException, IOException, InvalidHandleException;

    SftpFile readSymbolicLink(String path) throws UnsupportedFileOperationException, IOException, PermissionDeniedException;

    void createSymbolicLink(String linkPath, String targetPath) throws UnsupportedFileOperationException, IOException, PermissionDeniedException;

    void closeFilesystem();
}
