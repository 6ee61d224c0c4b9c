// SSH replacement (no registry serves the original library): an SFTP version 3 server. It answers each request by calling the context's
// NativeFileSystemProvider and writes the reply to the channel.
package com.maverick.sshd;

import com.maverick.sshd.platform.InvalidHandleException;
import com.maverick.sshd.platform.NativeFileSystemProvider;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.platform.UnsupportedFileOperationException;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Serves SFTP version 3 over a subsystem channel. init creates the context's file system provider
 * class through its no-argument constructor, and processMessage decodes one length-prefixed
 * packet, calls the matching provider method and answers with a STATUS, HANDLE, DATA, NAME or
 * ATTRS packet carrying the request id. INIT is answered with version 3 before any id is read.
 * Provider exceptions become status codes, so a failed request still gets a reply. send prepends
 * the payload's 4-byte big-endian length before writing it to the channel.
 */
public class SftpSubsystem extends Subsystem {

    static final int INIT = 1, VERSION = 2, OPEN = 3, CLOSE = 4, READ = 5, WRITE = 6, LSTAT = 7, FSTAT = 8, SETSTAT = 9,
        FSETSTAT = 10, OPENDIR = 11, READDIR = 12, REMOVE = 13, MKDIR = 14, RMDIR = 15, REALPATH = 16, STAT = 17,
        RENAME = 18, READLINK = 19, SYMLINK = 20, STATUS = 101, HANDLE = 102, DATA = 103, NAME = 104, ATTRS = 105;
    static final int OK = 0, EOF = 1, NO_SUCH_FILE = 2, PERMISSION_DENIED = 3, FAILURE = 4, BAD_MESSAGE = 5,
        OP_UNSUPPORTED = 8;
    private static final int MAX_READ = 65536;

    private NativeFileSystemProvider fs;

    @Override
    public void init(SessionChannel channel, SshContext context) throws IOException {
        super.init(channel, context);
        try {
            fs = context.getFileSystemProvider().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("Unable to create the file system provider", e);
        }
        fs.init(channel, context);
    }

    @Override
    protected void onClose() {
        fs.closeFilesystem();
    }

