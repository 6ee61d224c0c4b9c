package com.elronor.webservices.protocols.ebxml.inlineprocessing;

import com.dalrolia.util.StringUtil;
import com.elronor.api.inlineprocessing.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.webservices.collaboration.profiles.cppa.CpaException;

import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstract base class for OAGIS BOD processor of different versions.
 */
public abstract class BodProcessor
{
    /**
     * Used to log the warnings and debug output of the party lookups and of the root element
     * handler.
     */
    private static final Logger logger = Logger.getLogger("com.elronor.webservices.protocols.ebxml.inlineprocessing.BodProcessor");
    
    /**
     * Determines whether the message represents an OAGIS Business Object Document.
     *
     * @param message
     *        the message to check
     * @return true if the message represents an OAGIS Business Object document, false otherwise.
     */
    public abstract boolean isBod(Message message) throws StarBODProcessorException;
    
    /**
     * Populates the "SenderRoutingId" and "SenderRoutingIdType" attributes of the message from 
     * the BOD document.
     *
     * @param message
     *        the message from which the setting of attributes is taken care
     * @param doc
     *        the xml document of xml formatted bod
     */
    public abstract void setSenderDefaultRoutingId(Message message, Document doc) throws StarBODProcessorException;
    
    /**
     * Populates the "ReceiverRoutingId" and "ReceiverRoutingIdType" attributes of the message from 
     * the BOD document.
     *
     * @param message
     *        the message from which the setting of attributes is taken care
     * @param doc
     *        the xml document of xml formatted bod
     */
    public abstract void setReceiverDefaultRoutingId(Message message, Document doc) throws StarBODProcessorException;
    
    /**
     * Looks up the party for the given routing id and sets its default routing id as the 
     * sender routing id of the message.
     *
     * @param message - the message to set the sender routing id on
     * @param senderRoutingId - the routing id used to look up the sender party
     */
    protected void setSenderDefaultRoutingId(Message message, RoutingId senderRoutingId)
    {
        // try to get a Party associated with the senderRoutingId.
        try
        {
            PartyManager partyManager = PartyManagerFactory.getPartyManager();
            // The first lookup uses the full routing id, so both its id and its type must match a
            // stored routing id.
            Party party = partyManager.getPartyByRoutingId(senderRoutingId);

            if (party == null)
            {
                // The fallback looks up by the bare id string and ignores the type given in the
                // BOD.
                party = partyManager.getPartyByRoutingId(senderRoutingId.getId());
            }
            // if found assign its default routing id to sender
            if (party != null)
            {
                RoutingId srid = party.getDefaultRoutingId();
                logger.debug("Setting Sender default RoutingId: " + srid.getId());
    
                // The party's default routing id replaces the sender id taken from the BOD. When
                // no party matches, the sender metadata is left as it was.
                message.setMetadata("SenderRoutingId", srid.getId());
                message.setMetadata("SenderRoutingIdType", srid.getType());
            }
        }
        catch (PartyManagerException e)
        {
            // A lookup failure is only logged, and the message goes on with its existing sender
            // metadata.
            logger.warn(null, e);
        }
    }

    /**
     * This mirrors setSenderDefaultRoutingId for the receiver. It looks up by full routing id,
     * then by bare id, and overwrites ReceiverRoutingId and ReceiverRoutingIdType only when a
     * party is found. Lookup errors are logged and swallowed.
     */
    protected void setReceiverDefaultRoutingId(Message message, RoutingId receiverRoutingId)
    {
        // try to get a Party associated with the receiverRoutingId.
        try
        {
            PartyManager partyManager = PartyManagerFactory.getPartyManager();
            Party party = partyManager.getPartyByRoutingId(receiverRoutingId);

            if (party == null)
            {
                party = partyManager.getPartyByRoutingId(receiverRoutingId.getId());
            }
            // if found assign its default routing id to receiver
            if (party != null)
            {
                RoutingId rrid = party.getDefaultRoutingId();
                logger.debug("Setting Receiver default RoutingId: " + rrid.getId());
    
                message.setMetadata("ReceiverRoutingId", rrid.getId());
                message.setMetadata("ReceiverRoutingIdType", rrid.getType());
            }
        }
        catch (PartyManagerException e)
        {
            logger.warn(null, e);
        }
    }
    
    /**
     * Searches for a process specification name associated with the BOD. 
     *
     * @param message
     *        the message from which the setting of attributes is taken care
     * @param doc
     *        the xml document of xml formatted bod
     */
    public abstract void setProcessSpecificationName(Message message, Document doc) throws StarBODProcessorException, CpaException;

    /**
     * Searches for an action associated  with the BOD. 
     *
     * @param message
     *        the message from which the setting of attributes is taken care
     * @param doc
     *        the xml document of xml formatted bod
     */
    public abstract void setActionFromVerb(Message message, Document doc) throws StarBODProcessorException;

