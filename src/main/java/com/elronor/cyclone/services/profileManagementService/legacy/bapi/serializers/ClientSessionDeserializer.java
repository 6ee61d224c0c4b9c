/*
 * Axis SAX deserializer that builds a ClientSession when its element ends. onEndElement finds the
 * SessionCookie and ServerURL elements in the message envelope through getElement, reads their
 * text through getElementText and passes the new ClientSession to setValue as the result. If
 * either element is missing, parsing stops with a SAXException.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.bapi.serializers;

import com.dalrolia.defence.validation.FilterRule;
import com.dalrolia.defence.validation.RegexConstant;
import com.dalrolia.defence.validation.StringFilter;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientSession;
import com.elronor.xml.util.XMLUtil;

import java.util.Hashtable;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.message.SOAPEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @see org.apache.axis.encoding.ser.BeanDeserializer
 * 
 */
public class ClientSessionDeserializer extends DeserializerImpl {

    public static final String SESSION_COOKIE = "SessionCookie";
    public static final String SERVER_URL = "ServerURL";

    public static final QName myTypeQName = new QName("typeNS", "ClientSession");
    public static final FilterRule URLFilterRule = new FilterRule(RegexConstant.SequenceLibrary.URL);
    public static final StringFilter urlFilter = new StringFilter(URLFilterRule);

    private Hashtable<String, QName> typesByMemberName;

    public ClientSessionDeserializer() {
        // Maps each of the two member element names to the xsd:string type.
        typesByMemberName = new Hashtable<String, QName>();
        typesByMemberName.put(SESSION_COOKIE, Constants.XSD_STRING);
        typesByMemberName.put(SERVER_URL, Constants.XSD_STRING);
    }

    /**
     * The namespace and local name passed in are not used. The lookup goes by tag name across the
     * whole envelope, not just the element that has closed.
     */
    public void onEndElement(String namespace, String localName, DeserializationContext context) throws SAXException {
        Element cookieElem, urlElem;
        String cookie, url;
        cookieElem = getElement(context.getEnvelope(), SESSION_COOKIE);
        if (cookieElem == null) {
            throw new SAXException("Invalid: Missing " + SESSION_COOKIE + " element.");
        }
        urlElem = getElement(context.getEnvelope(), SERVER_URL);
        if (urlElem == null) {
            throw new SAXException("Invalid: Missing " + SERVER_URL + " element.");
        }
        // An element with no child node yields null. The values of all text children are joined, so
        // text split across several nodes is read whole.
        cookie = getElementText(cookieElem);
        url = getElementText(urlElem);
        setValue(new ClientSession(url, cookie));
    }

    private Element getElement(SOAPEnvelope envelope, String name) {
        // Matches by tag name over the entire envelope in document order, so if several elements
        // share the name, the first one wins. A null or empty list yields null.
        NodeList nl = envelope.getElementsByTagName(name);
        if (nl == null || nl.getLength() == 0) {
            return null;
        } else {
            return (Element) nl.item(0);
        }
    }

    private String getElementText(Element elem) {
        Node node = elem.getFirstChild();
        if (node == null) {
            return null;
        } else {
            return XMLUtil.getChildCharacterData(elem);
        }
    }
}
