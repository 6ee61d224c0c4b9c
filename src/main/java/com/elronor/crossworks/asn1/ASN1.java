package com.elronor.crossworks.asn1;

import com.elronor.crossworks.util.PEMDecoder;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Holds an ASN1Object together with its encoding. An instance made from an encoding keeps those
 * octets, so {@link #getBytes()} returns exactly what was read (what signatures are computed
 * over); one made from an object encodes it on first use. An encoding may also be given as base64
 * text, PEM-armoured or not: the DER octets it holds are kept then.
 */
public class ASN1 {

  private static final Pattern BASE64_TEXT = Pattern.compile("[A-Za-z0-9+/=\\s]+");

  private ASN1Object _object;
  private byte[] _encoding;

  public ASN1(ASN1Object object) throws CodingException {
    if (object == null) {
      throw new CodingException("No ASN.1 object");
    }
    _object = object;
  }

  public ASN1(byte[] encoding) throws CodingException {
    byte[] der = decodeText(encoding);
    if (der != null) {
      try {
        _object = DerCoder.decode(der);
        _encoding = der;
        return;
      } catch (CodingException e) {
        // not the text of an encoding after all: read as DER
      }
    }
    _encoding = encoding.clone();
    _object = DerCoder.decode(_encoding);
  }

  /**
   * @return the octets that PEM-armoured or base64 text holds, or null where the input is no
   *         such text or is itself one whole encoding
   */
  private static byte[] decodeText(byte[] input) {
    if (!mayBeText(input)) {
      return null;
    }
    String text = new String(input, StandardCharsets.ISO_8859_1).trim();
    try {
      if (text.startsWith("-----BEGIN")) {
        return new PEMDecoder().decodeBuffer(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
      }
      if (BASE64_TEXT.matcher(text).matches() && !isWholeEncoding(input)) {
        return Base64.getMimeDecoder().decode(text);
      }
    } catch (IOException | IllegalArgumentException e) {
      // not such text
    }
    return null;
  }

  /**
   * False at the first octet that is neither space, base64 nor the '-' of PEM armour (DER shows one
   * within its first few octets), so binary input is not copied into a string.
   */
  private static boolean mayBeText(byte[] input) {
    for (byte b : input) {
      int c = b & 0xff;
      if (c == '-') {
        return true;
      }
      if (c > ' ' && !(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
          || c == '+' || c == '/' || c == '=')) {
        return false;
      }
    }
    return true;
  }

  private static boolean isWholeEncoding(byte[] input) {
    int[] consumed = new int[1];
    try {
      DerCoder.decodeInternal(new DerDecodeInputStream(new ByteArrayInputStream(input)), consumed);
    } catch (CodingException | IOException | RuntimeException e) {
      return false;
    }
    return consumed[0] == input.length;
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
