/*
 * Presents an EnvelopedMessage as the enveloped-data S/MIME entity. For outgoing data, the
 * constructors build a fresh message, optionally with a chosen content encryption algorithm and
 * key length. For incoming data, the DataSource constructor parses the message from the source's
 * input stream. Plain data is wrapped by messageDigester.getDigestedStream both when it is handed
 * to the message and when it is read back. Writing publishes encryption initiated and completed
 * events around the base write hooks.
 */
package com.elronor.packager.mime.pkcs7;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.message.EnvelopedMessage;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.packager.mime.MimeMultipartContent;
import com.elronor.packager.util.PackagerUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;

import javax.activation.DataSource;
import javax.mail.MessagingException;

public class Pkcs7MimeEnvelopedData extends Pkcs7MimeUnsignedData {
  public Pkcs7MimeEnvelopedData() {
    // The message starts with its own defaults; the algorithm, recipients and data can be supplied
    // afterwards through the setters.
    super(new EnvelopedMessage());
  } // Pkcs7MimeEnvelopedData()

  public Pkcs7MimeEnvelopedData(InputStream dataStream) {
    super(new EnvelopedMessage(), dataStream);
  } // Pkcs7MimeEnvelopedData(InputStream dataStream)

  public Pkcs7MimeEnvelopedData(
    InputStream dataStream,
    AlgorithmIdentifier contentEncryptionAlgorithm,
    int contentEncryptionKeyLength) {

    // The algorithm and key length are fixed on the message at construction;
    // setContentEncryptionAlgorithm can still replace them later.
    super(new EnvelopedMessage(contentEncryptionAlgorithm, contentEncryptionKeyLength), dataStream);
  } // Pkcs7MimeEnvelopedData(InputStream, AlgorithmIdentifier, int)

  public Pkcs7MimeEnvelopedData(Object content, String type)
    throws MessagingException, IOException {
    super(new EnvelopedMessage(), content, type);
  } // Pkcs7MimeEnvelopedData(Object, String)

  public Pkcs7MimeEnvelopedData(Object content, String type,
    AlgorithmIdentifier contentEncryptionAlgorithm,
    int contentEncryptionKeyLength)
    throws MessagingException, IOException {
    super(new EnvelopedMessage(contentEncryptionAlgorithm, contentEncryptionKeyLength), content, type);
  } // Pkcs7MimeEnvelopedData(Object, String, AlgorithmIdentifier, int)

  /**
   * Pkcs7MimeContent.createFromClass finds this constructor by reflection through the exact
   * (DataSource) signature, so changing it makes createContent fail for this type. Null smime-type
   * defaults here: with name "x.p7m", the type lookup is empty and the extension lookup gives
   * enveloped-data then signed-data, so the first one, this class, is chosen; with "x.p7c",
   * certs-only wins instead.
   */
  public Pkcs7MimeEnvelopedData(DataSource ds)
    throws IOException, CodingException, CrossworksMessageException {
    super(new EnvelopedMessage(ds.getInputStream()));
  } // Pkcs7MimeEnvelopedData(DataSource)

  public Pkcs7MimeEnvelopedData(MimeMultipartContent mp) throws MessagingException, IOException {
    super(new EnvelopedMessage(), mp);
  } // Pkcs7MimeEnvelopedData(MimeMultipartContent)

  public Pkcs7MimeEnvelopedData(MimeMultipartContent mp, AlgorithmIdentifier
      contentEncryptionAlgorithm, int contentEncryptionKeyLength)
      throws MessagingException, IOException {
    super(new EnvelopedMessage(contentEncryptionAlgorithm, contentEncryptionKeyLength), mp);
  } // Pkcs7MimeEnvelopedData(MimeMultipartContent, AlgorithmIdentifier, int)

  public void addRecipient(CertificateId certificateId,
    AlgorithmIdentifier keyEncryptionAlgorithm)
    throws CertificateValidationException, CertificateManagementException {
    // The recipient's certificate is looked up and validated by the message, which is the source
    // of the certificate exceptions.
    getEnvelopedMessage().addRecipient(certificateId, keyEncryptionAlgorithm);
  } // addRecipient(CertificateId, AlgorithmIdentifier)

  public InputStream getDataStream() throws GeneralSecurityException {
    // The message's stream is wrapped by messageDigester, so bytes read by the caller also pass
    // through the digester.
    return messageDigester.getDigestedStream(getEnvelopedMessage().getDataStream());
  } // getDataStream()

  public String getSmimeType() {
    return "enveloped-data";
  } // getSmimeType()

  public void setCertificatePathValidator(CertificatePathValidator validator) {
    getEnvelopedMessage().setCertificatePathValidator(validator);
  } // setCertificatePathValidator(CertificatePathValidator)

  public void setContentEncryptionAlgorithm(AlgorithmIdentifier contentEncryptionAlgorithm,
                                            int contentEncryptionKeyLength) {
    getEnvelopedMessage().setContentEncryptionAlgorithm(contentEncryptionAlgorithm,
                                                        contentEncryptionKeyLength);
  } // setContentEncryptionAlgorithm(AlgorithmIdentifier, int)

  /**
   * The raw stream goes to the superclass, while the message receives the digesting wrapper, so
   * the bytes that reach encryption pass through messageDigester.
   */
  public void setDataStream(InputStream dataStream) {
    super.setDataStream(dataStream);
    getEnvelopedMessage().setDataStream(messageDigester.getDigestedStream(dataStream));
  } // setDataStream(InputStream)

  public String getFileNameExtension() {
    // Matches the extension column for enveloped-data in Pkcs7MimeContent's class map.
    return "p7m";
  } // getFileNameExtension()

  public CertificateId getEncryptionCertificateId() throws CertStoreException {
    // The message's encryption certificate is turned into a CertificateId by PackagerUtility.
    Certificate cert = getEnvelopedMessage().getEncryptionCertificate();
    return PackagerUtility.getCertificateId(cert);
  } // getEncryptionCertificateId()

  public AlgorithmIdentifier getContentEncryptionAlgorithm() {
    return getEnvelopedMessage().getContentEncryptionAlgorithm();
  } // getContentEncryptionAlgorithm()

  public int getContentEncryptionKeyLength() {
    return getEnvelopedMessage().getContentEncryptionKeyLength();
  } // getContentEncryptionKeyLength()

  protected EnvelopedMessage getEnvelopedMessage() {
    // The cast holds because every constructor in this class passes an EnvelopedMessage to super.
    return (EnvelopedMessage)getMessage();
  } // getEnvelopedMessage()

  protected void preWriteTo(OutputStream os) {
    // Publishing before super.preWriteTo, and publishing the completion only after
    // super.postWriteTo, makes the event pair enclose the base hooks and the message write that
    // Pkcs7MimeContent.writeTo runs between them.
    Event.publish(EventType.Messaging_Packaging_EncryptionInitiated,
                  getMetadataEventContent(),
                  getExtendedEventContent());
    super.preWriteTo(os);
  } // preWriteTo(OutputStream)

  protected void postWriteTo(OutputStream os) {
    super.postWriteTo(os);
    Event.publish(EventType.Messaging_Packaging_EncryptionCompleted,
                  getMetadataEventContent(),
                  getExtendedEventContent());
  } // postWriteTo(OutputStream)
} // class Pkcs7MimeEnvelopedData
