package com.elronor.packager.content;

import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is an implementation of RawContent that reads raw data from a VirtualData.
 * Clients should use RawContent.getInstance() to get the correct instance
 * based on the type of data they're using rather than instantiating a var
 * of type VirtualDataContent, but can use a variable of type RawContent.
 *
 */
public class VirtualDataContent extends RawContent {
  /** The VirtualData contained by this RawContent object. */
  protected VirtualData virtualData;

  /**
   * Constructs a new instance from the passed byte[].
   *
   * @param byteArray  the byte[] from which to read raw data with which
   *                   to associate this RawContent
   */
  public VirtualDataContent(byte[] byteArray) {
    // Builds a VirtualData around the array.
    this(new VirtualData(byteArray));
  }

  /**
   * Constructs a new instance from the passed VirtualData.
   *
   * @param virtualData  the VirtualData from which to read raw data 
   */
  public VirtualDataContent(VirtualData virtualData){
    this.virtualData = virtualData;
  }

  /**
   * Constructs a new instance from the passed InputStream.
   *
   * @param is  the InputStream from which to read raw data
   */
  public VirtualDataContent(InputStream is) throws IOException {
    // The whole stream is read eagerly in the constructor. An IOException from the stream
    // propagates, and no instance is created.
    this(new VirtualData());
    virtualData.readFrom(is);
  }

  /**
   * {@inheritDoc}
   */
  public long getSize() {
    return virtualData.length();
  }

  /**
   * {@inheritDoc}
   */
  public InputStream getRawInputStream() {
    // Each call gives a new stream over the same VirtualData, so the content can be re-read.
    return new VirtualDataInputStream(virtualData);
  }

  /**
   * {@inheritDoc}
   */
  public VirtualData getVirtualData() throws IOException {
    // Returns the held instance directly. No stream is opened, so nothing is tracked for close()
    // and the digest is not updated.
    return virtualData;
  }
}
