package com.elronor.crossworks.message;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**  An S/MIME message which only provides signed content.  No data is provided
 *   within the S/MIME message itself.
 *   @see     AbstractSignedMessage
**/

public class    DetachedSignature
	extends		AbstractSignedMessage
{


/**  Digest computed over the data written through getOutputStream().
**/

	protected MessageDigest	messageDigest;


/**   Create a detached signature 
**/

	public DetachedSignature()
	{
	}


/**
 *   Create a detached signature 
 *   @param digestAlgorithmIdentifier - Identifies the algorithm used to generate 
 *				the message digest 
**/

	public  DetachedSignature(
		AlgorithmIdentifier	digestAlgorithmIdentifier
	) 
	throws NoSuchAlgorithmException
	{
    	super(digestAlgorithmIdentifier);
	}


/**  Create a detached signature that will be digitally signed by the given
 *   personal certificate.
 *   @param   personalCertificate  Used to digitally sign the detached signature
**/

    public DetachedSignature(
    	PersonalX509Certificate    personalCertificate
    )
    {
    	super(personalCertificate);
    }


/**  Read a detached signature from the given InputStream.
 *   @param   encodedMessage    S/MIME message that contains a detached signature.
**/
	public DetachedSignature(
		InputStream	encodedMessage
	) throws CodingException,
			 IOException,
			 CrossworksMessageException
	{
		super(encodedMessage);
	}


/**  Read a detached signature from the given InputStream and set the digest algorithm.
 *   @param   encodedMessage    S/MIME message that contains a detached signature.
**/
	public  DetachedSignature(
		InputStream				encodedMessage, 
		AlgorithmIdentifier		digestAlgorithmIdentifier
	) throws CodingException,
			 IOException,
			 CrossworksMessageException,
			 NoSuchAlgorithmException
	{
		this(encodedMessage);
		setDigestAlgorithm(digestAlgorithmIdentifier);
	}


/**   Read a detached signature from the given InputStream and add the given personal
 *    certificate to further verify the signature.  This can be used for signature
 *    counter-signing.
**/
	public DetachedSignature(
		InputStream					encodedMessage, 
		AlgorithmIdentifier			digestAlgorithmIdentifier,
		PersonalX509Certificate		personalCertificate
	) throws CodingException,
			 IOException,
			 CrossworksMessageException,
			 NoSuchAlgorithmException
	{
		super(encodedMessage, personalCertificate);
		setDigestAlgorithm(digestAlgorithmIdentifier);
	}


/**   Read a detached signature from the given InputStream and add the given personal
 *    certificate to further verify the signature.  This can be used for signature
 *    counter-signing.
**/

	public DetachedSignature(
		InputStream					encodedMessage, 
		PersonalX509Certificate  	personalCertificate
	)
	throws CodingException,
		   IOException,
		   CrossworksMessageException
	{
		super(encodedMessage, personalCertificate);
	}


/**   Return the InputStream that is to be digitally signed.
**/
	public InputStream  getDataStream()
		throws CrossworksMessageException
	{
		InputStream  content = signedData.getEncapsulatedContentStream();
		if (content == null)
		{
			throw new CrossworksMessageException("No data stream specified in DetachedSignature");
		}
		return content;
	}


/**  Wraps the given OutputStream so that all data written to it is digested.
**/
	public OutputStream getOutputStream(OutputStream outputStream)
		throws NoSuchAlgorithmException
	{
		String	digestTransformation = getDigestAlgorithm().getTransformation();
	
		messageDigest = MessageDigest.getInstance(digestTransformation);
		return new DigestOutputStream(outputStream, messageDigest);
	}


/**  Get the message digest computed during the write.  This
 *   can be used as the hash of the message.
**/
	protected byte[]  getOutputStreamDigest() throws CrossworksMessageException
	{
		if (messageDigest == null)
		{
			throw new CrossworksMessageException("No message digest computed for DetachedSignature");
		}

		return messageDigest.digest();
	}


/**  Initialize this message.
**/

	protected void initialize()
	{
		super.initialize();
		signedData.setExternalSignature(true);
	}


/**
 *  Subclass can override this for any additional processing
 *  required before objects are written to the output stream.
 *
 *  @exception CrossworksMessageException
 *             If something goes wrong
 */
	protected void preWriteTo()
		throws CrossworksMessageException
	{
		signedData.setDigest(getDigestAlgorithm(), getOutputStreamDigest());
		super.preWriteTo();
	}


/**
 *   Read S/MIME elements from the input stream.
 *
 *   @param in InputStream to read from
 *   @exception CodingException If the content cannot be decoded
 *   @exception IOException If reading fails
 **/

	public void readFrom(
		InputStream		in
	) throws  CodingException,
			  IOException
	{
		ASN1InputStream		 ain = contentInfo.decodeToContentStream(in);
		signedData.decodeFrom(ain);
	}


/**  Sets the unsigned data to be signed
**/

	public void  setDataStream(InputStream  dataStream)
	{
		signedData.setEncapsulatedContentStream(dataStream);
	}


/**  Set the MessageDigest algorithm used to hash the message being signed.
**/

	public void setDigestAlgorithm(AlgorithmIdentifier	digestAlgorithmIdentifier)
	throws NoSuchAlgorithmException
	{
		super.setDigestAlgorithm(digestAlgorithmIdentifier);
		signedData.addDigestAlgorithm(digestAlgorithmIdentifier);
	}


/**  Set the the unsigned data used to generate the signature.
 *   NOT USED WITH DETACHED SIGNATURE
**/

	protected void setSignedData() {}
}
