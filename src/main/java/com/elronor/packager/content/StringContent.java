package com.elronor.packager.content;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * This is an implementation of RawContent that reads raw data from a
 * String or byte[].
 * Clients should use RawContent.getInstance() to get the correct instance
 * based on the type of data they're using rather than instantiating a var
 * of type StringContent, but can use a variable of type RawContent.
 *
 */
public class StringContent extends RawContent {
  /** The String used by this content. */
  protected String string;

  /**
   * Constructs a new instance from the passed byte[].
   *
   * @param byteArray  the byte[] from which to read raw data with which
   *                   to associate this RawContent
   */
  public StringContent(byte[] byteArray) {
    // Decodes with the platform default charset, and getRawInputStream encodes with it again.
    // Bytes invalid in that charset do not survive the round trip.
    this(new String(byteArray));
  }

  /**
   * Constructs a new instance from the passed String.
   *
   * @param string  the String from which to read raw data with which
   *                to associate this RawContent
   */
  public StringContent(String string){
    this.string = string;
  }

  /**
   * {@inheritDoc}
   */
  public InputStream getRawInputStream() {
    // A new stream is built on every call, so the content can be re-read. getSize is not
    // overridden and stays at -1.
    return new ByteArrayInputStream(string.getBytes());
  }

  /**
   * Gets the String used by this instance.
   *
   * @return  the String representing this object.
   */
  public String toString() {
    return string;
  }
}
