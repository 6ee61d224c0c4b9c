package com.elronor.packager.mime;

import com.elronor.packager.mime.util.MimeContentUtility;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * A convenience class, used as a superclass to provide more feature-rich body
 * parts. For example, this class automatically creates the body part content
 * based on the object passed into the constructor. All supplied headers are
 * added to the MIME header conglomeration, but only a few headers are required
 * (the application is responsible for setting the appropriate headers).
 * See:
 * com.elronor.packager.mime.StreamingMimeBodyPart
 * {@link com.elronor.packager.mime.StreamingMimeBodyPart}
 *
 */
public class ContentBodyPart extends StreamingMimeBodyPart {
  /**
   * Default constructor.
   */
  public ContentBodyPart() {}

  /**
   * Constructor.  Uses InputStream to set values.
   *
   * @param  is  the InputStream that contains the body part.
   * @exception  MessagingException  thrown if anything goes
   *                                 wrong with the stream.
   */
  public ContentBodyPart(InputStream is) throws MessagingException {
    super(is);
  }

  /**
   * Constructor.  Uses a byte[] and InternetHeaders to set values.
   *
   * @param headers The MIME headers to use.
   * @param data The byte[] to use.
   *
   * @exception  MessagingException  thrown if there is a problem
   * reading the byte array.
   */
  public ContentBodyPart(InternetHeaders headers, byte[] data)
    throws MessagingException {
    super(headers, data);
  }

  /**
   * Constructor.  Uses an Object representing generic raw data (fully specified 
   * by <code>contentType</code>) to create the body part. 
   *
   * @param content          the Object to use as the content.
   * @param contentType      the content type to be used.
   * @param headers          the headers to set.
   *
   * @exception  MessagingException  thrown if anything goes
   *                                 wrong with the data (i.e., the data can't be
   *                                 read).
   */
  public ContentBodyPart(InternetHeaders headers, Object content,
                         String contentType)
    throws MessagingException
  {
    // A null filename means no Content-Disposition is set.
    this(headers, content, contentType, null);
  }

  /**
   * Constructor.  Uses an Object representing generic raw data (fully specified 
   * by <code>contentType</code> and <code>filename</code>) to create the body part. 
   *
   * @param content          the Object to use as the content.
   * @param contentType      the content type to be used.
   * @param filename         the filename to use in the content dispostion header.
   * @param headers          the headers to set.
   *
   * @exception  MessagingException  thrown if anything goes
   *                                 wrong with the data (i.e., the data can't be
   *                                 read).
   */
  public ContentBodyPart(InternetHeaders headers, Object content,
                         String contentType, String filename)
    throws MessagingException
  {
    this();
    // Order matters: content first, then the file name and disposition, then the caller's headers.
    // updateHeaders runs last so it sees everything set before it.
    setContent(content, contentType);
    setFileName(filename);
    addHeaders(headers);
    updateHeaders();
  }

  /**
   * Constructor.  Uses an MimeMultipartContent to create the content. 
   *
   * @param mpc              the MimeMultipartContent to use as the content.
   * @param headers          the headers to set.
   *
   * @exception  MessagingException  thrown if anything goes
   *                                 wrong with the data (i.e., the data can't be
   *                                 read).
   */
  public ContentBodyPart(InternetHeaders headers, MimeMultipartContent mpc)
    throws MessagingException
  {
    this();
    // Same order as the other constructors, with no file name step.
    setContent(mpc);
    addHeaders(headers);
    updateHeaders();
  }

  /**
   * Constructor.  Uses an DataHandler to create the content. 
   *
   * @param dh               the DataHandler to use as the content.
   * @param headers          the headers to set.
   *
   * @exception  MessagingException  thrown if anything goes
   *                                 wrong with the data (i.e., the data can't be
   *                                 read).
   */
  public ContentBodyPart(InternetHeaders headers, DataHandler dh)
    throws MessagingException
  {
    // dh must not be null. If getName returns null, no Content-Disposition is set.
    this(headers, dh, dh.getName());
  }

  /**
   * Constructor.  Uses an DataHandler to create the content and a filename to use 
   * in a content disposition header.
   *
   * @param dh               the DataHandler to use as the content.
   * @param filename         the filename to use in the content disposition header
   * @param headers          the headers to set.
   *
   * @exception  MessagingException  thrown if anything goes
   *                                 wrong with the data (i.e., the data can't be
   *                                 read).
   */
  public ContentBodyPart(InternetHeaders headers, DataHandler dh,
                         String filename)
    throws MessagingException
  {
    this();
    setDataHandler(dh);
    setFileName(filename);
    addHeaders(headers);
    updateHeaders();
  }
  
  /**
   * Constructor.  Uses a String as content and content type
   * is text/plain.
   *
   * @param string The string used for the body part.
   * @param headers The headers to set.
   *
   * @exception  MessagingException  thrown if the part body
   * cannot be initialized
   */
  public ContentBodyPart(InternetHeaders headers, String string)
    throws MessagingException {
    // A null charset leaves the charset choice to setText.
    this(headers, string, null);
  }
  
  /**
   * Constructor.  Uses a String as content and content type
   * is text/plain.
   *
   * @param string The string used for the body part.
   * @param charset The character set used in <code>string</code>
   * @param headers The headers to set.
   *
   * @exception  MessagingException  thrown if the part body
   * cannot be initialized
   */
  public ContentBodyPart(InternetHeaders headers, String string, String charset)
    throws MessagingException {
    this();
    setText(string, charset);
    addHeaders(headers);
    updateHeaders();
  }

  /**
   * Gets an InputStream with data exactly as this part would 
   * write it.  The source of the stream will be piped into the
   * InputStream given by this method.  Note that an error thrown
   * from some point in the source's InputStream cannot be caught
   * in the code reading the stream.
   *
   * @return the InputStream from which the part can be read.
   *
   * @exception IOException thrown if the pipe cannot be created
   */
  public InputStream getPartStream() throws IOException {
    return MimeContentUtility.createPipedInputStream(this);
  }

  /**
   * Adds <code>headers</code> to the MIME headers.  This
   * implementation does not add the headers if they are null.
   *
   * @param headers The set of MIME headers to add.
   *
   * @exception MessagingException thrown if the headers cannot be added
   */
  public void addHeaders(InternetHeaders headers) throws MessagingException {
    // Null is skipped so every constructor can pass headers straight through.
    if (headers != null) {
      super.addHeaders(headers);
    }
  }

  /**
   * Sets the headers with the filename and sets
   * the content disposition to attachment.
   *
   * @param filename The filename to associate.
   * @exception MessagingException
   */
  public void setFileName(String filename) throws MessagingException {
    if (filename != null) {
      // The disposition is set before the file name so the filename parameter goes on an
      // attachment disposition. A null filename leaves both unchanged.
      setDisposition("attachment");      
      super.setFileName(filename);
    }
  }
}
