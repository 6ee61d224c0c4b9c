// SSH replacement (no registry serves the original library): a private key file, opened with its passphrase.
package com.sshtools.publickey;

import com.maverick.ssh.components.SshKeyPair;

import java.io.IOException;

public interface SshPrivateKeyFile {

    byte[] getFormattedKey() throws IOException;

    SshKeyPair toKeyPair(String passphrase) throws IOException, InvalidPassphraseException;
}
