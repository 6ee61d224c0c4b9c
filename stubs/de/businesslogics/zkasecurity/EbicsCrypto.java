// EBICS replacement (no registry serves the original client library): the RSA operations behind the EBICS key classes, on the JCE: public key hashes, PKCS#1 v1.5
// and PSS signatures over a SHA-256 digest, RSA decryption.
package de.businesslogics.zkasecurity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

final class EbicsCrypto {

    private static final byte[] SHA256_DIGEST_INFO = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
        0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

    private EbicsCrypto() {
    }

    /** SHA-256 of "exponent modulus" in lower-case hex without leading zeros. */
    static byte[] hash(RSAPublicKey key) throws GeneralSecurityException {
        String s = key.getPublicExponent().toString(16) + " " + key.getModulus().toString(16);
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII));
    }

    /** RSASSA-PKCS1-v1_5 over a SHA-256 digest. */
    static byte[] signPkcs1(PrivateKey key, byte[] digest) throws GeneralSecurityException {
        byte[] info = Arrays.copyOf(SHA256_DIGEST_INFO, SHA256_DIGEST_INFO.length + digest.length);
        System.arraycopy(digest, 0, info, SHA256_DIGEST_INFO.length, digest.length);
        Signature s = Signature.getInstance("NONEwithRSA");
        s.initSign(key);
        s.update(info);
        return s.sign();
    }

    /** RSASSA-PSS (SHA-256, MGF1 with SHA-256, 32-byte salt) over a SHA-256 digest. */
    static byte[] signPss(RSAPrivateKey key, byte[] digest, SecureRandom random) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        int modBits = key.getModulus().bitLength();
        int emLen = (modBits - 1 + 7) / 8;
        byte[] salt = new byte[32];
        (random != null ? random : new SecureRandom()).nextBytes(salt);
        byte[] m = new byte[8 + digest.length + salt.length];
        System.arraycopy(digest, 0, m, 8, digest.length);
        System.arraycopy(salt, 0, m, 8 + digest.length, salt.length);
        byte[] h = sha.digest(m);
        byte[] db = new byte[emLen - h.length - 1];
        db[db.length - salt.length - 1] = 1;
        System.arraycopy(salt, 0, db, db.length - salt.length, salt.length);
        byte[] mask = mgf1(h, db.length);
        for (int i = 0; i < db.length; i++) {
            db[i] ^= mask[i];
        }
        db[0] &= (byte) (0xFF >>> (8 * emLen - (modBits - 1)));
        byte[] em = new byte[emLen];
        System.arraycopy(db, 0, em, 0, db.length);
        System.arraycopy(h, 0, em, db.length, h.length);
        em[emLen - 1] = (byte) 0xbc;
        byte[] sig = new BigInteger(1, em).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
        int k = (modBits + 7) / 8;
        byte[] out = new byte[k];
        System.arraycopy(sig, Math.max(0, sig.length - k), out, Math.max(0, k - sig.length), Math.min(k, sig.length));
        return out;
    }

    private static byte[] mgf1(byte[] seed, int length) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] out = new byte[length];
        for (int counter = 0, pos = 0; pos < length; counter++) {
            sha.update(seed);
            sha.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
            byte[] d = sha.digest();
            int n = Math.min(d.length, length - pos);
            System.arraycopy(d, 0, out, pos, n);
            pos += n;
        }
        return out;
    }

    static byte[] decrypt(RSAPrivateKey key, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        return c.doFinal(data);
    }

    static byte[] authenticate(RSAPrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }
}
