package com.elronor.crossworks.cms;

import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;

/**
 * ASN.1 class representation of the ASN.1 type EncapsulatedContentInfo.
 *
 * <PRE>
 * EncapsulatedContentInfo ::= SEQUENCE {
 * 	eContentType	ObjectID
 * 	eContent	[0] EXPLICIT OCTET STRING OPTIONAL
 * }
 * </PRE>
 *
 * @see com.elronor.crossworks.cms.SignedData
 */

public class EncapsulatedContentInfo extends AbstractContentInfo
{
/**
 * Constructs an EncapsulatedContentInfo instance.
 *
 * @see com.elronor.crossworks.cms.SignedData
 * @see com.elronor.crossworks.cms.AbstractContentInfo#AbstractContentInfo()
 */
public EncapsulatedContentInfo() {
}


/**
 * Constructs an EncapsulatedContentInfo instance with the
 * given content type.
 */
public EncapsulatedContentInfo(ObjectID eContentType) {
	super(eContentType);
}


/**
 * Constructs an EncapsulatedContentInfo instance with the
 * given content type and content stream.
 */
public EncapsulatedContentInfo(ObjectID eContentType, InputStream eContentStream) {
	super(eContentType);
	// The stream is only stored here and is not read by this constructor.
	setDataStream(eContentStream);
}

/**
 * Constructs an EncapsulatedContentInfo instance
 * by decoding the ASN.1 bytes read from the passed stream.
 *
 * @exception	CodingException throws if any ASN.1 parsing errors occur
 * @exception	java.io.IOException occurs when any IO errors arise
 */
public EncapsulatedContentInfo(InputStream stream)
	throws CodingException, IOException 
{
	super(stream);
}


/**
 * Returns the contents as an InputStream
 */
public InputStream getDataStream() {
	return eContent;
}


/**
 * Sets the contents as an InputStream
 */
public void setDataStream(InputStream in) {
	eContent = in;
}


/**
 * Returns true if there is content
 */
public boolean hasContent() {
	// A null stream means eContent is left out of the encoding, so only the content type is
	// written.
	return (eContent != null);
}


/**
 * Wraps the content in an OCTET STRING.
 */
protected ASN1Object getContentAsASN1Object() throws CodingException {
	OCTET_STRING asnObj = new OCTET_STRING(eContent);
	// The indefinite-length flag is applied to the OCTET STRING, its [0] wrapper and the outer
	// SEQUENCE alike, so all three levels agree.
	asnObj.setIndefiniteLength(isIndefiniteLength());
	return asnObj;
}


/**
 * Reads the content as an OCTET STRING stream.
 */
protected void decodeContent(ASN1InputStream contentStream)
	throws CodingException, IOException
{
	eContent = contentStream.getOctetStringStream();
}


/**
 * The content is not included in the textual representation.
 */
protected String getContentAsString(boolean detailed) {
	// Returns an empty string without touching eContent, so building the text never reads from the
	// content stream.
	return "";
}

/**
 * Returns the ASN-1 representation
 */
public ASN1Object toASN1Object() throws CodingException {
	SEQUENCE obj = new SEQUENCE();
	obj.addComponent(getContentType());

	// Without content the SEQUENCE holds only eContentType, matching the OPTIONAL field.
	if (hasContent()) {
		ContextSpecific conSpec = new ContextSpecific (0, getContentAsASN1Object());
		conSpec.setIndefiniteLength(isIndefiniteLength());
		obj.addComponent(conSpec);
	}

	obj.setIndefiniteLength(isIndefiniteLength());
	return (ASN1Object) obj;
}

private InputStream eContent;

}
