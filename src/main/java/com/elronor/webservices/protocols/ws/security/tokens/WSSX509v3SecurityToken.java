package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSEncodingType;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;
import com.elronor.xml.util.XMLUtil;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Element;

/**
 * This class models X509v3 binary security token and certificates.
 */
public class WSSX509v3SecurityToken extends WSSBinarySecurityToken
{
	/**
	 * Null before a certificate is set, and also when a parsed token has no character data.
	 */
	private X509Certificate certificate;
	
	/**
	 * Constructs empty X509v3SecurityToken objects
	 */
	public WSSX509v3SecurityToken(String id) throws WSSElementException
	{  
		// The value type and the base64 binary encoding are preset here. The Element and
		// SOAPElement constructors take these from the parsed element instead.
		super(id);
		super.setValueType( WSSValueType.X509v3 );
		super.setEncodingType( WSSEncodingType.BASE64_BINARY );
	}
	
	/**
	 * Delegating to this(id) first sets the id, value type and encoding type before the
	 * certificate is attached.
	 */
	public WSSX509v3SecurityToken(String id, X509Certificate cert) throws WSSElementException
	{
		this(id);
		this.setX509Certificate(cert);
	}
	
	/**
	 * Constructs this object from an existing security token.
	 *
	 * @param	token	the existing X509v3 token to process.
	 *
	 * @exception   WSSElementException
	 */
	public WSSX509v3SecurityToken(Element token) throws WSSElementException
	{
		super(token);
	}
	
	/**
	 * Constructs WSSX509v3SecurityToken object from and existing soap element
	 *
	 * @param  element soap element
	 * @throws WSSElementException
	 */
	public WSSX509v3SecurityToken(SOAPElement element) throws WSSElementException
	{
		super(element);
	}
	
	/**
	 * Sets the encoded certificate data from a X509 certificate.
	 *
	 * @param	certificate	the certificate to process.
	 *
	 * @exception   WSSElementException
	 */
	public void setX509Certificate(X509Certificate certificate) throws WSSElementException
	{
		this.certificate = certificate;
	}
	
	/**
	 * Gets the X509 certificate represented by this token.
	 *
	 * @return	 the X509 certificate represented by this token.
	 *
	 * @exception   WSSElementException
	 */
	public X509Certificate getX509Certificate() throws WSSElementException
	{
		return this.certificate;
	}
	
	/**
	 * @overrides com.elronor.webservices.protocols.ws.security.tokens.WSSBinarySecurityToken#parseElement(org.w3c.dom.Element)
	 */
	protected void parseElement( Element element ) throws WSSElementException
	{
		// The id, value type and encoding type are read before the certificate. A failure at any
		// step stops parsing and keeps whatever was read before it.
		this.parseId( element );
		this.parseValueType( element );
		this.parseEncodingType( element );
		this.parseCertificate( element );
	}
	
	/**
	 * Parses the encoded x509 certificate
	 *
	 * @param  element  element contianing encoded certificate
	 * @throws WSSElementException
	 */
	protected void parseCertificate( Element element ) throws WSSElementException
	{
			
		String content = XMLUtil.getChildCharacterData(element);
		// Without character data the certificate stays null and no error is raised.
		if( null != content )
		{
		   try
		   {
			   // The character data is handed over as bytes without decoding here. Any failure to
			   // build the certificate becomes a WSSElementException.
			   this.certificate = new X509Certificate( content.getBytes() );
		   }
		   catch( Exception e )
		   {
			   throw new WSSElementException("parseCertificate caught Exception", e);
		   }
		}
	}
	
	/**
	 * Creates a soap element representation of this object
	 *
	 * @param  parent  the parent of the soap element
	 * @return  soap element
	 * @throws WSSElementException
	 * @overrides com.elronor.webservices.protocols.ws.security.WSSElement#createSOAPElement(com.elronor.webservices.protocols.ws.security.WSSMessage)
	 */
	public SOAPElement createSOAPElement(WSSMessage parent) throws WSSElementException
	{
		SOAPElement bst = null;
		
		try
		{
			// Building the element is left to WSSMessageBuilder. Any exception it throws is
			// wrapped in WSSElementException.
			bst = WSSMessageBuilder.createX509BinarySecurityToken(this, parent);
		}
		catch( Exception e )
		{
			throw new WSSElementException("createSOAPElement caught Excpetion", e);
		}
		
	    return bst;
	}

	/**
	 * Creates a soap element and adds it as a child of the input soap element
	 *
	 * @param  soapElement soap element
	 * @param  parent  the parent of these elements
	 * @throws WSSElementException
	 * @overrides com.elronor.webservices.protocols.ws.security.WSSElement#addAsChildElement(javax.xml.soap.SOAPElement, com.elronor.webservices.protocols.ws.security.WSSMessage)
	 */
	public void addAsChildElement(SOAPElement soapElement, WSSMessage parent) throws WSSElementException
	{
		try
		{
			// This builder overload appends the token under the given element instead of returning
			// a new one.
			WSSMessageBuilder.createX509BinarySecurityToken(this, soapElement, parent);
		}
		catch( Exception e )
		{
			throw new WSSElementException("addAsChildElement caught Excpetion", e);
		}
	}
}
