package com.elronor.packager.mime;

import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * A class that buffers bytes written to it into a body part, optionally
 * updating a message digest with the same bytes.
 *
 */
public class BodyPartWriter {

  /* The body part to write to and return. */
  private VirtualData bodyPart;
  private OutputStream outputStream;
  private MessageDigest digest;
  private byte[] buffer;
  private int bufferIndex;

  /**
   * Bytes are batched 512 at a time before they reach the output stream and the digest.
   */
  static final int bufferLength = 512;

  /**
   * Creates a new instance of this class.
   */

  public BodyPartWriter(){
    this(null);
  }

  /**
   * Creates a new instance of this class.
   */

  public BodyPartWriter(MessageDigest digest){
    // A null digest means bytes are buffered and stored only.
    this.digest = digest;
    bodyPart = new VirtualData();
    outputStream = new VirtualDataOutputStream(bodyPart);
    buffer = new byte[bufferLength];
    bufferIndex = 0;
  }

  /**
   * Writes a single byte to the buffer of the body part.
   *
   * @param  b  the byte to write to the buffer.
   * @exception  IOException  thrown when an I/O exception of some sort has
   *                          occurred.
   * @see #flush
   */
  public void write(final int b) throws IOException {
    // The buffer is flushed only when it is already full, so the 513th write pushes the first 512
    // bytes out.
    if (bufferIndex >= bufferLength) {
      flush();
    }
    buffer[bufferIndex++] = (byte)b;
  }

  /**
   * Writes all of the bytes currently in the buffer to the under-lying
   * stream and to the digest, if any.
   *
   * @exception  IOException  thrown when an I/O exception of some sort
   *                          has occurred.
   */
  public void flush() throws IOException {
    // The digest is updated with exactly the bytes passed to the stream, in the same order.
    // Buffering does not change the digest value.
    if (bufferIndex > 0) {
      outputStream.write(buffer, 0, bufferIndex);
      if ( digest != null ) {
        digest.update(buffer, 0, bufferIndex);
      }
    }
    // The index is reset even when nothing was written, so calling flush repeatedly is harmless.
    bufferIndex = 0;
  }

  /**
   * Gets the body part so far. Causes all of
   * the buffered data to be flushed and closes the
   * output stream used to create the body part.
   *
   * @return  the body part collated.
   */
  public VirtualData getBodyPart() throws IOException {
    flush();
    // The stream is closed here, so write this body part fully before calling this method.
    outputStream.close();
    return bodyPart;
  }

}
