/*
 * Axis X.509 v3 binary security token. The constructors pass an id, an id with a certificate, or a
 * parsed DOM or SOAP element to the base token. createSOAPElement renders the token as a
 * wsse:BinarySecurityToken through the shared message builder.
 */
package com.elronor.webservices.protocols.ws.soap.axis.security;

import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Element;

/**
 * WS-Security X509 v3 Security Token element.
 *
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "This class has had this name for too long to change it now.")
public class WSSX509v3SecurityToken extends com.elronor.webservices.protocols.ws.security.tokens.WSSX509v3SecurityToken {

	public WSSX509v3SecurityToken(String id) throws WSSElementException {
		super(id);
	}
	
	public WSSX509v3SecurityToken(String id, X509Certificate cert)
		throws WSSElementException {
		super(id, cert);
	}
	
	public WSSX509v3SecurityToken(Element element)
		throws WSSElementException {
		super(element);
	}

	public WSSX509v3SecurityToken(SOAPElement element)
		throws WSSElementException {
		super(element);
	}
    /**
     * Create a WS-Security BinarySecurityToken element representing a
     * X.509 v3 Certificate.
     * 
     * <p>
     * </p>Format:
     * <pre>
     *  &lt;wsee:BinarySecurityToken ValueType=&quot;wsee:X509v3&quot; EncodingType=&quot;wsse:Base64Binary&quot; 
     *                      wsu:Id=&quot;CertId-XXX&quot;&gt;
     *      base64encodedCertificate
     *  &lt;/wsse:BinarySecurityToken&gt;
     * </pre>
     * 
     */
    @Override
    public SOAPElement createSOAPElement(WSSMessage parent) throws WSSElementException {
        SOAPElement bst = null;
        try {
        	// The builder gets the whole token object rather than single fields; the parent
        	// argument is not used.
        	bst = WSSMessageBuilder.createX509BinarySecurityToken(this);
        
        } catch (Exception e) {
            // Any builder failure becomes a WSSElementException that keeps the original cause, so
            // callers see a single checked exception type.
            throw new WSSElementException("createSOAPElement caught Excpetion", e);
        }
        
        return bst;
    }

}
