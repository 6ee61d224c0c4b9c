package com.dalrolia.cmsmsg;

import com.dalrolia.cmsmsg.exception.CmsMessageGeneralException;
import com.dalrolia.cmsmsg.exception.CmsMessageSecurityException;
import com.dalrolia.cmsmsg.exception.CmsMessageSignatureVerificationException;
import com.dalrolia.cmsmsg.exception.CmsMessageVerificationCertificateValidationException;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.message.CompressedMessage;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.message.EnvelopedMessage;
import com.elronor.crossworks.message.SignedMessage;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.content.RawContent;
import com.elronor.packager.content.VirtualDataContent;
import com.elronor.packager.mime.util.DeCanonicalTextInputStream;
import com.elronor.packager.util.PackagerUtility;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;

import org.apache.log4j.Logger;

/**
 * CmsMessageUnpackager is the abstract parent class used by all un-packagers of
 * CMS based messages
 */
public abstract class CmsMessageUnpackager
{
  private static final Logger logger =
    Logger.getLogger(CmsMessageUnpackager.class.getName());

  /** Flag indicating if the message was compressed when it was received */
  private boolean isCompressed;

  /** Flag indicating if the message was signed when it was received */
  private boolean isSigned;

  /** Flag indicating if the message was encrypted when it was received */
  private boolean isEncrypted;

  /** Flag indicating if the message was canonicalized when it was received */
  private boolean isCanonicalized;

  /** the identifier for the PSE that should be used for any crypto work */
  private PSEId pseId;

  /** the payload of the unpackaged message */
  private RawContent payload;

  /** the stream containing the content of the message being un-packaged */
  private InputStream messageSource;

  /** the algorithm that was used to create the Message Integrity Check */
  private AlgorithmIdentifier digestAlgorithm;

  /** the MIC (Message Integrity Check) of the received message */
  private MessageDigest mic;

  /**
   * The digest algorithm used when creating a signed or multipart/signed
   * message
   */
  private AlgorithmIdentifier messageDigestAlgorithm;

  /**
   * The identifier for the certificate that was used the verify the signature
   * on the signed message - this certificate represents the originator of the
   * message
   */
  private CertificateId verificationCertificateId;

  /**
   * The identifier for the certificate that was used to encrypt the contents of
   * an enveloped message - this certificate represents the recipient of the
   * message
   */
  private CertificateId encryptionCertificateId;

  /** The cypher that was used to encrypt the contents of an enveloped message */
  private AlgorithmIdentifier contentEncryptionAlgorithm;

  /** The key length that was used to encrypt the contents of an enveloped message */
  private int contentEncryptionKeyLength;

  /** the order the operations (sign, compress, encrypt) need to be applied */
  private CmsOperationOrder order;

  /** the metadata event content for the unpackaged message */
  private MetadataEventContent metadataEventContent;

  /**
   * CmsMessageUnpackager must be constructed with the stream containing the
   * content of the message being un-packaged
   * 
   * @param messageSource
   *          - the content of the message
   */
  public CmsMessageUnpackager(InputStream messageSource,
    MetadataEventContent metadataEventContent)
  {
    // All flags start false, so without the setters the source is treated as plain content. Set
    // flags, order and digest algorithm before calling unpackage.
    this.isCompressed = false;
    this.isSigned = false;
    this.isEncrypted = false;
    this.isCanonicalized = false;
    this.messageSource = messageSource;
    this.metadataEventContent = metadataEventContent;
  }

