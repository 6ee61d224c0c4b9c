package com.elronor.webservices.protocols.ws.soap.axis.security;

import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.tokens.WSSPasswordType;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Element;

/**
 *
 * WS-Security UsenameToken.
 *
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "This class has had this name for too long to change it now.")
public class WSSUsernameToken extends com.elronor.webservices.protocols.ws.security.tokens.WSSUsernameToken {

	public WSSUsernameToken() {
		super();
	}
	
	public WSSUsernameToken(String id) {
		super(id);
	}
	
	public WSSUsernameToken(String username, String password, WSSPasswordType type) {
		super(username, password, type);
	}

	public WSSUsernameToken(Element element) throws WSSElementException {
		super(element);
	}
	
	public WSSUsernameToken(SOAPElement element) throws WSSElementException {
		super(element);
	}
	/**
	 * Create a <code>wsse:UsernameToken</code> Element with or without the
	 * <code>wsse:Nonce</code> or <code>wsu:Created</code> elements depending
	 * on the presence (or lack thereof) of a nonce and/or created value in the
	 * specific {@link com.elronor.webservices.protocols.ws.security.tokens.WSSUsernameToken WSSUsernameToken}
	 * being created.
	 * 
	 * @param parent This Element's parent {@link WSSMessage WSSMessage}
	 */
    @Override
    public SOAPElement createSOAPElement(WSSMessage parent) throws WSSElementException {
        SOAPElement ut = null;
        
        try {

	        if (getNOnce() == null && getCreated() == null)
	        	ut = WSSMessageBuilder.createBasicWSSUsernameToken(this);
	        else
	            ut = WSSMessageBuilder.createCompleteWSSUsernameToken(this, getNOnce(), getCreated());
	            
        } catch (Exception e) {
            throw new WSSElementException("createSOAPElement caught Excpetion", e);
        }
        
        return ut;
    }
}
