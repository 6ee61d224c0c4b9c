// SSH replacement (no registry serves the original library): a file name with its attributes, as a file system provider lists it.
package com.maverick.sshd;

public class SftpFile {

    private final String filename;
    private final SftpFileAttributes attributes;

    public SftpFile(String filename, SftpFileAttributes attributes) {
        this.filename = filename;
        this.attributes = attributes;
    }

    public String getFilename() {
        return filename;
    }

    public SftpFileAttributes getAttributes() {
        return attributes;
    }
}
