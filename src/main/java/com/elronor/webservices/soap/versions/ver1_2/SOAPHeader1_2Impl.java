package com.elronor.webservices.soap.versions.ver1_2;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.SOAPHeaderElementImpl;
import com.elronor.webservices.soap.SOAPHeaderImpl;
import com.elronor.webservices.soap.SOAPMessageException;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import java.util.List;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeaderElement;

import org.apache.log4j.Logger;

/**
 * Represents the SOAP Header element.
 */
public class SOAPHeader1_2Impl extends SOAPHeaderImpl
{
    private static final Logger logger =
            Logger.getLogger("com.elronor.webservices.soap.versions.ver1_2.SOAPHeader1_1Impl");

	/**
	 * @param ownerDocument the document containing this SOAPHeader
	 * @param prefix the prefix to use for the SOAPHeaderElement
	 */
	public SOAPHeader1_2Impl(SOAPDocumentImpl ownerDocument, String prefix)
	{
		super(ownerDocument, SOAP1_2Name.createHeaderName(prefix));
	}
	
    /**
     * Adds an Upgrade header element to this SOAPHeader instance.
     * 
     * @param supportedEnvelopeURIs List of Strings representing supported envelope URIs.
     * @return SOAPHeaderElement Newly created Upgrade SOAPHeaderElement
     * @exception SOAPException Thrown when unable to create and add Upgrade
     *            headerelement.
     */
    public SOAPHeaderElement addUpgradeHeaderElement(List supportedEnvelopeURIs) throws SOAPException
    {
        // Null and empty lists are refused before anything is added, so the header is unchanged on
        // these errors.
        if (supportedEnvelopeURIs == null)
        {
        	throw new IllegalArgumentException("uris is null");
        }
        if (supportedEnvelopeURIs.isEmpty())
        {
        	throw new IllegalArgumentException("List of supported URIs cannot be empty");
        }
        Name upgradeName = getUpgradeName();
        // Upgrade is added first. One SupportedEnvelope is then appended per URI, in list order.
        SOAPHeaderElement upgradeHeaderElement = (SOAPHeaderElement) addChildElement(upgradeName);

        int size = supportedEnvelopeURIs.size();
        for (int i = 0; i < size; i++)
        {
            Name envelope = getSupportedEnvelopeName();
            SOAPElement subElement = upgradeHeaderElement.addChildElement(envelope);
        	
        	// Prefixes follow the list index. For example, two URIs give qname "ns0:Envelope" with
        	// ns0 bound to the first URI and "ns1:Envelope" with ns1 bound to the second. Each
        	// SupportedEnvelope declares only its own prefix.
        	String ns = "ns" + Integer.toString(i);
			subElement.addAttribute(SOAPName.create("qname"), ns + ":Envelope");
			// Entries must be Strings. A non-String throws ClassCastException after the Upgrade
			// element and the earlier entries have already been added.
			subElement.addNamespaceDeclaration(ns, (String)supportedEnvelopeURIs.get(i));
			//klutz work around to undo effect of addNamespaceDeclaration
			subElement.removeNamespaceDeclaration("SupportedEnvelope");
        }
        return upgradeHeaderElement;
    }
    
    /**
     * Creates a <code>NotUnderstood<code> header element for the
     * specified sourceName and appends it to this <code>SOAPHeaderImpl</code>.
     * 
     * @param sourceName The Name for which the <code>SOAPHeaderElement</code> was not understood.
     * @return SOAPHeaderElement
     * @throws SOAPException If a SOAP error occurs.
     */
    public SOAPHeaderElement addNotUnderstoodHeaderElement(Name sourceName) throws SOAPException
    {
    	// Checked before anything is added, so a null name leaves the header unchanged.
    	if (sourceName == null) {
    		throw new IllegalArgumentException("sourceName is null");
    	}
    	
    	// NotUnderstood is created with a null prefix.
    	Name name = getNotUnderstoodName();
    	SOAPHeaderElement notunderstoodHeaderElement =
    			(SOAPHeaderElement) addChildElement(name);
    	
    	//the header element name is carried as a qname attribute
    	//set on the element
    	
    	notunderstoodHeaderElement.addAttribute(SOAPName.create("qname"), sourceName.getQualifiedName());
    	//namespace must be declared so that attribute value can be translated.
    	notunderstoodHeaderElement.addNamespaceDeclaration(sourceName.getPrefix(), sourceName.getURI());
    	
    	return notunderstoodHeaderElement;
    }
    
    /**
     * Creates a new SOAPHeaderElement object with the given Name 
     * and adds it to this SOAPHeader object.
     * @param name a Name object with the name of the HeaderElement
     * @return the new SOAPHeaderElement object that was inserted into this SOAPHeader object
     * @exception SOAPException if there is an error in creating the SOAPHeaderElement object
     */
    protected SOAPHeaderElement createHeaderElement(Name name) throws SOAPException
    {
    	// Names with a null, empty or blank namespace URI are refused before any element is
    	// created.
    	if( StringUtil.isNullEmptyOrBlank(name.getURI()) )
    		throw new SOAPMessageException("SOAP 1.2 header elements must be namespace qualified");
    	
    	return new SOAPHeaderElement1_2Impl(((SOAPDocumentImpl) getOwnerDocument()).getDocument(), name);
    }
    
    /**
	 * For SOAP 1.2 this method returns the role name given in the
	 * header element.
	 * 
	 * @return String The role.
	 */
    protected String getActorOrRole(SOAPHeaderElement e) {
    	// e must be a SOAPHeaderElementImpl or the cast fails. A missing or blank role is treated
    	// as the SOAP 1.2 "ultimateReceiver" role URI.
    	SOAPHeaderElementImpl he = (SOAPHeaderElementImpl) e;
    	String actor = he.getRole();
    	if (StringUtil.isNullEmptyOrBlank(actor))
    		actor = "http://www.w3.org/2003/05/soap-envelope/role/ultimateReceiver";
    	
    	return actor;
    }
    
    /**
     * Returns the SOAPName for the NotUnderstood child. This value
     * is version specific.
     * 
     * @return SOAPName
     */
    protected SOAPName getNotUnderstoodName() {
    	// A null prefix is passed. The name is left to SOAP1_2Name.
    	return SOAP1_2Name.createNotUnderstoodName(null);
    }
 
    /**
     * Returns the SOAPName for the SupportedEnvelope child. This value
     * is version specific.
     * 
     * @return SOAPName
     */
    protected SOAPName getSupportedEnvelopeName() {
    	// A null prefix is passed. The name is left to SOAP1_2Name.
    	return SOAP1_2Name.createSupportedEnvelopeName(null);
    }
    
    /**
     * Returns the SOAPName of the Upgrade child. This value is
     * version specific.
     * 
     * @return SOAPName
     */
    protected SOAPName getUpgradeName() {
    	// A null prefix is passed. The name is left to SOAP1_2Name.
    	return SOAP1_2Name.createUpgradeName(null);
    }
    
}