  /**
   * Unpackages the constructor provided stream and makes available the payload
   * contents of the message as well as other specific aspects of the message
   * such as the signer and the encryptor
   * 
   * @param pseId
   *          - the PSE used for verifying signatures and decrypting the
   *          message
   * 
   * @throws CmsMessageSignatureVerificationException
   * @throws CmsMessageGeneralException
   * @throws CmsMessageSecurityException
   * @throws CmsMessageVerificationCertificateValidationException
   */
  public void unpackage(PSEId pseId) throws CmsMessageGeneralException,
    CmsMessageSecurityException, CmsMessageSignatureVerificationException,
    CmsMessageVerificationCertificateValidationException
  {
    if (logger.isDebugEnabled())
      logger.debug("Unpackaging " + getProtocol() + " message with PSE "
        + pseId);

    this.pseId = pseId;
    String error = null;
    SignedMessage signedMessage = null;
    EnvelopedMessage encryptedMessage = null;

    // Checked before any event is published. A signed message needs a PSE, and an operation order
    // is required. The digest algorithm is not checked here but must also be set.
    verifyUnpackager();

    try
    {
      publishEvent(EventType.Messaging_Packaging_UnpackageInitiated);

      // The digest wraps the raw source before any unwrapping, so the MIC covers the received
      // bytes rather than the recovered payload.
      DigestInputStream digester =
        new DigestInputStream(messageSource, MessageDigest
          .getInstance(this.digestAlgorithm.getName()));
      messageSource = digester;

      error = "Unable to unpackage " + getProtocol() + " message";

      // Walks the order backwards, undoing the last applied operation first. For an order of sign,
      // compress, encrypt, it decrypts, then decompresses, then reads the signed data. Codes are 1
      // sign, 2 encrypt, 3 compress; others abort.
      for (int i = order.getNumberOperations() - 1; i >= 0; --i)
        switch (order.getOperation(i))
        {
        case 1: // sign
          if (this.isSigned)
          {
            error =
              "Unable to un-sign message " + getProtocol()
                + " message un-packager";
            signedMessage = new SignedMessage(messageSource);
            // Set unconditionally, since verifyUnpackager has already rejected a signed message
            // without a PSE.
            signedMessage.setPSE(PSE.getInstance(this.pseId));
            messageSource = signedMessage.getDataStream();
            // This is the algorithm inside the signature, kept apart from digestAlgorithm, which
            // the caller chose for the MIC.
            this.messageDigestAlgorithm = signedMessage.getDigestAlgorithm();
          }
          break;
        case 2: // encrypt
          if (this.isEncrypted)
          {
            error =
              "Unable to un-encrypt message " + getProtocol()
                + " message unpackager";
            encryptedMessage = new EnvelopedMessage(messageSource);
            // A null PSE is allowed here; the envelope is then left without one.
            if (this.pseId != null)
              encryptedMessage.setPSE(PSE.getInstance(this.pseId));
            messageSource = encryptedMessage.getDataStream();
          }
          break;
        case 3: // compress
          if (this.isCompressed)
          {
            error =
              "Unable to un-compress message " + getProtocol()
                + " message unpackager";
            CompressedMessage compressedMessage =
              new CompressedMessage(messageSource);
            messageSource = compressedMessage.getDataStream();
          }
          break;
        default:
          throw new CmsMessageGeneralException(
            "Unable to determing what operation to perform for CMS unpackaging.  Operation: "
              + order.getOperation(i));
        }

      error = "Unable to create digest Input Stream: " + getProtocol();
      // Only the digest object is kept; the rest of the source is read into it below.
      this.mic = digester.getMessageDigest();

      // Canonical text is undone only when no operation was applied, matching the packaging side.
      if (!isSigned && !isEncrypted && !isCompressed && isCanonicalized)
      {
        messageSource = DeCanonicalTextInputStream.getInstance(messageSource);
      }

      // Create a virtual data stream for the payload and make it the payload
      VirtualData virtualData = new VirtualData(messageSource);
      payload = new VirtualDataContent(virtualData);

      // Verification runs after the payload is assigned, so a failure leaves payload set even
      // though unpackage throws.
      if (isSigned && signedMessage != null)
      {
        // verify the signature and obtain the ID of the signing certificate
        ValidatedCertificate cert = signedMessage.verify();
        error = "Unable to get verification certificate id from signed content";
        // The signer is recorded here only after verify succeeds. On a validation failure it is
        // taken from the certificate path below instead.
        verificationCertificateId =
          PackagerUtility.getCertificateId(cert.getValidatedCertificate());
      }

      if (isEncrypted && encryptedMessage != null)
      {
        this.contentEncryptionAlgorithm =
          encryptedMessage.getContentEncryptionAlgorithm();
        this.contentEncryptionKeyLength =
          encryptedMessage.getContentEncryptionKeyLength();

        // Get the certificate ID used for encryption if content is indeed
        // encrypted
        error = "Unable to get encryption certificate id from encrypted content";
        this.encryptionCertificateId =
          PackagerUtility.getCertificateId(encryptedMessage
            .getEncryptionCertificate());
      }

      // The compressed and enveloped layers leave their closing octets unread, and the MIC covers
      // the whole received message, as the packager's covers the whole packaged one.
      digester.transferTo(OutputStream.nullOutputStream());

      publishEvent(EventType.Messaging_Packaging_UnpackageCompleted);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new CmsMessageGeneralException(error, e);
    }
    catch (IOException e)
    {
      throw new CmsMessageGeneralException(error, e);
    }
    catch (CodingException e)
    {
      throw new CmsMessageGeneralException(error, e);
    }
    catch (CertificateManagementException e)
    {
      throw new CmsMessageSecurityException(error, e);
    }
    catch (CrossworksMessageException e)
    {
      throw new CmsMessageSecurityException(error, e);
    }
    catch (SignatureException e)
    {
      // SignatureException extends GeneralSecurityException, so this handler has to stay ahead of
      // the general one below.
      error = "Unable to verify signature on signed content";
      logger.warn(error, e);
      publishEvent(EventType.Messaging_Packaging_SignatureVerificationFailure);
      throw new CmsMessageSignatureVerificationException(error, e);
    }
    catch (CertificateValidationException e)
    {
      try
      {
        // The first certificate in the path is recorded as the signer, so the failure event and
        // getVerificationCertificateId still name it. A missing or empty path leaves the id unset.
        if (e.getCertPath() != null
          && e.getCertPath().getCertificates().size() > 0)
        {
          this.verificationCertificateId =
            PackagerUtility.getCertificateId((Certificate) e.getCertPath()
              .getCertificates().get(0));
        }
      }
      catch (CertStoreException certStoreEx)
      {
        logger
          .error(
            "Unable to get verification certificate id for cert from cert validation exception",
            certStoreEx);
      }
      error = "Unable to validate verification certificate";
      logger.warn(error, e);
      // Published after the id is set, because getExtendedEventContent reads it for the event.
      publishEvent(EventType.Messaging_Packaging_CertificateValidationFailure);
      throw new CmsMessageVerificationCertificateValidationException(error, e);
    }
    catch (GeneralSecurityException e)
    {
      // Other failures are wrapped without logging or an event. Only signature and certificate
      // validation failures publish one.
      throw new CmsMessageSecurityException(error, e);
    }

    if (logger.isDebugEnabled())
      logger.debug("Unpackaged " + getProtocol() + " message");
  }

