package com.elronor.crossworks.cms;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.X509Certificate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

/**
 * ASN.1 class representation of the ASN.1 type EnvelopedData.
 *
 * <PRE>
 * EnvelopedData ::= SEQUENCE {
 * 	version CMSVersion,
 * 	originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 * 	recipientInfos RecipientInfos,
 * 	encryptedContentInfo EncryptedContentInfo }
 * </PRE>
 *
 * @see com.elronor.crossworks.cms.EncryptedContentInfo
 * @see com.elronor.crossworks.cms.RecipientInfos
 */

public class EnvelopedData extends Content
{

protected EnvelopedData() {
	super();

	// Create the different version classes with their behavior
	allVersions[0] = new EnvelopedDataVersionZero(this);
	// Only versions 0 and 2 get handlers, and slot 1 stays null. Each handler keeps this envelope
	// as its owner so check can switch it.
	allVersions[2] = new EnvelopedDataVersionTwo(this);

	// Starts at version 0. setRecipients and setOriginator then call checkVersion, which may move
	// it to 2.
	setVersionZero();	// default
}

/**
 * Builds a new EnvelopedData out of the given parameters.
 *
 * @param	thRecipients	The array of RecipientInfo to be enveloped
 * @param	theContent	The content to be enveloped
 * @param	contentEncryptAlg	The AlgorithmIdentifier used for the encryption
 */
public EnvelopedData(RecipientInfo[] thRecipients, Content theContent, AlgorithmIdentifier contentEncryptAlg) throws CodingException, GeneralSecurityException {
	this (thRecipients, new EncryptedContentInfo(theContent, contentEncryptAlg));
}


/**
 * Builds a new EnvelopedData from recipients and an encrypted content info.
 */
public EnvelopedData(RecipientInfo[] theRecipients, EncryptedContentInfo anEncryptedContentInfo) {
	this();
	// Recipients must be set before any originator, since the version handlers read
	// owner.recipients during check.
	setRecipients(theRecipients);
	setEncryptedContent(anEncryptedContentInfo);
}


/**
 * Sets version zero.
 */
protected void setVersionZero() {
    version = allVersions[0];
}


/**
 * Sets version two.
 */
protected void setVersionTwo() {
    version = allVersions[2];
}


/**
 * Does not check for Version 0 compliance
 */
protected void basicSetOriginator(OriginatorInfo originator) {
	// Leaves the version as it is. Callers must call checkVersion afterwards, as setOriginator
	// does.
	this.originator = originator;
}


/**
 * Makes sure that the content is versioned correctly.
 * Must be called after recipients and originators change.
 *
 * @see com.elronor.crossworks.cms.EnvelopedData#setRecipients
 * @see com.elronor.crossworks.cms.EnvelopedData#setOriginator
 */
protected void checkVersion() {
	// The current handler may replace this.version during check, so read the version only after
	// this returns.
	version.check();
}


/**
 * Decoding from an ASN1Object is not supported.
 */
public void decode(ASN1Object anASN1Object) throws CodingException {
	throw new CodingException("Cannot decode an EnvelopedData from an ASN1Object");
}


/**
 * Decodes an EnvelopedData from an ASN.1 stream.
 */
public void decodeFrom(ASN1InputStream in) throws CodingException, IOException {
	ASN1InputStream envelopedDataStream = in.getSequenceStream();

	// Read the version
	int versionNumber = envelopedDataStream.readInteger().intValue();
	if (versionNumber < 0 || versionNumber >= allVersions.length || allVersions[versionNumber] == null)
		throw new CodingException("Unsupported EnvelopedData version " + versionNumber);
	version = allVersions[versionNumber];

	// Decode the recipient infos
	recipients = new RecipientInfos(envelopedDataStream);

	// Decode the encrypted content info
	encryptedContent = new EncryptedContentInfo(envelopedDataStream);
}


/**
 * Get the content type.
 */
public ObjectID getContentType() {
	return ObjectID.pkcs7_envelopedData;
}


/**
 * Get the encrypted content info.
 */
public EncryptedContentInfo getEncryptedContent() {
	return encryptedContent;
}


/**
 * @return	The originator info, null if not set.
 */
public OriginatorInfo getOriginator() {
	return originator;
}


/**
 * @return	The array of RecipientInfo associated with the EnvelopedData
 */
public RecipientInfo[] getRecipients() {
	return recipients.getRecipientInfos();
}


/**
 * Get the version.
 */
public int getVersion() {
	return version.toNumber();
}

/**
 * Generates the symmetric key for encrypting content, initializes
 * the content cipher with it and encrypts the key for the recipients.
 *
 * @param keySize The size of the symmetric key
 * @return The generated session key
 * @throws java.security.GeneralSecurityException Thrown if the cipher
 * 	cannot be initialized or the key cannot be encrypted.
 */ 
public SecretKey initializeCipher(int keySize) throws GeneralSecurityException {
	// The content cipher is initialized before the key is encrypted, so every recipient receives
	// the same session key that encrypts the content. Call this before toASN1Object, or the
	// content is encoded unencrypted.
	SecretKey sessionKey = encryptedContent.initializeCipher(keySize);
	recipients.encryptKey(sessionKey);

	return sessionKey;
}

/**
 * @return	true if the version is 0, false otherwise
 */
public boolean isVersionZero() {
	return version.isVersionZero();
}


/**
 * Sets the encrypted content info.
 */
public void setEncryptedContent(EncryptedContentInfo anEncryptedContentInfo) {
    encryptedContent = anEncryptedContentInfo;
}


/**
 * Sets the originator and automatically updates the
 * version number.
 */
public void setOriginator(OriginatorInfo anOriginatorInfo) {
	basicSetOriginator(anOriginatorInfo);
	// Setting a non-null originator forces version 2. Clearing it can return to 0 when
	// recipients.isVersionZero() is true.
	checkVersion();
}


/**
 * Sets the recipients and automatically updates the
 * version number.
 */
public void setRecipients(RecipientInfo[] theRecipients) {
	recipients = new RecipientInfos(theRecipients);
	// When recipients.isVersionZero() is false the envelope moves to version 2. Otherwise it
	// returns to 0 if no originator is set.
	checkVersion();
}

/**
 * Returns the ASN-1 representation
 */
public ASN1Object toASN1Object() throws CodingException {
	// The version number comes from the current handler, so checkVersion must have run after the
	// last change to recipients or originator.
	SEQUENCE sequence = new SEQUENCE();

	// Add the version, the originator if set, the recipients and the encrypted content
	sequence.addComponent(new INTEGER(getVersion()));
	if (originator != null)
		sequence.addComponent(new ContextSpecific(0, originator.toASN1Object(), true));
	sequence.addComponent(recipients.toASN1Object()).addComponent(encryptedContent.toASN1Object()).setIndefiniteLength(true);
	return sequence;
}


/**
 * Create a textual representation of the object.
 */
public String toString(boolean isDetailed) {
	StringBuffer buf = new StringBuffer();

	// Append the version
	buf.append(getVersion() + "\n");

	// Add the recipient info
	buf.append("Recipients:\n");
	buf.append(recipients.toString(isDetailed) + "\n");

	// Add the encrypted content
	buf.append("EncryptedContentInfo:\n");
	buf.append(encryptedContent.toString());

	return buf.toString();
}


/**
 * Decrypts the content using the recipient identified by the
 * given certificate and its private key.
 */
public Content decrypt(X509Certificate recipientCert, PrivateKey aPrivateKey)
	throws GeneralSecurityException
{
	// Go to the recipients and ask for a SecretKey -- this could fail
	// if the algorithm for decrypting the key doesn't match the one 
	// that encrypted the key.
	SecretKey decryptedKey = recipients.decryptKey (recipientCert, aPrivateKey);

	// Only pkcs7_data content can be returned, so the result is a Data or a
	// GeneralSecurityException is thrown.
	return encryptedContent.decrypt (decryptedKey);
}


/**
 * Decrypts the content using the RecipientInfo at the
 * specified index.
 */
public Content decrypt(int recipientIndex, PrivateKey aPrivateKey) 
	throws GeneralSecurityException
{
	// Go to the recipients and have it figure out the appropriate
	// SecretKey -- this could fail if the algorithm for decrypting
	// the key doesn't match the one that encrypted the key.
	SecretKey decryptedKey = recipients.decryptKey (recipientIndex, aPrivateKey);

	return encryptedContent.decrypt (decryptedKey);
}


/**
 * An array of possible versions for the ASN.1 value of version.
 */
protected EnvelopedDataVersion[] allVersions = new EnvelopedDataVersion[3];


/**
 * The encrypted content.
 */
protected EncryptedContentInfo encryptedContent;

/**
 * This field represents the origin of the EnvelopedData.
 */
protected OriginatorInfo originator;


/**
 * The recipients of the enveloped data.
 */
protected RecipientInfos recipients;


/**
 * The handler for the current version, which checks that the
 * version of the components matches the version of this envelope.
 */
protected EnvelopedDataVersion version;

}
