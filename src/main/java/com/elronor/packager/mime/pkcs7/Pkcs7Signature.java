package com.elronor.packager.mime.pkcs7;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.message.DetachedSignature;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;

/**
 * A PKCS7 Signature object.
 */
public class Pkcs7Signature extends Pkcs7MimeSigned {
  /**
   * Constructs a Pkcs7Signature backed by a new detached signature.
   */
  public Pkcs7Signature() {
    // Starts from an empty detached signature, which is then filled with data to be signed.
    super(new DetachedSignature());
  }

  /**
   * Constructs a Pkcs7Signature given a valid algorithm identifier.
   * 
   * @param algorithm Algorithm used for signing.
   * @exception NoSuchAlgorithmException is thrown when an invalid
   *   algorithm identifier is specified.
   * @see #setDigestAlgorithm(AlgorithmIdentifier)
   */
  public Pkcs7Signature(AlgorithmIdentifier algorithm)
    throws NoSuchAlgorithmException {
    // If the algorithm is rejected, construction fails with NoSuchAlgorithmException.
    this();
    setDigestAlgorithm(algorithm);
  }

  /**
   * Constructs a Pkcs7Signature for the data of an InputStream.
   * 
   * @param inputStream The stream whose data is to be signed.
   */
  public Pkcs7Signature(InputStream inputStream) {
    this();
    setDataStream(inputStream);
  }

  /**
   * Constructs a Pkcs7Signature for the data of an InputStream with the given
   * algorithm identifier.
   * 
   * @param inputStream The stream whose data is to be signed.
   * @param algorithm Algorithm used for signing.
   * @exception NoSuchAlgorithmException is thrown when an
   *   invalid algorithm identifier is specified
   * @see #setDigestAlgorithm(AlgorithmIdentifier)
   */
  public Pkcs7Signature(InputStream inputStream, AlgorithmIdentifier algorithm)
    throws NoSuchAlgorithmException {
    // The stream is set first and the algorithm after it, the same order as calling the two
    // setters by hand.
    this();
    setDataStream(inputStream);
    setDigestAlgorithm(algorithm);
  }

  /**
   * Constructs a Pkcs7Signature from a DataSource.
   * 
   * @param dataSource The source from which to get the PKCS7 object.
   */
  public Pkcs7Signature(DataSource dataSource)
    throws IOException, CodingException, CrossworksMessageException {
    // Skips this() and parses an existing signature from the source instead of starting an empty
    // one.
    super(new DetachedSignature(dataSource.getInputStream()));
  }

  /**
   * Gets the Signature's complete MIME content type: "application/pkcs7-signature",
   * with a "name" parameter holding the file name if there is one.
   * 
   * @return The complete MIME content type for this Signature.
   */
  @Override
  public String getContentType() {
    // Both types are set before toString, and the name parameter is added only when there is a
    // file name.
    ContentType contentType = new ContentType();
    contentType.setPrimaryType("application");
    contentType.setSubType("pkcs7-signature");

    String fileName = getFileName();
    if (fileName != null) {
      contentType.setParameter("name", fileName);
    }
    return contentType.toString();
  }

  /**
   * Gets an OutputStream that can be used to write data into the Signature.
   * 
   * @param outputStream The stream to which the stream data will be written.
   * @return The stream to be used to update this Signature object.
   * @exception NoSuchAlgorithmException is thrown if an
   *   invalid algorithm identifier is specified.
   */
  public OutputStream getOutputStream(OutputStream outputStream)
    throws NoSuchAlgorithmException {
    // Callers write to the returned stream, not to outputStream, so that the data updates this
    // signature.
    return getDetachedSignature().getOutputStream(outputStream);
  }

  /**
   * Read the Signature from an InputStream.
   * 
   * @param inputStream The stream to read from.
   * @exception CodingException is thrown if the signature cannot be decoded.
   * @exception IOException is thrown if an IO error occurs.
   */
  public void readFrom(InputStream inputStream)
    throws IOException, CodingException {
    getDetachedSignature().readFrom(inputStream);
  }

  /**
   * Every constructor here passes a DetachedSignature to super, so the cast holds for messages
   * built by this class.
   */
  protected DetachedSignature getDetachedSignature() {
    return (DetachedSignature)getMessage();
  }
  
  /**
   * The initiated event goes out before any superclass pre-write step runs.
   */
  @Override
  protected void preWriteTo(OutputStream outputStream) {
    Event.publish(EventType.Messaging_Packaging_SignatureInitiated, getMetadataEventContent(), getExtendedEventContent());
    super.preWriteTo(outputStream);
  }
  
  /**
   * The completed event is published only after super.postWriteTo returns; if it throws, no
   * completion event is sent.
   */
  @Override
  protected void postWriteTo(OutputStream outputStream) {
    super.postWriteTo(outputStream);
    Event.publish(EventType.Messaging_Packaging_SignatureCompleted, getMetadataEventContent(), getExtendedEventContent());
  }
}