  protected void verifyUnpackager()
    throws CmsMessageSignatureVerificationException,
    CmsMessageGeneralException
  {
    if (this.isSigned && this.pseId == null)
    {
      String error =
        "Unable to verify signature because no PSE was specified for certificate validation";
      logger.warn(error);
      throw new CmsMessageSignatureVerificationException(error);
    }

    if (this.order == null)
    {
      logger.error("Error unpackaging message. CmsOperationOrder must be set");
      throw new CmsMessageGeneralException(
        "Error unpackaging message.  CmsOperationOrder must be set");
    }
  }

  protected abstract String getProtocol();

  /**
   * Sets the flag indicating whether or not the message has been compressed.
   * This flag should be set before calling unpackage
   * 
   * @param isCompressed
   */
  public void setCompressed(boolean isCompressed)
  {
    this.isCompressed = isCompressed;
  }

  /**
   * Sets the flag indicating whether or not the message has been signed. This
   * flag should be set before calling unpackage
   * 
   * @param isSigned
   */
  public void setSigned(boolean isSigned)
  {
    this.isSigned = isSigned;
  }

  /**
   * Sets the flag indicating whether or not the message has been canonicalized.
   * This flag should be set before calling unpackage
   * 
   * @param isCanonicalized
   */
  public void setCanonicalized(boolean isCanonicalized)
  {
    this.isCanonicalized = isCanonicalized;
  }