    /**
     * Returns a SAXParser for the default JAXP SAX parser factory. Always returns a new instance 
     * of SAXParser.
     * 
     * @return SAXParser for the default JAXP SAX parser factory.
     * @throws StarBODProcessorException 
     *         if an error occurred creating the parser.
     */
    protected SAXParser getSAXParser() throws StarBODProcessorException
    {
            // A new factory and parser are built on every call, so callers never share parser
            // state.
            try
            {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Secure processing and the two entity features below keep the parser from loading
                // external content referenced by incoming documents.
                factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE);
                // do not resolve external entities of incoming documents
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                return factory.newSAXParser();
            }
            catch (Exception e)
            {
                // Any failure, including a parser that does not support one of these features,
                // surfaces as StarBODProcessorException, so no parser is returned without them.
                throw new StarBODProcessorException(e);
            }
    }

    /**
     * Returns a new namespace aware SAX parser for the default JAXP SAX parser factory. 
     * 
     * @return SAX parser for the default JAXP SAX parser factory.
     * @throws StarBODProcessorException 
     *         if an error occurred creating the parser.
     */
    protected XMLReader getXMLReader() throws StarBODProcessorException
    {
        XMLReader xmlReader = null;
        SAXParser parser = getSAXParser();
        
        try
        {
            xmlReader = parser.getXMLReader();
            xmlReader.setFeature("http://xml.org/sax/features/validation", false);
            // Namespace processing must be on for startElement to receive the namespace URI and
            // the local name.
            xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
            // Reports xmlns declarations as attributes, which is how the handler finds the prefix
            // bound to the OAGIS namespace.
            xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            // Each reader gets its own handler, and callers read the root data back through
            // getContentHandler after parsing.
            xmlReader.setContentHandler(new RootElementHandler());
        }
        catch (SAXException e) { /* ignore, request feature not supported */ }
        
        return xmlReader;
    }

    
    /**
     * Default SAX parser content handle that determines the name of the root element and the 
     * namespace prefix associated with OAGIS namespaces.
     */
    public class RootElementHandler extends DefaultHandler
    {
        /**
         * These stay null until the root element is seen, so a parse that fails earlier leaves
         * them null.
         */
        private String rootElementName = null;
        private String rootElementNamespaceURI = null;
        private String oagisNsPrefix = null;
        private HashMap attributes = new HashMap();
        
        public String getRootElementName()
        {
            return rootElementName;
        }
        
        public String getRootElementNamespaceURI()
        {
            return rootElementNamespaceURI;
        }
        
        public HashMap getRootElementAttributes()
        {
            return attributes;
        }
        /**
         * Returns the XML namespace prefix associated with OAGIS namespaces.
         */
        public String getOagisNamespacePrefix()
        {
            return oagisNsPrefix;
        }
        
        /** 
         * Accepts notification of the start of an element. 
         *
         * @param namespaceURI
         *        the namespace URI, or the empty string if the element has no namespace URI or 
         *        if namespace prefixes are not being used.
         * @param localName
         *        the local name, or the empty string if namespaces is not being used.
         * @param qName
         *        the qualified name, or the empty string if qualified names are not available.
         * @param attrs
         *        the attributes attached to the element. If there are no attributes, it shall 
         *        be an empty Attributes object
         */
        public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException 
        {
            // Only the root element is ever recorded here, because this method always aborts the
            // parse.
            rootElementName = localName;
    
            rootElementNamespaceURI = namespaceURI;
            
            if (attrs != null)
            {
                for (int i = 0; i < attrs.getLength(); i++)
                {
                    String attrVal = attrs.getValue(i);
                    // Keyed by local name, so attributes sharing a local name under different
                    // prefixes overwrite each other and the last one wins.
                    attributes.put(attrs.getLocalName(i), attrVal);
                    
                    // Any attribute whose value is the OAGIS namespace URI sets the prefix. With
                    // several such attributes the last one wins.
                    if (!StringUtil.isNullEmptyOrBlank(attrVal) && attrVal.equals("http://www.openapplications.org/oagis"))
                    {
                        oagisNsPrefix = getPrefix(attrs.getQName(i));
                    }
                }
            }
            
            // stop parser after start of first element.
            throw new SAXException("Stop parser");
        }
        
        /** 
         * Strips a leading "xmlns" from the given qualified attribute name.
         *
         * @param name
         *        qualified attribute name.
         * @return String
         *        the name without a leading "xmlns".
         */
        private String getPrefix(String name)
        {
        	// "xmlns:oa" gives ":oa" with the colon kept, and a default declaration "xmlns" gives
        	// an empty string. Other names are returned unchanged.
        	String preifx = name;  
            if (name.startsWith("xmlns"))
            {
            	preifx = name.substring(5);
            }
            return preifx;
        }
        
        /** 
         * Receive notification of a recoverable XML parsing error.
         * 
         * @param e
         *        the error information encapsulated in a parser exception.
         * @throws SAXException
         *         the given exception. Always thrown.
         * @see SAXParseException
         */
        public void error(SAXParseException e) throws SAXException
        {
        	// Rethrowing makes a recoverable error stop the parse instead of letting the parser
        	// continue.
        	throw e;
        }
        
        /** 
         * Receive notification of a fatal XML parsing error. Logs the error message at the
         * DEBUG level.
         * 
         * @param e
         *        the error information encapsulated in a parser exception.
         * @throws SAXException
         *         any SAX exception, possibly wrapping another exception. Always thrown.
         * @see #error(SAXParseException)
         * @see SAXParseException
         */
        public void fatalError(SAXParseException e) throws SAXException
        {
            if (logger.isDebugEnabled()) logger.debug("Invalid XML: " + e.getMessage());
            
            // DefaultHandler rethrows e, so a fatal error always ends the parse.
            super.fatalError(e);
        }

		/**
		 * Returns the same live map as getRootElementAttributes.
		 */
		public HashMap getAttributes() {
			return attributes;
		}

		/**
		 * Replaces the map that startElement fills; getRootElementAttributes then returns the new
		 * map.
		 */
		public void setAttributes(HashMap attributes) {
			this.attributes = attributes;
		}
    }
}
