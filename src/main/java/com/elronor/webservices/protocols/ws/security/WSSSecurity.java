package com.elronor.webservices.protocols.ws.security;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.protocols.ws.security.tokens.WSSBinarySecurityToken;
import com.elronor.webservices.protocols.ws.security.tokens.WSSSecurityTokenReference;
import com.elronor.webservices.protocols.ws.security.tokens.WSSSecurityTokenResolver;
import com.elronor.webservices.protocols.ws.security.tokens.WSSUsernameToken;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;
import com.elronor.webservices.protocols.ws.security.util.WSSUtil;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSEncryptedKey;
import com.elronor.webservices.soap.util.MessageUtil;
import com.ibm.xml.enc.type.EncryptedData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents the SOAP Header element "Security", which is defined in the OASIS SOAP Message Security
 * Specification.   Security headers include a number of elements, described in the specification:
 * 
   </p>
   <pre>
 * {@literal<wsse:Security>
      <wsu:Timestamp wsu:Id="Timestamp-53289116">
        <wsu:Created>2004-05-17T22:52:48Z</wsu:Created>
        <wsu:Expires>2004-05-17T22:57:48Z</wsu:Expires>
      </wsu:Timestamp>
      <wsse:BinarySecurityToken EncodingType="wsse:Base64Binary"
          ValueType="wsse:X509v3" wsu:Id="SecurityToken-e7a146fb-7d0e-4eaf-a56f-e64a6bb756b0">
        MIID...
      </wsse:BinarySecurityToken>
      <xenc:ReferenceList xmlns:xenc="http://www.w3.org/2001/04/xmlenc#">
        <xenc:DataReference URI="#EncryptedContent-73b85ab6-472b-46c9-a8c1-3b5058908c0e" />
      </xenc:ReferenceList>
      <dsig:Signature xmlns:dsig="http://www.w3.org/2000/09/xmldsig#">
      <dsig:SignedInfo>
          <dsig:CanonicalizationMethod Algorithm="http://www.w3.org/2001/10/xml-exc-c14n#" />
          <dsig:SignatureMethod Algorithm="http://www.w3.org/2000/09/xmldsig#rsa-sha1" />
          <dsig:Reference URI="#Id-5f374a1d-5db1-4cc3-9227-fd407f0af198">
            <dsig:Transforms>
              <dsig:Transform Algorithm="http://www.w3.org/2001/10/xml-exc-c14n#" />
            </dsig:Transforms>
            <dsig:DigestMethod Algorithm="http://www.w3.org/2000/09/xmldsig#sha1" />
              <dsig:DigestValue>VPKWvC7ByZqXsORk/qoX3A4jFPI=</dsig:DigestValue>
          </dsig:Reference>
          <dsig:Reference URI="#body">
            <dsig:Transforms>
              <dsig:Transform Algorithm="http://www.w3.org/2001/10/xml-exc-c14n#" />
            </dsig:Transforms>
            <dsig:DigestMethod Algorithm="http://www.w3.org/2000/09/xmldsig#sha1" />
              <dsig:DigestValue>gtdcBc5S8DnLNE0Suwm6Dvg8ikU=</dsig:DigestValue>
          </dsig:Reference>
        </dsig:SignedInfo>
        <dsig:SignatureValue>
          OaIBObEb/Zl...
        </dsig:SignatureValue>
        <dsig:KeyInfo>
          <wsse:SecurityTokenReference>
            <wsse:Reference
              URI="#SecurityToken-e7a146fb-7d0e-4eaf-a56f-e64a6bb756b0"
              ValueType="wsse:X509v3" />
          </wsse:SecurityTokenReference>
        </dsig:KeyInfo>
      </dsig:Signature>
    </wsse:Security>}
   </pre>
   <p>
 * 
 */
public class WSSSecurity extends WSSElement {

