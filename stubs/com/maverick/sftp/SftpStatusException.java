// SSH replacement (no registry serves the original library): an SFTP status other than OK, with its SFTP status code.
package com.maverick.sftp;

public class SftpStatusException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int SSH_FX_OK = 0, SSH_FX_EOF = 1, SSH_FX_NO_SUCH_FILE = 2, SSH_FX_PERMISSION_DENIED = 3,
        SSH_FX_FAILURE = 4, SSH_FX_BAD_MESSAGE = 5, SSH_FX_OP_UNSUPPORTED = 8;

    private final int status;

    public SftpStatusException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
