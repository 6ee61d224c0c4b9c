package com.elronor.webservices.protocols.ws.soap.axis.security;

import com.elronor.webservices.soap.security.VerifiedSignatureResults;

import org.apache.axis.AxisFault;
import org.w3c.dom.Document;

/**
 * Class com.elronor.webservices.protocols.ws.soap.axis.security.VerifyMessage.
 * 
 */
public interface VerifyMessage
{

	/**
	 * Method verifySignature.
	 * 
	 * @return VerifiedSignatureResults
	 * @throws AxisFault
	 */
	public abstract VerifiedSignatureResults verifySignature() throws AxisFault;


	/**
	 * Method decryptMessage.
	 * 
	 * @throws AxisFault
	 */
	public abstract void decryptMessage() throws AxisFault;


	/**
	 * Method parseSecurityHeaders.
	 * 
	 * @throws AxisFault
	 */
	public abstract void parseSecurityHeaders() throws AxisFault;


	/**
	 * Method getVerifiedDocument.
	 * 
	 * @return Document
	 */
	public abstract Document getVerifiedDocument();
}
