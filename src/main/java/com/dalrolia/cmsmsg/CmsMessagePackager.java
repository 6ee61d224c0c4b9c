package com.dalrolia.cmsmsg;

import com.dalrolia.cmsmsg.exception.CmsMessageEncryptionCertificateValidationException;
import com.dalrolia.cmsmsg.exception.CmsMessageGeneralException;
import com.dalrolia.cmsmsg.exception.CmsMessageSecurityException;
import com.dalrolia.cmsmsg.exception.CmsMessageSigningCertificateValidationException;
import com.elronor.collaboration.CompressionType;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.message.AbstractMessage;
import com.elronor.crossworks.message.CompressedMessage;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.message.EnvelopedMessage;
import com.elronor.crossworks.message.SignedMessage;
import com.elronor.packager.content.InputStreamContent;
import com.elronor.packager.content.RawContent;
import com.elronor.packager.mime.util.CanonicalTextInputStream;
import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * CmsMessagePackager is an abstract class that serves as the base class for
 * packaging CMS messages
 */
public abstract class CmsMessagePackager
{
  /**
   * Packaging runs the payload through each enabled operation in order on piped writer threads.
   * The caller then reads the returned stream to pull the packaged bytes, which are digested as
   * they go.
   */
  private static final Logger logger =
    Logger.getLogger(CmsMessagePackager.class.getName());

  private AlgorithmIdentifier digestAlgorithm;

  private PSEId signingPseId;

  private CertificateId signingCertificateId;

  private AlgorithmIdentifier encryptionAlgorithm;

  private int encryptionKeyLength;

  private CertificateId recipientCertificateId;

  private AlgorithmIdentifier keyEncryptionAlgorithm;

  private PSEId encryptionPseId;

  private CmsMessage cmsMessage;

  private RawContent payload;

  private InputStream payloadInputStream;

  private DigestInputStream digester;

  /**
   * One slot per operation in the order. A slot stays null when that operation is switched off for
   * this message.
   */
  private InputStream pipedInputStreams[];

  private RawContent packagedCmsMessage;

  /**
   * Shared by every writer thread this packager starts. Each one waits on it after closing its
   * pipe.
   */
  private CmsSynchronizationEvent writeCompleted;

  /**
   * Marker string indicating what the code was in the process of doing when an
   * error occurred
   */
  private String currentError;

  /**
   * Constructor
   * 
   * @param cmsMessage
   *          the CMS Message representing the packaging operations to perform
   */
  public CmsMessagePackager(CmsMessage cmsMessage)
  {
    if (cmsMessage == null)
    {
      String error = "Tried to construct message packager with null message";
      logger.error(error);
      throw new IllegalArgumentException(error);
    }
    this.cmsMessage = cmsMessage;
    this.writeCompleted = new CmsSynchronizationEvent();
  }

  protected CmsMessage getCmsMessage()
  {
    return this.cmsMessage;
  }

  /**
   * Gets the payload of the message being packaged
   * 
   * @return the RawContent representing the payload of the message
   */
  protected RawContent getPayload()
  {
    return this.payload;
  }

  protected boolean shouldCompress()
  {
    // A null compression type also counts as compress, since NONE.equals(null) is false.
    return !CompressionType.NONE.equals(this.getCompressionType());
  }

  protected CompressionType getCompressionType()
  {
    return this.getCmsMessage().getCompressionType();
  }

  /**
   * Gets the digest algorithm
   * 
   * @return the digest algorithm
   */
  public AlgorithmIdentifier getDigestAlgorithm()
  {
    return this.digestAlgorithm;
  }

  /**
   * Allows clients to get the MIC (Message Integrity Check - hash) for the
   * packaged message
   * 
   * @return the digest of the packaged message
   */
  public byte[] getMicDigest()
  {
    // Valid only after packageMessage has built the digester, and only complete once the packaged
    // stream has been read to the end. MessageDigest.digest() resets the digest, so a second call
    // returns the digest of no bytes.
    return this.digester.getMessageDigest().digest();
  }

  /**
   * @return the protocol of the CMS message
   */
  protected String getProtocol()
  {
    return this.getCmsMessage().getProtocol();
  }

  public boolean shouldSign()
  {
    return this.getCmsMessage().shouldSign();
  }

  public boolean shouldCanonicalize()
  {
    return this.getCmsMessage().shouldCanonicalize();
  }

  public boolean shouldEncrypt()
  {
    return this.getCmsMessage().shouldEncrypt();
  }

  /**
   * @return the order the operations (sign, compress, encrypt) need to be
   *         applied
   */
  protected CmsOperationOrder getOperationOrder()
  {
    return this.getCmsMessage().getOrder();
  }

