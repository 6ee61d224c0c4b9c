package com.elronor.packager.mime.pkcs7;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.message.AbstractMessage;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeSinglePartContent;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Vector;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;

import org.apache.log4j.Logger;

/**
 * Base for application/pkcs7-mime content that wraps an AbstractMessage. The MIME parameters come
 * from the subclass, and the body is written by the wrapped message between the preWriteTo and
 * postWriteTo hooks.
 */
public abstract class Pkcs7MimeContent extends MimeSinglePartContent implements Pkcs7Content {
  /* Contains the mapping of file extensions and S/MIME types to content classes. */
  private static final Object[][] contentClassMap =
  {
    { Pkcs7MimeEnvelopedData.class, "enveloped-data",    "p7m" },
    { Pkcs7MimeSignedData.class,    "signed-data",       "p7m" },
    { Pkcs7MimeCertsOnly.class,     "certs-only",        "p7c" },
    { Pkcs7MimeCompressedData.class,"compressed-data",   "p7z" },
    { Pkcs7Signature.class,         null,                "p7s" }
  }; // static final Object[][] contentClassMap

  /* Index names for contentClassMap. */
  private static final int CLASS_INDEX     = 0;
  private static final int TYPE_INDEX      = 1;
  private static final int EXTENSION_INDEX = 2;

  /**
   * Stays null when the no-arg constructor is used. It must be set before toString, writeTo or
   * setPSE is called, because each of them dereferences it.
   */
  protected AbstractMessage message;

  /**
   * Logger for this class
   */
  private static final Logger logger = Logger.getLogger(Pkcs7MimeContent.class.getName());

  public Pkcs7MimeContent() {
    super();
  } // Pkcs7MimeContent()

  public Pkcs7MimeContent(AbstractMessage message) {
    this();
    this.message = message;
  } // Pkcs7MimeContent(AbstractMessage)

  /**
   * Creates a Pkcs7MimeContent object with determined content type.
   */
  public static Pkcs7MimeContent createContent(DataSource ds) throws MessagingException {
    // A malformed Content-Type string makes ContentType throw a ParseException, which is a
    // MessagingException, so it reaches the caller unchanged.
    ContentType contentType = new ContentType(ds.getContentType());
    String smimeType = contentType.getParameter("smime-type");
    String fileName = contentType.getParameter("name");
    // The lookup can return null. That happens only when an smime-type is present but neither it
    // nor the file extension appears in contentClassMap.
    Class contentClass = contentClassForSmimeTypeAndFileName(smimeType, fileName);
    if (contentClass == null) {
      throw new MessagingException("No content class found for PKCS #7 MIME content: smime-type=" +
        smimeType + ", " + "name" + "=" + fileName);
    } // if (contentClass == null)

    // Returns null rather than throwing when reflection fails. The cause has already been logged.
    Pkcs7MimeContent content = createContentFromClass(ds, contentClass);
    if (content == null) {
      throw new MessagingException("Unable to create PKCS #7 MIME content from " +
        contentClass.getName());
    } // if (content == null)

    return content;
  } // createContent(DataSource)

   /**
   * Set content MimeHeaders.
   * @param container the MIME security container
   * @param content the content being set
   */
  public static void setContentMimeHeaders(MimeSecurityContainer container, MimeContent content) {
    setContentMimeHeaders(container, content.getMimeHeaders().getAllHeaders());
  } // setContentMimeHeaders(MimeSecurityContainer, MimeContent)

  /**
   * Set content MimeHeaders.
   * @param container the MIME security container
   * @param part the content being set
   * @exception MessagingException if an error occurs
   */
  public static void setContentMimeHeaders(MimeSecurityContainer container, BodyPart part)
    throws MessagingException {
    setContentMimeHeaders(container, part.getAllHeaders());
  } // setContentMimeHeaders(MimeSecurityContainer, BodyPart)

  /**
   * setHeader keeps one header per name, so when a name repeats in the enumeration the last value
   * wins. Headers already in the container with other names are left alone.
   */
  public static void setContentMimeHeaders(MimeSecurityContainer container, Enumeration e) {
    InternetHeaders headers = container.getContentMimeHeaders();

    while (e.hasMoreElements()) {
      Header h = (Header) e.nextElement();
      headers.setHeader(h.getName(), h.getValue());
    } // while (e.hasMoreElements())
  } // setContentMimeHeaders(MimeSecurityContainer, Enumeration)

  /**
   * Return a list of candidate content classes for the given file name.
   */
  static Vector<Class> contentClassesForFileName(String fileName) {
    Vector<Class> v = null;

    if (fileName != null) {
      // The extension is the text after the last dot, e.g. "smime.p7m" gives "p7m". A name with no
      // dot, or one ending in a dot, gives no candidates.
      int i = fileName.lastIndexOf('.');
      if (i != -1 && i + 1 < fileName.length()) {
        v = contentClassesFromClassMap(fileName.substring(i + 1), EXTENSION_INDEX);
      } // if (i != -1 && i + 1 < fileName.length())
    } // if (fileName != null)

    // Never returns null: there is an empty vector when there is no name, no extension or no
    // match.
    if (v == null) {
      v = new Vector<Class>();
    } // if (v == null)

    return v;
  } // contentClassesForFileName(String)

  /**
   * Returns a list of candidate content classes for the given S/MIME type.
   */
  static Vector<Class> contentClassesForSmimeType(String smimeType) {
    Vector<Class> v = null;

    if (smimeType != null) {
      v = contentClassesFromClassMap(smimeType, TYPE_INDEX);
    } // if (smimeType != null)

    // Never returns null. A null smime-type yields an empty vector.
    if (v == null) {
      v = new Vector<Class>();
    } // if (v == null)

    return v;
  } // contentClassesForSmimeType(String)

