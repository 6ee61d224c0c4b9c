// SSH replacement (no registry serves the original library): a remote file as the SFTP client lists it.
package com.maverick.sftp;

import com.maverick.sshd.SftpFileAttributes;

public class SftpFile {

    private final String filename;
    private final String absolutePath;
    private final SftpFileAttributes attributes;

    public SftpFile(String filename, String absolutePath, SftpFileAttributes attributes) {
        this.filename = filename;
        this.absolutePath = absolutePath;
        this.attributes = attributes;
    }

    public String getFilename() { return filename; }
    public String getAbsolutePath() { return absolutePath; }
    public SftpFileAttributes getAttributes() { return attributes; }
    public boolean isDirectory() throws SftpStatusException, com.maverick.ssh.SshException { return attributes.isDirectory(); }
}
