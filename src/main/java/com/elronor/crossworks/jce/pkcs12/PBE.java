package com.elronor.crossworks.jce.pkcs12;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import java.security.NoSuchAlgorithmException;

/**
 * PKCS #12 password based key derivation (RFC 7292, appendix B), done by BouncyCastle's
 * generator.
 */
public final class PBE {

  private PBE() {
  }

  /**
   * Derives a MAC key (diversifier 3).
   *
   * @param password the password as PKCS #12 encodes it (BMPString with two zero octets)
   * @param digestAlgorithm the digest, e.g. SHA1 or MD5
   * @param keyLength the key length in bits
   */
  public static byte[] generateMacKey(byte[] password, String digestAlgorithm, byte[] salt,
      int iterationCount, int keyLength) throws NoSuchAlgorithmException {
    PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(digest(digestAlgorithm));
    generator.init(password, salt, iterationCount);
    return ((KeyParameter) generator.generateDerivedMacParameters(keyLength)).getKey();
  }

  private static Digest digest(String algorithm) throws NoSuchAlgorithmException {
    String name = algorithm.replace("-", "").toUpperCase();
    if (name.equals("SHA1") || name.equals("SHA")) return new SHA1Digest();
    if (name.equals("MD5")) return new MD5Digest();
    if (name.equals("SHA256")) return new SHA256Digest();
    throw new NoSuchAlgorithmException("Unsupported PKCS#12 digest " + algorithm);
  }
}
