package com.elronor.webservices.soap.versions.ver1_2;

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
 * This class provides helper methods for building SOAP 1.2 messages.
 */
public class SOAP1_2MessageBuilder {

    // MD5 message digester
    protected static final MessageDigest md5Digester;

    // SOAP 1.2 factory
    protected static final SOAPFactory factory;

    static {
        // Both are created once per class load. If either fails, the class cannot be initialised
        // and none of its methods can be used.
        try {
            md5Digester = MessageDigest.getInstance("MD5");
            factory = new SOAPFactory1_2Impl();
        }
        catch (final Exception e) {
            throw new IllegalStateException ();
        }
    }

    /**
    * Creates a qualified name
    *
    * @param ns the namespace to scope the qualified name
    * @param localName the local name to be qualified
    */
    public static String createQualifiedName (final Namespace ns,
                                              final String localName) {
        // For example, a prefix of "xsi" and a local name of "type" give "xsi:type". A null prefix
        // makes the StringBuffer constructor throw NullPointerException.
        final StringBuffer buf = new StringBuffer (ns.getPrefix ());
        buf.append (":");
        buf.append (localName);

        return buf.toString ();
    }

    /**
    * buildSOAPEnvelope
    * Gets the SOAP Envelope of the specified SOAP message
    * and declares the XSI and XSD namespaces on it.
    *
    * @param msg the SOAP message holding the Envelope
    * @throws SOAPException if an error occurs
    */
    public static SOAPEnvelope buildSOAPEnvelope (final SOAPMessage msg)
        throws SOAPException
    {
        final SOAPPart sp = msg.getSOAPPart();
        final SOAPEnvelope envelope = sp.getEnvelope();
        // Declared on the Envelope so that xsi and xsd prefixes are in scope for every element
        // beneath it.
        envelope.addNamespaceDeclaration (
            SOAPConstants.XSI_NAMESPACE.getPrefix(),
            SOAPConstants.XSI_NAMESPACE.getURI ()
        );
        envelope.addNamespaceDeclaration (
            SOAPConstants.XSD_NAMESPACE.getPrefix(),
            SOAPConstants.XSD_NAMESPACE.getURI ()
        );

        return envelope;
    }

    /**
    * Returns the SOAP Body element in the SOAP Envelope.
    * @param envelope the SOAP Envelope
    * @return the SOAP Body element
    */
    public static Element getSOAPBody (final Element envelope) {
        // A null envelope gives null and does not throw.
        Element body = null;
        if (envelope != null) {
            // The search covers all descendants in document order, so the first Body found is
            // returned even if it is not a direct child. Only the SOAP 1.2 envelope namespace
            // matches, so a SOAP 1.1 Body is not found.
            final NodeList list = envelope.getElementsByTagNameNS(
                    "http://www.w3.org/2003/05/soap-envelope", "Body");
            
            if(list.getLength() > 0) {
                body = (Element)list.item(0);
            }
        }

        return body;
    }


    /**
    * Returns the SOAP Header element in the SOAP Envelope.
    * null will be returned if the Envelope contains no
    *  Header element.
    *
    * @param envelope the SOAP Envelope
    * @return the SOAP Header element or null
    */
    public static Element getSOAPHeader (final Element envelope) {
        // Same search rules as getSOAPBody: the SOAP 1.2 namespace only, and the first descendant
        // match.
        Element header = null;
        if (envelope != null) {
            final NodeList list =
                envelope.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope",
                                                "Header");
            if(list.getLength() > 0) {
                header = (Element)list.item(0);
            }
        }

