// SSH replacement (no registry serves the original library): reads private key files (OpenSSH, PEM PKCS#1/PKCS#8, as Apache MINA SSHD reads them) and
// writes them in the OpenSSH format, encrypted when a passphrase is given.
package com.sshtools.publickey;

import com.maverick.ssh.components.SshKeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Iterator;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.util.security.SecurityUtils;

public class SshPrivateKeyFileFactory {

    public static final int OPENSSH_FORMAT = 0;

    public static SshPrivateKeyFile parse(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return parse(b.toByteArray());
    }

    public static SshPrivateKeyFile parse(final byte[] data) throws IOException {
        if (data == null || !new String(data, "US-ASCII").contains("-----BEGIN ")) {
            throw new IOException("Not a private key file");
        }
        return new SshPrivateKeyFile() {
            public byte[] getFormattedKey() {
                return data.clone();
            }

            public SshKeyPair toKeyPair(String passphrase) throws IOException, InvalidPassphraseException {
                try {
                    Iterable<KeyPair> pairs = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("private key"),
                        new ByteArrayInputStream(data), passphrase == null || passphrase.isEmpty() ? null
                            : FilePasswordProvider.of(passphrase));
                    Iterator<KeyPair> it = pairs == null ? null : pairs.iterator();
                    if (it == null || !it.hasNext()) {
                        throw new IOException("No key pair in the private key file");
                    }
                    return SshKeyPair.getKeyPair(it.next());
                } catch (GeneralSecurityException e) {
                    throw new InvalidPassphraseException("The passphrase does not open the private key: " + e.getMessage());
                } catch (IOException e) {
                    if (e instanceof java.io.StreamCorruptedException || new String(data, "US-ASCII").contains("ENCRYPTED")
                            || String.valueOf(e.getMessage()).toLowerCase().contains("password")) {
                        throw new InvalidPassphraseException("The passphrase does not open the private key: " + e.getMessage());
                    }
                    throw e;
                }
            }
        };
    }

    /**
     * The format argument is ignored in this stub, so the key is always written in the OpenSSH
     * format, whereas the library writes the format it is given.
     */
    public static SshPrivateKeyFile create(SshKeyPair pair, String passphrase, String comment, int format) throws IOException {
        OpenSSHKeyEncryptionContext encryption = null;
        if (passphrase != null && !passphrase.isEmpty()) {
            encryption = new OpenSSHKeyEncryptionContext();
            encryption.setPassword(passphrase);
            encryption.setCipherName("AES");
            encryption.setCipherMode("CTR");
            encryption.setCipherType("256");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair.toKeyPair(), comment, encryption, out);
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to write the private key: " + e.getMessage(), e);
        }
        return parse(out.toByteArray());
    }
}
