// SSH replacement (no registry serves the original library): a private key file that the passphrase does not open.
package com.sshtools.publickey;

public class InvalidPassphraseException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidPassphraseException(String message) {
        super(message);
    }
}
