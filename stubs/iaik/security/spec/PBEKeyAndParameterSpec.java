// Replacement for the unserved IAIK-JCE PBKDF2 key-generator parameters: password, salt, iteration count and the
// length of the key to derive, built on the JCE's PBEParameterSpec.
package iaik.security.spec;

import javax.crypto.spec.PBEParameterSpec;

public class PBEKeyAndParameterSpec extends PBEParameterSpec {

    private final byte[] password;
    private final int derivedKeyLength;

    public PBEKeyAndParameterSpec(byte[] password, byte[] salt, int iterationCount, int derivedKeyLength) {
        super(salt, iterationCount);
        this.password = password.clone();
        this.derivedKeyLength = derivedKeyLength;
    }

    public byte[] getPassword() {
        return password.clone();
    }

    public int getDerivedKeyLength() {
        return derivedKeyLength;
    }
}
