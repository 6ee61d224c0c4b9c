package com.elronor.webservices.soap.versions.ver1_2;

import com.elronor.webservices.soap.SOAPConstants;
import com.elronor.webservices.soap.SOAPDetailImpl;
import com.elronor.webservices.soap.SOAPFaultImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * SOAP 1.2 implementation of {@link SOAPFaultImpl}.
 */
public class SOAPFault1_2Impl extends SOAPFaultImpl
{
    private static final Logger logger =
            Logger.getLogger("com.elronor.webservices.soap.versions.ver1_2.SOAPFault1_2Impl");

	public SOAPFault1_2Impl(SOAPDocumentImpl ownerDocument, String prefix)
	{
		super(ownerDocument, SOAP1_2Name.createFaultName(prefix));
	}
	
	public SOAPFault1_2Impl(SOAPDocumentImpl ownerDoc, String name, String prefix) 
	{
		super(ownerDoc, SOAP1_2Name.createFaultName(name, prefix));
	}
	
	public String getFaultNode() {
		// Returns null when there is no Node child.
		SOAPElement faultNode = findChild(SOAP1_2Name.createSOAPName("Node"));
		return faultNode != null ? faultNode.getValue() : null;
	}
	
	public String getFaultRole() {
		SOAPElement faultRole = findChild(SOAP1_2Name.createSOAPName("Role"));
		return faultRole != null ? faultRole.getValue() : null;
	}
	
	/**
	 * Returns null when there is no Reason or the Reason has no first child.
	 */
	public String getFirstFaultReasonTextValue(){
		SOAPElement reasonText = findFirstReasonTextElement(); 
		return reasonText != null ? reasonText.getValue() : null;
	}
	
	/**
	 * {@inheritDoc}
	 * <br>
	 * Not supported in SOAP 1.2.
	 * 
	 * @throws SOAPException If called.
	 */
	public void setEncodingStyle(String encodingStyle) throws SOAPException {
		throw new SOAPException("SOAP 1.2 Fault does not support the EncodingStyle attribute");
	}

	/**
	 * Replaces any existing Node child with one holding the given URI.
	 */
	public void setFaultNode(String uri) throws SOAPException{
		// The old Node is detached before a new one is added, so at most one Node child remains.
		// The new one is appended after the existing children.
		SOAPElement node = findChild(SOAP1_2Name.createSOAPName("Node"));
		if (node != null)
			node.detachNode();
		
		node = addElement(SOAP1_2Name.createSOAPName("Node"));
		node.addTextNode(uri);
	}
	
	/**
	 * Replaces any existing Role child with one holding the given URI.
	 */
	public void setFaultRole(String uri) throws SOAPException{
		// The old Role is detached before a new one is added, so at most one Role child remains.
		SOAPElement role = findChild(SOAP1_2Name.createSOAPName("Role"));
		if (role != null)
			role.detachNode();
		
		role = addElement(SOAP1_2Name.createSOAPName("Role"));
		role.addTextNode(uri);
		
	}
	
	/**
	 * Returns the locale associated with the first Faultstring item.
	 * 
	 * @return the locale of the first reason text, or <code>null</code> if there is none.
	 */
	public Locale getFirstFaultReasonTextLocale(){
    SOAPElement reasonText = findFirstReasonTextElement(); 
		if (reasonText != null) {
			// xml:lang may be missing. The conversion to a Locale is left to MessageUtil.
			String lang = reasonText.getAttributeValue(SOAPConstants.XML_LANG_NAME);
			return MessageUtil.xmlLangToLocale(lang);
		}

		return null;

	}
	
	/**
	 * Returns a Map of all the Text values keyed by the locale. The key can be <code>null</code>
	 * if locale was not set.
	 * 
	 * @return Map keyed by the locale.
	 */
	public Map getFaultReasonTextValues() {
		// Without a Reason the map is empty. If two Text children share an xml:lang value, the
		// later one replaces the earlier one because put overwrites the key.
		Map textsMap = new HashMap();
		
		SOAPElement reason = findChild(SOAP1_2Name.createSOAPName("Reason"));
    if( reason == null ) 
      return textsMap;
		
		//something wrong if more than one reason texts exist (per locale)
		for (Iterator it = reason.getChildElements(SOAP1_2Name.createSOAPName("Text")); it.hasNext();) {
			SOAPElement text = (SOAPElement) it.next();
			textsMap.put(text.getAttributeValue(SOAPConstants.XML_LANG_NAME), text.getValue());
		}		
				
		return textsMap;
	}
    
    /**
     * {@inheritDoc}
     * <br>
     * This implementation checks to make sure that the encodingStyle
     * attribute is allowed.
     */
    public SOAPElement addAttribute(Name attName, String attValue) throws SOAPException
    {
        // Same rule as the envelope: only encodingStyle in the SOAP 1.2 envelope namespace is
        // refused.
        if (attName.getLocalName().equals("encodingStyle") &&
            attName.getURI().equals("http://www.w3.org/2003/05/soap-envelope"))
        {
            throw new SOAPException("SOAP 1.2 Fault does not support the EncodingStyle attribute");
        }
    
        return super.addAttribute(attName, attValue);
    }
    
    /**
     * {@inheritDoc}
     * <br>
     * This implementation requires a non-<code>null</code> Locale.
     */
    public void addFaultReasonText(String text, Locale locale) throws SOAPException {
    	// Every Text written here carries xml:lang, so a Locale is required.
    	if (locale == null) {
    		throw new IllegalArgumentException("locale is required and must not be null");
    	}
    	
    	String xmlLang = MessageUtil.localeToXmlLang(locale);		
		// Reason is created on the first call only. Later calls append more Text children to it.
		// For example, one call with English and one with French give one Reason holding two Text
		// elements.
		SOAPElement reason = findChild(SOAP1_2Name.createSOAPName("Reason"));
		if( reason == null ) 
			reason = addChildElement(SOAP1_2Name.createSOAPName("Reason"));
		
		SOAPElement reasonText = reason.addChildElement(SOAP1_2Name.createSOAPName("Text"));
		reasonText.addAttribute(SOAPConstants.XML_LANG_NAME, xmlLang);
		reasonText.addTextNode(text);		
    }
    
    /**
     * Retrieve the first &lt;Text&gt; element under &lt;Reason&gt; 
     * 
     * @return the first &lt;Text&gt; element.
     */
    protected SOAPElement findFirstReasonTextElement(){
    	// Whatever the first child of Reason is gets cast to SOAPElement.
    	SOAPElement reason = findChild(SOAP1_2Name.createSOAPName("Reason"));
    	if(reason != null)
    	  return (SOAPElement) reason.getFirstChild();
    	return null;
    }
    
	/**
	 * {@inheritDoc}
	 * <br>
	 * This implementation creates a SOAP 1.2
	 * {@link com.elronor.webservices.soap.versions.ver1_2.SOAPDetail1_2Impl}.
	 * 
	 * @return The SOAP 1.2 SOAP detail element.
	 */
	protected SOAPDetailImpl createDetail() {
		// The detail is created in the document that owns this fault.
		return new SOAPDetail1_2Impl(((SOAPDocumentImpl) getOwnerDocument()).getDocument());
	}

	/**
	 * {@inheritDoc}
	 * <br>
	 * This implementation returns a SOAPName with
	 * the SOAP 1.2. namespace and 
	 * a detail local name.
	 * 
	 * @return The SOAPName for SOAP 1.2 SOABPDetail.
	 */
	protected SOAPName getDetailName() {
		// Detail in the SOAP 1.2 namespace.
		return SOAP1_2Name.createSOAPName("Detail");
	}
}
