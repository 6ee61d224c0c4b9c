// Replacement for the unserved IAIK-JCE secret key class: a raw secret key, handed on to the JCE's SecretKeySpec.
package iaik.security.cipher;

import javax.crypto.spec.SecretKeySpec;

public class SecretKey extends SecretKeySpec {

    private static final long serialVersionUID = 1L;

    public SecretKey(byte[] key, String algorithm) {
        super(key, algorithm);
    }
}
