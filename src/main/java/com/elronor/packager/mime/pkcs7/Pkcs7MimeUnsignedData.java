/*
 * Holds the content of an unsigned PKCS7 MIME part as one saved input stream and exposes a
 * digester for it. Every setContent and setText overload wraps its input in a ContentBodyPart
 * built over the shared contentMimeHeaders, then hands that part's stream to setDataStream.
 * Subclasses supply getDataStream and the file name extension. getContent builds a body part from
 * the subclass stream, applies the content MIME headers to it and returns the part's content.
 * Digest values and the digest algorithm are read from and set on the MessageDigester.
 */
package com.elronor.packager.mime.pkcs7;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.message.AbstractMessage;
import com.elronor.packager.digester.MessageDigester;
import com.elronor.packager.mime.ContentBodyPart;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartContent;
import com.elronor.packager.mime.MimeSinglePartContent;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;

public abstract class Pkcs7MimeUnsignedData extends Pkcs7MimeContent implements MimeSecurityContainer {
  /**
   * Each of the four constructors reaches the one-argument constructor, which creates this
   * digester.
   */
  protected MessageDigester messageDigester;

  //  If the user sets the content before the message digest algorithm we don't have the digested data stream
  //  that is passed to MessageDigester, so hang on to the input stream here and wait for the user to explicitly
  //  set the DigestAlgorithm.
  protected InputStream savedDataStream;

  /**
   * Every ContentBodyPart built in setContent and setText shares these headers, and
   * getContentMimeHeaders returns them.
   */
  protected InternetHeaders contentMimeHeaders;
  /**
   * Stays null until getContent runs, and each getContent call replaces it with a newly built
   * part.
   */
  protected BodyPart contentPart;

  public Pkcs7MimeUnsignedData(AbstractMessage msg) {
    super(msg);
    // Both objects are created here, before the content constructors call setContent, because
    // every setContent overload passes contentMimeHeaders to ContentBodyPart.
    messageDigester = new MessageDigester();
    contentMimeHeaders = new InternetHeaders();
  }

  public Pkcs7MimeUnsignedData(AbstractMessage msg,
                               InputStream dataStream) {
    this(msg);
    setDataStream(dataStream);
  }

  public Pkcs7MimeUnsignedData(AbstractMessage msg,
                               Object content,
                               String contentType)
      throws MessagingException, IOException {
    this(msg);
    setContent(content, contentType);
  }

  public Pkcs7MimeUnsignedData(AbstractMessage msg, MimeMultipartContent mmc)
      throws MessagingException, IOException {
    this(msg);
    setContent(mmc);
  }

  public Object getContent()
      throws IOException, MessagingException, GeneralSecurityException {
    // getDataStream is called again on every call, so the part always reflects the stream the
    // subclass returns now.
    contentPart = new ContentBodyPart(getDataStream());
    Pkcs7MimeContent.setContentMimeHeaders(this, contentPart);
    return getContentFromPart(contentPart);
  }

  public Object getContentFromPart(Part part)
      throws IOException, MessagingException {
    Object partContent = part.getContent();
    // A MimeContent result is told which part it came from; any other content is returned
    // unchanged.
    if (partContent instanceof MimeContent) {
      ((MimeContent)partContent).setPartInfo(part);
    }
    return partContent;
  }

  /**
   * Get the input stream for the content of the Pkcs7MimeUnsignedData
   *
   * @return inputStream the input stream
   */
  public abstract InputStream getDataStream()
      throws IOException, MessagingException, GeneralSecurityException;

  @Override
  public byte[] getDigest() {
    return messageDigester.getDigest();
  }

  @Override
  public AlgorithmIdentifier getDigestAlgorithm() {
    return messageDigester.getDigestAlgorithm();
  }

  @Override
  public String getFileName() {
    // For an extension of p7m this yields smime.p7m.
    return "smime" + '.' + getFileNameExtension();
  }

  @Override
  public InternetHeaders getContentMimeHeaders() {
    return contentMimeHeaders;
  }

  public void setContent(Object o, String mimeType)
      throws MessagingException, IOException {
    // A null file name is passed on to ContentBodyPart.
    setContent(o, mimeType, null);
  }

  public void setContent(Object o, String mimeType, String fileName)
      throws MessagingException, IOException {
    ContentBodyPart cbp =
        new ContentBodyPart(contentMimeHeaders, o, mimeType, fileName);
    setDataStream(cbp.getPartStream());
  }

  public void setContent(MimeSinglePartContent sPart)
      throws MessagingException, IOException {
    // The headers are set from the part before the three-argument setContent builds a body part
    // over contentMimeHeaders.
    Pkcs7MimeContent.setContentMimeHeaders(this, sPart);
    // When the part disables its content disposition, null is passed in place of the file name.
    setContent(sPart, sPart.getContentType(),
               sPart.disableContentDisposition() ? null : sPart.getFileName());
  }

  public void setContent(MimeMultipartContent mmc)
      throws MessagingException, IOException {
    Pkcs7MimeContent.setContentMimeHeaders(this, mmc);
    ContentBodyPart cbp = new ContentBodyPart(contentMimeHeaders, mmc);
    setDataStream(cbp.getPartStream());
  }

  public void setContent(DataHandler dh)
      throws MessagingException, IOException {
    // The data handler's own name becomes the file name.
    setContent(dh, dh.getName());
  }

  public void setContent(DataHandler dh, String fileName)
      throws MessagingException, IOException {
    ContentBodyPart cbp = new ContentBodyPart(contentMimeHeaders, dh, fileName);
    setDataStream(cbp.getPartStream());
  }

  public void setDataStream(InputStream stream) {
    // A later call replaces any earlier stream, so only the most recent content is kept.
    savedDataStream = stream;
  }

  @Override
  public void setDigestAlgorithm(AlgorithmIdentifier digestAlgId)
      throws NoSuchAlgorithmException {
    messageDigester.setDigestAlgorithm(digestAlgId);
    // A stream set before the algorithm is passed through setDataStream again once the digester
    // has its algorithm. With no saved stream, nothing more happens.
    if (savedDataStream != null) {
      setDataStream(savedDataStream);
    }
  }

  public void setText(String text) throws MessagingException, IOException {
    // A null charset is passed on to ContentBodyPart.
    setText(text, null);
  }

  public void setText(String text, String charset)
      throws MessagingException, IOException {
    ContentBodyPart cbp =
        new ContentBodyPart(contentMimeHeaders, text, charset);
    setDataStream(cbp.getPartStream());
  }

  //  File extension not including the '.'
  public abstract String getFileNameExtension();

  public Part getContentPart() {
    return contentPart;
  }
}
