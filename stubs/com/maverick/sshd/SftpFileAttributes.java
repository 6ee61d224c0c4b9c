// SSH replacement (no registry serves the original library): SFTP file attributes (size, owner ids, POSIX mode, times) and their SFTP version 3 encoding.
package com.maverick.sshd;

import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Holds optional SFTP version 3 attributes, each null when absent, and reads or writes them as a
 * flags word followed by only the fields whose flag bits are set. Reading skips extended pairs,
 * writing never sets the extended flag, and uid and gid are kept but have no getters.
 */
public class SftpFileAttributes {

    static final int SIZE = 1, UIDGID = 2, PERMISSIONS = 4, ACMODTIME = 8, EXTENDED = 0x80000000;
    public static final long S_IFDIR = 0040000, S_IFREG = 0100000, S_IFLNK = 0120000, S_IFMT = 0170000;

    private UnsignedInteger64 size;
    private UnsignedInteger32 uid, gid, permissions, atime, mtime;

    public UnsignedInteger64 getSize() { return size; }
    public void setSize(UnsignedInteger64 size) { this.size = size; }
    public UnsignedInteger32 getPermissions() { return permissions; }
    public void setPermissions(UnsignedInteger32 permissions) { this.permissions = permissions; }
    public UnsignedInteger32 getModifiedTime() { return mtime; }

    public void setTimes(UnsignedInteger32 atime, UnsignedInteger32 mtime) {
        this.atime = atime;
        this.mtime = mtime;
    }

    public boolean isDirectory() {
        return permissions != null && (permissions.longValue() & S_IFMT) == S_IFDIR;
    }

    public boolean isFile() {
        return permissions != null && (permissions.longValue() & S_IFMT) == S_IFREG;
    }

    public static SftpFileAttributes read(DataInput in) throws IOException {
        SftpFileAttributes a = new SftpFileAttributes();
        int flags = in.readInt();
        if ((flags & SIZE) != 0) {
            a.size = new UnsignedInteger64(in.readLong());
        }
        if ((flags & UIDGID) != 0) {
            a.uid = new UnsignedInteger32(in.readInt() & 0xFFFFFFFFL);
            a.gid = new UnsignedInteger32(in.readInt() & 0xFFFFFFFFL);
        }
        if ((flags & PERMISSIONS) != 0) {
            a.permissions = new UnsignedInteger32(in.readInt() & 0xFFFFFFFFL);
        }
        if ((flags & ACMODTIME) != 0) {
            a.atime = new UnsignedInteger32(in.readInt() & 0xFFFFFFFFL);
            a.mtime = new UnsignedInteger32(in.readInt() & 0xFFFFFFFFL);
        }
        if ((flags & EXTENDED) != 0) {
            for (int n = in.readInt(); n > 0; n--) {
                in.skipBytes(in.readInt());
                in.skipBytes(in.readInt());
            }
        }
        return a;
    }

    public void write(DataOutput out) throws IOException {
        int flags = (size != null ? SIZE : 0) | (uid != null && gid != null ? UIDGID : 0)
            | (permissions != null ? PERMISSIONS : 0) | (atime != null && mtime != null ? ACMODTIME : 0);
        out.writeInt(flags);
        if (size != null) {
            out.writeLong(size.longValue());
        }
        if ((flags & UIDGID) != 0) {
            out.writeInt(uid.intValue());
            out.writeInt(gid.intValue());
        }
        if (permissions != null) {
            out.writeInt(permissions.intValue());
        }
        if ((flags & ACMODTIME) != 0) {
            out.writeInt(atime.intValue());
            out.writeInt(mtime.intValue());
        }
    }
}
