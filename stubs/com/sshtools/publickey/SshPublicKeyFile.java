// SSH replacement (no registry serves the original library): a public key file in OpenSSH or SECSH (RFC 4716) format.
package com.sshtools.publickey;

import com.maverick.ssh.components.SshPublicKey;

import java.io.IOException;

public interface SshPublicKeyFile {

    byte[] getFormattedKey() throws IOException;

    SshPublicKey toPublicKey() throws IOException;
}
