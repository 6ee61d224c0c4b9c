package com.elronor.crossworks.cms;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * ASN.1 class representation of the ASN.1 type EncryptedContentInfo.
 *
 * <PRE>
 * EncryptedContentInfo ::= SEQUENCE {
 *     contentType ContentType,
 *     contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *     encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 * </PRE>
 *
 * @see com.elronor.crossworks.cms.EnvelopedData
 */

public class EncryptedContentInfo
{
/**
 * Constructs an EncryptedContentInfo instance from the supplied
 * Content and AlgorithmIdentifier.  This constructor is used
 * for encrypting a content.
 *
 * @param content The content to be encrypted
 * @param anAlgorithmIdentifier Content encryption algorithm
 * @throws CodingException Thrown if any ASN.1 coding errors occur
 * @throws GeneralSecurityException Thrown if any security parameter failures occur
 */
public EncryptedContentInfo(Content content, AlgorithmIdentifier anAlgorithmIdentifier) throws CodingException, GeneralSecurityException  {
	// Nothing is encrypted here. toASN1Object encrypts only after one of the initializeCipher
	// methods has set contentCipher.
	setContentEncryptionAlgorithm(anAlgorithmIdentifier);
	setContent(content);
}


/**
 * Constructs an EncryptedContentInfo instance by decoding the ASN.1 bytes read
 * from the passed in stream.
 *
 * @param in The BER-encoded binary data
 * @exception CodingException throws if any ASN.1 parsing errors occur
 * @exception IOException occurs when any IO errors arise 
 */
public EncryptedContentInfo(InputStream in)
	throws CodingException, IOException
{
	decode(in);
}


/**
 * Constructs an EncryptedContentInfo instance by decoding the passed
 * ASN.1 object.
 *
 * @param obj The ASN.1 representation of the EncryptedContentInfo
 * @exception CodingException throws if any ASN.1 parsing errors occur
 */
public EncryptedContentInfo(ASN1Object obj)
	throws CodingException
{
	decode(obj);
}


/**
 * Decodes an EncryptedContentInfo from a stream.
 */
public void decode(InputStream in)
	throws CodingException, IOException
{
	ASN1InputStream asnStream = null;
	// An existing ASN1InputStream is reused so reading continues at its current position, as when
	// EncryptedData passes its own sequence stream.
	if (in instanceof ASN1InputStream) { 
		asnStream = (ASN1InputStream) in;
	} else {
		asnStream = new ASN1InputStream(in);
	}

	// Step into the EncryptedContentInfo and decode the three fields
	ASN1InputStream thisStream = asnStream.getSequenceStream();
	// First field is the content type -- typically pkcs7-data
	contentType = thisStream.readOID();

	// Second field is the AlgorithmIdentifier of the symmetric
	// encryption algorithm used to encrypt the content.
	SEQUENCE algID = thisStream.readSequence();
	contentEncryptionAlgorithm = new AlgorithmIdentifier(algID);
	
	// The third field is the OCTET STRING that contains the
	// encrypted content.  The OCTET STRING is in a context-specific
	// wrapper.
	if (thisStream.isNextContextSpecific()) {
		// The [0] tag is implicit, so its contents are read as an OCTET STRING.
		thisStream.readContextSpecific(ASN.OCTET_STRING);

		// Return the stream that we can use to read the encrypted data.
		encryptedContent = thisStream.getOctetStringStream();
	}
}
 

/**
 * Decodes an EncryptedContentInfo from an ASN.1 object.
 */
public void decode(ASN1Object obj)
	throws CodingException
{
	contentType = (ObjectID) obj.getComponentAt(0);
	contentEncryptionAlgorithm = new AlgorithmIdentifier(obj.getComponentAt(1));
	// Exactly two components means the optional encrypted content is absent, and encryptedContent
	// stays null.
	if (obj.countComponents() == 2)
		return;

	// Otherwise, we are expecting an implicitly tagged ContextSpecific
	ASN1Object contentComponent = obj.getComponentAt(2);
	// Only a primitive [0] value is accepted. A constructed one, as segmented BER octet strings
	// use, fails with CodingException.
	if (contentComponent.isConstructed()) {
		throw new CodingException("Constructed EncryptedContent not supported yet.");
	} else {
		// The tagged component wraps the object holding the encrypted bytes.
		byte[] encryptedContentBytes = (byte []) ((ASN1Object)contentComponent.getValue()).getValue();
		encryptedContent = new ByteArrayInputStream(encryptedContentBytes);
	}
}


/**
 * Creates the ASN1Object representation.  If a cipher has been
 * initialized, the clear content is encrypted while it is read.
 */
public ASN1Object toASN1Object()
	throws CodingException
{
	SEQUENCE seq = new SEQUENCE();
	seq.addComponent(contentType);
	seq.addComponent(contentEncryptionAlgorithm.toASN1Object());
	// With no cipher set the content is written unencrypted. With no content the [0] field is
	// omitted.
	if (clearContent != null) {
		if (contentCipher != null) {
			clearContent = new CipherInputStream(clearContent, contentCipher);
		}

		OCTET_STRING encryptedContent = new OCTET_STRING(clearContent);
		// Indefinite length is used at every level, so the length of the streamed ciphertext need
		// not be known in advance.
		encryptedContent.setIndefiniteLength(true);
		seq.addComponent(new ContextSpecific(0, encryptedContent, true));
	}
	seq.setIndefiniteLength(true);
	return seq;
}


/**
 * Get the content-type.
 */
public ObjectID getContentType() {
	return contentType;
}


/**
 * Get the encryption algorithm.
 */
public AlgorithmIdentifier getContentEncryptionAlgorithm() {
	return contentEncryptionAlgorithm;
}


/**
 * Get the encrypted content.
 */
public InputStream getEncryptedContent() {
	return encryptedContent;
}


public boolean hasContent() {
	return (encryptedContent != null);
}

/**
 * Create a textual representation of the object.
 */
public String toString() {
	StringBuffer buf = new StringBuffer();

	buf.append(contentType.getName() + "\n");
	buf.append(contentEncryptionAlgorithm + "\n");

	// Get the number of bytes of content available from the stream
	try {
		int length = (encryptedContent == null) ? 0 : encryptedContent.available();
		buf.append(length + " bytes.\n");
	} catch (IOException e) {
		// just continue
		buf.append("unable to get the number of bytes available.\n");
	}
	return buf.toString();
}


/**
 * Initializes a cipher for streaming data encryption.
 */
public void initializeCipher(AlgorithmIdentifier algorithmID, AlgorithmParameterSpec params, SecretKey sessionKey)
	throws GeneralSecurityException
{
	setContentEncryptionAlgorithm(algorithmID);
	contentCipher = contentEncryptionAlgorithm.createCipher();
	contentCipher.init(Cipher.ENCRYPT_MODE, sessionKey, params);
}


/**
 * Initializes a cipher for encryption of the content.  This method
 * generates its own symmetric key.
 *
 * @param keySize The size of the symmetric key
 * @return The generated session key
 */
public SecretKey initializeCipher(int keySize)
	throws GeneralSecurityException
{
	SecretKey sessionKey = generateSessionKey (keySize);

	// The cipher must be initialized before initializeAlgorithmParameters reads its parameters or
	// IV, because the provider generates them during init.
	contentCipher = contentEncryptionAlgorithm.createCipher();
	contentCipher.init(Cipher.ENCRYPT_MODE, sessionKey);

	// Some algorithms such as RC2 need to know the key length
	// for generating their ASN.1 parameters.
	initializeAlgorithmParameters (keySize);

	return sessionKey;
}


/**
 * Decrypt the content
 *
 * @param sessionKey The content encryption key
 * @return The data content
 * @throws java.security.GeneralSecurityException
 */
public Content decrypt(SecretKey sessionKey)
	throws GeneralSecurityException
{
	contentCipher = contentEncryptionAlgorithm.createCipher();

	AlgorithmParameterSpec paramSpec = contentEncryptionAlgorithm.getAlgorithmParameterSpec();
	// With no parameter spec the cipher is initialized with the key alone.
	if (paramSpec == null) {
		contentCipher.init (Cipher.DECRYPT_MODE, sessionKey);
	} else {
		contentCipher.init (Cipher.DECRYPT_MODE, sessionKey, paramSpec);
	}

	// Create a CipherInputStream for decrypting the encrypted content
	InputStream in = new CipherInputStream(encryptedContent, contentCipher);

	// Return an instance of the specific content type.  Right now
	// only Data is supported.
	if (contentType.equals(ObjectID.pkcs7_data)) {
		return new Data(in);
	} else {
		throw new GeneralSecurityException("Not implemented yet. Support for EncryptedContentInfo's other than Data");
	}
}


/**
 * Generates a session key for the content encryption algorithm.
 * A key size of 0 leaves the generator's default size.
 */
protected SecretKey generateSessionKey(int keySize)
	throws NoSuchAlgorithmException
{
	String contentEncAlgName = contentEncryptionAlgorithm.getTransformationAlgorithm();
	KeyGenerator sessionKeyGenerator = KeyGenerator.getInstance(contentEncAlgName);
	// A key size of 0 keeps the generator's default; for example, initializeCipher(0) produces a
	// key of the provider's default length.
	if (keySize != 0) {
		sessionKeyGenerator.init(keySize);
	}
	return sessionKeyGenerator.generateKey();
}


/**
 * Initializes the AlgorithmIdentifier's parameters from the content cipher.
 * If the cipher provides AlgorithmParameters, those are used.  Otherwise the
 * IV generated by the cipher is used, as an RC2ParameterSpec for RC2 and as
 * an IvParameterSpec for other algorithms.
 * <P>
 * The key size is only used for the RC2 algorithm.
 *
 * @param keySize The size of the key in bits
 */
protected void initializeAlgorithmParameters(int keySize)
	throws GeneralSecurityException
{
	AlgorithmParameters params = contentCipher.getParameters ();
	// Provider AlgorithmParameters take precedence over a bare IV. When neither exists, the
	// identifier's parameters are left unchanged.
	if (params != null) {
		contentEncryptionAlgorithm.setAlgorithmParameters(params);
	} else {
		byte [] iv = contentCipher.getIV();
		if (iv != null) {
			if (contentEncryptionAlgorithm.equals(AlgorithmIdentifier.rc2_CBC)) {
				// RC2 parameters carry the effective key bits as well as the IV; for example,
				// keySize 128 gives RC2ParameterSpec(128, iv).
				contentEncryptionAlgorithm.setAlgorithmParameters(new RC2ParameterSpec(keySize, iv));
			} else {
				contentEncryptionAlgorithm.setAlgorithmParameters(new IvParameterSpec(iv));
			}
		}
	}
}


/**
 * Sets the Content
 */
protected void setContent(Content aContent) throws CodingException {
		contentType = aContent.getContentType();
		clearContent = aContent.getContentStream();
}


/**
 * Set the encryption algorithm.  The passed in algorithm
 * identifier is cloned.
 */
protected void setContentEncryptionAlgorithm (AlgorithmIdentifier anAlgorithmIdentifier) {
	// Parameters set later in initializeAlgorithmParameters go to this clone, not to the object
	// the caller passed.
	contentEncryptionAlgorithm = (AlgorithmIdentifier) anAlgorithmIdentifier.clone();
}

InputStream clearContent;
Cipher contentCipher;
AlgorithmIdentifier contentEncryptionAlgorithm;
ObjectID contentType;
InputStream encryptedContent;

}