    @Override
    public void processMessage(byte[] message) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message, 4, message.length - 4));
        int type = in.readUnsignedByte();
        if (type == INIT) {
            reply(VERSION, 3);
            return;
        }
        int id = in.readInt();
        try {
            switch (type) {
            case OPEN: {
                String path = string(in);
                long flags = in.readInt() & 0xFFFFFFFFL;
                handle(id, fs.openFile(path, new UnsignedInteger32(flags), SftpFileAttributes.read(in)));
                break;
            }
            case CLOSE:
                fs.closeFile(bytes(in));
                status(id, OK, "OK");
                break;
            case READ: {
                byte[] h = bytes(in);
                long offset = in.readLong();
                // A READ returns at most 65536 bytes whatever length the client asks for, and a
                // negative count from the provider is answered as end of file.
                byte[] buf = new byte[Math.min(in.readInt(), MAX_READ)];
                int n = fs.readFile(h, new UnsignedInteger64(offset), buf, 0, buf.length);
                if (n < 0) {
                    status(id, EOF, "End of file");
                } else {
                    reply(DATA, id, java.util.Arrays.copyOf(buf, n));
                }
                break;
            }
            case WRITE: {
                byte[] h = bytes(in);
                long offset = in.readLong();
                byte[] data = bytes(in);
                fs.writeFile(h, new UnsignedInteger64(offset), data, 0, data.length);
                status(id, OK, "OK");
                break;
            }
            case LSTAT:
            case STAT:
                reply(ATTRS, id, fs.getFileAttributes(string(in)));
                break;
            case FSTAT:
                reply(ATTRS, id, fs.getFileAttributes(bytes(in)));
                break;
            case SETSTAT: {
                String path = string(in);
                fs.setFileAttributes(path, SftpFileAttributes.read(in));
                status(id, OK, "OK");
                break;
            }
            case FSETSTAT: {
                byte[] h = bytes(in);
                fs.setFileAttributes(h, SftpFileAttributes.read(in));
                status(id, OK, "OK");
                break;
            }
            case OPENDIR:
                handle(id, fs.openDirectory(string(in)));
                break;
            case READDIR: {
                SftpFile[] files = fs.readDirectory(bytes(in));
                if (files == null || files.length == 0) {
                    status(id, EOF, "End of directory");
                } else {
                    name(id, files);
                }
                break;
            }
            case REMOVE:
                fs.removeFile(string(in));
                status(id, OK, "OK");
                break;
            case MKDIR:
                status(id, fs.makeDirectory(string(in)) ? OK : FAILURE, "mkdir");
                break;
            case RMDIR:
                fs.removeDirectory(string(in));
                status(id, OK, "OK");
                break;
            case REALPATH: {
                String path = fs.getRealPath(string(in));
                name(id, new SftpFile[] {new SftpFile(path, new SftpFileAttributes())});
                break;
            }
            case RENAME: {
                String from = string(in);
                fs.renameFile(from, string(in));
                status(id, OK, "OK");
                break;
            }
            case READLINK:
                name(id, new SftpFile[] {fs.readSymbolicLink(string(in))});
                break;
            case SYMLINK: {
                String link = string(in);
                fs.createSymbolicLink(link, string(in));
                status(id, OK, "OK");
                break;
            }
            default:
                status(id, OP_UNSUPPORTED, "Unsupported request " + type);
            }
        } catch (FileNotFoundException e) {
            status(id, NO_SUCH_FILE, String.valueOf(e.getMessage()));
        } catch (PermissionDeniedException e) {
            status(id, PERMISSION_DENIED, e.getMessage());
        } catch (UnsupportedFileOperationException e) {
            status(id, OP_UNSUPPORTED, e.getMessage());
        } catch (EOFException e) {
            status(id, EOF, "End of file");
        } catch (InvalidHandleException | IOException e) {
            status(id, FAILURE, String.valueOf(e.getMessage()));
        }
    }

    private static String string(DataInputStream in) throws IOException {
        return new String(bytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available()) {
            throw new EOFException("Truncated SFTP message");
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private void status(int id, int code, String message) throws IOException {
        reply(STATUS, id, code, message, "");
    }

    private void handle(int id, byte[] handle) throws IOException {
        reply(HANDLE, id, handle);
    }

    private void name(int id, SftpFile[] files) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(NAME);
        d.writeInt(id);
        d.writeInt(files.length);
        for (SftpFile f : files) {
            writeString(d, f.getFilename().getBytes(StandardCharsets.UTF_8));
            writeString(d, longname(f).getBytes(StandardCharsets.UTF_8));
            f.getAttributes().write(d);
        }
        send(b.toByteArray());
    }

    private static String longname(SftpFile f) {
        SftpFileAttributes a = f.getAttributes();
        long mode = a.getPermissions() == null ? 0 : a.getPermissions().longValue();
        StringBuilder sb = new StringBuilder(a.isDirectory() ? "d" : "-");
        String rwx = "rwxrwxrwx";
        for (int i = 0; i < 9; i++) {
            sb.append((mode & (0400 >> i)) != 0 ? rwx.charAt(i) : '-');
        }
        return sb + " 1 0 0 " + (a.getSize() == null ? 0 : a.getSize().longValue()) + " " + f.getFilename();
    }

    private void reply(int type, Object... fields) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(type);
        for (Object f : fields) {
            if (f instanceof Integer) {
                d.writeInt((Integer) f);
            } else if (f instanceof String) {
                writeString(d, ((String) f).getBytes(StandardCharsets.UTF_8));
            } else if (f instanceof byte[]) {
                writeString(d, (byte[]) f);
            } else {
                ((SftpFileAttributes) f).write(d);
            }
        }
        send(b.toByteArray());
    }

    private static void writeString(DataOutputStream d, byte[] b) throws IOException {
        d.writeInt(b.length);
        d.write(b);
    }

    private void send(byte[] payload) {
        byte[] packet = new byte[payload.length + 4];
        packet[0] = (byte) (payload.length >>> 24);
        packet[1] = (byte) (payload.length >>> 16);
        packet[2] = (byte) (payload.length >>> 8);
        packet[3] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        channel.sendChannelData(packet, 0, packet.length);
    }
}
