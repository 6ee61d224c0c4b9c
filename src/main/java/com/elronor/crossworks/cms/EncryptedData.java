package com.elronor.crossworks.cms;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * ASN.1 class representation of the ASN.1 type EncryptedData.
 *
 * EncryptedData has no recipients; the key used for encryption
 * must be known to both sides.
 *
 * <PRE>
 * EncryptedData ::= SEQUENCE {
 *     version CMSVersion,
 *     encCapInfo EncryptedContentInfo }
 * </PRE>
 *
 * @see com.elronor.crossworks.cms.EnvelopedData
 */

public class EncryptedData extends Content
{

public EncryptedData() {
	// Version 0 is the default. Decoding replaces it with the value read.
	version = 0;
}


/**
 * Creates an EncryptedData for the given content and encryption algorithm.
 */
public EncryptedData(Content content, AlgorithmIdentifier encryptionAlgorithm)
	throws GeneralSecurityException, CodingException
{
	this();
	encryptedContent = new EncryptedContentInfo (content, encryptionAlgorithm);
}


/**
 * Creates an EncryptedData for the given EncryptedContentInfo.
 */
public EncryptedData(EncryptedContentInfo encContentInfo) {
	this();
	// The given EncryptedContentInfo is kept by reference, so later changes through either
	// reference are shared.
	encryptedContent = encContentInfo;
}

/**
 * Decodes an EncryptedData from a stream.
 */
public EncryptedData(InputStream encryptedStream)
	throws CodingException, IOException
{
	decodeFrom (encryptedStream);
}


/**
 * Decodes an EncryptedData from a byte array.
 */
public EncryptedData(byte [] ciphertext)
	throws CodingException, IOException
{
	// The bytes are wrapped in an ASN1InputStream here so decodeFrom(ASN1InputStream) is called
	// directly.
	ASN1InputStream asnStream = new ASN1InputStream (new ByteArrayInputStream(ciphertext));
	decodeFrom (asnStream);
}


/**
 * Decodes an EncryptedData from an ASN.1 object.
 */
public EncryptedData(ASN1Object obj) throws CodingException {
	decode(obj);
}


/**
 * Decodes an EncryptedData from an ASN.1 object.
 */
public void decode(ASN1Object obj) throws CodingException {
	encryptedData = new ASN1(obj);	

	// Get the version
	version = ((BigInteger)(encryptedData.getComponentAt(0).getValue())).intValue();

	// Get the encrypted content
	encryptedContent = new EncryptedContentInfo (encryptedData.getComponentAt(1));
}


public void decodeFrom(InputStream encryptedStream)
	throws CodingException, IOException
{
	// An existing ASN1InputStream is reused so reading keeps its position instead of being wrapped
	// a second time.
	ASN1InputStream asnStream = encryptedStream instanceof ASN1InputStream ? (ASN1InputStream) encryptedStream : new ASN1InputStream(encryptedStream);
	decodeFrom (asnStream);
}


/**
 * Decodes an EncryptedData from an ASN.1 stream.
 */
public void decodeFrom(ASN1InputStream in) throws CodingException, IOException {
	ASN1InputStream encryptedDataStream = in.getSequenceStream();

	// Get the version
	version = encryptedDataStream.readInteger().intValue();

	// Get the encrypted content
	encryptedContent = new EncryptedContentInfo (encryptedDataStream);
}


/**
 * Initializes a cipher for streaming data encryption.
 */
public void initializeCipher (AlgorithmIdentifier algorithmID, AlgorithmParameterSpec params, SecretKey sessionKey)
	throws GeneralSecurityException
{
	// Without an EncryptedContentInfo there is nothing to attach the cipher to, so the call fails
	// at once.
	if (encryptedContent == null) {
		throw new IllegalArgumentException ("EncryptedData not initialized");
	}
	encryptedContent.initializeCipher(algorithmID, params, sessionKey);
}


/**
 * Initialize the cipher and return the session key.
 */
public SecretKey initializeCipher (int keySize)
	throws GeneralSecurityException
{
	if (encryptedContent == null) {
		throw new IllegalArgumentException ("EncryptedData not initialized");
	}
	return encryptedContent.initializeCipher(keySize);
}


/**
 * Decrypts the encrypted content with the given key.
 */
public Content decrypt (SecretKey key)
	throws GeneralSecurityException
{
	// EncryptedContentInfo.decrypt returns a Data or throws, so callers may cast the result to
	// Data.
	return encryptedContent.decrypt(key);
}

/**
 * Get the identifying object ID.
 */
public ObjectID getContentType() {
	return ObjectID.pkcs7_encryptedData;
}


/**
 * Get the version.
 */
public int getVersion() {
	return version;
}


/**
 * Returns the ASN-1 representation
 */
public ASN1Object toASN1Object() throws CodingException {
	SEQUENCE obj = null;
	obj = new SEQUENCE();
	obj.addComponent(new INTEGER(version)).addComponent(encryptedContent.toASN1Object());
	return (ASN1Object)obj;
}


/**
 * Get the encrypted content.
 */
public EncryptedContentInfo getEncryptedContentInfo() {
	return encryptedContent;
}

/**
 * Create a textual representation of the object.
 */
public String toString() {
	return toString(false);
}


/**
 * Create a text representation. The detail flag is not used; the
 * EncryptedContentInfo object's toString method is appended.
 */
public String toString(boolean detailed) {
	StringBuffer buf = new StringBuffer();

	buf.append(version + "\n");
	buf.append("EncryptedContentInfo:\n");
	buf.append(encryptedContent.toString());
	
	return buf.toString();
}


/**
 * Does both encrypt and updates the encrypted content.
 * This method uses a Data object.
 */
public byte [] encrypt (AlgorithmIdentifier encryptionAlgorithm, SecretKey key, AlgorithmParameterSpec params, byte [] plaintext)
	throws GeneralSecurityException, IOException
{
	Content content = new Data(plaintext);

	// A new EncryptedContentInfo replaces any previous one before the cipher is attached.
	encryptedContent = new EncryptedContentInfo(content, encryptionAlgorithm);

	// Must follow the line above, because initializeCipher attaches the cipher to whatever
	// EncryptedContentInfo is current.
	initializeCipher(encryptionAlgorithm, params, key);

	InputStream contentStream = getContentStream();
	return Util.readStream(contentStream);
}


/**
 * Decodes the ciphertext into this instance and returns the decrypted bytes.
 */
public byte [] decrypt (SecretKey key, byte [] ciphertext)
	throws GeneralSecurityException, IOException
{
	// 1. Decode the ciphertext into this instance
	decodeFrom(new ByteArrayInputStream(ciphertext));

	// 2. Decrypt the data
	Data d = (Data) decrypt (key);

	// 3. Get the byte array
	return d.getData();
}

private ASN1 encryptedData;
private int version;
private EncryptedContentInfo encryptedContent;

}
