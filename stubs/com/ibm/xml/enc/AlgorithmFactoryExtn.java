// XML Encryption replacement (no registry serves the original library): the XML Encryption algorithms on the JCE: block ciphers (tripledes, aes128/192/256-cbc with
// the IV in front and XML Encryption padding), key transport (rsa-1_5, rsa-oaep-mgf1p) and key wrap (kw-aes*).
package com.ibm.xml.enc;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AlgorithmFactoryExtn {

    private static final String NS = "http://www.w3.org/2001/04/xmlenc#";
    private final SecureRandom random = new SecureRandom();

    /** Key algorithm, key length and block size of a block cipher URI. */
    private static Object[] block(String uri) throws GeneralSecurityException {
        if ((NS + "tripledes-cbc").equals(uri)) return new Object[] {"DESede", 24, 8};
        if ((NS + "aes128-cbc").equals(uri)) return new Object[] {"AES", 16, 16};
        if ((NS + "aes192-cbc").equals(uri)) return new Object[] {"AES", 24, 16};
        if ((NS + "aes256-cbc").equals(uri)) return new Object[] {"AES", 32, 16};
        throw new GeneralSecurityException("Unsupported block encryption algorithm " + uri);
    }

    /** A new random key for the block cipher. */
    public Key generateKey(String uri) throws GeneralSecurityException {
        Object[] b = block(uri);
        byte[] k = new byte[(Integer) b[1]];
        random.nextBytes(k);
        return new SecretKeySpec(k, (String) b[0]);
    }

    public byte[] encrypt(String uri, Key key, byte[] plain) throws GeneralSecurityException {
        Object[] b = block(uri);
        int bs = (Integer) b[2];
        int pad = bs - plain.length % bs;
        byte[] padded = Arrays.copyOf(plain, plain.length + pad);
        padded[padded.length - 1] = (byte) pad;
        byte[] iv = new byte[bs];
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance(b[0] + "/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), (String) b[0]), new IvParameterSpec(iv));
        byte[] ct = c.doFinal(padded);
        byte[] out = Arrays.copyOf(iv, bs + ct.length);
        System.arraycopy(ct, 0, out, bs, ct.length);
        return out;
    }

    public byte[] decrypt(String uri, Key key, byte[] data) throws GeneralSecurityException {
        Object[] b = block(uri);
        int bs = (Integer) b[2];
        if (data.length < 2 * bs || data.length % bs != 0) {
            throw new GeneralSecurityException("Cipher text has a wrong length");
        }
        Cipher c = Cipher.getInstance(b[0] + "/CBC/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncoded(), (String) b[0]), new IvParameterSpec(data, 0, bs));
        byte[] plain = c.doFinal(data, bs, data.length - bs);
        int pad = plain[plain.length - 1] & 0xFF;
        if (pad < 1 || pad > bs) {
            throw new GeneralSecurityException("Wrong key or corrupt cipher text (bad padding)");
        }
        return Arrays.copyOf(plain, plain.length - pad);
    }

    private static String transport(String uri) throws GeneralSecurityException {
        if ((NS + "rsa-1_5").equals(uri)) return "RSA/ECB/PKCS1Padding";
        if ((NS + "rsa-oaep-mgf1p").equals(uri)) return "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
        if (uri != null && uri.startsWith(NS + "kw-aes")) return "AESWrap";
        throw new GeneralSecurityException("Unsupported key transport algorithm " + uri);
    }

    /** Encrypts the content key with the key encryption key. */
    public byte[] wrap(String uri, Key kek, Key contentKey) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(transport(uri));
        c.init(Cipher.WRAP_MODE, kek);
        return c.wrap(contentKey);
    }

    /** Decrypts a content key for the block cipher dataUri. */
    public Key unwrap(String uri, Key kek, byte[] wrapped, String dataUri) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(transport(uri));
        c.init(Cipher.UNWRAP_MODE, kek);
        return c.unwrap(wrapped, (String) block(dataUri)[0], Cipher.SECRET_KEY);
    }
}
