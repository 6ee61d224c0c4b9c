/*
 * Axis WS-Security timestamp. It reuses the base token's constructors for empty, DOM-parsed or
 * SOAP-parsed input, and it renders a wsu:Timestamp element from its created and expires values.
 */
package com.elronor.webservices.protocols.ws.soap.axis.security;

import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;

/**
 *
 * WS-Security Timestamp.
 *
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "This class has had this name for too long to change it now.")
public class WSSTimestamp extends com.elronor.webservices.protocols.ws.security.tokens.WSSTimestamp {

	public WSSTimestamp() {
		super();
	}
	
	public WSSTimestamp(Element element) throws SOAPException {
		super(element);
	}
	
	public WSSTimestamp(SOAPElement element) throws SOAPException {
		super(element);
	}

    /**
     * Builds a SOAPElement named <code>wsu:Timestamp</code>.
     *
     * @param parent This Element's parent {@link WSSMessage WSSMessage}
     */
    @Override
    public SOAPElement createSOAPElement(WSSMessage parent) throws WSSElementException {
        try {
            // The parent argument is not used. Any exception from the builder is rethrown as a
            // WSSElementException with the cause kept.
            return WSSMessageBuilder.createTimestamp(getCreated(), getExpires());
        } catch (Exception e) {
            throw new WSSElementException("createSOAPElement caught Excpetion", e);
        }
    }

}
