/*
 * Builds the Axis wsse:Security header element from what the base security object already holds.
 * The constructors pass an empty, DOM-parsed or SOAP-parsed source to the base class.
 * createSOAPElement makes the empty Security element and then calls the add methods in a fixed
 * order. Each add method appends one kind of child and wraps any failure in a WSSElementException
 * that names that child.
 */
package com.elronor.webservices.protocols.ws.soap.axis.security;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.tokens.WSSBinarySecurityToken;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;
import com.ibm.xml.enc.type.EncryptedData;

import java.util.Iterator;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Element;

/**
 *
 * WS-Security <code>wsse:Security</code> header element.
 *
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "This class has had this name for too long to change it now.")
public class WSSSecurity extends com.elronor.webservices.protocols.ws.security.WSSSecurity {
    	
	public WSSSecurity() {
		super();
	}
	
	public WSSSecurity(Element element) throws WSSElementException {
		super(element);
	}
	
	public WSSSecurity(SOAPElement element) throws WSSElementException {
		super(element);
	}
    /** 
     * Build a ws-Security <code>wsse:Security</code> SOAPElement
     */
    @Override
    public SOAPElement createSOAPElement() throws WSSElementException {
        // The builder gets the base class's mustUnderstand value and returns a Security element
        // with no children yet; everything inside it is appended by the call below.
        SOAPElement wss = WSSMessageBuilder.buildWSSSecurityElement(getMustUnderstand());

        // A null parent is passed; none of the overrides in this class read the parent argument.
        addSecurityChildren(wss, null);
        
        return wss;
    }
    /**
     * Add SOAPElement children to the
     * <code>wsse:Security</code> element being constructed.
     * 
     * @param securityElement the SOAPElement to add children to
     * @param parent the parent of securityElement
     * @throws WSSElementException
     */
    @Override
    protected void addSecurityChildren(SOAPElement securityElement, WSSMessage parent) 
            throws WSSElementException {
        // The header's child order follows these calls: binary security tokens, then EncryptedKey,
        // then EncryptedData, then UsernameToken. Reordering the calls reorders the children.
        addBinarySecurityToken(securityElement, null);
        addEncryptedKey(securityElement, null);
        addEncryptedData(securityElement, null);
        addUsernameToken(securityElement, null);
    }
    
    @Override
	protected void addBinarySecurityToken(SOAPElement securityElement, WSSMessage parent)
        throws WSSElementException {
        try {
            // Tokens are appended in list order, and an empty list adds nothing. Any entry that is
            // not a WSSBinarySecurityToken fails the cast below, and that failure is wrapped like
            // any other.
            Iterator iter = getBinarySecurityTokens().iterator();
            WSSBinarySecurityToken bst = null;
            SOAPElement element = securityElement;
            while (iter.hasNext()) {
                bst = (WSSBinarySecurityToken) iter.next();
                element.addChildElement(bst.createSOAPElement());
            }
        } catch (Exception e) {
            throw new WSSElementException(
                "Exception encountered adding BinarySecurity element",
                e);
        }
    }
    
    @Override
    protected void addEncryptedKey(SOAPElement securityElement, WSSMessage parent)
            throws WSSElementException {
        try {
        	// With no encrypted key set, nothing is appended and no exception is thrown.
        	if (getEncryptedKey() != null) {
            	securityElement.addChildElement(getEncryptedKey().createSOAPElement());
        	}

        } catch (Exception e) {
            throw new WSSElementException(
                "Exception encountered adding EncryptedKey element",
                e); 
        }
    }
    
    @Override
    protected void addEncryptedData(SOAPElement securityElement, WSSMessage parent)
    	throws WSSElementException {
    	try {
    		Iterator<?> iterator = getEncryptedDataElements().iterator();
        
    		while (iterator.hasNext()) {
    			// A list entry that is not an EncryptedData fails this cast, and the failure is
    			// wrapped in the exception below.
    			EncryptedData ec = (EncryptedData) iterator.next();
            
    			// Only entries with a non-blank MIME type are written. An entry whose MIME type is
    			// null, empty or blank is skipped without any error.
    			if (!StringUtil.isNullEmptyOrBlank(ec.getMimeType())) {
    				// The element is built in the Security element's own owner document, so it can
    				// be appended here. A result that is not a SOAPElement fails the cast and is
    				// wrapped.
    				securityElement.addChildElement(
    					(SOAPElement) ec.createElement(securityElement.getOwnerDocument(), true));
    			}  
    		} 
    	} catch (Exception e) {
    		throw new WSSElementException(
    			"Exception encountered adding EncryptedData element",
    			e); 
    	}     	
    }
    
    @Override
    protected void addUsernameToken(SOAPElement securityElement, WSSMessage parent)
            throws WSSElementException {
        try {
        	// When no username token is set, the header simply has no UsernameToken child.
        	if (getUsernameToken() != null) {
        		securityElement.addChildElement(getUsernameToken().createSOAPElement());
        	}

        } catch (Exception e) {
            throw new WSSElementException(
                "Exception encountered adding UsernameToken element",
                e);
        }
    }
}
