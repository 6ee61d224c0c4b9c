package com.elronor.webservices.soap.versions.ver1_2;

import com.elronor.webservices.soap.SOAPHeaderElementImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;

import javax.xml.soap.Name;

import org.apache.log4j.Logger;

/**
 * This class represents the SOAP 1.2 header element. 
 * 
 */
public class SOAPHeaderElement1_2Impl extends SOAPHeaderElementImpl
{
    /**
     * SOAP 1.2 header element. role, mustUnderstand and relay are named without a prefix in the
     * SOAP 1.2 envelope namespace. There is no actor.
     */
    private static final Logger logger =
            Logger.getLogger("com.elronor.webservices.soap.versions.ver1_2.SOAPHeaderElement1_2Impl");

	/**
	 * Creates a SOAPHeaderElement1_2Impl instance based on a <code>SOAPDocumentImpl</code>
	 * and a <code>SOAPName</code>.
	 * @param ownerDoc
	 * @param qname
	 */
	public SOAPHeaderElement1_2Impl(SOAPDocumentImpl ownerDoc, Name qname) {
		super(ownerDoc, qname);
	}

	/**
	 * Not supported in SOAP 1.2. 
	 * @throws UnsupportedOperationException
	 * @return Raises exception.
	 */
	protected SOAPName getActorName() {
		// Any path that asks for the actor name fails here, since SOAP 1.2 only has role.
		throw new UnsupportedOperationException("Actor not supported by SOAP 1.2");
	}
	
	/**
	 * Returns the name of the role parameter in the SOAP 1.2 specification.
	 * 
	 * @return Name The <b>role</b> attribute name.
	 */
	protected SOAPName getRoleName() {
		return SOAPName.create("role", null, "http://www.w3.org/2003/05/soap-envelope");
	}
	
	/**
	 * Returns the role parameter in the SOAP 1.2 specification.
	 * 
	 * @return String representing the role.
	 */
	protected String getActorOrRole() {
		// Returns the role as stored, with no default. SOAPHeader1_2Impl.getActorOrRole
		// substitutes the "ultimateReceiver" role when it is blank.
		return getRole();
	}

	/**
	 * Gets the mustUnderstandName attribute of this SOAPHeaderElement. 
	 * 
	 * @return Name 
	 */
	protected SOAPName getMustUnderstandName() {
		return SOAPName.create("mustUnderstand", null, "http://www.w3.org/2003/05/soap-envelope");
	}
	
	/**
	 * Returns enumerated value of the mustUnderstand attribute.
	 *
	 * @return boolean YES=true, NO=false.
	 */
	protected boolean getMustUnderstandValue(String value) {
		// Parsing of the attribute text is delegated to MessageUtil.parseBoolean.
		return MessageUtil.parseBoolean(value);
	}
	
	/**
	 * Returns enumerated text value of the mustUnderstand attribute.
	 * @return String representing the enumerated value of YES or NO.
	 */
	protected String getMustUnderstandTextValue(boolean value) {
		// Written as the words "true" or "false".
		return value ? "true" : "false";
	}
	
	/**
	 * Returns the relayName attribute of this SOAPHeader.
	 *
	 * @return Name The name of the relay attribute.
	 */
	protected SOAPName getRelayName() {
		return SOAPName.create("relay", null, "http://www.w3.org/2003/05/soap-envelope");
	}
	
	/**
	 * Returns enumerated value of the relay attribute.
	 *
	 * @return boolean YES=true, NO=false.
	 */
	protected boolean getRelayValue(String value) {
		return MessageUtil.parseBoolean(value);
	}
	
	/**
	 * Returns enumerated text value of the relay attribute.
	 * @return String representing the enumerated value of YES or NO.
	 */
	protected String getRelayTextValue(boolean value) {
		// Written as the words "true" or "false".
		return value ? "true" : "false";
	}
	
}