  /**
   * Constructs the actual message itself
   * 
   * @return the content of the CMS message
   * 
   * @throws CmsMessageGeneralException
   * @throws CmsMessageSigningCertificateValidationException
   * @throws CmsMessageEncryptionCertificateValidationException
   * @throws CmsMessageSecurityException
   */
  public RawContent packageMessage() throws CmsMessageGeneralException,
    CmsMessageSecurityException, CmsMessageSigningCertificateValidationException,
    CmsMessageEncryptionCertificateValidationException
  {
    if (logger.isDebugEnabled())
      logger.debug("Packaging CMS message");
    // currentError is updated before each step so the catch blocks below report the step that was
    // under way.
    currentError = null;
    this.pipedInputStreams = null;
    this.payloadInputStream = null;
    boolean packaged = false;
    try
    {
      currentError = "Unable to initialize " + getProtocol()
        + " message packager";
      this.initialize();

      currentError = "Unable to get Input Stream from payload: "
        + getProtocol() + " message packager";

      // The payload is only known after initialize, which takes it from the message.
      this.payloadInputStream = this.payload.getInputStream();
      InputStream payloadStream = this.payloadInputStream;
      if (logger.isDebugEnabled())
      {
        logger.debug("payload: " + objectIdentity(this.payload));
        logger.debug("payloadStream: " + objectIdentity(payloadStream));
        logger.debug("payloadStream2: "
          + objectIdentity(this.payloadInputStream));
      }

      // Operations are applied in index order. Each enabled one reads the previous stage's stream,
      // and its output feeds the next stage through a pipe filled by its own thread. For an order
      // of sign then compress, the payload is signed and the signed bytes are compressed. Codes
      // are 1 sign, 2 encrypt, 3 compress; any other code aborts.
      CmsOperationOrder operationOrder = this.getOperationOrder();
      final int n = operationOrder.getNumberOperations();
      this.pipedInputStreams = new PipedInputStream[n];
      for (int i = 0; i < n; ++i)
        switch (operationOrder.getOperation(i))
        {
        case 1: // sign
          if (shouldSign())
          {
            currentError = "Unable to sign message " + getProtocol()
              + " message packager";
            payloadStream = createPipedInputStream(signContent(payloadStream),
              getProtocol() + "SigningThread");
            this.pipedInputStreams[i] = payloadStream;
          }
          break;
        case 2: // encrypt
          if (shouldEncrypt())
          {
            currentError = "Unable to encrypt message " + getProtocol()
              + " message packager";
            payloadStream = createPipedInputStream(encryptContent(payloadStream),
              getProtocol() + "EncryptThread");
            this.pipedInputStreams[i] = payloadStream;
          }
          break;
        case 3: // compress
          if (this.shouldCompress())
          {
            currentError = "Unable to compress message " + getProtocol()
              + " message packager";
            payloadStream = createPipedInputStream(compressMessage(
              payloadStream), getProtocol() + "CompressThread");
            this.pipedInputStreams[i] = payloadStream;
          }
          break;
        default:
          throw new CmsMessageGeneralException(
            "Unable to determing what operation to perform for CMS packaging.  Operation: "
              + operationOrder.getOperation(i));
        }

      // Canonical text conversion is applied here only when the payload goes out with no operation
      // at all.
      if (!shouldSign() && !shouldEncrypt() && !shouldCompress()
        && shouldCanonicalize())
      {
        payloadStream = CanonicalTextInputStream.getInstance(payloadStream);
      }

      // The digest wraps the outermost stream, so the MIC covers the packaged bytes as the caller
      // reads them, not the raw payload.
      digester = new DigestInputStream(payloadStream, MessageDigest
        .getInstance(this.digestAlgorithm.getName()));

      this.packagedCmsMessage = new InputStreamContent(digester);
      packaged = true;
      if (logger.isDebugEnabled())
      {
        logger.debug("digester: " + objectIdentity(digester));
        logger.debug("packagedCmsMessage: "
          + objectIdentity(this.packagedCmsMessage));
      }
    }
    catch (NoSuchAlgorithmException nae)
    {
      logger.error(currentError, nae);
      throw new CmsMessageGeneralException(currentError, nae);
    }
    catch (IOException e)
    {
      logger.error(currentError, e);
      throw new CmsMessageGeneralException(currentError, e);
    }
    catch (CertificateManagementException e)
    {
      logger.error(currentError, e);
      throw new CmsMessageSecurityException(currentError, e);
    }
    catch (CmsMessageSigningCertificateValidationException e)
    {
      // Certificate validation failures are rethrown unchanged; their message was taken from
      // currentError when they were built.
      logger.error(null, e);
      throw e;
    }
    catch (CrossworksMessageException e)
    {
      logger.error(currentError, e);
      throw new CmsMessageSecurityException(currentError, e);
    }
    catch (CmsMessageEncryptionCertificateValidationException e)
    {
      logger.error(null, e);
      throw e;
    }
    finally
    {
      if (!packaged)
        releaseStreams();
    }

    // Returns once the pipes are set up. The writer threads keep running, and errors they hit are
    // never thrown from here; the reader of the returned stream gets them as an IOException.
    if (logger.isDebugEnabled())
      logger.debug("Packaged " + getProtocol() + " message");
    return this.packagedCmsMessage;
  }

