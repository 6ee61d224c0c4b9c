package com.elronor.webservices.protocols.ws.security.util;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.WSSName;
import com.elronor.webservices.protocols.ws.security.WSSSecurity;
import com.elronor.webservices.soap.SOAPElementImpl;
import com.elronor.webservices.soap.util.MessageUtil;
import com.ibm.xml.enc.type.CipherData;
import com.ibm.xml.enc.type.CipherReference;
import com.ibm.xml.enc.type.EncryptedData;
import com.ibm.xml.enc.type.Type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Util class for common operations/transformations on various WS-security constructs.
 */
public class WSSUtil {
    
    /**
     * Local names tried, in this order, for the id attribute in the WS-Security utility namespace.
     * getId returns the first one present, so "ID" wins over "Id" and "id" when several are set.
     */
    private static final String[] ID = new String[] {"ID", "Id", "id"};
    

    /**
     * Get the Header element from the SOAP Message
     * @param message SOAP Message
     * @return SOAP Header (null if not found)
     * @throws SOAPException
     */
    public static SOAPHeader getHeader(SOAPMessage message) throws SOAPException {
        SOAPPart sp = message.getSOAPPart();
        SOAPEnvelope envelope = sp.getEnvelope();
        return envelope.getHeader();
    }

    /**
     * Get the Body element from the SOAP Message
     * @param message SOAP Message
     * @return SOAP Body element
     * @throws SOAPException
     */
    public static SOAPBody getBody(SOAPMessage message) throws SOAPException {
        SOAPPart sp = message.getSOAPPart();
        SOAPEnvelope envelope = sp.getEnvelope();
        return envelope.getBody();
    }

    /**
     * Find the WS-Security Security element for the SOAP Message
     * @param message SOAP Message
     * @return Security element, or null if not found
     * @throws SOAPException
     */
    public static SOAPElement getSecurity(SOAPMessage message) throws SOAPException {
        return getSecurity(getHeader(message));
    }
    
    /**
     * Find the WS-Security Security element for the SOAP Message
     * @param message DOM document
     * @return Security element, or null if not found
     */
    public static Element getSecurity(Document message) {
        // getElementsByTagNameNS searches every descendant in document order. The first Security
        // element anywhere under the root is returned, not only a direct child of the Header.
        NodeList nodeList = message.getDocumentElement().getElementsByTagNameNS(WSSName.WSSE_NAMESPACE.getURI(), "Security");
        if (nodeList.getLength() > 0) {
            return (Element)nodeList.item(0);
        }
        else {
            return null;
        }
    }

    /**
     * Find the WS-Security Security element for the SOAP Message
     * @param header SOAP Header
     * @return Security element, or null
     */
    public static SOAPElement getSecurity(SOAPHeader header) {
        // This looks up the child through SOAPElementImpl.getChildElement rather than the
        // descendant search of the DOM overload. The header must be a SOAPElementImpl, or the cast
        // throws ClassCastException.
        return ((SOAPElementImpl)header).getChildElement(WSSName.create("Security", WSSName.WSSE_NAMESPACE));
    }

    /**
     * Get EncryptedKey element from the SOAP Message
     * @param message SOAP Message
     * @return EncryptedKey SOAPElement
     * @throws SOAPException
     */
    public static SOAPElement getEncryptedKey(SOAPMessage message) throws SOAPException {
        SOAPElement ek = null;;
        SOAPElement security = getSecurity(message);
        if (security != null) {
            ek = ((SOAPElementImpl)security).getChildElement(WSSName.create("EncryptedKey", WSSName.XMLENC_NAMESPACE));
        }
        return ek;
    }

    /**
     * Get EncryptedKey element from the DOM Document
     * @param message DOM document
     * @return EncryptedKey element
     */
    public static Element getEncryptedKey(Document message) {
        Element security = getSecurity(message);
        if (security != null) {
            // This is a descendant search, so an EncryptedKey nested deeper inside Security is
            // found too; the first in document order wins.
            NodeList nl = security.getElementsByTagNameNS(WSSName.XMLENC_NAMESPACE.getURI(), "EncryptedKey");
            if (nl.getLength() > 0) {
                return (Element)nl.item(0);
            }
        }
        return null;
    }

    /**
     * Find the KeyInfo element from the EncryptedKey element
     * @param message DOM document
     * @return KeyInfo element
     */
    public static Element getKeyInfoFromEncryptedKey(Document message) {
        Element ek = getEncryptedKey(message);
        if (ek != null) {
            // The first KeyInfo at any depth inside the EncryptedKey is returned.
            NodeList nl = ek.getElementsByTagNameNS(WSSName.XMLDSIG_NAMESPACE.getURI(), "KeyInfo");
            if (nl.getLength() > 0) {
                return (Element)nl.item(0);
            }
        }
        return null;
    }

