/*
 * Builds and reads signed-data S/MIME entities that carry the signed content inside the PKCS #7
 * structure. For outgoing data, objects, text, DataHandlers and single or multipart MIME content
 * are wrapped in a ContentBodyPart that uses contentMimeHeaders, and that part's stream becomes
 * the signed message's data. For incoming data, the DataSource constructor lets SignedMessage
 * parse the bytes, and getContent rebuilds a body part from the data stream. Signature initiated
 * and completed events bracket the write.
 */
package com.elronor.packager.mime.pkcs7;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.message.SignedMessage;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.packager.mime.ContentBodyPart;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartContent;
import com.elronor.packager.mime.MimeSinglePartContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;

public class Pkcs7MimeSignedData extends Pkcs7MimeSigned
                                 implements MimeSecurityContainer, Pkcs7SignatureProvider {
  /**
   * All ContentBodyParts built here share these headers. setContentMimeHeaders replaces same-named
   * entries with setHeader, so a later content's values win, while names it lacks stay from
   * earlier calls.
   */
  protected InternetHeaders contentMimeHeaders = new InternetHeaders();
  /**
   * Assigned only by getContent, so it holds the last part that was read back.
   */
  protected BodyPart contentPart;

  public Pkcs7MimeSignedData() {
    super(new SignedMessage());
  } // Pkcs7MimeSignedData()

  public Pkcs7MimeSignedData(InputStream dataStream) {
    this();
    setDataStream(dataStream);
  } // Pkcs7MimeSignedData(InputStream)

  public Pkcs7MimeSignedData(Object content, String type) throws IOException, MessagingException {
    this();
    setContent(content, type);
  } // Pkcs7MimeSignedData(Object, String)

  public Pkcs7MimeSignedData(DataSource ds)
    throws IOException, CodingException, CrossworksMessageException {
    super(new SignedMessage(ds.getInputStream()));
    // A parsed message already carries its digest algorithm; clearing the flag turns later
    // setDigestAlgorithm calls into no-ops.
    setCanSetDigestAlgorithm(false);
  } // Pkcs7MimeSignedData(DataSource)

  public Pkcs7MimeSignedData(MimeMultipartContent mp)
    throws IOException, MessagingException {
    this();
    setContent(mp);
  }

  public Object getContent()
    throws CrossworksMessageException, MessagingException, IOException {
    // A new part is built from getDataStream on every call, and it replaces the one stored before.
    contentPart = new ContentBodyPart(getDataStream());
    // The part's headers are merged into contentMimeHeaders before its content is parsed.
    Pkcs7MimeContent.setContentMimeHeaders(this, contentPart);
    return getContentFromPart(contentPart);
  } // getContent()

  public Object getContentFromPart(Part part) throws IOException, MessagingException {
    Object content = part.getContent();

    // Only MimeContent results receive the part through setPartInfo; any other content is returned
    // unchanged.
    if (content instanceof MimeContent) {
      ((MimeContent)content).setPartInfo(part);
    } // if (content instanceof MimeContent)

    return content;
  } // getContentFromPart(Part)

  public String getFileName() {
    // The fixed name "smime.p7m" works with smime-type signed-data: the type lookup gives
    // signed-data, the extension gives enveloped-data and signed-data, and their intersection
    // picks this class.
    return "smime" + '.' + "p7m";
  } // getFileName()

  public String getSmimeType() {
    return "signed-data";
  } // getSmimeType()

  public void setContent(Object o, String type) throws MessagingException, IOException {
    // Passing a null file name lets ContentBodyPart decide whether a name is set.
    setContent(o, type, null);
  } // setContent(Object, String)

  public void setContent(Object o, String type, String fileName) throws MessagingException, IOException {
    ContentBodyPart cbp = new ContentBodyPart(contentMimeHeaders, o, type, fileName);
    setDataStream(cbp.getPartStream());
  } // setContent(Object, String, String)

  public void setContent(MimeSinglePartContent content) throws MessagingException, IOException {
    // The source's headers are copied first so the ContentBodyPart built next already sees them.
    Pkcs7MimeContent.setContentMimeHeaders(this, content);
    setContent((Object)content, content.getContentType(), content.getFileName());
  } // setContent(MimeSinglePartContent)

  public void setContent(MimeMultipartContent m) throws MessagingException, IOException {
    Pkcs7MimeContent.setContentMimeHeaders(this, m);
    // Unlike the other setContent paths, no content type or file name is passed; the part is built
    // from the shared headers and the multipart.
    ContentBodyPart cbp = new ContentBodyPart(contentMimeHeaders, m);
    setDataStream(cbp.getPartStream());
  } // setContent(MimeMultipartContent)

  public void setContent(DataHandler dh) throws MessagingException, IOException {
    // The file name defaults to the DataHandler's own name.
    setContent(dh, dh.getName());
  } // setContent(DataHandler)

  public void setContent(DataHandler dh, String fileName) throws MessagingException, IOException {
    ContentBodyPart cbp = new ContentBodyPart(contentMimeHeaders, dh, fileName);
    setDataStream(cbp.getPartStream());
  } // setContent(DataHandler, String)

  public void setText(String text) throws MessagingException, IOException {
    setText(text, null);
  } // setText(String)

  public void setText(String text, String charset) throws MessagingException, IOException {
    ContentBodyPart cbp = new ContentBodyPart(contentMimeHeaders, text, charset);
    setDataStream(cbp.getPartStream());
  } // setText(String, String)

  public InternetHeaders getContentMimeHeaders() {
    return contentMimeHeaders;
  } // getContentMimeHeaders()

  protected void preWriteTo(OutputStream os) {
    Event.publish(EventType.Messaging_Packaging_SignatureInitiated,
                  getMetadataEventContent(),
                  getExtendedEventContent());
    super.preWriteTo(os);
  } // preWriteTo(OutputStream)

  protected void postWriteTo(OutputStream os) {
    super.postWriteTo(os);
    Event.publish(EventType.Messaging_Packaging_SignatureCompleted,
                  getMetadataEventContent(),
                  getExtendedEventContent());
  } // postWriteTo(OutputStream)
} // class Pkcs7MimeSignedData
