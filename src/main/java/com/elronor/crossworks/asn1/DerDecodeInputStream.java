package com.elronor.crossworks.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Input stream for DER/BER decoding: a pushback stream that counts the octets taken from it, so
 * the decoder knows how many octets each object used.
 */
public class DerDecodeInputStream extends PushbackInputStream {

  /**
   * Octets read less octets pushed back.
   */
  private long _position;

  public DerDecodeInputStream(InputStream in) {
    this(in, ASN1InputStream.MAX_PUSHBACK_LENGTH);
  }

  public DerDecodeInputStream(InputStream in, int size) {
    super(in, size);
  }

  public int read() throws IOException {
    int b = super.read();
    if (b >= 0) _position++;
    return b;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    int n = super.read(buf, off, len);
    if (n > 0) _position += n;
    return n;
  }

  public long skip(long n) throws IOException {
    long skipped = super.skip(n);
    if (skipped > 0) _position += skipped;
    return skipped;
  }

  public void unread(int b) throws IOException {
    super.unread(b);
    _position--;
  }

  public void unread(byte[] buf, int off, int len) throws IOException {
    super.unread(buf, off, len);
    _position -= len;
  }

  long getPosition() {
    return _position;
  }
}