    /**
     * Get KeyInfo element from the EncryptedKey element
     * @param message SOAP Message
     * @return KeyInfo SOAPElement
     * @throws SOAPException
     */
    public static SOAPElement getKeyInfoFromEncryptedKey(SOAPMessage message) throws SOAPException {
        SOAPElement ki = null;
        SOAPElement ek = getEncryptedKey(message);
        if (ek != null) {
            ki = ((SOAPElementImpl)ek).getChildElement(WSSName.create("KeyInfo", WSSName.XMLDSIG_NAMESPACE));
        }
        return ki;
    }

    /**
     * Get the list of EncryptedData elements
     * @param message SOAP Message
     * @return List of EncryptedData SOAPElement
     * @throws SOAPException
     */
    public static List<SOAPElement> getEncryptedDataElements(SOAPMessage message) throws SOAPException {
        ArrayList<SOAPElement> elems = new ArrayList<SOAPElement>();
        // EncryptedData is collected from the whole envelope, header and body alike, in document
        // order. The result is an empty list, never null, when there are none.
        NodeList list = message.getSOAPPart().getEnvelope().getElementsByTagNameNS(WSSName.XMLENC_NAMESPACE.getURI(), "EncryptedData");
        for (int i = 0; i < list.getLength(); i++) {
            elems.add((SOAPElement)list.item(i));
        }
        return elems;
    }

    /**
     * Get the list of EncryptedData elements from the DOM document
     * @param message DOM document
     * @return List of EncryptedData elements
     */
    public static List<Element> getEncryptedDataElements(Document message) {
        ArrayList<Element> elems = new ArrayList<Element>();
        // Starting at the document element covers the same scope as the envelope search in the
        // SOAP overloads.
        NodeList list = message.getDocumentElement().getElementsByTagNameNS(WSSName.XMLENC_NAMESPACE.getURI(), "EncryptedData");
        for (int i = 0; i < list.getLength(); i++) {
            elems.add((Element)list.item(i));
        }
        return elems;
    }

    /**
     * Get the list of EncryptedData elements from the SOAP Envelope
     * @param envelope SOAP Envelope
     * @return List of EncryptedData SOAPElement
     */
    @SuppressWarnings("deprecation")
    public static List<SOAPElement> getEncryptedDataElements(SOAPEnvelope envelope) {
        ArrayList<SOAPElement> elems = new ArrayList<SOAPElement>();
        NodeList list = envelope.getElementsByTagNameNS(WSSName.XMLENC_NAMESPACE.getURI(), "EncryptedData");
        for (int i = 0; i < list.getLength(); i++) {
            elems.add((SOAPElement)list.item(i));
        }
        return elems;
    }

    /**
     * Get EncryptedData element from the SOAP Message
     * @param message SOAP Message
     * @return EncryptedData element
     * @throws SOAPException
     */
    public static SOAPElement getEncryptedData(SOAPMessage message) throws SOAPException {
        SOAPElement ed = null;
        SOAPElement security = getSecurity(message);
        if (security == null) {
            return null;
        }
        ed = ((SOAPElementImpl)security).getChildElement(WSSName.create("EncryptedData", WSSName.XMLENC_NAMESPACE));
        return ed;
    }

