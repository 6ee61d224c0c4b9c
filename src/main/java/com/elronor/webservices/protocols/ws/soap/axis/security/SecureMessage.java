package com.elronor.webservices.protocols.ws.soap.axis.security;

import org.apache.axis.AxisFault;
import org.w3c.dom.Document;

/**
 * Class com.elronor.webservices.protocols.ws.soap.axis.security.SecureMessage.
 * 
 */
public interface SecureMessage
{

	/**
	 * Method signMessage.
	 * 
	 * @throws AxisFault
	 */
	public abstract void signMessage() throws AxisFault;


	/**
	 * Method encryptMessage.
	 * 
	 * @throws AxisFault
	 */
	public abstract void encryptMessage() throws AxisFault;


	/**
	 * Method getSecureDocument.
	 * 
	 * @return Document
	 */
	public abstract Document getSecureDocument();


	/**
	 * Method getReferenceDigests.
	 * 
	 * @return String[]
	 */
	public abstract String[] getReferenceDigests();
}