	/**
	 * The flag for wsse:Security/@mustUnderstand.  Default value is true.
	 */
	private boolean mustUnderstand;
	/**
	 * Represents the contents of an wsse:UsernameToken element,
	 * if present in this wsse:Security element.
	 */
	private WSSUsernameToken usernameToken;
	/**
	 * Represents the contents of an EncryptedKey element,
	 * if present in this wsse:Security element.
	 */
	private WSSEncryptedKey encryptedKey;
	/**
	 * Represents the contents of an wsse:BinarySecurityToken element,
	 * if present in this wsse:Security element.
	 */
	private HashMap binSecTokens;
	/**
	 * Public or proprietary security token reference information, if present 
	 * in wsse:Signature/wsse:SecurityTokenReference/wsse:Reference elements
	 * inside the Signature Element.
	 */
	private ArrayList secTokenRefs;
	/**
	 * Represents the contents of all EncryptedData elements,
	 * if present in this wsse:Security element.
	 */
	private List encryptedData;
	
	/**
	 * Creates a new WSSSecurity object with no children elements.
	 */
	public WSSSecurity() {
		// Only this constructor sets these defaults. The DOM and SOAP constructors get their
		// collections only when parseElement runs.
		encryptedData = new LinkedList();
		binSecTokens = new HashMap();
		secTokenRefs = new ArrayList();
		// Headers built from scratch default to mustUnderstand true. Parsed headers are true only
		// when the attribute is explicitly true.
		setMustUnderstand(true);
	}

	/**
	 * Creates and populates security headers from DOM Element contents.
	 * 
	 * @throws WSSElementException	If error or exception
	 * is encountered parsing header elements from DOM.
	 */
	public WSSSecurity(Element dom) throws WSSElementException {
		// No collections or defaults are set here. parseElement creates the collections and reads
		// mustUnderstand.
		super(dom);
	}

	/**
	 * Creates and populates security headers from SOAP Element contents.
	 * 
	 * @throws WSSElementException	If error or exception
	 * is encountered parsing header elements from SOAP Element.
	 */
	public WSSSecurity(SOAPElement soap) throws WSSElementException {
		super(soap);
	}

	/**
	 * Returns the value of the <i>mustUnderstand</i> flag - <b>true</b> 
	 * if present and explicitly set to TRUE or 1 (implied FALSE)
	 * 
	 * @return 	<code>true</code> if <i>mustUnderstand</i> 
	 * 			is explicitly 'true', <code>false</code> otherwise.
	 * @see		#setMustUnderstand(boolean)
	 */
	public boolean getMustUnderstand() {
		// The value depends on origin. It is true by default for a header built in code, and true
		// for a parsed header only when the attribute was explicitly true.
		return mustUnderstand;
	}

	/**
	 * Sets the mustUnderstand flag.  Default is <b>true</b>.
	 * 
	 * @param mu booleam value for mustUnderstand flag.
	 * @see #getMustUnderstand()
	 */
	private void setMustUnderstand(boolean mu) {
		mustUnderstand = mu;
	}

	/**
	 * Sets the value for the wsse:UsernameToken element.
	 * @param ut contents of wsse:UsernameToken element
	 */
	public void setUsernameToken(WSSUsernameToken ut) throws WSSElementException {
		usernameToken = ut;
	}

	/**
	 * If present, returns a WSSUsernameToken representation of contents
	 * of the wsse:UsernameToken element.
	 * 
	 * @return	<code>WSSUsernameToken</code>, or null if not present.
	 */
	public WSSUsernameToken getUsernameToken() throws WSSElementException {
		return usernameToken;
	}

	/**
	 * Add a value for a wsse:BinarySecurityToken element.
	 * 
	 * @param bt representation of contents of wsse:BinarySecurityToken
	 * 			element that you wish to add.
	 */
	public void addBinarySecurityToken(WSSBinarySecurityToken bt) throws WSSElementException {
		if (bt != null) {
			// Tokens are keyed by token id, so a later token with the same id replaces the earlier
			// one. A null token is ignored.
			binSecTokens.put(bt.getTokenId(), bt);
		}
	}

