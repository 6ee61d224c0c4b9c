// SSH replacement (no registry serves the original library): the virtual file system: client paths below "/" map to the native directory VFSRoot, the
// user starts in the permission handler's home directory, and every access is checked with the handler.
package com.maverick.sshd.vfs;

import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.SftpFile;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.maverick.sshd.platform.InvalidHandleException;
import com.maverick.sshd.platform.NativeFileSystemProvider;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.platform.UnsupportedFileOperationException;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class VirtualFileSystem implements NativeFileSystemProvider {

    static final int READ = 1, WRITE = 2, APPEND = 4, CREAT = 8, TRUNC = 0x10, EXCL = 0x20;

    private static final AtomicLong HANDLES = new AtomicLong();

    private final Map<String, Object> open = new ConcurrentHashMap<String, Object>();
    private String user;
    private String group;
    private String home;
    private File root;
    private VFSPermissionHandler permissions;

    public void init(byte[] sessionId, SessionChannel session, SshContext context) throws IOException {
        user = AuthenticationProvider.getUsername(sessionId);
        AuthenticationProvider provider = context.getAuthenticationProvider();
        if (provider != null) {
            // lets the user database prepare the user's home directory before the permission handler is asked for it
            provider.getHomeDirectory(sessionId);
        }
        group = provider == null ? null : provider.getUserGroup(sessionId);
        root = VFSRoot.getRoot();
        permissions = VFSRoot.getPermissionHandler();
        home = normalize(permissions.getVFSHomeDirectory(user), "/");
    }

    public void init(SessionChannel session, SshContext context) throws IOException {
        init(session.getSessionIdentifier(), session, context);
    }

    private static String normalize(String path, String base) {
        String full = path == null || path.isEmpty() ? base : path.startsWith("/") ? path : base + "/" + path;
        Deque<String> parts = new ArrayDeque<String>();
        for (String p : full.replace('\\', '/').split("/")) {
            if (p.isEmpty() || p.equals(".")) {
                continue;
            }
            if (p.equals("..")) {
                parts.pollLast();
            } else {
                parts.addLast(p);
            }
        }
        return "/" + String.join("/", parts);
    }

    public String getRealPath(String path) {
        return normalize(path, home);
    }

    public String getDefaultPath() {
        return home;
    }

    /** The native path of a client path. */
    public String translateVFSPath(String path) {
        return new File(root, getRealPath(path)).getAbsolutePath();
    }

    private File file(String path) {
        return new File(translateVFSPath(path));
    }

    private void checkRead(File f) throws PermissionDeniedException {
        if (!permissions.canRead(user, group, f.getAbsolutePath())) {
            throw new PermissionDeniedException("Read access denied");
        }
    }

    private void checkWrite(File f) throws PermissionDeniedException {
        if (!permissions.canWrite(user, group, f.getAbsolutePath())) {
            throw new PermissionDeniedException("Write access denied");
        }
    }

    public boolean fileExists(String path) {
        return file(path).exists();
    }

    private SftpFileAttributes attributes(File f) throws FileNotFoundException {
        if (!f.exists()) {
            throw new FileNotFoundException(f.getName() + " does not exist");
        }
        SftpFileAttributes a = permissions.getPermissions(user, f.getAbsolutePath());
        if (a == null) {
            a = new SftpFileAttributes();
        }
        a.setSize(new UnsignedInteger64(f.isDirectory() ? 0 : f.length()));
        UnsignedInteger32 time = new UnsignedInteger32(f.lastModified() / 1000);
        a.setTimes(time, time);
        return a;
    }

    public SftpFileAttributes getFileAttributes(String path) throws IOException, PermissionDeniedException {
        File f = file(path);
        checkRead(f);
        return attributes(f);
    }

    public SftpFileAttributes getFileAttributes(byte[] handle) throws IOException, InvalidHandleException {
        Object o = get(handle);
        return attributes(o instanceof OpenFile ? ((OpenFile) o).file : ((OpenDir) o).dir);
    }

    public byte[] openFile(String path, UnsignedInteger32 flags, SftpFileAttributes attributes)
            throws PermissionDeniedException, IOException {
        long fl = flags.longValue();
        File f = file(path);
        boolean write = (fl & (WRITE | APPEND | CREAT | TRUNC)) != 0;
        if (write) {
            checkWrite(f);
        } else {
            checkRead(f);
        }
        if (f.isDirectory()) {
            throw new IOException(path + " is a directory");
        }
        if (f.exists() && (fl & EXCL) != 0 && (fl & CREAT) != 0) {
            throw new IOException(path + " already exists");
        }
        if (!f.exists() && (fl & CREAT) == 0) {
            throw new FileNotFoundException(path + " does not exist");
        }
        RandomAccessFile raf = new RandomAccessFile(f, write ? "rw" : "r");
        if ((fl & TRUNC) != 0) {
            raf.setLength(0);
        }
        return store(new OpenFile(f, raf, (fl & APPEND) != 0));
    }

    public int readFile(byte[] handle, UnsignedInteger64 offset, byte[] buf, int start, int length)
            throws InvalidHandleException, IOException {
        OpenFile of = file(handle);
        synchronized (of) {
            of.raf.seek(offset.longValue());
            return of.raf.read(buf, start, length);
        }
    }

    public void writeFile(byte[] handle, UnsignedInteger64 offset, byte[] data, int start, int length)
            throws InvalidHandleException, IOException {
        OpenFile of = file(handle);
        synchronized (of) {
            of.raf.seek(of.append ? of.raf.length() : offset.longValue());
            of.raf.write(data, start, length);
        }
    }

    public void closeFile(byte[] handle) throws IOException, InvalidHandleException {
        Object o = open.remove(key(handle));
        if (o == null) {
            throw new InvalidHandleException("Unknown handle");
        }
        if (o instanceof OpenFile) {
            ((OpenFile) o).raf.close();
        }
    }

    public byte[] openDirectory(String path) throws PermissionDeniedException, IOException {
        File dir = file(path);
        checkRead(dir);
        if (!dir.isDirectory()) {
            throw new FileNotFoundException(path + " is not a directory");
        }
        return store(new OpenDir(dir));
    }

    /** All entries on the first call, then an empty list. */
    public SftpFile[] readDirectory(byte[] handle) throws InvalidHandleException, IOException {
        Object o = get(handle);
        if (!(o instanceof OpenDir)) {
            throw new InvalidHandleException("Not a directory handle");
        }
        OpenDir d = (OpenDir) o;
        if (d.listed) {
            return new SftpFile[0];
        }
        d.listed = true;
        List<SftpFile> files = new ArrayList<SftpFile>();
        File[] children = d.dir.listFiles();
        for (File c : children == null ? new File[0] : children) {
            if (permissions.canRead(user, group, c.getAbsolutePath())) {
                files.add(new SftpFile(c.getName(), attributes(c)));
            }
        }
        return files.toArray(new SftpFile[files.size()]);
    }

    public void removeFile(String path) throws PermissionDeniedException, IOException {
        File f = file(path);
        checkWrite(f);
        if (!f.isFile() || !f.delete()) {
            throw new IOException("Unable to remove " + path);
        }
    }

    public void renameFile(String oldPath, String newPath) throws PermissionDeniedException, IOException {
        File from = file(oldPath), to = file(newPath);
        checkWrite(from);
        checkWrite(to);
        if (!from.exists()) {
            throw new FileNotFoundException(oldPath + " does not exist");
        }
        if (to.exists() || !from.renameTo(to)) {
            throw new IOException("Unable to rename " + oldPath + " to " + newPath);
        }
    }

    public boolean makeDirectory(String path) throws PermissionDeniedException, IOException {
        File f = file(path);
        checkWrite(f);
        return f.mkdir();
    }

    public void removeDirectory(String path) throws PermissionDeniedException, IOException {
        File f = file(path);
        checkWrite(f);
        if (!f.isDirectory() || !f.delete()) {
            throw new IOException("Unable to remove directory " + path);
        }
    }

    public void setFileAttributes(String path, SftpFileAttributes attributes) throws PermissionDeniedException, IOException {
        File f = file(path);
        checkWrite(f);
        if (attributes.getModifiedTime() != null) {
            f.setLastModified(attributes.getModifiedTime().longValue() * 1000);
        }
    }

    public void setFileAttributes(byte[] handle, SftpFileAttributes attributes)
            throws PermissionDeniedException, IOException, InvalidHandleException {
        OpenFile of = file(handle);
        checkWrite(of.file);
        if (attributes.getSize() != null) {
            of.raf.setLength(attributes.getSize().longValue());
        }
    }

    public SftpFile readSymbolicLink(String path) throws UnsupportedFileOperationException {
        throw new UnsupportedFileOperationException("Symbolic links are not supported");
    }

    public void createSymbolicLink(String linkPath, String targetPath) throws UnsupportedFileOperationException {
        throw new UnsupportedFileOperationException("Symbolic links are not supported");
    }

    public void closeFilesystem() {
        for (Object o : open.values()) {
            if (o instanceof OpenFile) {
                try {
                    ((OpenFile) o).raf.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
        open.clear();
    }

    private static String key(byte[] handle) {
        return new String(handle, StandardCharsets.US_ASCII);
    }

    private byte[] store(Object o) {
        String h = "h" + HANDLES.incrementAndGet();
        open.put(h, o);
        return h.getBytes(StandardCharsets.US_ASCII);
    }

    private Object get(byte[] handle) throws InvalidHandleException {
        Object o = open.get(key(handle));
        if (o == null) {
            throw new InvalidHandleException("Unknown handle");
        }
        return o;
    }

    private OpenFile file(byte[] handle) throws InvalidHandleException {
        Object o = get(handle);
        if (!(o instanceof OpenFile)) {
            throw new InvalidHandleException("Not a file handle");
        }
        return (OpenFile) o;
    }

    private static final class OpenFile {
        final File file;
        final RandomAccessFile raf;
        final boolean append;

        OpenFile(File file, RandomAccessFile raf, boolean append) {
            this.file = file;
            this.raf = raf;
            this.append = append;
        }
    }

    private static final class OpenDir {
        final File dir;
        boolean listed;

        OpenDir(File dir) {
            this.dir = dir;
        }
    }
}
