/*
 * Sends every write and flush to two streams, always handling the copy stream before the primary
 * one, so output can be captured while still reaching its destination.
 */
package com.elronor.tradingengine.util;

import com.dalrolia.haboob.util.StreamUtil;

import java.io.IOException;
import java.io.OutputStream;

public class TeeOutputStream extends OutputStream {
  private OutputStream os;
  private OutputStream copy;

  public TeeOutputStream(OutputStream os, OutputStream copy) {
    this.os = os;
    this.copy = copy;
  }

  @Override
  public void write(int b) throws IOException {
    // If the copy write throws, the primary stream never receives these bytes.
    copy.write(b);
    os.write(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    copy.write(b);
    os.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    copy.write(b, off, len);
    os.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    copy.flush();
    os.flush();
  }

  @Override
  public void close() {
    StreamUtil.ensureClosed(copy);
    StreamUtil.ensureClosed(os);
  }

  @Override
  protected void finalize() {
    // Closes both underlying streams again when the tee is garbage collected.
    close();
  }
}
