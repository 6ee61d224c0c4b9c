package com.elronor.tradingengine.util;

import com.dalrolia.haboob.util.StreamUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every byte read from is is also written to copy. Skipped bytes are not copied.
 */
public class TeeInputStream extends FilterInputStream {
  private OutputStream copy;

  public TeeInputStream(InputStream is, OutputStream copy) {
    super(is);
    this.copy = copy;
  }

  @Override
  public int read() throws IOException {
    int b = super.read();
    if (b != -1) {
      copy.write(b);
    }
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n = super.read(b, off, len);
    if (n > 0) {
      copy.write(b, off, n);
    }
    return n;
  }

  /**
   * Marks are not supported, so a reset can not copy bytes twice.
   */
  @Override
  public boolean markSupported() {
    return false;
  }

  @Override
  public void close() {
    StreamUtil.ensureClosed(copy);
    StreamUtil.ensureClosed(in);
  }
}
