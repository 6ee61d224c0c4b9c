package com.elronor.packager.mime;

import com.dalrolia.util.StringUtil;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.mime.pkcs7.MimeMultipartSigned;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeSignedData;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeUnsignedData;
import com.elronor.packager.mime.util.MimeContentUtility;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimePart;

import org.apache.log4j.Logger;

/**
 * Keeps its own MIME headers apart from the multipart body. They reach a real part only through
 * setAsContent(MimePart) or setPartInfo.
 */
public abstract class MimeMultipartContent extends StreamingMimeMultipart
  implements MimeContent {
  /** For logging */
  private static final Logger logger =
    Logger.getLogger(MimeMultipartContent.class.getName());

  /** MIME headers of this MIME multipart content */
  private InternetHeaders mimeHeaders = new InternetHeaders();

  private MetadataEventContent metadataEventContent;

  private ExtendedEventContent extendedEventContent;

  /**
   * Create an empty MimeMultipartContent
   */
  public MimeMultipartContent(String mediaType) {
    super(mediaType);
  }

  public MimeMultipartContent(DataSource ds)
    throws MessagingException {
    super(ds);
  }

  public InputStream getInputStream()
    throws IOException {
    return
      MimeContentUtility.createPipedInputStream(this);
  }

  public InternetHeaders getMimeHeaders() {
    return mimeHeaders;
  }

  public void setMetadataEventContent(
    MetadataEventContent metadataEventContent) {
    this.metadataEventContent = metadataEventContent;
  }

  public MetadataEventContent getMetadataEventContent() {
    return metadataEventContent;
  }

  public void setExtendedEventContent(ExtendedEventContent extendedEventContent) {
    this.extendedEventContent = extendedEventContent;
  }

  public ExtendedEventContent getExtendedEventContent() {
    return extendedEventContent;
  }


  protected String getMimeHeader(String name) {
    // With a null delimiter, InternetHeaders returns only the first value of the header, or null
    // if the header is absent.
    return getMimeHeaders().getHeader(name, null);
  }

  protected void setMimeHeader(String name, String value) {
    // Null, empty or blank values are dropped, so an existing header cannot be cleared or blanked
    // through this method; its old value stays.
    if (StringUtil.isNullEmptyOrBlank(value)) {
      if (logger.isDebugEnabled())
        logger.debug(
          "Ignored attempt to set MIME header \""
            + name
            + "\" with null, empty or blank value");
      return;
    }

    // setHeader replaces every existing value of the header with this one.
    getMimeHeaders().setHeader(name, value);
  }

  public String getDescription() {
    return getMimeHeader(MimeConstants.CONTENT_DESCRIPTION);
  }

  public String getId() {
    return getMimeHeader(MimeConstants.CONTENT_ID);
  }

  public String getLocation() {
    return getMimeHeader(MimeConstants.CONTENT_LOCATION);
  }

  public void setDescription(String description) {
    setMimeHeader(MimeConstants.CONTENT_DESCRIPTION, description);
  }

  public void setId(String id) {
    setMimeHeader(MimeConstants.CONTENT_ID, id);
  }

  public void setLocation(String location) {
    setMimeHeader(MimeConstants.CONTENT_LOCATION, location);
  }

  /**
   * Sets or replaces a Content-Type parameter. A null, empty or blank
   * parameterValue is ignored.
   *
   * @param parameterName The name of the parameter to set
   * @param parameterValue The value to set the parameter to
   * @throws MessagingException when an error occurs
   */
  public void setContentTypeParameter(String parameterName, String parameterValue)
    throws MessagingException
  {
    // Blank values are ignored here as well, leaving any earlier value of the parameter in place.
    if (StringUtil.isNullEmptyOrBlank(parameterValue))
      return;

    // contentType is parsed, changed and written back, so the named parameter is replaced if
    // already present and the other parameters are kept.
    ContentType ct = new ContentType(contentType);
    ct.setParameter(parameterName, parameterValue);
    contentType = ct.toString();
  }

  public void setAsContent(MimeMultipartSigned multipartSigned)
    throws MessagingException {
    // Parameters go in before the container takes this content, so the container sees the final
    // Content-Type.
    setContentTypeParameters();
    multipartSigned.setContent(this);
  }

  public void setAsContent(Pkcs7MimeUnsignedData p7Unsigned)
    throws MessagingException, IOException {
    setContentTypeParameters();
    p7Unsigned.setContent(this);
  }

  public void setAsContent(Pkcs7MimeSignedData p7Signed)
    throws MessagingException, IOException {
    setContentTypeParameters();
    p7Signed.setContent(this);
  }

  public void setAsContent(MimePart mimePart)
    throws MessagingException {
    setContentTypeParameters();
    // setContentTypeParameters runs first so the Content-Type the part takes from this multipart
    // already carries them. The stored MIME headers are copied onto the part afterwards.
    mimePart.setContent(this);
    // Set the MIME headers from this MimeContent onto the MimePart
    MimeSinglePartContent.setPartMimeHeaders(mimePart, this);
  }

  public void setPartInfo(Part part)
    throws MessagingException {
    // Header copying uses the same helper as single-part content.
    MimeSinglePartContent.setPartInfo(this, part);
  }

  /**
   * Subclasses set required content type parameters.
   * (e.g. boundary, protocol, start for a multi-part message)
   *
   * @throws MessagingException when an error occurs
   */
  protected void setContentTypeParameters()
    throws MessagingException {
    // Does nothing in the base class
  }




  /**
   * Subclasses have no control over their
   * content-transfer-encoding (e.g. multi-part MIME part)
   */  
  public void setContentTransferEncoding( String encoding ) {}
}