  /**
   * Initializes the packager by extracting the RawContent representing the
   * payload and the signing and encryption settings from the CMS message
   * 
   * @throws NoSuchAlgorithmException
   */
  public void initialize() throws NoSuchAlgorithmException
  {
    // Copies every setting from the message into fields, so it must run before sign, encrypt or
    // compress. The payload is also given the digest algorithm.
    CmsMessage cmsMessage = this.getCmsMessage();
    this.payload = cmsMessage.getPayload();
    this.digestAlgorithm = cmsMessage.getDigestAlgorithm();
    this.signingPseId = cmsMessage.getSigningPseId();
    this.signingCertificateId = cmsMessage.getSigningCertificateId();
    this.encryptionAlgorithm = cmsMessage.getEncryptionAlgorithm();
    this.encryptionKeyLength = cmsMessage.getEncryptionKeyLength();
    this.recipientCertificateId = cmsMessage.getRecipientCertificateId();
    this.keyEncryptionAlgorithm = cmsMessage.getKeyEncryptionAlgorithm();
    this.encryptionPseId = cmsMessage.getEncryptionPseId();
    this.payload.setDigestAlgorithm(this.digestAlgorithm);
  }

  /**
   * Digitally signs the input content.
   * 
   * @param content
   *          the thing to sign
   * @return a SignedMessage representing the signed content
   * 
   * @throws CertificateManagementException
   * @throws NoSuchAlgorithmException
   * @throws CrossworksMessageException
   * @throws CmsMessageSigningCertificateValidationException
   */
  public AbstractMessage signContent(final InputStream content)
    throws CertificateManagementException, NoSuchAlgorithmException,
    CrossworksMessageException,
    CmsMessageSigningCertificateValidationException
  {
    if (logger.isDebugEnabled())
      logger.debug("Signing content: " + objectIdentity(content));

    if (content == null)
    {
      throw new IllegalArgumentException("Unable to sign null content");
    }

    SignedMessage signedContent = new SignedMessage();

    // Decided from the size the content reports, before the data stream is attached.
    signedContent.setIndefiniteEncoding(useIndefiniteEncoding(content));

    signedContent.setDataStream(content);

    try
    {
      PSE pse = PSE.getInstance(this.signingPseId);
      // With no certificate id the whole PSE is handed over. Otherwise only the named personal
      // certificate from it is used.
      if (this.signingCertificateId == null)
        signedContent.setSigner(this.digestAlgorithm, pse);
      else
        signedContent.setSigner(this.digestAlgorithm, pse
          .getPersonalCertificate(this.signingCertificateId));
    }
    catch (CertificateValidationException cve)
    {
      // currentError is set by packageMessage. When this method is called on its own, it holds
      // whatever that method last set, or null.
      throw new CmsMessageSigningCertificateValidationException(currentError,
        cve);
    }

    if (logger.isDebugEnabled())
      logger.debug("Signed content: " + objectIdentity(signedContent));
    return signedContent;
  }

  private boolean useIndefiniteEncoding(InputStream content)
  {
    try
    {
      int available = content.available();

      // Only an available() of exactly Integer.MAX_VALUE selects indefinite-length encoding. A
      // value of 0 or 1024, for example, keeps definite length.
      if (available != Integer.MAX_VALUE)
      {
        return false;
      }

      if (logger.isDebugEnabled())
      {
        logger
          .debug("Packaging a large message and using indefinite length encoding");
      }

      return true;
    }
    catch (IOException e)
    {
      /*
       * Size could not be determined; use definite length encoding
       */
      return false;
    }
  }

