package com.elronor.webservices.soap.versions.ver1_1;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.SOAPConstants;
import com.elronor.webservices.soap.SOAPFaultCodeType;
import com.elronor.webservices.soap.SOAPMessageImpl;
import com.elronor.xml.util.Namespace;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builder for the SOAP message components.
 */
public class SOAP1_1MessageBuilder {

    protected final static MessageDigest md5Digester;
    protected final static SOAPFactory factory;

    static {
        // Any failure becomes an IllegalStateException with no cause, so the class fails to
        // initialise and cannot be used afterwards.
        try {
            md5Digester = MessageDigest.getInstance("MD5");
            factory = new SOAPFactory1_1Impl();
        } catch (Exception e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Builds a qualified name for a given <code>Namespace</code> value (prefix:localname).
     * @param ns the <code>Namespace</code> value
     * @param localName the local name of the QName
     * @return the qualified name
     */
    public static String createQualifiedName(Namespace ns, String localName) {
        // Example: prefix "xsi" and local name "type" give "xsi:type". An empty prefix gives
        // ":type", because no check is made.
        StringBuffer buf = new StringBuffer(ns.getPrefix());

        buf.append(":");
        buf.append(localName);

        return buf.toString();
    }

    /**
     * Adds the XSI and XSD namespace declarations to the envelope of the message.
     * @param msg the message
     * @return the envelope of the message
     * @throws SOAPException
     */
    public static SOAPEnvelope buildSOAPEnvelope(SOAPMessage msg) throws SOAPException {
        SOAPPart sp = msg.getSOAPPart();
        SOAPEnvelope envelope = sp.getEnvelope();

        // Declared on the envelope so that every descendant can use the xsi and xsd prefixes.
        envelope.addNamespaceDeclaration(SOAPConstants.XSI_NAMESPACE.getPrefix(),
                    SOAPConstants.XSI_NAMESPACE.getURI());
        envelope.addNamespaceDeclaration(SOAPConstants.XSD_NAMESPACE.getPrefix(),
                    SOAPConstants.XSD_NAMESPACE.getURI());

        return envelope;
    }

    /**
     * @param envelope the SOAP 1.1 envelope element
     * @return the first Body element, or null if none
     */
    public static Element getSOAPBody(Element envelope) {
        Element body = null;

        if (envelope != null) {
            // Matches by namespace URI, not by prefix, and searches descendants at any depth in
            // document order. Only the first match is returned.
            NodeList list = envelope.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/",
                        "Body");

            if (list.getLength() > 0) {
                body = (Element) list.item(0);
            }
        }

        return body;
    }

    /**
     * @param envelope the SOAP 1.1 envelope element
     * @return the first Header element, or null if none
     */
    public static Element getSOAPHeader(Element envelope) {
        Element header = null;

        if (envelope != null) {
            NodeList list = envelope.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/",
                        "Header");

            if (list.getLength() > 0) {
                header = (Element) list.item(0);
            }
        }

        return header;
    }

    /**
     * Adds the SOAPAction header to the given message.
     * @param msg the message to add the header on
     */
    public static void addSoapActionHeader(SOAPMessage msg) {
        if (msg != null) {
            MimeHeaders headers = msg.getMimeHeaders();

            if (headers != null) {
                // In SOAP 1.1 an empty quoted SOAPAction means the intent of the request is given
                // by the HTTP request URI.
                headers.setHeader("SOAPAction", "\"\"");
            }
        }
    }

    /**
     * Creates a SOAP 1.1 Fault
     * @param faultCode - fault code value
     * @param description - String faultString
     * @param detail - detail entry name
     * @return SOAPMessage
     * @throws IllegalArgumentException - faultcode is null
     * @throws SOAPException -
     */
    public static SOAPMessage createFault(SOAPFaultCodeType faultCode, String description,
                Name detail) throws SOAPException {
        // A null faultCode throws NullPointerException here; only a null, empty or blank value
        // reaches the IllegalArgumentException.
        if (StringUtil.isNullEmptyOrBlank(faultCode.getValue())) {
            throw new IllegalArgumentException("faultCode is null");
        }

        SOAPMessageImpl faultMsg = new SOAPMessage1_1Impl();

        SOAPPart sp = faultMsg.getSOAPPart();
        SOAPEnvelope env = sp.getEnvelope();

        SOAPHeader header = env.getHeader();

        // Any header the new message comes with is dropped, so the fault message carries a body
        // only.
        if (header != null) {
            env.removeChild(header);
        }

        SOAPBody body = env.getBody();
        SOAPFault fault = body.addFault();

        fault.setFaultCode(faultCode.getValue());
        fault.setFaultString(description);

        if (detail != null) {
            Detail faultDetail = fault.addDetail();
            faultDetail.addDetailEntry(detail);
        }

        return faultMsg;
    }

    /**
     * Creates a SOAP 1.1 Fault
     * @param faultCode - fault code value
     * @param description - String faultString
     * @param details - ArrayList of elements to add
     * @return SOAPMessage
     * @throws IllegalArgumentException - faultcode is null
     * @throws SOAPException -
     */
    public static SOAPMessage createFault(SOAPFaultCodeType faultCode, String description,
                ArrayList details) throws SOAPException {
        if (StringUtil.isNullEmptyOrBlank(faultCode.getValue())) {
            throw new IllegalArgumentException("faultCode is null");
        }

        SOAPMessageImpl faultMsg = new SOAPMessage1_1Impl();

        SOAPPart sp = faultMsg.getSOAPPart();
        SOAPEnvelope env = sp.getEnvelope();

        SOAPHeader header = env.getHeader();

        if (header != null) {
            env.removeChild(header);
        }

        SOAPBody body = env.getBody();
        SOAPFault fault = body.addFault();

        fault.setFaultCode(faultCode.getValue());
        fault.setFaultString(description);

        // A null list throws NullPointerException; an empty list adds no detail. Each entry copies
        // only the element's name and its direct character data, so attributes and child elements
        // are not carried over.
        if (details.size() > 0) {
            Iterator it = details.iterator();
            Detail faultDetail = fault.addDetail();

            while (it.hasNext()) {
                Element detailElem = (Element) it.next();
                DetailEntry entry = faultDetail.addDetailEntry(
                            SOAP1_1Name.create(detailElem.getLocalName(),
                                        detailElem.getPrefix(), detailElem.getNamespaceURI()));
                entry.addTextNode(XMLUtils.getChildCharacterData(detailElem));
            }
        }

        return faultMsg;
    }
}