	/**
	 * Returns the first BinarySecurityToken element.
	 * 
	 * @return	<code>WSSBinarySecurityToken</code>
	 */
	public WSSBinarySecurityToken getBinarySecurityToken() throws WSSElementException {
		// HashMap has no defined order, so with several tokens this is not necessarily the first
		// one added. With no tokens, next() throws NoSuchElementException rather than returning
		// null.
		return (WSSBinarySecurityToken)binSecTokens.values().iterator().next();
	}

	/**
	 * Returns the BinarySecurityToken element representation with given id, or null.
	 * 
	 * @param tid token id of desired binary security token
	 * @return	<code>WSSBinarySecurityToken</code>, or null if not present.
	 */
	public WSSBinarySecurityToken getBinarySecurityToken(String tid) throws WSSElementException {
		// Returns null when no token has that id. HashMap accepts a null key, so a null tid finds
		// a token stored under a null id.
		return (WSSBinarySecurityToken)binSecTokens.get(tid);
	}

	/**
	 * Returns an unmodifiable collection of representations of all 
	 * wsse:BinarySecurityToken elements.
	 * 
	 * @return	<code>Collection</code> of <code>WSSBinarySecurityToken</code> 
	 * 			representations of all Binary Security Tokens.
	 */
	public Collection getBinarySecurityTokens() {
		// This is a read-only view backed by the map. Tokens added later show up in it, and the
		// order is the map's own.
		return Collections.unmodifiableCollection(binSecTokens.values());
	}

	/**
	 * Add a value for a wsse:SignatureSecurityTokenReference element.
	 * 
	 * @param tr representation of contents of wsse:SecurityTokenReference
	 * 			element that you wish to add.
	 */
	public void addSignatureSecurityTokenReference(WSSSecurityTokenReference tr) throws WSSElementException {
		if (tr != null) {
			// References keep insertion order and duplicates are kept. A null reference is
			// ignored.
			secTokenRefs.add(tr);
		}
	}

	/**
	 * Returns representation of the first wsse:SignatureSecurityTokenReference element.
	 * TODO:  Return the ENCRYPTION Security Token Reference
	 * TODO:  Determine Certificate based on ValueType: thumbprint / IssuerSerial / SKI
	 *
	 * @return	<code>WSSSecurityTokenReference</code>
	 */
	public WSSSecurityTokenReference getSignatureSecurityTokenReference() throws WSSElementException {
		// With no references, next() throws NoSuchElementException rather than returning null.
		return (WSSSecurityTokenReference)secTokenRefs.iterator().next();
	}

	/**
	 * Returns an unmodifiable collection of representations of all
	 * <code>WSSSecurityTokenReference</code> elements found.  This collection will likely not
	 * contain all the security token references, because some appear in Signature
	 * elements, and some appear in Encryption elements.
	 * 
	 * @return	<code>Collection</code> of <code>WSSSecurityTokenReference</code> 
	 * 			representations of all Security Token Reference elements found.
	 */
	public Collection getSignatureSecurityTokenReferences() {
		return Collections.unmodifiableCollection(secTokenRefs);
	}

	/**
	 * Sets the value for the EncryptedKey element.
	 * @param ek contents of EncryptedKey element
	 */
	public void setEncryptedKey(WSSEncryptedKey ek) throws WSSElementException {
		encryptedKey = ek;
	}

	/**
	 * If present, returns a XMLENC representation of contents
	 * of the EncryptedKey element.
	 * 
	 * @return	<code>EncryptedKey</code>, or null if not present.
	 */
	public WSSEncryptedKey getEncryptedKey() throws WSSElementException {
		return encryptedKey;
	}

	/**
	 * Adds an EncryptedData element to the header element of XML-ENC data.
	 * 
	 * @param data EncryptedData with new XML Encryption data
	 * @throws WSSElementException if error encountered
	 */
	public void addEncryptedData(EncryptedData data) 
	throws WSSElementException {
		// Removing an equal element before adding moves it to the end. The list therefore never
		// holds two equal entries, and the latest addition is always last.
		if (encryptedData.contains(data)) {
			encryptedData.remove(data);
		}
		encryptedData.add(data);
	}