  /**
   * Encrypts the input content.
   * 
   * @param content
   *          the thing to encrypt
   * @return an EnvelopedMessage representing the encrypted content
   * 
   * @throws CmsMessageEncryptionCertificateValidationException
   * @throws CertificateManagementException
   */
  public AbstractMessage encryptContent(InputStream content)
    throws CmsMessageEncryptionCertificateValidationException,
    CertificateManagementException
  {
    if (logger.isDebugEnabled())
      logger.debug("Encrypting content: " + objectIdentity(content));

    if (content == null)
    {
      throw new IllegalArgumentException("Unable to encrypt null content");
    }

    EnvelopedMessage envelopedContent = new EnvelopedMessage();
    envelopedContent.setContentEncryptionAlgorithm(this.encryptionAlgorithm,
      this.encryptionKeyLength);
    envelopedContent.setPSE(PSE.getInstance(this.encryptionPseId));
    envelopedContent.setDataStream(content);

    try
    {
      // Only certificate validation is mapped to the packager's own exception.
      // CertificateManagementException passes through to packageMessage.
      envelopedContent.addRecipient(this.recipientCertificateId,
        this.keyEncryptionAlgorithm);
    }
    catch (CertificateValidationException e)
    {
      throw new CmsMessageEncryptionCertificateValidationException(currentError, e);
    }
    if (logger.isDebugEnabled())
      logger.debug("Encrypted content: " + objectIdentity(envelopedContent));
    return envelopedContent;
  }

  /**
   * Compresses the input content using ZLIB specific EDIINT compression
   * 
   * @param content
   *          the thing to compress
   * @return a CompressedMessage representing the compressed content
   */
  public AbstractMessage compressMessage(InputStream content)
  {
    if (content == null)
    {
      throw new IllegalArgumentException("Unable to compress null content");
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("Compressing content " + objectIdentity(content)
        + " using EDIINT/ZLIB");
    }
    // No compression settings are given here. The message's compression type only decides whether
    // this stage runs.
    CompressedMessage compressedMessage = new CompressedMessage();
    compressedMessage.setDataStream(content);

    if (logger.isDebugEnabled())
      logger.debug("Compressed content: " + objectIdentity(compressedMessage));
    return compressedMessage;
  }

  private void releaseStreams()
  {
    if (this.pipedInputStreams != null)
      for (InputStream stream : this.pipedInputStreams)
        IoUtil.close(stream);
    IoUtil.close(this.payloadInputStream);
  }

  private static final String objectIdentity(Object obj)
  {
    // Used only in debug logging; throws on a null argument.
    return obj.getClass().getName() + ':' + obj.hashCode();
  }

  /*
   * Wait for all the CMS package content to be written
   */
  public void waitForWriteCompleted()
  {
    if (logger.isDebugEnabled())
      logger.debug("waitForWriteComleted...");
    writeCompleted.waitForEvent();
  }

  /*
   * Signal that package content writing has completed
   */
  public void signalWriteCompleted()
  {
    if (logger.isDebugEnabled())
      logger.debug("signalWriteComleted...");
    writeCompleted.signalEvent();
  }

  /**
   * Runs content.writeTo into a pipe on a new named thread and returns the reading end. The writer
   * blocks once the pipe's 1024-byte default buffer is full, so the returned stream must be read.
   */
  private InputStream createPipedInputStream(final AbstractMessage content,
    final String name) throws IOException
  {
    final AbstractMessage myContent = content;
    final PipedOutputStream pos = new PipedOutputStream();
    final Exception[] writeError = new Exception[1];
    final PipedInputStream pis = new PipedInputStream(pos)
    {
      public synchronized int read() throws IOException
      {
        int b = super.read();
        if (b < 0 && writeError[0] != null)
          throw new IOException(name + " write failed", writeError[0]);
        return b;
      }
    };
    new Thread(new Runnable()
    {
      public void run()
      {
        if (logger.isDebugEnabled())
        {
          logger.debug(name + " enter run() method. content="
            + objectIdentity(myContent));
          logger.debug(name + " enter run() method. pis=" + objectIdentity(pis));
        }
        try
        {
          myContent.writeTo(pos);
        }
        catch (Exception e)
        {
          // A write error is logged and recorded; the reader gets an IOException at the end of the
          // stream instead of a normal end-of-stream.
          writeError[0] = e;
          logger.fatal(name + " fatal write error: " + e.getMessage(), e);
        }
        finally
        {
          // Closing in finally wakes the reader even after a write error, so it is not left
          // waiting.
          try
          {
            pos.flush();
            pos.close();
          }
          catch (IOException e)
          {
            logger.fatal(name + " fatal flush/close error: " + e.getMessage(),
              e);
          }
        }
        // After closing, the thread stays alive, waiting on writeCompleted, until
        // signalWriteCompleted is called.
        waitForWriteCompleted();
        if (logger.isDebugEnabled())
        {
          logger.debug(name + " out of run() method. content="
            + objectIdentity(myContent));
          logger.debug(name + " out of run() method. pis="
            + objectIdentity(pis));
        }
      }
    }, name).start();
    return pis;
  }
}
