// EBICS replacement (no registry serves the original client library): the order data digest for a signature version: SHA-256 for A005/A006; for A004, RIPEMD-160
// of the data without CR, LF and Ctrl-Z (Bouncy Castle).
package de.businesslogics.ebics.security;

import de.businesslogics.ebics.schema.types.SignatureVersion;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SignatureHandler {

    private final SignatureVersion version;

    private SignatureHandler(SignatureVersion version) {
        this.version = version;
    }

    public static SignatureHandler getInstance(SignatureVersion version) {
        return new SignatureHandler(version);
    }

    public byte[] getDigest(InputStream data) throws IOException, GeneralSecurityException {
        boolean a004 = SignatureVersion.A004.equals(version);
        MessageDigest md = a004 ? MessageDigest.getInstance("RIPEMD160", new BouncyCastleProvider())
            : MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[8192];
        for (int n; (n = data.read(buf)) > 0; ) {
            for (int i = 0; i < n; i++) {
                if (!a004 || buf[i] != '\r' && buf[i] != '\n' && buf[i] != 0x1a) {
                    md.update(buf[i]);
                }
            }
        }
        return md.digest();
    }
}
