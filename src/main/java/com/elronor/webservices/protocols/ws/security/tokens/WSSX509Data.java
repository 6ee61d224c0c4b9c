package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.webservices.protocols.ws.security.WSSElement;
import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.xml.util.XMLUtil;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * WS Security X509 Data element
 */
public class WSSX509Data extends WSSElement
{
	private X509Certificate cert;
	private String issuerName;
	private String serialNumber;
	
	/**
	 * Constructs WSSX509Data object
	 *
	 * @param  datum  dom element
	 * @throws WSSElementException
	 */
	public WSSX509Data(Element datum) throws WSSElementException
	{
		super(datum);
	}

	/**
	 * Parses the dom element
	 *
	 * @param  element  element
	 * @throws WSSElementException
	 */
	protected void parseElement(Element element) throws WSSElementException
	{
		//Get an X509Certificate from the element. If the certificate does not exist
		//in the CrossWorks CertStore an exception is thrown
		NodeList nl = element.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509IssuerSerial");
		
		// With no X509IssuerSerial child, the issuer name, serial number and certificate all stay
		// null and no error is raised. Only the first X509IssuerSerial found is read.
		if(nl.getLength() == 0)
		{
		   return;
		}
		
		Element issuerSerial = (Element) nl.item( 0 );
		
		// Either value is null when its child element is absent. Both are passed to the
		// certificate lookup as they are.
		this.issuerName = this.getIssuerName(issuerSerial);
		this.serialNumber = this.getSerialNumber(issuerSerial);
		
		try
		{
			ManagedX509Certificate managedCert = ManagedX509Certificate.getInstance( issuerName, serialNumber );
			
			// A lookup that finds nothing yields null here. That case is reported by the check
			// below rather than as a CertificateManagementException.
			this.cert = null == managedCert ? null : managedCert.getCertificate();
		}
		catch(CertificateManagementException cme)
		{
			throw new WSSElementException("Unable to retrieve X509Certificate for isuername: " + issuerName + " serialnumber: " + serialNumber, cme);
		}
		
		// Once an X509IssuerSerial is present, parsing succeeds only if a certificate was
		// resolved.
		if(null == cert)
		{
		   throw new WSSElementException("Unable to retrieve X509Certificate for isuername: " + issuerName + " serialnumber: " + serialNumber);
		}
	}
	
	/**
	 * Gets the issuer name
	 *
	 * @return  issuer name
	 */
	public String getIssuerName()
	{
	   return this.issuerName;
	}
	
	/**
	 * Gets the serial number
	 *
	 * @return  serial number
	 */
	public String getSerialNumber()
	{
	   return this.serialNumber;
	}
	
	/**
	 * Gets the issuer name
	 *
	 * @param   element  element
	 * @return  element issuer name
	 */
	private String getIssuerName(Element element)
	{
		// Searches all descendants, not just direct children. The first match wins, and null means
		// the element is absent.
		NodeList nl = element.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509IssuerName");
		
		return 0 < nl.getLength() ? XMLUtil.getChildCharacterData(nl.item( 0 )) : null;
	}
	
	/**
	 * Gets the SerialNumber
	 *
	 * @param   element  element
	 * @return  serial number
	 */
	private String getSerialNumber(Element element)
	{
		NodeList nl = element.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509SerialNumber");
		
		return 0 < nl.getLength() ? XMLUtil.getChildCharacterData(nl.item( 0 )) : null;
	}
	
	/**
	 * Gets the X509Certificate
	 *
	 * @return  x509 certificate
	 */
	public X509Certificate getX509Certificate()
	{
		return this.cert;
	}
	
	/**
	 * Creates a SOAPElement from this WSSX509Data object
	 *
	 * @param   parent  parent
	 * @return  soapelement
	 * @throws  WSSElementException
	 * @overrides com.elronor.webservices.protocols.ws.security.WSSElement#createSOAPElement(com.elronor.webservices.protocols.ws.security.WSSMessage)
	 */
	public SOAPElement createSOAPElement(WSSMessage parent) throws WSSElementException
	{
		throw new IllegalStateException( "Not implemented");
	}

	/**
	 * Returns if this element is correct
	 *
	 * @param   element dom element
	 * @return  true if i am who i say i am
	 * @overrides com.elronor.webservices.protocols.ws.security.WSSElement#isCorrectType(org.w3c.dom.Element)
	 */
	protected boolean isCorrectType(Element element)
	{
		// Matching uses namespace URI and local name, so the prefix does not matter. An element
		// built without namespace awareness has a null local name and fails this check.
		return element != null &&
			   "http://www.w3.org/2000/09/xmldsig#".equals(element.getNamespaceURI()) &&
			   "X509Data".equals(element.getLocalName());
	}

}
