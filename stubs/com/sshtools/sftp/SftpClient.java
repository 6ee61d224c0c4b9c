// SSH replacement (no registry serves the original library): an SFTP version 3 client. It speaks the SFTP protocol over the streams of an
// "sftp" subsystem session of the SSH client (an Apache MINA SSHD channel, or a relayed socket).
package com.sshtools.sftp;

import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpStatusException;
import com.maverick.sftp.TransferCancelledException;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Session;
import com.maverick.sshd.SftpFileAttributes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SftpClient {

    static final int INIT = 1, VERSION = 2, OPEN = 3, CLOSE = 4, READ = 5, WRITE = 6, OPENDIR = 11, READDIR = 12,
        REMOVE = 13, MKDIR = 14, REALPATH = 16, STAT = 17, RENAME = 18, STATUS = 101, HANDLE = 102, DATA = 103,
        NAME = 104, ATTRS = 105;
    static final int READ_FLAG = 1, WRITE_FLAG = 2, CREAT = 8, TRUNC = 0x10;

    private final Ssh2Session session;
    private final DataInputStream in;
    private final OutputStream out;
    private int requestId;
    private int blockSize = 32768;
    private String cwd;
    private final String home;

    public SftpClient(SshClient client) throws SftpStatusException, SshException, ChannelOpenException {
        if (!(client instanceof Ssh2Client)) {
            throw new SshException("SFTP needs an SSH2 client", SshException.INTERNAL_ERROR);
        }
        session = ((Ssh2Client) client).openSessionChannel(131072, 32768, null);
        if (!session.startSubsystem("sftp")) {
            throw new SshException("The server refused the sftp subsystem", SshException.CHANNEL_FAILURE);
        }
        in = new DataInputStream(session.getInputStream());
        out = session.getOutputStream();
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(INIT);
            d.writeInt(3);
            send(b.toByteArray());
            DataInputStream r = receive();
            if (r.readUnsignedByte() != VERSION) {
                throw new SshException("Unexpected server response to SFTP init", SshException.CHANNEL_FAILURE);
            }
        } catch (IOException e) {
            throw new SshException("SFTP initialisation failed: " + e.getMessage(), e);
        }
        home = realPath(".");
        cwd = home;
    }

    public void setBlockSize(int blockSize) {
        if (blockSize > 0) {
            this.blockSize = Math.min(blockSize, 65536);
        }
    }

    public String getDefaultDirectory() throws SftpStatusException, SshException {
        return home;
    }

    public String pwd() {
        return cwd;
    }

    public void cd(String dir) throws SftpStatusException, SshException {
        String path = realPath(resolve(dir));
        if (!stat(path).isDirectory()) {
            throw new SftpStatusException(SftpStatusException.SSH_FX_FAILURE, path + " is not a directory");
        }
        cwd = path;
    }

    public void cdup() throws SftpStatusException, SshException {
        cd("..");
    }

    public SftpFile[] ls() throws SftpStatusException, SshException {
        byte[] handle = handle(request(OPENDIR, cwd));
        List<SftpFile> files = new ArrayList<SftpFile>();
        try {
            while (true) {
                DataInputStream r = call(request(READDIR, handle));
                int type = r.readUnsignedByte();
                r.readInt();
                if (type == STATUS) {
                    int code = r.readInt();
                    if (code == SftpStatusException.SSH_FX_EOF) {
                        break;
                    }
                    throw new SftpStatusException(code, readString(r));
                }
                if (type != NAME) {
                    throw new SshException("Unexpected server response to READDIR", SshException.CHANNEL_FAILURE);
                }
                for (int n = r.readInt(); n > 0; n--) {
                    String name = readString(r);
                    readString(r);
                    files.add(new SftpFile(name, resolve(name), SftpFileAttributes.read(r)));
                }
            }
        } catch (IOException e) {
            throw new SshException("SFTP listing failed: " + e.getMessage(), e);
        } finally {
            close(handle);
        }
        return files.toArray(new SftpFile[files.size()]);
    }

    public void mkdir(String dir) throws SftpStatusException, SshException {
        status(request(MKDIR, resolve(dir), new SftpFileAttributes()));
    }

    /**
     * In this stub rm sends only the file remove request and never the directory one, unlike the
     * library's rm, which also removes a directory.
     */
    public void rm(String path) throws SftpStatusException, SshException {
        status(request(REMOVE, resolve(path)));
    }

    public void rename(String oldPath, String newPath) throws SftpStatusException, SshException {
        status(request(RENAME, resolve(oldPath), resolve(newPath)));
    }

    public SftpFileAttributes stat(String path) throws SftpStatusException, SshException {
        DataInputStream r = call(request(STAT, resolve(path)));
        try {
            int type = r.readUnsignedByte();
            r.readInt();
            if (type == STATUS) {
                throw new SftpStatusException(r.readInt(), readString(r));
            }
            if (type != ATTRS) {
                throw new SshException("Unexpected server response to STAT", SshException.CHANNEL_FAILURE);
            }
            return SftpFileAttributes.read(r);
        } catch (IOException e) {
            throw new SshException("SFTP stat failed: " + e.getMessage(), e);
        }
    }

    /** Uploads the stream to the remote path, replacing any file there. */
    public void put(InputStream source, String remotePath)
            throws SftpStatusException, SshException, TransferCancelledException {
        byte[] handle = handle(request(OPEN, resolve(remotePath), WRITE_FLAG | CREAT | TRUNC, new SftpFileAttributes()));
        try {
            byte[] buf = new byte[blockSize];
            long offset = 0;
            for (int n; (n = source.read(buf)) > 0; offset += n) {
                status(request(WRITE, handle, offset, java.util.Arrays.copyOf(buf, n)));
            }
        } catch (IOException e) {
            throw new TransferCancelledException("Upload of " + remotePath + " stopped: " + e.getMessage());
        } finally {
            close(handle);
        }
    }

    /** Downloads the remote file into the stream. */
    public void get(String remotePath, OutputStream target)
            throws SftpStatusException, SshException, TransferCancelledException {
        byte[] handle = handle(request(OPEN, resolve(remotePath), READ_FLAG, new SftpFileAttributes()));
        try {
            for (long offset = 0; ; ) {
                DataInputStream r = call(request(READ, handle, offset, blockSize));
                int type = r.readUnsignedByte();
                r.readInt();
                if (type == STATUS) {
                    int code = r.readInt();
                    if (code == SftpStatusException.SSH_FX_EOF) {
                        break;
                    }
                    throw new SftpStatusException(code, readString(r));
                }
                byte[] data = new byte[r.readInt()];
                r.readFully(data);
                target.write(data);
                offset += data.length;
            }
        } catch (IOException e) {
            throw new TransferCancelledException("Download of " + remotePath + " stopped: " + e.getMessage());
        } finally {
            close(handle);
        }
    }

    public void quit() throws SshException {
        session.close();
    }

    private String resolve(String path) {
        if (path.startsWith("/") || cwd == null) {
            return path;
        }
        return cwd.endsWith("/") ? cwd + path : cwd + "/" + path;
    }

    private String realPath(String path) throws SftpStatusException, SshException {
        DataInputStream r = call(request(REALPATH, path));
        try {
            int type = r.readUnsignedByte();
            r.readInt();
            if (type == STATUS) {
                throw new SftpStatusException(r.readInt(), readString(r));
            }
            if (type != NAME || r.readInt() < 1) {
                throw new SshException("Unexpected server response to REALPATH", SshException.CHANNEL_FAILURE);
            }
            return readString(r);
        } catch (IOException e) {
            throw new SshException("SFTP realpath failed: " + e.getMessage(), e);
        }
    }

    private void close(byte[] handle) throws SftpStatusException, SshException {
        status(request(CLOSE, handle));
    }

    private byte[] handle(byte[] request) throws SftpStatusException, SshException {
        DataInputStream r = call(request);
        try {
            int type = r.readUnsignedByte();
            r.readInt();
            if (type == STATUS) {
                throw new SftpStatusException(r.readInt(), readString(r));
            }
            if (type != HANDLE) {
                throw new SshException("Unexpected server response, handle expected", SshException.CHANNEL_FAILURE);
            }
            byte[] h = new byte[r.readInt()];
            r.readFully(h);
            return h;
        } catch (IOException e) {
            throw new SshException("SFTP request failed: " + e.getMessage(), e);
        }
    }

    private void status(byte[] request) throws SftpStatusException, SshException {
        DataInputStream r = call(request);
        try {
            int type = r.readUnsignedByte();
            r.readInt();
            if (type != STATUS) {
                throw new SshException("Unexpected server response, status expected", SshException.CHANNEL_FAILURE);
            }
            int code = r.readInt();
            if (code != SftpStatusException.SSH_FX_OK) {
                throw new SftpStatusException(code, readString(r));
            }
        } catch (IOException e) {
            throw new SshException("SFTP request failed: " + e.getMessage(), e);
        }
    }

    /** Encodes a request: the type, a new id, then strings, byte arrays (as strings), ints, longs and attributes. */
    private byte[] request(int type, Object... fields) throws SshException {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(type);
            d.writeInt(++requestId);
            for (Object f : fields) {
                if (f instanceof String) {
                    f = ((String) f).getBytes(StandardCharsets.UTF_8);
                }
                if (f instanceof byte[]) {
                    d.writeInt(((byte[]) f).length);
                    d.write((byte[]) f);
                } else if (f instanceof Integer) {
                    d.writeInt((Integer) f);
                } else if (f instanceof Long) {
                    d.writeLong((Long) f);
                } else {
                    ((SftpFileAttributes) f).write(d);
                }
            }
            return b.toByteArray();
        } catch (IOException e) {
            throw new SshException(e);
        }
    }

    private synchronized DataInputStream call(byte[] request) throws SshException {
        try {
            send(request);
            return receive();
        } catch (IOException e) {
            throw new SshException("SFTP connection failed: " + e.getMessage(), e);
        }
    }

    private void send(byte[] packet) throws IOException {
        byte[] frame = new byte[4 + packet.length];
        frame[0] = (byte) (packet.length >>> 24);
        frame[1] = (byte) (packet.length >>> 16);
        frame[2] = (byte) (packet.length >>> 8);
        frame[3] = (byte) packet.length;
        System.arraycopy(packet, 0, frame, 4, packet.length);
        out.write(frame);
        out.flush();
    }

    private DataInputStream receive() throws IOException {
        int length = in.readInt();
        if (length < 1 || length > 1 << 24) {
            throw new IOException("Invalid SFTP packet length " + length);
        }
        byte[] packet = new byte[length];
        in.readFully(packet);
        return new DataInputStream(new ByteArrayInputStream(packet));
    }

    static String readString(DataInputStream r) throws IOException {
        byte[] b = new byte[r.readInt()];
        r.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
