/*
 * Holds an unencrypted private key as a PKCS #12 KeyBag, in one of two forms. A bag built from a
 * key keeps the PrivateKey. A decoded bag keeps the PrivateKeyInfo and turns it into a key only
 * when getPrivateKey first asks for one, then caches the result.
 */
package com.elronor.crossworks.pkcs.pkcs12;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.pkcs.pkcs8.PrivateKeyInfo;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

/**
 * <code>KeyBag ::= PrivateKeyInfo</code> (PKCS #12): an unencrypted private key.
 */
public class KeyBag implements SafeBagContent {

  private PrivateKey privateKey;
  /**
   * Set only by decode. Its presence makes toASN1Object write the decoded structure back instead
   * of re-encoding the key.
   */
  private PrivateKeyInfo privateKeyInfo;

  public KeyBag() {
  }

  public KeyBag(PrivateKey privateKey) {
    this.privateKey = privateKey;
  }

  public void decode(ASN1Object obj) throws CodingException {
    privateKeyInfo = new PrivateKeyInfo(obj);
    // Clears any earlier key, so getPrivateKey derives a fresh key from the newly decoded info.
    privateKey = null;
  }

  /**
   * @return the private key, as the key factory of its algorithm makes it.
   */
  public PrivateKey getPrivateKey() throws GeneralSecurityException {
    if (privateKey == null && privateKeyInfo != null) {
      // Converts at most once: the key is cached, and later calls return it directly.
      privateKey = privateKeyInfo.getPrivateKeyWithoutAttributes();
    }
    return privateKey;
  }

  public ASN1Object toASN1Object() throws CodingException {
    if (privateKeyInfo != null) {
      return privateKeyInfo.toASN1Object();
    }
    // A locally built bag re-parses the key's own encoding, which for a JCA private key is
    // normally PKCS #8 PrivateKeyInfo.
    return DerCoder.decode(privateKey.getEncoded());
  }

  public String toString() {
    return "KeyBag: " + (privateKey != null ? privateKey.getAlgorithm() : String.valueOf(privateKeyInfo));
  }
}