	/**
	 * If EncryptedData element exists in the header element, returns
	 * the first occurrence as a EncryptedData object, otherwise returns null.
	 * 
	 * @return <code>EncryptedData</code>
	 * @throws WSSElementException if error encountered
	 */
	public EncryptedData getEncryptedData() 
	throws WSSElementException {
		EncryptedData data = null;
		// An empty list gives null instead of an exception.
		if (encryptedData.size() > 0) {
			data = (EncryptedData) encryptedData.get(0);
		}
		return data;
	}

	/**
	 * If EncryptedData element exists in the header element, returns
	 * the occurrence as a EncryptedData object, otherwise returns null.
	 * 
	 * @param index index of the EncryptedData Element being requested
	 * @return <code>EncryptedData</code>
	 * @throws WSSElementException if error encountered
	 */
	public EncryptedData getEncryptedData(int index) 
	throws WSSElementException {
		EncryptedData data = null;
		// A negative index passes this check, and get then throws IndexOutOfBoundsException.
		if (encryptedData.size() > index) {
			data = (EncryptedData) encryptedData.get(index);
		}
		return data;
	}

	/**
	 * If EncryptedData element exists in the header with the
	 * specified id, returns the element as a EncryptedData object, 
	 * otherwise returns null.
	 * 
	 * @param id id of the EncryptedData Element being requested
	 * @return <code>EncryptedData</code>
	 * @throws WSSElementException if error encountered
	 */
	public EncryptedData getEncryptedData(String id) 
	throws WSSElementException {
		EncryptedData data = null;
		Iterator iterator = encryptedData.iterator();
		while( iterator.hasNext() ) {
			data = (EncryptedData) iterator.next();
			// The first match in list order wins.
			if( data.getId() != null && data.getId().equals(id) ) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Returns the list of all EncryptedData Elements inside the header.
	 * 
	 * @return List of EncryptedData elements
	 */
	public List getEncryptedDataElements() {
		// This returns the live list, unlike the other collection getters. Changes made through it
		// alter what addEncryptedData later writes.
		return encryptedData;
	}

	/**
	 * Parses all of the security-related information from the wsse:Security DOM Element.
	 * 
	 * @param element	The open W3C DOM Element that represents this WSSSecurity element.
	 * @throws	WSSElementException	If an exception is encountered parsing the wsse:Security element.
	 */
	@Override
	protected void parseElement(Element element) throws WSSElementException {
		// Fresh collections are made on every parse, so nothing from an earlier parse survives.
		// usernameToken and encryptedKey are not reset here.
		encryptedData = new LinkedList();
		binSecTokens = new HashMap();
		secTokenRefs = new ArrayList();
		parseMustUnderstand(element);
		parseUsernameToken(element);
		parseEncryptedKey(element);
		parseBinarySecurityToken(element);
		parseSignatureSecurityTokenRef(element);
		parseEncryptedData(element);
	}

	/** 
	 * Parse mustUnderstand flag, <b>true</b> only if explicitly set.
	 * 
	 * @param	element The open W3C DOM Element that represents this wsse:Security element.
	 * @exception	WSSElementException	if an exception is encountered parsing the mustUnderstand attribute.
	 */
	protected void parseMustUnderstand(Element element) throws WSSElementException {
		String mu = element.getAttributeNS(
				"http://schemas.xmlsoap.org/soap/envelope/", 
				"mustUnderstand");
		// Only the SOAP 1.1 envelope namespace is read. A mustUnderstand attribute in any other
		// namespace is not seen.
		mustUnderstand = MessageUtil.isTrueExplicitly(mu);
	}

	/**
	 * getElementsByTagNameNS searches all descendants, not only direct children. Only the first
	 * UsernameToken is kept, and the field is left unchanged when none is found.
	 */
	protected void parseUsernameToken(Element sec) throws WSSElementException {
		NodeList elems = sec.getElementsByTagNameNS(
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "UsernameToken");
		if( elems.getLength() > 0 ) {
			Element ut = (Element)elems.item(0);
			usernameToken = new WSSUsernameToken(ut);
		}
	}

	/**
	 * All descendants are searched and only the first EncryptedKey is kept. The field is left
	 * unchanged when none is found.
	 */
	protected void parseEncryptedKey(Element sec) throws WSSElementException {
		NodeList elems = sec.getElementsByTagNameNS(
				"http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");
		if( elems.getLength() > 0 ) {
			Element ek = (Element)elems.item(0);
			encryptedKey = new WSSEncryptedKey(ek);
		}
	}

	/**
	 * Every BinarySecurityToken descendant is read in document order. A later token with the same
	 * id overwrites an earlier one in the map.
	 */
	protected void parseBinarySecurityToken(Element sec) throws WSSElementException {
		NodeList nl = sec.getElementsByTagNameNS(
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "BinarySecurityToken");
		WSSBinarySecurityToken bt;
		Element el;
		for (int i = 0; i < nl.getLength(); i++) {
			el = (Element)nl.item(i);
			bt = (WSSBinarySecurityToken)WSSSecurityTokenResolver.getInstance().createToken(el);
			binSecTokens.put(bt.getTokenId(), bt);
		}
	}

	/**
	 * Only references inside the Signature element are collected, so references elsewhere in the
	 * header are not included. With no Signature the list stays empty.
	 */
	protected void parseSignatureSecurityTokenRef(Element sec) throws WSSElementException {
		Element sig = WSSUtil.getSignatureElement(sec);
		if (sig != null) {
			NodeList nl = sig.getElementsByTagNameNS(
					"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "SecurityTokenReference");
			WSSSecurityTokenReference str;
			Element el;
			for (int i = 0; i < nl.getLength(); i++) {
				el = (Element)nl.item(i);
				str = new WSSSecurityTokenReference(el);
				secTokenRefs.add(str);
			}
		}
	}

	/**
	 * Every EncryptedData descendant is added in document order. Unlike addEncryptedData, equal
	 * entries are not merged here.
	 */
	protected void parseEncryptedData(Element sec) throws WSSElementException {
		NodeList nl = sec.getElementsByTagNameNS(
				"http://www.w3.org/2001/04/xmlenc#", "EncryptedData");
		for (int i = 0; i < nl.getLength(); i++) {
			encryptedData.add( new EncryptedData( (Element)nl.item(i) ) );
		}
	}

	/**
	 * Builds a wsse:Security element with all child elements, as they have been
	 * currently defined in this representation, and returns the built wsse:Security element.
	 * 
	 * @param msg the Crossworks or SAAJ representation of the message, to build on as necessary.
	 * @return the SAAJ representation of this wsse:Security element and all children.
	 * @throws	WSSElementException	If an exception is encountered building this element from its constituent parts.
	 */
	@Override
	public SOAPElement createSOAPElement(WSSMessage msg) throws WSSElementException {
		// Build the wsse:Security element
		SOAPElement wss = WSSMessageBuilder.buildWSSSecurityElement(mustUnderstand, msg);
		// Children are appended in the fixed order set by addSecurityChildren.
		addSecurityChildren(wss, msg);
		return wss;
	}
	
	/**
	 * Inserts a wsse:Security element as the next child element of the specified SOAP 
	 * element with all child elements, as they have been currently defined in 
	 * this representation.
	 * 
	 * @param soapel the SOAPElement to be the parent of this newly built wsse:Security element.
	 * @param msg the Crossworks representation of the message, to build on as necessary.
	 * @throws	WSSElementException	If an exception is encountered building this element from its constituent parts.
	 */
	@Override
	public void addAsChildElement(SOAPElement soapel, WSSMessage msg) throws WSSElementException {
		// Build the wsse:Security element
		SOAPElement wss = WSSMessageBuilder.buildWSSSecurityElement(mustUnderstand, soapel, msg);
		addSecurityChildren(wss, msg);
	}

	protected void addSecurityChildren(SOAPElement soapel, WSSMessage msg) throws WSSElementException {
		// Output order is binary tokens, EncryptedKey, EncryptedData, then UsernameToken. The
		// Signature and the collected token references are not written by this class.
		addBinarySecurityToken(soapel, msg);
		addEncryptedKey(soapel, msg);
		addEncryptedData(soapel, msg);
		addUsernameToken(soapel, msg);
	}

	/**
	 * Declares the encryption namespace, only if encryption elements are present.
	 */
	protected void addAdditionalNamespaces(SOAPElement header) 
	throws SOAPException {
		// The enc prefix is declared only when there is encrypted content to use it.
		if( encryptedKey != null || encryptedData.size() > 0 ) {
			header.addNamespaceDeclaration("enc", "http://www.w3.org/2001/04/xmlenc#");
		}
	}

	/**
	 * Inserts a UserNameToken element as the next child element of the 
	 * Security Header.
	 * 
	 * @param security the SOAP Header that will contain this token
	 * @exception	WSSElementException	if error encountered.
	 */
	protected void addUsernameToken(SOAPElement security, WSSMessage msg) throws WSSElementException {
		if (usernameToken != null) {
			usernameToken.addAsChildElement(security, msg);
		}
	}

	/**
	 * Inserts an EncryptedKey element as the next child element of the 
	 * Security Header.
	 * 
	 * @param security the SOAP Header that will contain this token
	 * @exception	WSSElementException	if error encountered.
	 */
	protected void addEncryptedKey(SOAPElement security, WSSMessage msg) 
	throws WSSElementException {
		if( encryptedKey != null ) {
			encryptedKey.addAsChildElement(security, msg);
		}
	}

	/**
	 * Inserts the EncryptedData elements that have a mime type as children of the 
	 * Security Header.
	 * 
	 * @param security the SOAP Header that will contain this token
	 * @exception	WSSElementException	if error encountered.
	 */
	protected void addEncryptedData(SOAPElement security, WSSMessage msg) 
	throws WSSElementException {
		try {
			Iterator it = encryptedData.iterator();
			while( it.hasNext() ) {
				EncryptedData ec = (EncryptedData) it.next();
				// Only EncryptedData entries with a non-blank MIME type are written as header
				// children; the rest are skipped. Any failure is wrapped in WSSElementException.
				if( !StringUtil.isNullEmptyOrBlank(ec.getMimeType()) ) {
					security.addChildElement(
							(SOAPElement) ec.createElement(
									msg.getSOAPPart().getOwnerDocument(), true));
				}
			}
		}
		catch(Exception ex) {
			throw new WSSElementException(
					"Exception encountered adding EncryptedData element", ex);
		}
	}

	/**
	 * Inserts a BinarySecurityToken element as the next child element of the 
	 * Security Header.
	 * 
	 * @param security the SOAP Header that will contain this token
	 * @exception	WSSElementException	if error encountered.
	 */
	protected void addBinarySecurityToken(SOAPElement security, WSSMessage msg) throws WSSElementException {
		// Tokens are written in HashMap iteration order, which need not match the order they were
		// added or parsed.
		Iterator it = binSecTokens.values().iterator();
		WSSBinarySecurityToken btoken;
		while (it.hasNext()) {
			btoken = (WSSBinarySecurityToken)it.next();
			btoken.addAsChildElement(security, msg);
		}
	}

	/**
	 * @see WSSElement#isCorrectType(Element)
	 */
	@Override
	protected boolean isCorrectType(Element security) {
		// A null element gives false. The match uses namespace URI and local name only, so any
		// prefix is accepted.
		return (
				security != null 
				&& "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd".equals(security.getNamespaceURI()) 
				&& "Security".equals(security.getLocalName()) );
	}
}
