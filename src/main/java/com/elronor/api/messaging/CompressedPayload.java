package com.elronor.api.messaging;

import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Payload that contains compressed content within.
 * <p>
 * In this implementation if the content provided is not longer than {@link
 * #threshold} no compression is performed.
 * </p>
 * <p>
 * <b>Note:</b> In order to save maximum space the implementation of this class
 * uses deflate/inflate primitives to avoid keeping the uncompressed form in
 * memory.
 * </p>
 * 
 */
public class CompressedPayload extends SimplePayload {

  /** Default threshold */
  public static final int DEFAULT_THRESHOLD = 2 * 1024;

  /** Default constructor. Same as {@link #CompressedPayload(int)}. */
  public CompressedPayload() {
    this(Deflater.DEFAULT_COMPRESSION);
  }

  /**
   * Constructor with compression level indicator (see {@link
   * java.util.zip.Deflater#DEFAULT_COMPRESSION} and others)
   */
  public CompressedPayload(int level) {
    this.level = level;
    // Set here, before any content constructor calls setContent, because contentBeingSet reads the
    // threshold.
    this.threshold = DEFAULT_THRESHOLD;
  }

  /** Constructor with content. Same as {@link #CompressedPayload(byte[], int)} */
  public CompressedPayload(byte[] content) {
    this(content, Deflater.DEFAULT_COMPRESSION);
  }

  /**
   * Constructor with content and compression level indicator (see
   * {@link java.util.zip.Deflater#DEFAULT_COMPRESSION} and others)
   */
  public CompressedPayload(byte[] content, int level) {
    this(level);
    try {
      setContent(content);
    } catch (ApiPayloadContentException ignore) {
      // - compression itself does not throw this
    }
  }

  /** Constructor with stream in which to read content. */
  public CompressedPayload(InputStream istr) throws IOException {
    this(istr, Deflater.DEFAULT_COMPRESSION);
  }

  /** Constructor with stream in which to read content and compression level */
  public CompressedPayload(InputStream istr, int level) throws IOException {
    this(level);
    try {
      this.loadFrom(istr);
    } catch (ApiPayloadContentException ignore) {
      // - only when setting
    } finally {
      IoUtil.close(istr);
    }
  }

  /** Gets the current compression threshold */
  public int getThreshold() {
    return this.threshold;
  }

  /**
   * Sets the current compression threshold - if the length of content set
   * is not greater than {@link #threshold} it will not be compressed.
   */
  public void setThreshold(int threshold) {
    // Applies only to later setContent calls; content already stored is not recompressed.
    this.threshold = threshold;
  }

  /**
   * Returns an expanded version of the compressed payload. In {@link
   * CompressedPayload} this is a {@link SimplePayload}.
   */
  public Payload getExpanded() throws ApiPayloadContentException,
      ApiPayloadAccessException {
    // getContent already expands, so the new payload holds the uncompressed bytes. Its size() then
    // counts those bytes, unlike this payload's size(), which counts the stored compressed bytes.
    return new SimplePayload(getContent());
  }

  /** Implemented to perform compression. {@inheritDoc} */
  @Override
  protected byte[] contentBeingSet(byte[] content) throws ApiPayloadContentException {
    // Example with the default of 2048: content of 2048 bytes is stored as is, while 2049 bytes
    // are deflated.
    if (content.length <= threshold) {
      this.expandedSize = -1;
      return content;
    }

    // - keep track of the original size
    this.expandedSize = content.length;

    Deflater compresser = new Deflater(level);
    // The output buffer is no larger than the input. If deflate cannot finish within it,
    // compression saves nothing and the raw form is kept.
    byte[] expanded = new byte[content.length];

    compresser.setInput(content);
    compresser.finish();

    int bytesCompressed = compresser.deflate(expanded);
    boolean done = compresser.finished();
    compresser.end();

    if (!done) {
      // - compressed form would not be smaller, keep the content as is
      this.expandedSize = -1;
      return content;
    }

    // Trims to the deflated length. For example, 5000 bytes in and 900 out gives a 900-byte array.
    byte[] compressed = new byte[bytesCompressed];
    System.arraycopy(expanded, 0, compressed, 0, bytesCompressed);

    return compressed;
  }

  /** Implemented to perform expansion. {@inheritDoc} */
  @Override
  protected byte[] contentBeingGot(byte[] content) throws ApiPayloadContentException {
    // -1 marks raw storage. contentBeingSet sets it on both of its uncompressed paths.
    if (this.expandedSize < 0) {
      return content;
    }

    Inflater expander = new Inflater();
    try {
      // Sized from the recorded original length, so a single inflate call restores the whole
      // content.
      byte[] expanded = new byte[expandedSize];
      expander.setInput(content);
      expander.inflate(expanded);
      return expanded;
    } catch (DataFormatException dfe) {
      throw new ApiPayloadContentException(
          "Error expanding compressed payload", dfe);
    } finally {
      expander.end();
    }
  }

  /**
   * Compression level (see {@link java.util.zip.Deflater#DEFAULT_COMPRESSION}
   * and others)
   */
  private int level;

  /** Threshold in bytes at or below which compression will not occur */
  private int threshold;

  /** Cached original size, -1 if the content is stored uncompressed */
  private int expandedSize;

}
