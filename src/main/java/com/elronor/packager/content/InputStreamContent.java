package com.elronor.packager.content;

import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * This is an implementation of RawContent that reads raw data from an
 * InputStream.
 * Clients should use RawContent.getInstance() to get the correct instance
 * based on the type of data they're using rather than instantiating a var
 * of type InputStreamContent, but can use a variable of type RawContent.
 *
 */
public class InputStreamContent extends RawContent {
  /** The input stream contained by this RawContent object. */
  protected InputStream inputStream;

  /**
   * Constructs a new instance from the passed byte[].
   *
   * @param byteArray  the byte[] from which to read raw data with which
   *                   to associate this RawContent
   */
  public InputStreamContent(byte[] byteArray) {
    // Wraps the array without copying it.
    this(new ByteArrayInputStream(byteArray));
  }

  /**
   * Constructs a new instance from the passed VirtualData.
   *
   * @param vd  the VirtualData from which to read raw data 
   */
  public InputStreamContent(VirtualData vd) {
    this(new VirtualDataInputStream(vd));
  }

  /**
   * Constructs a new instance from the passed InputStream.
   *
   * @param inputStream  the InputStream from which to read raw data
   */
  public InputStreamContent(InputStream inputStream){
    // getSize is not overridden, so the size of this content is always reported as -1.
    this.inputStream = inputStream;
  }

  /**
   * {@inheritDoc}
   */
  public InputStream getRawInputStream() {
    // The same stream object is returned on every call, so the data can be consumed only once. A
    // second reader continues from wherever the first one stopped.
    return inputStream;
  }
}
