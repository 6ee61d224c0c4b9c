package com.elronor.collaboration;

import com.elronor.persistence.providers.jpa.PersistentClassLoader;
import com.elronor.util.codec.Base64;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * Common base of the packaged and unpackaged message states. It records how the message was
 * packaged by its business protocol: the protocol's message id, name and version, and the
 * signing, encryption, compression, MIC and receipt settings. A state that names no compression
 * type or requested receipt has the NONE ones, which the message's event snapshot reads.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class PackagingMessageState extends MessageState implements Externalizable
{
	private static final Logger logger = Logger.getLogger(PackagingMessageState.class);

	/**
	 * The TYPE values of all persistent packaging states; built in getPackagingMessageStateTypes().
	 */
	private static HashSet<String> packagingMessageStateTypes;

	@Persistent
	@Column(name = "CompressionType")
	@Externalizer("getValue")
	@Factory("com.elronor.collaboration.CompressionType.fromString")
	protected CompressionType compressionType = CompressionType.NONE;

	@Column(name = "ContentMic", length = 1024)
	protected String contentMic;

	@Persistent
	@Column(name = "DeliveryNoticeRequested")
	@Externalizer("getValue")
	@Factory("com.elronor.collaboration.ReceiptType.fromString")
	protected ReceiptType deliveryNoticeRequested;

	@Column(name = "DigestAlgorithm")
	protected String digestAlgorithm;

	@Column(name = "EncryptionAlgorithm")
	protected String encryptionAlgorithm;

	@Column(name = "EncryptionCertificateId")
	protected String encryptionCertificateId;

	@Column(name = "EncryptionPublicKeyId")
	protected String encryptionPublicKeyId;

	@Column(name = "EncryptionStrength")
	protected int encryptionStrength;

	@Column(name = "IsCompressed")
	protected boolean isCompressed;

	@Column(name = "MessageId", length = 1024)
	protected String messageId;

	@Column(name = "MessagingProtocol")
	protected String messagingProtocol;

	@Column(name = "MicAlgorithm")
	protected String micAlgorithm;

	@Column(name = "ProtocolVersion")
	protected String protocolVersion;

	@Column(name = "ReceiptMicAlgorithm")
	protected String receiptMicAlgorithm;

	@Persistent
	@Column(name = "ReceiptRequested")
	@Externalizer("getValue")
	@Factory("com.elronor.collaboration.ReceiptType.fromString")
	protected ReceiptType receiptRequested = ReceiptType.NONE;

	@Column(name = "SigningCertificateId")
	protected String signingCertificateId;

	@Column(name = "SigningPublicKeyId")
	protected String signingPublicKeyId;

	@Column(name = "SynchronousReceiptRequested")
	protected boolean synchronousReceiptRequested;

	/**
	 * Returns the TYPE values of all persistent subclasses of PackagingMessageState, the way
	 * MessageState.getMessageStateTypes() does for all states. Subclasses without a public TYPE
	 * field, such as the abstract ones, are skipped. The set is built once and shared.
	 */
	public static synchronized Set<String> getPackagingMessageStateTypes()
	{
		if (packagingMessageStateTypes == null)
		{
			packagingMessageStateTypes = new HashSet<String>();
			String packagingMessageStateName = PackagingMessageState.class.getName();
			for (Class clazz : PersistentClassLoader.getInstance().getPersistentClasses())
			{
				for (Class superClass = clazz.getSuperclass(); superClass != null; superClass = superClass.getSuperclass())
				{
					if (packagingMessageStateName.equals(superClass.getName()))
					{
						try
						{
							packagingMessageStateTypes.add((String) clazz.getField("TYPE").get(null));
						}
						catch (NoSuchFieldException e)
						{
							// No TYPE of its own to add.
						}
						catch (Exception e)
						{
							logger.warn("Error while building the set of PackagingMessageStates while processing class "
									+ clazz.getName(), e);
						}
						break;
					}
				}
			}
		}
		return packagingMessageStateTypes;
	}

	/**
	 * Entering a packaging state makes it the message's current packaging state, from which the
	 * message's current business protocol, its version and its receipt settings are read.
	 */
	@Override
	public void enter()
	{
		getMessage().setCurrentPackagingState(this);
		super.enter();
	}

	public String getMessageId()
	{
		return this.messageId;
	}

	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	public String getMessagingProtocol()
	{
		return this.messagingProtocol;
	}

	public String getMessagingProtocolVersion()
	{
		return this.protocolVersion;
	}

	/**
	 * Sets the business protocol name and version the message was packaged with.
	 */
	public void setMessagingProtocol(String messagingProtocol, String protocolVersion)
	{
		this.messagingProtocol = messagingProtocol;
		this.protocolVersion = protocolVersion;
	}

	public CompressionType getCompressionType()
	{
		return this.compressionType;
	}

	/**
	 * A null type or CompressionType.NONE marks the message as not compressed.
	 */
	public void setCompressionType(CompressionType compressionType)
	{
		this.compressionType = compressionType;
		this.isCompressed = compressionType != null && !CompressionType.NONE.equals(compressionType);
	}

	public boolean isCompressed()
	{
		return this.isCompressed;
	}

	public String getContentMic()
	{
		return this.contentMic;
	}

	public String getMicAlgorithm()
	{
		return this.micAlgorithm;
	}

	/**
	 * Sets the MIC of the content, already Base64 encoded, and the algorithm it was computed with.
	 */
	public void setContentMic(String micAlgorithm, String contentMic)
	{
		this.micAlgorithm = micAlgorithm;
		this.contentMic = contentMic;
	}

	/**
	 * Sets the MIC of the content, which is stored Base64 encoded, and its algorithm.
	 */
	public void setContentMic(String micAlgorithm, byte[] contentMic)
	{
		setContentMic(micAlgorithm, contentMic == null ? null : Base64.encodeWithoutLineSuffix(contentMic));
	}

	public String getDigestAlgorithm()
	{
		return this.digestAlgorithm;
	}

	public void setDigestAlgorithm(String digestAlgorithm)
	{
		this.digestAlgorithm = digestAlgorithm;
	}

	public void setMicAlgorithm(String micAlgorithm)
	{
		this.micAlgorithm = micAlgorithm;
	}

	public String getSigningCertificateId()
	{
		return this.signingCertificateId;
	}

	public String getSigningPublicKeyId()
	{
		return this.signingPublicKeyId;
	}

	/**
	 * Marks the message as signed with the given certificate and digest algorithm.
	 */
	public void setSignatureInfo(String signingCertificateId, String digestAlgorithm)
	{
		this.signingCertificateId = signingCertificateId;
		this.signingPublicKeyId = null;
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * Marks the message as signed with the given public key and digest algorithm.
	 */
	public void setPublicKeySignatureInfo(String signingPublicKeyId, String digestAlgorithm)
	{
		this.signingPublicKeyId = signingPublicKeyId;
		this.signingCertificateId = null;
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * A message counts as signed once a digest algorithm is recorded.
	 */
	public boolean isSigned()
	{
		return this.digestAlgorithm != null;
	}

	public boolean isPublicKeySigned()
	{
		return this.signingPublicKeyId != null;
	}

	public String getEncryptionAlgorithm()
	{
		return this.encryptionAlgorithm;
	}

	public String getEncryptionCertificateId()
	{
		return this.encryptionCertificateId;
	}

	public String getEncryptionPublicKeyId()
	{
		return this.encryptionPublicKeyId;
	}

	public int getEncryptionStrength()
	{
		return this.encryptionStrength;
	}

	/**
	 * Marks the message as encrypted for the given certificate.
	 */
	public void setEncryptionInfo(String encryptionCertificateId, String encryptionAlgorithm, int encryptionStrength)
	{
		this.encryptionCertificateId = encryptionCertificateId;
		this.encryptionPublicKeyId = null;
		this.encryptionAlgorithm = encryptionAlgorithm;
		this.encryptionStrength = encryptionStrength;
	}

	/**
	 * Marks the message as encrypted for the given public key.
	 */
	public void setPublicKeyEncryptionInfo(String encryptionPublicKeyId, String encryptionAlgorithm, int encryptionStrength)
	{
		this.encryptionPublicKeyId = encryptionPublicKeyId;
		this.encryptionCertificateId = null;
		this.encryptionAlgorithm = encryptionAlgorithm;
		this.encryptionStrength = encryptionStrength;
	}

	/**
	 * A message counts as encrypted once an encryption algorithm is recorded.
	 */
	public boolean isEncrypted()
	{
		return this.encryptionAlgorithm != null;
	}

	public boolean isPublicKeyEncrypted()
	{
		return this.encryptionPublicKeyId != null;
	}

	public ReceiptType getReceiptRequested()
	{
		return this.receiptRequested;
	}

	public void setReceiptRequested(ReceiptType receiptRequested)
	{
		this.receiptRequested = receiptRequested;
	}

	/**
	 * True when a receipt other than ReceiptType.NONE is requested.
	 */
	public boolean isReceiptRequested()
	{
		ReceiptType receipt = this.receiptRequested;
		return receipt != null && !ReceiptType.NONE.equals(receipt);
	}

	public String getReceiptMicAlgorithm()
	{
		return this.receiptMicAlgorithm;
	}

	public void setReceiptMicAlgorithm(String receiptMicAlgorithm)
	{
		this.receiptMicAlgorithm = receiptMicAlgorithm;
	}

	public ReceiptType getDeliveryNoticeRequested()
	{
		return this.deliveryNoticeRequested;
	}

	public void setDeliveryNoticeRequested(ReceiptType deliveryNoticeRequested)
	{
		this.deliveryNoticeRequested = deliveryNoticeRequested;
	}

	public boolean isSynchronousReceiptRequested()
	{
		return this.synchronousReceiptRequested;
	}

	public void setSynchronousReceiptRequested(boolean synchronousReceiptRequested)
	{
		this.synchronousReceiptRequested = synchronousReceiptRequested;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		this.compressionType = (CompressionType) input.readObject();
		this.contentMic = (String) input.readObject();
		this.deliveryNoticeRequested = (ReceiptType) input.readObject();
		this.digestAlgorithm = (String) input.readObject();
		this.encryptionAlgorithm = (String) input.readObject();
		this.encryptionCertificateId = (String) input.readObject();
		this.encryptionPublicKeyId = (String) input.readObject();
		this.encryptionStrength = input.readInt();
		this.isCompressed = input.readBoolean();
		this.messageId = (String) input.readObject();
		this.messagingProtocol = (String) input.readObject();
		this.micAlgorithm = (String) input.readObject();
		this.protocolVersion = (String) input.readObject();
		this.receiptMicAlgorithm = (String) input.readObject();
		this.receiptRequested = (ReceiptType) input.readObject();
		this.signingCertificateId = (String) input.readObject();
		this.signingPublicKeyId = (String) input.readObject();
		this.synchronousReceiptRequested = input.readBoolean();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(this.compressionType);
		output.writeObject(this.contentMic);
		output.writeObject(this.deliveryNoticeRequested);
		output.writeObject(this.digestAlgorithm);
		output.writeObject(this.encryptionAlgorithm);
		output.writeObject(this.encryptionCertificateId);
		output.writeObject(this.encryptionPublicKeyId);
		output.writeInt(this.encryptionStrength);
		output.writeBoolean(this.isCompressed);
		output.writeObject(this.messageId);
		output.writeObject(this.messagingProtocol);
		output.writeObject(this.micAlgorithm);
		output.writeObject(this.protocolVersion);
		output.writeObject(this.receiptMicAlgorithm);
		output.writeObject(this.receiptRequested);
		output.writeObject(this.signingCertificateId);
		output.writeObject(this.signingPublicKeyId);
		output.writeBoolean(this.synchronousReceiptRequested);
	}
}
