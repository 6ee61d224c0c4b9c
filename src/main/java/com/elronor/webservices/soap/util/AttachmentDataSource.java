package com.elronor.webservices.soap.util;

import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

/**
 * This class implements a DataSource from:
 * <ul>
 * <li>A VirtualData
 * <li>An InputStream
 * <li>A File
 * </ul>
 *
 */

public class AttachmentDataSource implements DataSource
{

  /**
   * All content is held in a VirtualData, whatever the constructor was given.
   */
  protected VirtualData data;
  protected String contentType;
  protected String name;

  /**
   * Required constructor for instantiating an AttachmentDataSource.
   *
   * @param data - The binary data to send.
   *
   * @param contentType - The MIME type of the attachment.
   */
  public AttachmentDataSource(VirtualData data, String contentType)
  {

    if (data == null)
      throw new IllegalArgumentException("data is null");
    // A null or zero-length type is rejected. A type of only spaces is accepted.
    if (contentType == null || contentType.length() == 0)
      throw new IllegalArgumentException("Illegal Content-Type: " + contentType);

    this.data = data;
    this.contentType = contentType;
  }

  /**
   * The name may be null. getName then returns null.
   */
  public AttachmentDataSource(VirtualData data, String contentType, String name)
  {

    if (data == null)
      throw new IllegalArgumentException("data is null");
    if (contentType == null || contentType.length() == 0)
      throw new IllegalArgumentException("Illegal Content-Type: " + contentType);

    this.data = data;
    this.contentType = contentType;
    this.name = name;
  }

  /**
   * Required constructor for instantiating an AttachmentDataSource.
   *
   * @param data - The binary data to send.
   *
   * @param contentType - The MIME type of the attachment.
   *
   * @throws java.io.IOException - When we run into an error copying the data.
   *
   */
  public AttachmentDataSource(InputStream data, String contentType)
    throws IOException
  {
    
    if (data == null)
      throw new IllegalArgumentException("data is null");
    if (contentType == null || contentType.length() == 0)
      throw new IllegalArgumentException("Illegal Content-Type: " + contentType);

    // Built from a stream, the source has no name.
    this.data = new VirtualData(data);
    this.contentType = contentType;
  }
  
/**
 * Required constructor for instantiating an AttachmentDataSource.
 *
 * @param file - The file containing the data to send.
 *
 * @throws java.io.IOException - When we run into an error copying the data.
 *
 */
public AttachmentDataSource(File file)
  throws IOException
{
  
  if (file == null)
    throw new IllegalArgumentException("file is null");

  data = new VirtualData();

  // FileDataSource derives the content type from the file name through the default FileTypeMap.
  // The name is the file name.
  FileDataSource fds = new FileDataSource(file);
  // The whole file is read at construction, so later changes to the file are not seen.
  data.readFrom(new BufferedInputStream(fds.getInputStream()));    
  
  contentType = fds.getContentType();
  name = fds.getName();
}




  /**
   *  Creates an InputStream from the data in the attachment.
   *
   * @throws java.io.IOException
   *
   * @return InputStream
   */
  public InputStream getInputStream() throws IOException
  {
  	// Always set the position back to the beginning.
    data.setReadPosMarker(0);
    // Each call rewinds the read position, so every new stream starts at byte 0 and earlier
    // streams share that position.
    return new VirtualDataInputStream(data);
  }


  /**
   *  Creates an OutputStream to which data can be written out.
   *
   * @throws java.io.IOException
   *
   * @return OutputStream
   */
  public OutputStream getOutputStream() throws IOException
  {
  	// Always set the position back to the beginning.
    data.setReadPosMarker(0);
    // Only the read position is reset here. Where writing starts depends on
    // VirtualDataOutputStream.
    return new VirtualDataOutputStream(data);
  }


  /**
   * Returns the content-type of the attachment.
   */
  public String getContentType()
  {
    return contentType;
  }


  /**
   * Returns the name of the attachment.
   *
   * @return String
   */
  public String getName()
  {
    return name;
  }

}
