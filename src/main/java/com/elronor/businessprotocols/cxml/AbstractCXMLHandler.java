/*
 * Shared helpers for cXML handlers that find the first Request, Response or Message element in a
 * parsed DOM document and classify the document by which of them exists. getPayload and
 * getCxmlTransactionType check in the same order (Request, then Response, then Message), so a
 * document holding more than one of these is classified by the first found in that order. The
 * class also builds namespaced elements with an optional prefix and reduces a MIME content type
 * string to its base type. It holds no instance state.
 */
package com.elronor.businessprotocols.cxml;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

abstract class AbstractCXMLHandler {

    protected static final String TRANSACTION_TYPE_REQUEST = "Request";
    protected static final String TRANSACTION_TYPE_RESPONSE = "Response";
    protected static final String TRANSACTION_TYPE_MESSAGE = "Message";

    /**
     * Returns null for null, empty or whitespace-only input; otherwise parses with JavaMail's
     * ContentType and drops parameters, so "text/xml; charset=UTF-8" gives "text/xml". A malformed
     * value makes the parser throw MessagingException.
     */
    protected String getContentType(String contentType) throws MessagingException {
        if (StringUtils.isBlank(contentType)) {
            return null;
        }
        ContentType contType = new ContentType(contentType);
        return contType.getBaseType();
    }

    protected Element createElement(Document cXMLDoc, String tag,
            String prefix, String nsURI) {
        // With a null prefix the bare tag is used; prefix "ds" with tag "Object" gives the
        // qualified name "ds:Object", bound to nsURI as passed.
        String qName = tag;
        if (prefix != null) {
            qName = prefix + ":" + tag;
        }
        return cXMLDoc.createElementNS(nsURI, qName);
    }

    /**
     * Returns the Request Element (the first one found) of the XML document.
     * 
     * @param cXMLDoc
     *                the cXML document to search.
     */
    protected static Element getRequest(Document cXMLDoc) {
        // getElementsByTagName matches the qualified tag name, so an element written with a
        // namespace prefix in front of Request is not found here.
        NodeList nodeList = cXMLDoc.getElementsByTagName("Request");
        if (nodeList != null && nodeList.getLength() > 0) {
            return (Element) nodeList.item(0);
        }
        return null;
    }

    /**
     * Returns the Response Element (the first one found) of the cXML document.
     * 
     * @param cXMLDoc
     *                the cXML document to search.
     */
    protected static Element getResponse(Document cXMLDoc) {
        NodeList nodeList = cXMLDoc.getElementsByTagName("Response");
        if (nodeList != null && nodeList.getLength() > 0) {
            return (Element) nodeList.item(0);
        }
        return null;
    }

    /**
     * Returns the Message Element (the first one found) of the cXML document.
     * 
     * @param cXMLDoc
     *                the cXML document to search.
     */
    protected Element getOneWayMessage(Document cXMLDoc) {
        NodeList nodeList = cXMLDoc.getElementsByTagName("Message");
        if (nodeList != null && nodeList.getLength() > 0) {
            return (Element) nodeList.item(0);
        }
        return null;
    }

    protected Element getPayload(Document cXMLDoc) {
        // Falls through on null: Request first, then Response, then Message; null only when none
        // of the three exists.
        Element payload = getRequest(cXMLDoc);
        if (payload == null) {
            payload = getResponse(cXMLDoc);
        }
        if (payload == null) {
            payload = getOneWayMessage(cXMLDoc);
        }
        return payload;
    }

    protected static boolean isRequest(Document cXMLDoc) {
        return (getRequest(cXMLDoc) != null);
    }

    protected static boolean isResponse(Document cXMLDoc) {
        return (getResponse(cXMLDoc) != null);
    }

    protected boolean isOneWayMessage(Document cXMLDoc) {
        return (getOneWayMessage(cXMLDoc) != null);
    }

	/**
	 * Unlike getPayload, this never returns null: a document with none of the three elements still
	 * reports "Message".
	 */
	public static String getCxmlTransactionType(Document cxmlDoc) {
		if (isRequest(cxmlDoc)) {
			return TRANSACTION_TYPE_REQUEST;
		} else if (isResponse(cxmlDoc)) {
			return TRANSACTION_TYPE_RESPONSE;
		} else {
			return TRANSACTION_TYPE_MESSAGE;
		}
	}    
    
}