        return header; 
    }

    /**
    * createFault
    *
    * Construct a SOAP 1.2 Fault with faultCode set to faultCode
    * and faultString set to faultString, where faultCode is
    * defined by SOAPFaultCodeType.  Return a message whose SOAPBody
    * contains the constructed Fault.
    *
    * @param faultCode the code of the Fault
    * @param description an explanation of the Fault
    * @param detailEntryName a QName whose value will be placed in the Fault
    * @return SOAPMessage containing a SOAPFault with the specified values
    * @throws SOAPException if a problem occurred while building the message
    */
    public static SOAPMessage createFault (final SOAPFaultCodeType faultCode, final String description, final Name detailEntryName) throws SOAPException
    {
        // A null faultCode throws NullPointerException here. A value that is null, empty or blank
        // is rejected with IllegalArgumentException.
        if (StringUtil.isNullEmptyOrBlank (faultCode.getValue ())) {
            throw new IllegalArgumentException ("faultCode is null");
        }

        // Create the fault message and build the Envelope
        final SOAPMessageImpl faultMsg = new SOAPMessage1_2Impl ();
        // The message is always SOAP 1.2, whatever message the fault is replying to.
        final SOAPPart sp = faultMsg.getSOAPPart ();
        final SOAPEnvelope env = sp.getEnvelope ();
        final SOAPHeader header = env.getHeader ();

        // If the message contains a header, remove it as it is not
        // required in a fault message
        if (header != null) {
            env.removeChild (header);
        }

        final SOAPBody body = env.getBody ();

        // Add the fault element and set the fault code and message
        final SOAPFault fault = body.addFault ();
        // The code is set before the string. Both are set on the same Fault element that the body
        // has just created.
        fault.setFaultCode (faultCode.getValue ());
        fault.setFaultString (description);

        // If specified, add a detail element with the requested
        // named element in it
        if (detailEntryName != null) {
            // Only one Detail is added, and it holds a single entry with no text content.
            final Detail faultDetail = fault.addDetail ();
            faultDetail.addDetailEntry (detailEntryName);
        }

        return faultMsg;
    }

    /**
    * createFault
    *
    * Construct a SOAP 1.2 Fault with faultCode set to faultCode
    * and faultString set to faultString, where faultCode is
    * defined by SOAPFaultCodeType.  Return a message whose SOAPBody
    * contains the constructed Fault.
    *
    * @param faultCode the code of the Fault
    * @param description an explanation of the Fault
    * @param detailElements Elements whose names and text are placed as detail entries in the Fault
    * @return SOAPMessage containing a SOAPFault with the specified values
    * @throws SOAPException if a problem occurred while building the message
    */
    public static SOAPMessage createFault (final SOAPFaultCodeType faultCode, final String description, final ArrayList detailElements) throws SOAPException
    {
        // Same checks as the other createFault. A null detailElements list also throws
        // NullPointerException, at size().
        if (StringUtil.isNullEmptyOrBlank (faultCode.getValue ())) {
            throw new IllegalArgumentException ("faultCode is null");
        }

        // Create the fault message and build the Envelope
        final SOAPMessageImpl faultMsg = new SOAPMessage1_2Impl ();
        final SOAPPart sp = faultMsg.getSOAPPart ();
        final SOAPEnvelope env = sp.getEnvelope ();
        final SOAPHeader header = env.getHeader ();

        // If the message contains a header, remove it as it is not
        // required in a fault message
        if (header != null) {
            env.removeChild (header);
        }

        final SOAPBody body = env.getBody ();

        // Add the fault element and set the fault code and message
        final SOAPFault fault = body.addFault ();
        fault.setFaultCode (faultCode.getValue ());
        fault.setFaultString (description);

        // An empty list gives a fault with no Detail at all.
        if (detailElements.size () > 0) {
            final Iterator it = detailElements.iterator ();
            // One Detail holds an entry for each element in the list.
            final Detail faultDetail = fault.addDetail ();
            while (it.hasNext ()) {
                // Every list item must be an org.w3c.dom.Element; anything else throws
                // ClassCastException.
                final Element detailElem = (Element) it.next ();
                // The entry copies the source element's local name, prefix and namespace URI, but
                // none of its attributes or child elements.
                final DetailEntry entry = faultDetail.addDetailEntry (
                    SOAP1_2Name.create (detailElem.getLocalName (),
                                        detailElem.getPrefix (),
                                        detailElem.getNamespaceURI ())
                );
                // Only the character data directly under the source element is copied, as a single
                // text node.
                entry.addTextNode (XMLUtils.getChildCharacterData (detailElem));
            }
        }

        return faultMsg;
    }

}
