package com.elronor.packager.content;

import com.elronor.util.VirtualData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is an implementation of RawContent that reads raw data from a byte[].
 * Clients should use RawContent.getInstance() to get the correct instance
 * based on the type of data they're using rather than instantiating a var
 * of type ByteArrayContent, but can use a variable of type RawContent.
 *
 */
public class ByteArrayContent extends RawContent {
  /** The raw data that this RawContent object encapsulates. */
  protected byte[] byteArray;

  /**
   * Constructs a new instance from the passed byte[].
   *
   * @param byteArray  the byte[] from which to read raw data with which
   *                   to associate this RawContent
   */
  public ByteArrayContent(byte[] byteArray) {
    // The array is kept as passed, not copied, so later changes by the caller show up in this
    // content.
    this.byteArray = byteArray;
  }

  /**
   * Constructs a new instance from the bytes of the passed String.
   *
   * @param string  the String from which to read raw data with which
   *                to associate this RawContent
   */
  public ByteArrayContent(String string) {
    // Encodes with the platform default charset, so the same String can give different bytes on
    // different platforms.
    this(string.getBytes());
  }

  /**
   * {@inheritDoc}
   */
  public long getSize() {
    return byteArray.length;
  }

  /**
   * Gets the byte[] associated with this RawContent.
   *
   * @return the raw data associated with this RawContent
   */
  public byte[] getByteArray() {
    return byteArray;
  }

  /**
   * {@inheritDoc}
   */
  public InputStream getRawInputStream() {
    // Each call starts a fresh stream at byte 0, so this content can be read any number of times.
    return new ByteArrayInputStream(byteArray);
  }

  /**
   * {@inheritDoc}
   */
  public VirtualData getVirtualData() {
    //ByteArrayVirtualData wouldn't be a bad idea...
    return new VirtualData(getByteArray());
  }

  /**
   * Replaces the raw data with everything read from the passed stream.
   *
   * @param is  the InputStream to read the raw data from
   * @exception IOException  thrown if reading the stream fails
   */
  protected void readFrom(InputStream is) throws IOException {
    // Reads one byte at a time until end of stream. byteArray is replaced only after the whole
    // stream is read, so an IOException part way through leaves the previous data in place.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    int b;
    while ((b = is.read()) != -1) {
      os.write(b);
    }

    byteArray = os.toByteArray();
    os.close();
  }

  /**
   * Gets the String representing this object, which is created by using
   * the default platform character encoding to convert the byte[] associated
   * with this object into a String.
   *
   * @return  the String representing this object.
   */
  public String toString() {
    // Decodes with the platform default charset, so bytes that are not valid in that charset do
    // not round-trip.
    return new String(byteArray);
  }
}