  /**
   * Sets the flag indicating whether or not the message has been encrypted.
   * This flag should be set before calling unpackage
   * 
   * @param isEncrypted
   */
  public void setEncrypted(boolean isEncrypted)
  {
    this.isEncrypted = isEncrypted;
  }

  /**
   * Sets the operation order for the things that were done to the content such
   * as sign, compress and encrypt
   * 
   * @param order
   */
  public void setOrder(CmsOperationOrder order)
  {
    this.order = order;
  }

  /**
   * Sets the digest algorithm to be used when caculating the MIC. This should
   * be the same digest algorithm used when signing the payload. This value
   * should be set before unpackage is called.
   * 
   * @param digestAlgorithm
   */
  public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
  {
    this.digestAlgorithm = digestAlgorithm;
  }

  /**
   * Gets the cryptographic hash of the received message
   * 
   * @return the MIC
   */
  public byte[] getMic()
  {
    // MessageDigest.digest() resets the digest, so only the first call returns the MIC. Call it
    // after the payload has been read to the end; it fails if unpackage never reached the MIC
    // step.
    return this.mic.digest();
  }

  /**
   * Gets the identifier of the certificate that was used to sign the content
   * and was used to verify its signatures
   * 
   * @return the verification certificate ID or null if the message wasn't
   *         signed
   */
  public CertificateId getVerificationCertificateId()
  {
    return this.verificationCertificateId;
  }

  /**
   * Gets the identifier of the certificate that was used to encrypt the content
   * 
   * @return the encryption certificate ID or null if the message wasn't
   *         encrypted
   */
  public CertificateId getEncryptionCertificateId()
  {
    return this.encryptionCertificateId;
  }

  /**
   * Gets the cypher used to encrypt the content
   * 
   * @return the cypher or null if the message wasn't encrypted
   */
  public AlgorithmIdentifier getContentEncryptionAlgorithm()
  {
    return this.contentEncryptionAlgorithm;
  }

  /**
   * Gets the key length usedto encrypt the content
   * 
   * @return the content encryption key length or 0 if the message wasn't
   *         encrypted
   */
  public int getContentEncryptionKeyLength()
  {
    return this.contentEncryptionKeyLength;
  }

  /**
   * Gets the payload representing the unpackaged message
   * 
   * @return the unpackaged message payload
   */
  public RawContent getPayload()
  {
    return this.payload;
  }

  private void publishEvent(EventType eventType)
  {
    // Event content is built only for viable event types.
    if (Event.isViable(eventType))
    {
      Event.getInstance(eventType, getMetadataEventContent(),
        getExtendedEventContent()).publish();
    }
  }

  public MetadataEventContent getMetadataEventContent()
  {
    return this.metadataEventContent;
  }

  protected ExtendedEventContent getExtendedEventContent()
  {
    ExtendedEventContent content = new ExtendedEventContent("Message");
    content.add("Protocol", this.getProtocol());
    // The certificate ids stand in for the signed and encrypted flags. They are null when the
    // message is not signed or encrypted, and also when the initiated event is published before
    // unwrapping.
    content.add("Signed", getVerificationCertificateId());
    content.add("Encrypted", getEncryptionCertificateId());
    content.add("Compressed", Boolean.valueOf(isCompressed));
    return content;
  }

  public AlgorithmIdentifier getMessageDigestAlgorithm()
  {
    return this.messageDigestAlgorithm;
  }
}