  /**
   * Returns a list of candidate content classes for the given tag token and index into
   * contentClassMap. All entries in contentClassMap are searched for an entry with a value of
   * <code>tagValue</code> in the <code>tagColumn</code> position. Matching classes are added to the
   * vector.
   */
  static Vector<Class> contentClassesFromClassMap(String tagValue, int tagColumn) {
    Vector<Class> classes = new Vector<Class>();
    for (int i = 0; i < contentClassMap.length; i++) {
      // tagValue must not be null. The match ignores case. The null type entry never matches,
      // because equalsIgnoreCase(null) is false, so Pkcs7Signature is found only through the "p7s"
      // extension. Results keep the table order, so for "p7m" EnvelopedData comes before
      // SignedData.
      if (tagValue.equalsIgnoreCase((String) contentClassMap[i][tagColumn])) {
        classes.add((Class)contentClassMap[i][CLASS_INDEX]);
      } // if (tagValue.equalsIgnoreCase(contentClassMap[i][tagColumn]))
    } // for (int i = 0; i < contentClassMap.length; i++)
    return classes;
  } // contentClassesFromClassMap(String, int)

  /**
   * Return an appropriate content class Class for the given S/MIME type and file name of a resource.
   */
  static Class contentClassForSmimeTypeAndFileName(String smimeType, String fileName) {
    Class contentClass = null;

    // A missing smime-type defaults to enveloped data, but a known file extension still overrides
    // this below. For example, "x.p7c" gives certs-only.
    if (smimeType == null) {
      contentClass = Pkcs7MimeEnvelopedData.class;
    } // if (smimeType == null)

    Vector<Class> smimeTypeClasses = contentClassesForSmimeType(smimeType);
    Vector<Class> fileNameClasses = contentClassesForFileName(fileName);
    // Precedence: first the classes matched by both smime-type and extension, then by smime-type
    // alone, then by extension alone. For example, signed-data with "smime.p7m" gives
    // [SignedData]; signed-data with "x.p7z" still gives SignedData.
    Vector<Class> intersection = new Vector<Class>(smimeTypeClasses);
    intersection.retainAll(fileNameClasses);
    if (!intersection.isEmpty()) {
      contentClass = intersection.firstElement();
    } // if (!intersection.isEmpty())
    else if (!smimeTypeClasses.isEmpty()) {
      contentClass = smimeTypeClasses.firstElement();
    } // else if (!smimeTypeClasses.isEmpty())
    else if (!fileNameClasses.isEmpty()) {
      contentClass = fileNameClasses.firstElement();
    } // else if (!fileNameClasses.isEmpty())

    return contentClass;
  } // contentClassForSmimeTypeAndFileName(String, String)

  /**
   * Creates an instance of the given Pkcs7MimeContent type from a DataSource.
   */
  private static Pkcs7MimeContent createContentFromClass(DataSource ds, Class contentClass) {
    Pkcs7MimeContent content = null;
    try {
      // Every class in contentClassMap needs a public constructor taking a DataSource, since
      // getConstructor finds only public ones. A missing constructor or one that throws both end
      // up in the catch below.
      Constructor constructor = contentClass.getConstructor(new Class[] { DataSource.class });
      content = (Pkcs7MimeContent)constructor.newInstance(new Object[] { ds });
    } // try
    catch (Exception e) {
      logger.error("Unable to create Pkcs7MimeContent from a " + contentClass.getName(), e);
    } // catch (Exception e)
    return content;
  } // createContentFromClass(DataSource, Class)

   protected AbstractMessage getMessage() {
     return message;
   } // getMessage()

  /**
   * Each call writes smime-type and name into the content-type parameters before building the
   * string. A blank value leaves any existing parameter in place.
   */
  public String getContentType() {
    String s = getSmimeType();
    if (!StringUtil.isNullEmptyOrBlank(s)) {
      setContentTypeParameter("smime-type", s);
    } // if (!StringUtil.isNullEmptyOrBlank(s))

    s = getFileName();
    if (!StringUtil.isNullEmptyOrBlank(s)) {
      setContentTypeParameter("name", s);
    } // if (!StringUtil.isNullEmptyOrBlank(s))

    return super.getContentType();
  } // getContentType()

  public String toString() {
    return getClass().getName() + "<" + message.toString() + ">";
  } // toString()

  /**
   * If message.writeTo throws, postWriteTo is not called, so subclass "completed" events are
   * published only on success.
   */
  public void writeTo(OutputStream os) throws IOException, CrossworksMessageException {
    if (logger.isDebugEnabled()) {
      logger.debug("Writing " + getClass().getName() + " to output stream");
    } // if (logger.isDebugEnabled())

    preWriteTo(os);
    message.writeTo(os);
    postWriteTo(os);

    if (logger.isDebugEnabled()) {
      logger.debug("Wrote " + getClass().getName() + " to output stream");
    } // if (logger.isDebugEnabled())
  } // writeTo(OutputStream)

  protected void preWriteTo(OutputStream os) {}

  protected void postWriteTo(OutputStream os) {}

  protected String defaultContentTransferEncoding() {
    // The PKCS #7 payload is binary, so it needs an encoding that survives 7-bit transport.
    return "base64";
  } // defaultContentTransferEncoding()

  /**
   * Null means getContentType adds no smime-type parameter.
   */
  protected String getSmimeType() {
    return null;
  } // getSmimeType()

  public String getSubType() {
    return "pkcs7-mime";
  } // getSubType()

  public void setPSE(PSEId pseId) throws CertificateManagementException {
    message.setPSE(pseId);
  } // setPSE(PSEId)

  public void setPSE(PSE pse) throws CertificateManagementException {
    message.setPSE(pse);
  } // setPSE(PSE)
} // class Pkcs7MimeContent
