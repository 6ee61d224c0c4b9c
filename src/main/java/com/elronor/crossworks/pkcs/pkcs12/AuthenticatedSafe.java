package com.elronor.crossworks.pkcs.pkcs12;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.cms.ContentInfo;
import com.elronor.crossworks.cms.Data;
import com.elronor.crossworks.cms.EncryptedData;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

/**
 * One ContentInfo of a PKCS #12 AuthenticatedSafe: a SafeContents (SEQUENCE OF SafeBag), either
 * plain (data) or password encrypted (encryptedData).
 */
public class AuthenticatedSafe implements ASN1Type {

  private ContentInfo contentInfo;
  private SafeBag[] safeBags;

  /**
   * A plain safe holding the given bags.
   */
  public AuthenticatedSafe(SafeBag[] safeBags) {
    this.safeBags = safeBags.clone();
  }

  public AuthenticatedSafe(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    contentInfo = new ContentInfo(DerCoder.encode(obj));
    safeBags = null;
    if (contentInfo.getContentType().equals(ObjectID.pkcs7_data)) {
      safeBags = parseSafeContents(((Data) contentInfo.getContent()).getData());
    }
  }

  private static SafeBag[] parseSafeContents(byte[] encoded) throws CodingException {
    ASN1Object safeContents = DerCoder.decode(encoded);
    SafeBag[] bags = new SafeBag[safeContents.countComponents()];
    for (int i = 0; i < bags.length; i++) {
      bags[i] = new SafeBag(safeContents.getComponentAt(i));
    }
    return bags;
  }

  /**
   * Decrypts an encrypted safe with the password key; a plain safe is left as it is.
   */
  public void decrypt(SecretKey pbeKey) throws GeneralSecurityException {
    if (safeBags != null) {
      return;
    }
    if (!contentInfo.getContentType().equals(ObjectID.pkcs7_encryptedData)) {
      throw new CodingException("Unsupported PKCS#12 safe content " + contentInfo.getContentType());
    }
    Data data = (Data) ((EncryptedData) contentInfo.getContent()).decrypt(pbeKey);
    safeBags = parseSafeContents(data.getData());
  }

  /**
   * Encrypts the safe with the password key and PBE algorithm.
   */
  public void encrypt(AlgorithmIdentifier algorithm, PBEParameterSpec pbeParams, SecretKey pbeKey)
    throws GeneralSecurityException {
    Data data = new Data(DerCoder.encode(new SEQUENCE(safeBags)));
    EncryptedData encryptedData = new EncryptedData(data, algorithm);
    encryptedData.initializeCipher(algorithm, pbeParams, pbeKey);
    contentInfo = new ContentInfo(encryptedData);
  }

  /**
   * @return the bags; null while the safe is encrypted.
   */
  public SafeBag[] getSafeBags() {
    return safeBags == null ? null : safeBags.clone();
  }

  /**
   * @return the first bag of the given type, or null.
   */
  public SafeBag getSafeBag(ObjectID bagType) {
    if (safeBags != null) {
      for (SafeBag bag : safeBags) {
        if (bagType.equals(bag.getBagType())) {
          return bag;
        }
      }
    }
    return null;
  }

  public ASN1Object toASN1Object() throws CodingException {
    if (contentInfo == null) {
      contentInfo = new ContentInfo(new Data(DerCoder.encode(new SEQUENCE(safeBags))));
    }
    return contentInfo.toASN1Object();
  }

  public String toString() {
    StringBuilder buf = new StringBuilder(" AuthenticatedSafe (");
    buf.append(contentInfo == null ? "data" : contentInfo.getContentType().getName()).append("):");
    if (safeBags == null) {
      buf.append(" encrypted");
    } else {
      for (SafeBag bag : safeBags) {
        buf.append("\n  ").append(bag);
      }
    }
    return buf.toString();
  }
}
