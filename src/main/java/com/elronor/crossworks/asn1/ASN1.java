package com.elronor.crossworks.asn1;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds an ASN1Object together with its encoding. An instance made from an encoding keeps those
 * octets, so {@link #getBytes()} returns exactly what was read (what signatures are computed
 * over); one made from an object encodes it on first use.
 */
public class ASN1 {

  private ASN1Object _object;
  private byte[] _encoding;

  public ASN1(ASN1Object object) throws CodingException {
    if (object == null) {
      throw new CodingException("No ASN.1 object");
    }
    _object = object;
  }

  public ASN1(byte[] encoding) throws CodingException {
    _encoding = (byte[]) encoding.clone();
    _object = DerCoder.decode(_encoding);
  }

  public ASN1(InputStream in) throws IOException, CodingException {
    this(readAll(in));
  }

  /**
   * Reads the encoding from the named file.
   */
  public ASN1(String fileName) throws IOException, CodingException {
    this(readFile(fileName));
  }

  private static byte[] readFile(String fileName) throws IOException {
    FileInputStream in = new FileInputStream(fileName);
    try {
      return readAll(in);
    } finally {
      in.close();
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    return out.toByteArray();
  }

  public ASN1Object toASN1Object() {
    return _object;
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    return _object.getComponentAt(index);
  }

  public int countComponents() throws CodingException {
    return _object.countComponents();
  }

  /**
   * @return the encoding; the array is shared, not copied.
   */
  public byte[] getBytes() {
    if (_encoding == null) {
      _encoding = DerCoder.encode(_object);
    }
    return _encoding;
  }

  /**
   * @return the MD5 digest of the encoding.
   */
  public byte[] fingerprint() {
    try {
      return MessageDigest.getInstance("MD5").digest(getBytes());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("MD5 is not available", e);
    }
  }

  /**
   * Writes the encoding to the named file.
   */
  public void saveToFile(String fileName) throws IOException {
    java.io.FileOutputStream out = new java.io.FileOutputStream(fileName);
    try {
      out.write(getBytes());
    } finally {
      out.close();
    }
  }

  public String toString() {
    return String.valueOf(_object);
  }
}
