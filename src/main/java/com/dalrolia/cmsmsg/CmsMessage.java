package com.dalrolia.cmsmsg;

import com.dalrolia.cmsmsg.exception.CmsMessageEncryptionCertificateValidationException;
import com.dalrolia.cmsmsg.exception.CmsMessageGeneralException;
import com.dalrolia.cmsmsg.exception.CmsMessageSecurityException;
import com.dalrolia.cmsmsg.exception.CmsMessageSignatureVerificationException;
import com.dalrolia.cmsmsg.exception.CmsMessageSigningCertificateValidationException;
import com.dalrolia.cmsmsg.exception.CmsMessageVerificationCertificateValidationException;
import com.elronor.collaboration.CompressionType;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.content.RawContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * This base class represents a CMS message to be packaged (or unpackaged). The subclasses of this class define the
 * specific message type (CMS, AS2).
 */
public abstract class CmsMessage
	{
	// Constants
	private static final Logger logger = Logger.getLogger (CmsMessage.class);

	/** MIC digest value */
	private byte[] mic;

	/** Message compression type */
	private CompressionType compressionType = CompressionType.NONE;

	/** Digest algorithm to use for signing */
	private AlgorithmIdentifier digestAlgorithm = AlgorithmIdentifier.sha1;

	// Signing information
	/** PSE id for message signing */
	private PSEId signingPseId;

	/** Certificate id used to sign the message. */
	private CertificateId signingCertificateId;

	/** Should the message be signed */
	private boolean shouldSign = false;

	// Encryption information
	/** Algorithm used to encrypt the message */
	private AlgorithmIdentifier encryptionAlgorithm;

	/** Length of the key to encrypt the message with */
	private int encryptionKeyLength;

	/** Certificate id of the certificate used to encrypt the message's content */
	private CertificateId recipientCertificateId;

	/** Algorithm used to encrypt the content encryption key with the recipient's public key */
	private AlgorithmIdentifier keyEncryptionAlgorithm;

	/** PSE id for message encryption */
	private PSEId encryptionPseId;

	/**
	 * Set to true by encryptMessage. unpackage also sets it from its decrypt argument.
	 */
	private boolean shouldEncrypt = false;

	/**
	 * Changed only through setShouldCanonicalize. unpackage takes its own canonicalize argument
	 * instead of reading this.
	 */
	private boolean shouldCanonicalize = false;

	/** The MetadataEventContent to include in the message */
	private MetadataEventContent metadataEventContent;

	/** The payload to include in the CMS message */
	private RawContent payload;

	/** The unpackager to use to extract the message from the input stream */
	private CmsMessageUnpackager unpackager;

	/**
	 * Generates a String representation of the current date and time in the format specified by RFC 2822.
	 * @return The String representation of the current date and time in the format specified by RFC 2822;
	 *         it is suitable for placing in an HTTP Date:-header.
	 */
	public static String now()
		{
		// A new SimpleDateFormat is built on every call because instances are not thread-safe.
		// Sharing one would need synchronization.
		SimpleDateFormat sdf = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		// With the GMT zone, the zzz pattern prints "GMT", as the RFC 2822 Date header form
		// expects.
		sdf.setTimeZone (TimeZone.getTimeZone ("GMT"));
		return sdf.format (new Date());
		}

	/**
	 * Enables encryption of the outbound or inbound message
	 * @param encryptionAlgorithm   The algorithm to use to encrypt the message
	 * @param encryptionKeyLength   The length of the encryption secret key
	 * @param recipientCertificateId   The identifier for the recipient's certificate
	 * @param pseId  The PseId to use when encrypting the message
	 *
	 * @exception   IllegalArgumentException   Thrown if any argument is null or the key length is not positive
	 */
	public void encryptMessage (AlgorithmIdentifier encryptionAlgorithm,
						 			int encryptionKeyLength,
						 			CertificateId recipientCertificateId,
						 			PSEId pseId)
		{
			if (encryptionAlgorithm == null)
			{
				throw new IllegalArgumentException ("Setting null encryption algorithm is not allowed");
			}
			// Zero is rejected as well as negative lengths.
			if (encryptionKeyLength <= 0)
			{
				throw new IllegalArgumentException ("Setting non-positive encryption key length of "
					+ encryptionKeyLength + " is not allowed");
			}
			if (recipientCertificateId == null)
			{
				throw new IllegalArgumentException ("Setting null encryption certificate id is not allowed");
			}

			if (pseId == null)
				throw new IllegalArgumentException ("Setting null encryption PSE id is not allowed");

			// Fields are assigned only after all four checks pass, so a rejected call leaves the
			// earlier encryption settings untouched.
			this.encryptionAlgorithm = encryptionAlgorithm;
			this.encryptionKeyLength = encryptionKeyLength;
			this.recipientCertificateId = recipientCertificateId;
			// The key encryption algorithm is always RSA, whatever the arguments. A clone of the
			// shared rsaEncryption constant is stored, not the constant itself.
			this.keyEncryptionAlgorithm = (AlgorithmIdentifier) AlgorithmIdentifier.rsaEncryption.clone();
			this.encryptionPseId = pseId;

			if (logger.isDebugEnabled())
			{
				logger.debug ("Set encryptionAlgorithm=" + encryptionAlgorithm
					+ "; encryptionKeyLength=" + encryptionKeyLength
					+ "; recipientCertificateId=" + recipientCertificateId
					+ "; keyEncryptionAlgorithm=" + keyEncryptionAlgorithm
					+ "; encryptionPseId=" + encryptionPseId);
			}

			setShouldEncrypt (true);
		}

	/**
	 * Enables message signing for an AS packager/unpackager
	 * @param pseId  The PseId to use when signing the message
	 * @param	digestAlgorithm	Digest algorithm to use for signing.
	 *
	 * @exception   IllegalArgumentException   Thrown if the PSE ID or the digest algorithm is null
	 */
	public void signMessage (PSEId pseId, AlgorithmIdentifier digestAlgorithm)
		{
		// Delegates with a null certificate id, so signingCertificateId is cleared to null.
		signMessage (pseId, null, digestAlgorithm);
		}

	/**
	 * Enables message signing for a packager / unpackager
	 * @param pseId  The PseId to use when signing the message
	 * @param certId  The CertificateId of the certificate to use when signing
	 * @param	digestAlgorithm	Digest algorithm to use for signing.
	 *
	 * @exception   IllegalArgumentException   Thrown if the PSE ID or the digest algorithm is null
	 */
	public void signMessage (PSEId pseId, CertificateId certId, AlgorithmIdentifier digestAlgorithm )
		{
		if (pseId == null)
			throw new IllegalArgumentException ("Setting null signing PSE id is not allowed");

		if (digestAlgorithm == null)
			throw new IllegalArgumentException ("Setting null signing digest algorithm is not allowed");

		this.signingPseId = pseId;
		// certId is not checked and may be null; only pseId and digestAlgorithm are required.
		this.signingCertificateId = certId;
		this.digestAlgorithm = digestAlgorithm;

		if (logger.isDebugEnabled())
			{
			logger.debug ("Set signingPseId=" + signingPseId
			  + "; signingCertificateId=" + signingCertificateId
			  + "; digestAlgorithm=" + digestAlgorithm);
			}

		setShouldSign (true);
		}

	/**
	 * Packages the message and writes it to the given OutputStream, then records its MIC.
	 * @param os	The OutputStream to write the message to.
	  */
	public void writeTo (OutputStream os)
	throws CmsMessageGeneralException,
		   CmsMessageSecurityException,
		   CmsMessageSigningCertificateValidationException,
		   CmsMessageEncryptionCertificateValidationException
		{
		if (logger.isDebugEnabled())
			logger.debug ("Writing CMS message to output stream");
		String errMsg = null;

		// The packager is created outside the try, so if createPackager fails, no event is
		// published and signalWriteCompleted is not called.
		CmsMessagePackager packager = createPackager();

		try
		{
			// PackageInitiated is published before any work. PackageCompleted is published only if
			// packaging, writing and MIC retrieval all succeed.
			publishEvent (EventType.Messaging_Packaging_PackageInitiated);

			// errMsg is reassigned before each step, so the catch block reports the step that
			// actually failed.
			errMsg = "Unable to build CMS representation of " + getProtocol() + " message";
			RawContent messageToPackage = packager.packageMessage();

			// Write the message to the OutputStream
			if (logger.isDebugEnabled())
			{
				logger.debug ("Writing " + getProtocol() + " message to output stream");
			}

			errMsg = "Unable to write packaged " + getProtocol() + " message to output stream";
			messageToPackage.writeTo (os);

			errMsg = "Unable to get MIC information from packaged " + getProtocol() + " message";
			// The MIC is read only after the packaged content has been written. If an earlier step
			// throws, mic keeps its previous value.
			this.mic = packager.getMicDigest();

			publishEvent (EventType.Messaging_Packaging_PackageCompleted);
		}
		catch (IOException e)
		{
			logger.error (errMsg, e);
			throw new CmsMessageGeneralException (errMsg, e);
		}
		finally
		{
			// This runs in finally, so the packager is told the write ended even when packaging,
			// writing or MIC retrieval throws. Only IOException is wrapped; other exceptions pass
			// through unchanged.
			packager.signalWriteCompleted();
		}

		if (logger.isDebugEnabled())
		{
			logger.debug ("Wrote " + getProtocol() + " message to output stream");
		}
		}

	/**
	 * Sets the InputStream containing the data to be parsed into the packaged constituent(s)
	 * by creating the unpackager for it.
	 * @param is				The InputStream containing the data to be parsed into a message
	 * @throws CmsMessageGeneralException	Thrown if the unpackager cannot be created.
	 */
	public void setMessageSource (InputStream is)
	throws CmsMessageGeneralException
		{
		// This replaces any earlier unpackager. The metadata is read at this moment, so
		// setMetadataEventContent must come first for it to reach the unpackager.
		unpackager = createUnpackager(is,this.getMetadataEventContent());
		}


	/**
	 * Unpackages the data from the InputStream provided previously to {@link #setMessageSource(InputStream)}
	 * @param decryptionPseId	               The security pse to use for unpackaging the input stream.
	 * @param verifySignature                  Indicates if the message is signed.
	 * @param decompress                       Indicates if the message should be decompressed
	 * @param decrypt                          Indicates if the message should be decrypted
	 * @param canonicalize                     Indicates if the message should be canonicalized.
	 * @throws CmsMessageGeneralException	Thrown if no source InputStream was set or the message unpackage operation fails.
	 * @throws CmsMessageSignatureVerificationException Thrown if the signature cannot be verified.
	 * @throws CmsMessageSecurityException	Thrown if a security exception occurs during unpackaging.
	 * @throws CmsMessageVerificationCertificateValidationException Thrown if the certificate used to sign the message
	 *             is not valid.
	 */
	public void unpackage (PSEId decryptionPseId, boolean verifySignature, boolean decompress, boolean decrypt, boolean canonicalize)
	throws CmsMessageGeneralException
		   , CmsMessageSignatureVerificationException
		   , CmsMessageSecurityException
		   , CmsMessageVerificationCertificateValidationException
		{
		// Need to make sure we actually have an input stream before we start unpackaging
		if (unpackager == null)
		{
			// unpackager is only assigned by setMessageSource, so calling unpackage first always
			// fails here.
			throw new CmsMessageGeneralException("Unable to unpackage CMS message without a source InputStream");
		}

		// Set a few needed items on the unpackager
		unpackager.setOrder ( this.getOrder() );
		// The flags come from the arguments, not from this object's shouldSign, shouldEncrypt or
		// shouldCanonicalize fields.
		unpackager.setEncrypted ( decrypt );
		unpackager.setSigned ( verifySignature );
		unpackager.setCompressed ( decompress );
		// The digest algorithm is this message's own, sha1 unless signMessage or
		// setDigestAlgorithm changed it.
		unpackager.setDigestAlgorithm ( getDigestAlgorithm()  );
		unpackager.setCanonicalized ( canonicalize );

		// Unpackage the message
		unpackager.unpackage ( decryptionPseId );

		// Now, collect the items we need from the unpackager
		this.payload = unpackager.getPayload();
		// This overwrites any MIC left by an earlier writeTo.
		this.mic = unpackager.getMic();

		// Set a few items on the base class after a successful unpackage
		this.setSigningCertificateId(unpackager.getVerificationCertificateId());
		// These record whatever the unpackager reports, including null, through setters with no
		// validation. encryptionPseId and keyEncryptionAlgorithm are not updated here.
		this.setRecipientCertificateId(unpackager.getEncryptionCertificateId());
		this.setEncryptionAlgorithm(unpackager.getContentEncryptionAlgorithm());
		this.setEncryptionKeyLength(unpackager.getContentEncryptionKeyLength());
		// shouldSign and shouldEncrypt mirror the requested flags, not what the message turned out
		// to contain.
		this.setShouldSign(verifySignature);
		this.setShouldEncrypt(decrypt);

		// Compression is only ever set here, never cleared. With decompress false, the previous
		// type stays, NONE by default.
		if (decompress)
		{
			this.setCompressionType (CompressionType.EDIINT_ZLIB);
		}
		}

	/**
	 * Gets the digest algorithm
	 * @return The digest algorithm used
	 */
	public AlgorithmIdentifier getDigestAlgorithm()
		{
		return digestAlgorithm;
		}

	/**
	 * Sets the digest algorithm
	 * @param digestAlgorithm   The requested digest algorithm
	 */
	public void setDigestAlgorithm (AlgorithmIdentifier digestAlgorithm)
		{
		this.digestAlgorithm = digestAlgorithm;
		}

	/**
	 * Gets the signing PSE Id; null if the message is not signed
	 * @return The signing PSE Id
	 */
	public PSEId getSigningPseId()
		{
		// Null until signMessage has been called.
		return this.signingPseId;
		}

	/**
	 * Gets the signing Certificate Id.
	 * @return The signing Certificate Id
	 */
	public CertificateId getSigningCertificateId()
		{
		return this.signingCertificateId;
		}

	protected void setSigningCertificateId(CertificateId certId)
		{
		this.signingCertificateId = certId;
		}

	/**
	 * Gets the encryption algorithm; null if the message is not encrypted
	 * @return The encryption algorithm
	 */
	public AlgorithmIdentifier getEncryptionAlgorithm()
		{
		return this.encryptionAlgorithm;
		}

	/**
	 * Unlike encryptMessage, these protected setters accept any value, null and non-positive
	 * lengths included.
	 */
	protected void setEncryptionAlgorithm (AlgorithmIdentifier algoId) {
		this.encryptionAlgorithm = algoId;
	}


	/**
	 * Gets the encryption key length
	 * @return The encryption key length
	 */
	public int getEncryptionKeyLength()
		{
		return this.encryptionKeyLength;
		}

	protected void setEncryptionKeyLength (int length) {
		this.encryptionKeyLength = length;
	}

	/**
	 * Gets the recipient certificate Id
	 * @return The recipient certificate Id
	 */
	public CertificateId getRecipientCertificateId()
		{
		return this.recipientCertificateId;
		}

	protected void setRecipientCertificateId (CertificateId id) {
		this.recipientCertificateId = id;
	}


	/**
	 * Gets the key encryption algorithm
	 * @return The key encryption algorithm
	 */
	public AlgorithmIdentifier getKeyEncryptionAlgorithm()
		{
		return this.keyEncryptionAlgorithm;
		}

	/**
	 * Gets the encryption PSE id
	 * @return The encryption PSE id
	 */
	public PSEId getEncryptionPseId()
		{
		return this.encryptionPseId;
		}


	/** Sets the "should sign" flag */
	protected void setShouldSign (boolean flag)
		{
		this.shouldSign = flag;
		if (logger.isDebugEnabled())
			{
			logger.debug ("Set shouldSign: " + flag);
			}
		}
	/**
	 * Indicates if the payload should be signed. Returns false
	 * if payload should not be signed, true if payload should be signed
	 * @return false if payload should not be signed, true if payload should be signed.
	 */
	public boolean shouldSign()
		{
		return shouldSign;
		}

	/** Sets the "shouldEncrypt" flag */
	protected void setShouldEncrypt (boolean flag)
		{
		this.shouldEncrypt = flag;
		if (logger.isDebugEnabled())
			{
			logger.debug ("Set shouldEncrypt: " + flag);
			}
		}

	/**
	 * Indicates if the payload should be encrypted. Returns false
	 * if payload should not be encrypted, true if payload should be encrypted.
	 * @return false if payload should not be encrypted, true if payload should be encrypted.
	 */
	public boolean shouldEncrypt()
		{
		return shouldEncrypt;
		}

	public boolean shouldCanonicalize() {
		return this.shouldCanonicalize;
	}

	public void setShouldCanonicalize(boolean shouldCanonicalize) {
		this.shouldCanonicalize = shouldCanonicalize;
		if (logger.isDebugEnabled())
		{
			logger.debug ("Set shouldCanonicalize: " + shouldCanonicalize);
		}
	}

	/**
	 * Sets the compression type.
	 * @param compressionType	The compression type; must not be null
	 * @throws IllegalArgumentException Thrown if compressionType is null
	 */
	public void setCompressionType (CompressionType compressionType)
		{
		// Rejecting null keeps compressionType non-null, which getExtendedEventContent relies on
		// when it calls equals. Pass CompressionType.NONE to turn compression off.
		if (compressionType == null)
			{
			throw new IllegalArgumentException ("Compression type must not be NULL");
			}

		this.compressionType = compressionType;
		}

	/**
	 * Gets the compression type.
	 * @return The compression type.
	 */
	public CompressionType getCompressionType()
		{
		return compressionType;
		}


	/**
	 * Sets the MetaDataEventContent object for this message
	 * Can be null.
	 *
	 * @param metadataEventContent The MetadataEventContent object to include in the message
	 */
	public void setMetadataEventContent (MetadataEventContent metadataEventContent)
		{
		this.metadataEventContent = metadataEventContent;
		}

	/**
	 * Gets the MetaDataEventContent object for this message
	 * Can be null.
	 * @return The MetaDataEventContent object from the message
	 */
	public MetadataEventContent getMetadataEventContent()
		{
		return this.metadataEventContent;
		}


	/**
	 * Sets the payload for the CMS message
	 * @param payload   The payload to set
	 *
	 * @exception   IllegalArgumentException   Thrown if the payload is null
	 */
	public void setPayload (RawContent payload)
		{
		if (payload == null)
			{
			// Only this setter checks for null. unpackage assigns the payload field directly from
			// the unpackager.
			throw new IllegalArgumentException ("Setting null payload is not allowed");
			}
		this.payload = payload;
		}

	/**
	 * Gets the payload of the message
	 * @return The RawContent
	 */
	public RawContent getPayload()
		{
		return this.payload;
		}

	/**
	 * Gets the MIC digest value of the message
	 * @return The MIC digest
	 */
	public byte[] getMic() {
		return this.mic;
	}

	/**
	 * Gets the protocol associated with this message
	 * @return The protocol
	 */
	public String getProtocol()
		{
		// Subclasses override this. The value appears in writeTo's log and error messages and as
		// the Protocol entry of the event content.
		return "CMS";
		}

	/**
	 * Publishes the specified EventType event.
	 * @param type  The type of event to publish.
	 */
	protected void publishEvent (EventType type)
		{
		// No event object is built when the type is not viable.
		if (Event.isViable (type))
			{
			Event.getInstance (type, getMetadataEventContent(),
					getExtendedEventContent()).publish();
			}
		}

	/**
	 * Gets the ExtendedEventContent associated with this message
	 * @return The ExtendedEventContent
	 */
	public ExtendedEventContent getExtendedEventContent()
		{
		// A new content object is built on each call, so it reflects the flags at the time of
		// publishing. Calling it from writeTo at start and end can therefore give different
		// contents only if the settings change in between.
		ExtendedEventContent ec = new ExtendedEventContent ("Message");
		ec.add ("Protocol", getProtocol());

		// Signed
		if (shouldSign())
			{
			// The digest algorithm is reported only for signed messages, even though it always has
			// a value.
			ec.add ("Signed", getDigestAlgorithm());
			}

		// Encrypted
		if (shouldEncrypt())
			{
			ExtendedEventContent child = new ExtendedEventContent ("Encrypted");
			child.add ("Algorithm", getEncryptionAlgorithm());
			// The key length is added as a string. After an unpackage it is whatever the
			// unpackager reported.
			child.add ("KeyLength", String.valueOf (getEncryptionKeyLength()));
			ec.add (child);
			}

		// Compressed
		if (! compressionType.equals (CompressionType.NONE))
			{
			ExtendedEventContent child = new ExtendedEventContent ("Compressed");
			child.add ("CompressionType", getCompressionType());
			ec.add (child);
			}

		return ec;
		}

	/**
	 * Create the protocol specific packager.
	 * @return The protocol specific packager
	 */
	abstract protected CmsMessagePackager createPackager();

	/**
	 * Create the protocol specific unpackager.
	 * @return The protocol specific unpackager
	 */
	abstract protected CmsMessageUnpackager createUnpackager(InputStream is, MetadataEventContent metadataEventContent) throws CmsMessageGeneralException;

	/**
	 * Returns the Order required for processing this message
	 * @return The Order
	 */
	abstract public CmsOperationOrder getOrder();

	}