    /**
     * Get EncryptedData element from the SOAP Message
     * @param message SOAP Message
     * @param part SOAP Message Attachment
     * @return EncryptedData SOAP Element
     * @throws SOAPException
     */
    public static SOAPElement getEncryptedData(SOAPMessage message, AttachmentPart part) throws SOAPException {

        // If message is instance of WSSMessage, search its parsed
        // security header for the EncryptedData
        if (message instanceof WSSMessage) {
            // A WSSMessage carries a parsed security header, so that overload scans its
            // EncryptedData objects instead of the DOM children.
            return getEncryptedData((WSSMessage)message, part);
        }

        SOAPElement ed = getEncryptedData(message);
        if (ed != null) {
            // The EncryptedData is returned only when its CipherReference names this attachment's
            // Content-ID. Otherwise null is returned even though an EncryptedData exists.
            if (getCipherReference(ed, part) != null) {
                return ed;
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Get EncryptedData element from the WSSMessage
     * @param message SOAP Message
     * @param part SOAP Message Attachment
     * @return EncryptedData SOAP Element
     * @throws SOAPException
     */
    public static SOAPElement getEncryptedData(WSSMessage message, AttachmentPart part) throws SOAPException {
        WSSSecurity sec = message.getSecurity();
        if (sec != null) {
            EncryptedData ec = null;
            // Parsed EncryptedData objects are tested in list order; the first whose
            // CipherReference names the attachment wins.
            Iterator it = sec.getEncryptedDataElements().iterator();

            try {
                while (it.hasNext()) {
                    ec = (EncryptedData)it.next();

                    // Retrieve the cipher reference for the cipher data.
                    if (getCipherReference(ec.getCipherData(), part) != null) {
                        // The returned element is produced by createElement in the SOAP part's
                        // document, not taken from the header tree.
                        return (SOAPElement)ec.createElement(message.getSOAPPart().getOwnerDocument(), true);
                    }
                }
            }
            catch (Exception e) {
                // Any failure from the parsed objects or from element creation surfaces as a
                // SOAPException, with the cause kept.
                throw new SOAPException("Exception encountered finding EncryptedData element", e);
            }
        }
        
        // This is also reached when the message has no security header or no entry references the
        // attachment.
        return null;
    }

    /**
     * Get the CipherReference element out of a CipherData element
     * @param data CipherData
     * @param part AttachmentPart
     * @return CipherReference element
     */
    public static CipherReference getCipherReference(CipherData data, AttachmentPart part) {
        if (data == null) {
            return null;
        }
        
        // XML Encryption CipherData holds either a CipherValue or a CipherReference; only the
        // reference form can point at an attachment.
        Type type = data.getCipherData();
        if ((type != null) && (Object) type instanceof CipherReference) {
            String cid;

            String crCid = ((CipherReference)(Object)type).getURI();
            // Worked example: a part with Content-ID "<abc@host>" yields "abc@host", then
            // "cid:abc@host". That must equal the CipherReference URI exactly, case included. The
            // part must not be null.
            cid = MessageUtil.removeBracketsFromContentId(part.getContentId());
            cid = "cid:" + cid;     // according to W3C needs to be prepended to href value
            
            // A null, empty or blank reference URI never matches.
            if (!StringUtil.isNullEmptyOrBlank(crCid) && crCid.equals(cid)) {
                return (CipherReference)(Object)type;
            }
        }
        return null;
    }

    /**
     * Get the CipherReference element out of an EncryptedData element
     * @param encData EncryptedData
     * @param part AttachmentPart
     * @return CipherReference element
     */
    public static SOAPElement getCipherReference(SOAPElement encData, AttachmentPart part) {
        SOAPElement cd;

        cd = ((SOAPElementImpl)encData).getChildElement(WSSName.create("CipherData", WSSName.XMLENC_NAMESPACE));
        if (cd != null) {
            SOAPElement cr;
            String cid;

            cr = ((SOAPElementImpl)cd).getChildElement(WSSName.create("CipherReference", WSSName.XMLENC_NAMESPACE));
            if (cr != null) {
                String crCid;

                // This uses the same "cid:" matching as the CipherData overload above.
                cid = MessageUtil.removeBracketsFromContentId(part.getContentId());
                cid = "cid:" + cid;     // according to W3C needs to be prepended to href value
                
                crCid = cr.getAttribute("URI");
                if (!StringUtil.isNullEmptyOrBlank(crCid) && crCid.equals(cid)) {
                    return cr;
                }
            }
        }
        return null;
    }

    /**
     * Get the WS-Security UsernameToken from the SOAP Message
     * @param message SOAP Message
     * @return UsernameToken
     * @throws SOAPException
     */
    public static SOAPElement getUsernameToken(SOAPMessage message) throws SOAPException {
        return getUsernameToken(getHeader(message));
    }

    /**
     * Get the WS-Security UsernameToken from the SOAP Header
     * @param header SOAP Header
     * @return UsernameToken
     */
    public static SOAPElement getUsernameToken(SOAPHeader header) {
        SOAPElement ut = null;
        // Returns null when the header has no Security element; a UsernameToken outside Security
        // is never looked at.
        SOAPElement security = getSecurity(header);
        if (security != null) {
            ut = ((SOAPElementImpl)security).getChildElement(WSSName.create("UsernameToken", WSSName.WSSE_NAMESPACE));
        }
        return ut;
    }

    /**
     * Returns the Signature element 
     * @param security WS-Security Header DOM Element
     * @return Signature element
     */
    public static Element getSignatureElement(Element security) {
        Element sig = null;
        // Returns the first Signature at any depth under the Security element, in document order,
        // or null when there is none.
        NodeList nl = security.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        if (nl.getLength() > 0) {
            sig = (Element)nl.item(0);
        }
        return sig;
    }

    /**
     * Returns a Signature SecurityTokenReference element from 
     * Signature Element
     * @param security WS-Security Header DOM Element
     * @return SecurityTokenReference element
     */
    public static Element getSignatureSecurityTokenReferenceElement(Element security) {
        Element str = null;
        Element sig = getSignatureElement(security);
        if (sig != null) {
            // Only the first SecurityTokenReference at any depth inside the Signature is returned.
            NodeList nl = sig.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "SecurityTokenReference");
            if (nl.getLength() > 0) {
                str = (Element)nl.item(0);
            }
        }
        return str;
    }

    /**
     * Get the id attribute value of the element
     * @param elem DOM Element - should not be {@code null}
     * @return id attribute value
     */
    public static String getId(Element elem) {
        String id = null;
        // The loop stops at the first name present. The attribute must be qualified with the
        // utility namespace, so an unqualified Id attribute is not found and the result is null.
        for (int i=0; id==null && i<ID.length; i++) {
            String name = ID[i];
            if (elem.hasAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", name)) {
                id = elem.getAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", name);
            }
        }
        return id;
    }

    /**
     * Get the Reference Uri 
     * @param elem should not be {@code null}
     * @return Reference Uri
     */
    public static String getURI(Element elem) {
        String uri = null;
        // DOM returns an empty string, not null, for an absent attribute. That is why the length
        // test below is needed to trigger the fallback.
        uri = elem.getAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "URI");
        // Fall back to the unqualified URI attribute.
        if ((uri == null) || (uri.length() == 0)) {
            uri = elem.getAttribute("URI");
        }
        
        // When neither attribute exists, this is an empty string rather than null.
        return uri;
    }

    /**
     * Returns a SOAP reference uri or {@code null} if one isn't found
     * @param tokenRef should not be {@code null}
     * @return soap reference uri - if one is found
     */
    public static String getURIFromSecurityTokenReference(Element tokenRef) {
        String uri = null;
        NodeList nl = tokenRef.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Reference");

        // Only the first found reference is queried.
        if (nl.getLength() > 0) {
            // Null comes back only when no Reference element exists. A Reference without a URI
            // gives an empty string.
            uri = getURI((Element)nl.item(0));
        }
        return uri;
    }

    /**
     * Checks if the security token reference element contains an 
     * SOAP Key Identifier.
     * @param tokenRef Security token reference element to be checked.
     * @return {@code true} if SOAP Key Identifier exists, {@code false} otherwise
     */
    public static boolean containsKeyIdentifier(Element tokenRef) {
        boolean result = false;
        
        NodeList nl = tokenRef.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", 
                "KeyIdentifier");
        // A KeyIdentifier at any depth under the token reference counts.
        if (nl.getLength() > 0) {
            result = true;
        }
        
        return result;
    }

