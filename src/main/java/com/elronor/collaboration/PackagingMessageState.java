package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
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
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.util.UserException;

/**
 * Common base of the packaged and unpackaged message states. It records how the message was
 * packaged by its business protocol: the protocol's message id, name and version, and the
 * signing, encryption, compression, MIC and receipt settings.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class PackagingMessageState extends MessageState implements PersistenceCapable, Externalizable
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
	protected CompressionType compressionType;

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
	protected ReceiptType receiptRequested;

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

	public String getMessageId()
	{
		return pcGetmessageId(this);
	}

	public void setMessageId(String messageId)
	{
		pcSetmessageId(this, messageId);
	}

	public String getMessagingProtocol()
	{
		return pcGetmessagingProtocol(this);
	}

	public String getMessagingProtocolVersion()
	{
		return pcGetprotocolVersion(this);
	}

	/**
	 * Sets the business protocol name and version the message was packaged with.
	 */
	public void setMessagingProtocol(String messagingProtocol, String protocolVersion)
	{
		pcSetmessagingProtocol(this, messagingProtocol);
		pcSetprotocolVersion(this, protocolVersion);
	}

	public CompressionType getCompressionType()
	{
		return pcGetcompressionType(this);
	}

	/**
	 * A null type or CompressionType.NONE marks the message as not compressed.
	 */
	public void setCompressionType(CompressionType compressionType)
	{
		pcSetcompressionType(this, compressionType);
		pcSetisCompressed(this, compressionType != null && !CompressionType.NONE.equals(compressionType));
	}

	public boolean isCompressed()
	{
		return pcGetisCompressed(this);
	}

	public String getContentMic()
	{
		return pcGetcontentMic(this);
	}

	public String getMicAlgorithm()
	{
		return pcGetmicAlgorithm(this);
	}

	/**
	 * Sets the MIC of the content, already Base64 encoded, and the algorithm it was computed with.
	 */
	public void setContentMic(String micAlgorithm, String contentMic)
	{
		pcSetmicAlgorithm(this, micAlgorithm);
		pcSetcontentMic(this, contentMic);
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
		return pcGetdigestAlgorithm(this);
	}

	public void setDigestAlgorithm(String digestAlgorithm)
	{
		pcSetdigestAlgorithm(this, digestAlgorithm);
	}

	public void setMicAlgorithm(String micAlgorithm)
	{
		pcSetmicAlgorithm(this, micAlgorithm);
	}

	public String getSigningCertificateId()
	{
		return pcGetsigningCertificateId(this);
	}

	public String getSigningPublicKeyId()
	{
		return pcGetsigningPublicKeyId(this);
	}

	/**
	 * Marks the message as signed with the given certificate and digest algorithm.
	 */
	public void setSignatureInfo(String signingCertificateId, String digestAlgorithm)
	{
		pcSetsigningCertificateId(this, signingCertificateId);
		pcSetsigningPublicKeyId(this, null);
		pcSetdigestAlgorithm(this, digestAlgorithm);
	}

	/**
	 * Marks the message as signed with the given public key and digest algorithm.
	 */
	public void setPublicKeySignatureInfo(String signingPublicKeyId, String digestAlgorithm)
	{
		pcSetsigningPublicKeyId(this, signingPublicKeyId);
		pcSetsigningCertificateId(this, null);
		pcSetdigestAlgorithm(this, digestAlgorithm);
	}

	/**
	 * A message counts as signed once a digest algorithm is recorded.
	 */
	public boolean isSigned()
	{
		return pcGetdigestAlgorithm(this) != null;
	}

	public boolean isPublicKeySigned()
	{
		return pcGetsigningPublicKeyId(this) != null;
	}

	public String getEncryptionAlgorithm()
	{
		return pcGetencryptionAlgorithm(this);
	}

	public String getEncryptionCertificateId()
	{
		return pcGetencryptionCertificateId(this);
	}

	public String getEncryptionPublicKeyId()
	{
		return pcGetencryptionPublicKeyId(this);
	}

	public int getEncryptionStrength()
	{
		return pcGetencryptionStrength(this);
	}

	/**
	 * Marks the message as encrypted for the given certificate.
	 */
	public void setEncryptionInfo(String encryptionCertificateId, String encryptionAlgorithm, int encryptionStrength)
	{
		pcSetencryptionCertificateId(this, encryptionCertificateId);
		pcSetencryptionPublicKeyId(this, null);
		pcSetencryptionAlgorithm(this, encryptionAlgorithm);
		pcSetencryptionStrength(this, encryptionStrength);
	}

	/**
	 * Marks the message as encrypted for the given public key.
	 */
	public void setPublicKeyEncryptionInfo(String encryptionPublicKeyId, String encryptionAlgorithm, int encryptionStrength)
	{
		pcSetencryptionPublicKeyId(this, encryptionPublicKeyId);
		pcSetencryptionCertificateId(this, null);
		pcSetencryptionAlgorithm(this, encryptionAlgorithm);
		pcSetencryptionStrength(this, encryptionStrength);
	}

	/**
	 * A message counts as encrypted once an encryption algorithm is recorded.
	 */
	public boolean isEncrypted()
	{
		return pcGetencryptionAlgorithm(this) != null;
	}

	public boolean isPublicKeyEncrypted()
	{
		return pcGetencryptionPublicKeyId(this) != null;
	}

	public ReceiptType getReceiptRequested()
	{
		return pcGetreceiptRequested(this);
	}

	public void setReceiptRequested(ReceiptType receiptRequested)
	{
		pcSetreceiptRequested(this, receiptRequested);
	}

	/**
	 * True when a receipt other than ReceiptType.NONE is requested.
	 */
	public boolean isReceiptRequested()
	{
		ReceiptType receipt = pcGetreceiptRequested(this);
		return receipt != null && !ReceiptType.NONE.equals(receipt);
	}

	public String getReceiptMicAlgorithm()
	{
		return pcGetreceiptMicAlgorithm(this);
	}

	public void setReceiptMicAlgorithm(String receiptMicAlgorithm)
	{
		pcSetreceiptMicAlgorithm(this, receiptMicAlgorithm);
	}

	public ReceiptType getDeliveryNoticeRequested()
	{
		return pcGetdeliveryNoticeRequested(this);
	}

	public void setDeliveryNoticeRequested(ReceiptType deliveryNoticeRequested)
	{
		pcSetdeliveryNoticeRequested(this, deliveryNoticeRequested);
	}

	public boolean isSynchronousReceiptRequested()
	{
		return pcGetsynchronousReceiptRequested(this);
	}

	public void setSynchronousReceiptRequested(boolean synchronousReceiptRequested)
	{
		pcSetsynchronousReceiptRequested(this, synchronousReceiptRequested);
	}

	protected static int pcGetManagedFieldCount()
	{
		return 18 + MessageState.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - PackagingMessageState.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.compressionType = (CompressionType) pcStateManager.replaceObjectField(this, index);
				return;
			case 1:
				this.contentMic = pcStateManager.replaceStringField(this, index);
				return;
			case 2:
				this.deliveryNoticeRequested = (ReceiptType) pcStateManager.replaceObjectField(this, index);
				return;
			case 3:
				this.digestAlgorithm = pcStateManager.replaceStringField(this, index);
				return;
			case 4:
				this.encryptionAlgorithm = pcStateManager.replaceStringField(this, index);
				return;
			case 5:
				this.encryptionCertificateId = pcStateManager.replaceStringField(this, index);
				return;
			case 6:
				this.encryptionPublicKeyId = pcStateManager.replaceStringField(this, index);
				return;
			case 7:
				this.encryptionStrength = pcStateManager.replaceIntField(this, index);
				return;
			case 8:
				this.isCompressed = pcStateManager.replaceBooleanField(this, index);
				return;
			case 9:
				this.messageId = pcStateManager.replaceStringField(this, index);
				return;
			case 10:
				this.messagingProtocol = pcStateManager.replaceStringField(this, index);
				return;
			case 11:
				this.micAlgorithm = pcStateManager.replaceStringField(this, index);
				return;
			case 12:
				this.protocolVersion = pcStateManager.replaceStringField(this, index);
				return;
			case 13:
				this.receiptMicAlgorithm = pcStateManager.replaceStringField(this, index);
				return;
			case 14:
				this.receiptRequested = (ReceiptType) pcStateManager.replaceObjectField(this, index);
				return;
			case 15:
				this.signingCertificateId = pcStateManager.replaceStringField(this, index);
				return;
			case 16:
				this.signingPublicKeyId = pcStateManager.replaceStringField(this, index);
				return;
			case 17:
				this.synchronousReceiptRequested = pcStateManager.replaceBooleanField(this, index);
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcReplaceFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			pcReplaceField(fields[i]);
		}
	}

	@Override
	public void pcProvideField(int index)
	{
		int i = index - PackagingMessageState.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedObjectField(this, index, this.compressionType);
				return;
			case 1:
				this.pcStateManager.providedStringField(this, index, this.contentMic);
				return;
			case 2:
				this.pcStateManager.providedObjectField(this, index, this.deliveryNoticeRequested);
				return;
			case 3:
				this.pcStateManager.providedStringField(this, index, this.digestAlgorithm);
				return;
			case 4:
				this.pcStateManager.providedStringField(this, index, this.encryptionAlgorithm);
				return;
			case 5:
				this.pcStateManager.providedStringField(this, index, this.encryptionCertificateId);
				return;
			case 6:
				this.pcStateManager.providedStringField(this, index, this.encryptionPublicKeyId);
				return;
			case 7:
				this.pcStateManager.providedIntField(this, index, this.encryptionStrength);
				return;
			case 8:
				this.pcStateManager.providedBooleanField(this, index, this.isCompressed);
				return;
			case 9:
				this.pcStateManager.providedStringField(this, index, this.messageId);
				return;
			case 10:
				this.pcStateManager.providedStringField(this, index, this.messagingProtocol);
				return;
			case 11:
				this.pcStateManager.providedStringField(this, index, this.micAlgorithm);
				return;
			case 12:
				this.pcStateManager.providedStringField(this, index, this.protocolVersion);
				return;
			case 13:
				this.pcStateManager.providedStringField(this, index, this.receiptMicAlgorithm);
				return;
			case 14:
				this.pcStateManager.providedObjectField(this, index, this.receiptRequested);
				return;
			case 15:
				this.pcStateManager.providedStringField(this, index, this.signingCertificateId);
				return;
			case 16:
				this.pcStateManager.providedStringField(this, index, this.signingPublicKeyId);
				return;
			case 17:
				this.pcStateManager.providedBooleanField(this, index, this.synchronousReceiptRequested);
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcProvideFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			pcProvideField(fields[i]);
		}
	}

	protected void pcCopyField(PackagingMessageState source, int index)
	{
		int i = index - PackagingMessageState.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.compressionType = source.compressionType;
				return;
			case 1:
				this.contentMic = source.contentMic;
				return;
			case 2:
				this.deliveryNoticeRequested = source.deliveryNoticeRequested;
				return;
			case 3:
				this.digestAlgorithm = source.digestAlgorithm;
				return;
			case 4:
				this.encryptionAlgorithm = source.encryptionAlgorithm;
				return;
			case 5:
				this.encryptionCertificateId = source.encryptionCertificateId;
				return;
			case 6:
				this.encryptionPublicKeyId = source.encryptionPublicKeyId;
				return;
			case 7:
				this.encryptionStrength = source.encryptionStrength;
				return;
			case 8:
				this.isCompressed = source.isCompressed;
				return;
			case 9:
				this.messageId = source.messageId;
				return;
			case 10:
				this.messagingProtocol = source.messagingProtocol;
				return;
			case 11:
				this.micAlgorithm = source.micAlgorithm;
				return;
			case 12:
				this.protocolVersion = source.protocolVersion;
				return;
			case 13:
				this.receiptMicAlgorithm = source.receiptMicAlgorithm;
				return;
			case 14:
				this.receiptRequested = source.receiptRequested;
				return;
			case 15:
				this.signingCertificateId = source.signingCertificateId;
				return;
			case 16:
				this.signingPublicKeyId = source.signingPublicKeyId;
				return;
			case 17:
				this.synchronousReceiptRequested = source.synchronousReceiptRequested;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		PackagingMessageState source = (PackagingMessageState) other;
		if (source.pcStateManager != this.pcStateManager)
		{
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null)
		{
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++)
		{
			pcCopyField(source, fields[i]);
		}
	}

	protected static final CompressionType pcGetcompressionType(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.compressionType;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 0);
		return obj.compressionType;
	}

	protected static final void pcSetcompressionType(PackagingMessageState obj, CompressionType value)
	{
		if (obj.pcStateManager == null)
		{
			obj.compressionType = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, PackagingMessageState.pcInheritedFieldCount + 0, obj.compressionType, value, 0);
	}

	protected static final String pcGetcontentMic(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.contentMic;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 1);
		return obj.contentMic;
	}

	protected static final void pcSetcontentMic(PackagingMessageState obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.contentMic = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PackagingMessageState.pcInheritedFieldCount + 1, obj.contentMic, value, 0);
	}

	protected static final ReceiptType pcGetdeliveryNoticeRequested(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.deliveryNoticeRequested;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 2);
		return obj.deliveryNoticeRequested;
	}

	protected static final void pcSetdeliveryNoticeRequested(PackagingMessageState obj, ReceiptType value)
	{
		if (obj.pcStateManager == null)
		{
			obj.deliveryNoticeRequested = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, PackagingMessageState.pcInheritedFieldCount + 2, obj.deliveryNoticeRequested, value, 0);
	}

	protected static final String pcGetdigestAlgorithm(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.digestAlgorithm;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 3);
		return obj.digestAlgorithm;
	}

	protected static final void pcSetdigestAlgorithm(PackagingMessageState obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.digestAlgorithm = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PackagingMessageState.pcInheritedFieldCount + 3, obj.digestAlgorithm, value, 0);
	}

	protected static final String pcGetencryptionAlgorithm(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.encryptionAlgorithm;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 4);
		return obj.encryptionAlgorithm;
	}

	protected static final void pcSetencryptionAlgorithm(PackagingMessageState obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.encryptionAlgorithm = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PackagingMessageState.pcInheritedFieldCount + 4, obj.encryptionAlgorithm, value, 0);
	}

	protected static final String pcGetencryptionCertificateId(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.encryptionCertificateId;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 5);
		return obj.encryptionCertificateId;
	}

	protected static final void pcSetencryptionCertificateId(PackagingMessageState obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.encryptionCertificateId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PackagingMessageState.pcInheritedFieldCount + 5, obj.encryptionCertificateId, value, 0);
	}

	protected static final String pcGetencryptionPublicKeyId(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.encryptionPublicKeyId;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 6);
		return obj.encryptionPublicKeyId;
	}

	protected static final void pcSetencryptionPublicKeyId(PackagingMessageState obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.encryptionPublicKeyId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PackagingMessageState.pcInheritedFieldCount + 6, obj.encryptionPublicKeyId, value, 0);
	}

	protected static final int pcGetencryptionStrength(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.encryptionStrength;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 7);
		return obj.encryptionStrength;
	}

	protected static final void pcSetencryptionStrength(PackagingMessageState obj, int value)
	{
		if (obj.pcStateManager == null)
		{
			obj.encryptionStrength = value;
			return;
		}
		obj.pcStateManager.settingIntField(obj, PackagingMessageState.pcInheritedFieldCount + 7, obj.encryptionStrength, value, 0);
	}

	protected static final boolean pcGetisCompressed(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.isCompressed;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 8);
		return obj.isCompressed;
	}

	protected static final void pcSetisCompressed(PackagingMessageState obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.isCompressed = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, PackagingMessageState.pcInheritedFieldCount + 8, obj.isCompressed, value, 0);
	}

	protected static final String pcGetmessageId(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.messageId;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 9);
		return obj.messageId;
	}

	protected static final void pcSetmessageId(PackagingMessageState obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.messageId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PackagingMessageState.pcInheritedFieldCount + 9, obj.messageId, value, 0);
	}

	protected static final String pcGetmessagingProtocol(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.messagingProtocol;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 10);
		return obj.messagingProtocol;
	}

	protected static final void pcSetmessagingProtocol(PackagingMessageState obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.messagingProtocol = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PackagingMessageState.pcInheritedFieldCount + 10, obj.messagingProtocol, value, 0);
	}

	protected static final String pcGetmicAlgorithm(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.micAlgorithm;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 11);
		return obj.micAlgorithm;
	}

	protected static final void pcSetmicAlgorithm(PackagingMessageState obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.micAlgorithm = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PackagingMessageState.pcInheritedFieldCount + 11, obj.micAlgorithm, value, 0);
	}

	protected static final String pcGetprotocolVersion(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.protocolVersion;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 12);
		return obj.protocolVersion;
	}

	protected static final void pcSetprotocolVersion(PackagingMessageState obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.protocolVersion = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PackagingMessageState.pcInheritedFieldCount + 12, obj.protocolVersion, value, 0);
	}

	protected static final String pcGetreceiptMicAlgorithm(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.receiptMicAlgorithm;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 13);
		return obj.receiptMicAlgorithm;
	}

	protected static final void pcSetreceiptMicAlgorithm(PackagingMessageState obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.receiptMicAlgorithm = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PackagingMessageState.pcInheritedFieldCount + 13, obj.receiptMicAlgorithm, value, 0);
	}

	protected static final ReceiptType pcGetreceiptRequested(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.receiptRequested;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 14);
		return obj.receiptRequested;
	}

	protected static final void pcSetreceiptRequested(PackagingMessageState obj, ReceiptType value)
	{
		if (obj.pcStateManager == null)
		{
			obj.receiptRequested = value;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, PackagingMessageState.pcInheritedFieldCount + 14, obj.receiptRequested, value, 0);
	}

	protected static final String pcGetsigningCertificateId(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.signingCertificateId;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 15);
		return obj.signingCertificateId;
	}

	protected static final void pcSetsigningCertificateId(PackagingMessageState obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.signingCertificateId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PackagingMessageState.pcInheritedFieldCount + 15, obj.signingCertificateId, value, 0);
	}

	protected static final String pcGetsigningPublicKeyId(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.signingPublicKeyId;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 16);
		return obj.signingPublicKeyId;
	}

	protected static final void pcSetsigningPublicKeyId(PackagingMessageState obj, String value)
	{
		if (obj.pcStateManager == null)
		{
			obj.signingPublicKeyId = value;
			return;
		}
		obj.pcStateManager.settingStringField(obj, PackagingMessageState.pcInheritedFieldCount + 16, obj.signingPublicKeyId, value, 0);
	}

	protected static final boolean pcGetsynchronousReceiptRequested(PackagingMessageState obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.synchronousReceiptRequested;
		}
		obj.pcStateManager.accessingField(PackagingMessageState.pcInheritedFieldCount + 17);
		return obj.synchronousReceiptRequested;
	}

	protected static final void pcSetsynchronousReceiptRequested(PackagingMessageState obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.synchronousReceiptRequested = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, PackagingMessageState.pcInheritedFieldCount + 17, obj.synchronousReceiptRequested, value, 0);
	}

	protected void pcReadUnmanaged(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		super.pcReadUnmanaged(input);
	}

	@Override
	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((StateManager) input.readObject());
		this.backupFilename = (String) input.readObject();
		this.currentExchangePoint = (ExchangePoint) input.readObject();
		this.data = (String) input.readObject();
		this.index = input.readLong();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.message = (Message) input.readObject();
		this.messageContentSize = input.readLong();
		this.previousState = (MessageState) input.readObject();
		this.transitionTime = input.readLong();
		this.type = (String) input.readObject();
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

	protected void pcWriteUnmanaged(ObjectOutput output)
			throws IOException
	{
		super.pcWriteUnmanaged(output);
	}

	@Override
	public void writeExternal(ObjectOutput output)
			throws IOException
	{
		pcWriteUnmanaged(output);
		if (this.pcStateManager != null)
		{
			if (this.pcStateManager.writeDetached(output)) {
				return;
			}
		}
		else
		{
			output.writeObject(pcGetDetachedState());
			output.writeObject(null);
		}
		output.writeObject(this.backupFilename);
		output.writeObject(this.currentExchangePoint);
		output.writeObject(this.data);
		output.writeLong(this.index);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeObject(this.message);
		output.writeLong(this.messageContentSize);
		output.writeObject(this.previousState);
		output.writeLong(this.transitionTime);
		output.writeObject(this.type);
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

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"compressionType", "contentMic", "deliveryNoticeRequested", "digestAlgorithm", "encryptionAlgorithm", "encryptionCertificateId", "encryptionPublicKeyId", "encryptionStrength", "isCompressed", "messageId", "messagingProtocol", "micAlgorithm", "protocolVersion", "receiptMicAlgorithm", "receiptRequested", "signingCertificateId", "signingPublicKeyId", "synchronousReceiptRequested"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26};
	static Class messageStateClass;
	static Class packagingMessageStateClass;

	static
	{
		pcFieldTypes = new Class[] {CompressionType.class, String.class, ReceiptType.class, String.class, String.class, String.class, String.class, Integer.TYPE, Boolean.TYPE, String.class, String.class, String.class, String.class, String.class, ReceiptType.class, String.class, String.class, Boolean.TYPE};
		PCRegistry.register(packagingMessageStateClass != null ? packagingMessageStateClass : (packagingMessageStateClass = classForName("com.elronor.collaboration.PackagingMessageState")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				messageStateClass != null ? messageStateClass : (messageStateClass = classForName("com.elronor.collaboration.MessageState")), "PackagingMessageState", (PersistenceCapable) null);
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected void pcClearFields()
	{
		super.pcClearFields();
		this.compressionType = null;
		this.contentMic = null;
		this.deliveryNoticeRequested = null;
		this.digestAlgorithm = null;
		this.encryptionAlgorithm = null;
		this.encryptionCertificateId = null;
		this.encryptionPublicKeyId = null;
		this.encryptionStrength = 0;
		this.isCompressed = false;
		this.messageId = null;
		this.messagingProtocol = null;
		this.micAlgorithm = null;
		this.protocolVersion = null;
		this.receiptMicAlgorithm = null;
		this.receiptRequested = null;
		this.signingCertificateId = null;
		this.signingPublicKeyId = null;
		this.synchronousReceiptRequested = false;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		throw new UserException();
	}
}