    /**
     * Checks if the security token reference element contains a 
     * SOAP reference.
     * @param tokenRef Security token reference element to be checked.
     * @return {@code true} if contains SOAP reference, {@code false} otherwise
     */
    public static boolean containsReference(Element tokenRef) {
        boolean result = false;
        
        NodeList nl = tokenRef.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", 
                "Reference");
        // A Reference at any depth under the token reference counts.
        if (nl.getLength() > 0) {
            result = true;
        }
        
        return result;
    }

    /**
     * Get the id value out of XPointer-ed Uri
     * @param uri XPointer-ed Uri - should not be {@code null}
     * @return id value
     */
    public static String getIdFromURI(String uri) {
        // Worked examples: "#abc" gives "abc"; "#xpointer(id('abc'))" gives "abc"; "#xpointer(/)"
        // gives "xpointer(/)"; "abc" and "#" come back unchanged.
        String id = uri;
        if (uri.startsWith("#") && (uri.length() >= 2)) {
            // remove hash.
            id = uri.substring(1);

            if (id.startsWith("xpointer(") && id.endsWith(")")) {
            	// remove xpointer.
            	String tempId = id.substring(9, id.length() - 1).trim();
            	if (tempId.startsWith("id(") && tempId.endsWith(")")) {
            		// remove id function
                	tempId = tempId.substring(3, tempId.length() - 1).trim();
                	// At least one character must sit between matching quotes. Unquoted id(abc),
                	// empty quotes or mismatched quotes leave the result as the "xpointer(...)"
                	// text.
                	if (tempId.length() > 2) {
                    	char c = tempId.charAt(0);
                    	if (((c == '\"') || (c == '\''))
                    			&& (c == tempId.charAt(tempId.length() - 1))) {
                    		id = tempId.substring(1, tempId.length() - 1);
                    	}
                	}
            	}
            }
        }
        
        return id;
    }

}
