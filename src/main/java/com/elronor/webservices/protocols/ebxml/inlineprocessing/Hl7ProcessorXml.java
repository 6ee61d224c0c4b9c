package com.elronor.webservices.protocols.ebxml.inlineprocessing;

import com.dalrolia.util.StringUtil;
import com.elronor.api.inlineprocessing.Message;
import com.elronor.api.inlineprocessing.MessageProcessor;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.xml.util.XMLDomDocumentFactory;
import com.elronor.xml.util.XMLUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XML implementation of the HL7 processor.
 */
public class Hl7ProcessorXml implements MessageProcessor
{
	/** Logger instance. */
	private static final Logger logger = Logger.getLogger(Hl7ProcessorXml.class);
	
	/** The namespace of the HL7 XML document. */
	private static final String HL7_NAMESPACE_URI = "urn:hl7-org:v3";
		
	/** Flag indicating whether the HL7 XML document should be validated or not. */
	private boolean validate;
	/**
	 * Processes the parameters passed to the processor.
	 *
	 * @param parameters
	 *        the parameters passed to the processor as a string. Here we expect the string eiter to be "validate" or something else.
	 */
	public void setParameters(String parameters)
	{
		// the processor supports the string "validate" only (case-insensitive). All other parameter values
		// are discarded and leave the validate flag unchanged.
	    if (!StringUtil.isNullEmptyOrBlank(parameters) && parameters.equalsIgnoreCase("validate")) 
	    {
	    	validate = true;
	    }

	}

	/** 
	 * Parses the HL7 payload.
	 *
	 * @param message
	 *        the message to parse
	 */
	public void process(Message message)
	{
		if (message == null) throw new IllegalArgumentException("Cannot process a null message");

		try
		{
			// Inside the try because the HL7 check parses the content and can fail. Such a failure
			// rejects the message just like a parse error.
			if (!shouldProcess(message)) return;
			
			if (logger.isDebugEnabled()) logger.debug("Processing message: " + message.getMetadata("CoreId"));

			// parse
			parse(message);
		}
		catch (Hl7ProcessorException e)
		{
			logger.error("Unexpected error parsing HL7 payload.", e);
			
			message.reject("Unexpected error parsing HL7 payload. " + e);
		}
	}

	/**
	 * Parses the HL7 payload to extract metadata.
	 *
	 * @param message
	 *        the message to extract metadata from
	 */
	protected void parse(Message message) throws Hl7ProcessorException
	{
		Document doc;
		VirtualData content = message.getData();
		// Relies on isHl7 having reset the content's read position to 0.
		VirtualDataInputStream contentStream = new VirtualDataInputStream(content);
		 
		try
		{
			// read XML and marshaled as DOM
			if (logger.isDebugEnabled()) logger.debug("Hl7 validation flag is " + validate);
			
			// Validation follows the validate flag, which stays false unless setParameters
			// received "validate".
			doc = XMLDomDocumentFactory.getInstance().getXmlDocument(contentStream, true, validate);
			// set properties derived from HL7 header
			message.setMetadata("IsHl7", Boolean.valueOf(true).toString());
			// Normalises text/xml to application/xml.
			message.setMetadata("ContentMimeType", "application/xml");
			// The header steps run in order and the first missing element throws. IsHl7 and any
			// metadata set before that point remain on the message, which is then rejected.
			setHl7Version(message, doc);
			setSenderRoutingId(message, doc);
            setReceiverRoutingId(message, doc);
            setService(message);
            setAction(message, doc);
            setMessageId(message, doc);
		}
		catch (IOException e)
		{
			throw new Hl7ProcessorException(e);
		}
		catch (ParserConfigurationException e)
		{
			throw new Hl7ProcessorException(e);
		}
		catch (SAXException e)
		{
			throw new Hl7ProcessorException(e);
		}
		finally
		{
			// Close failures are ignored so they cannot replace the outcome of the parse.
			try { contentStream.close(); } catch (IOException e) { /*ignore*/ }
		}

	}

	/**
	 * Sets the HL7 version metadata that is derived from HL7 header
	 *
	 * @param message
	 *        the message to extract metadata from
	 * @param document
	 *        the document which represents the message
	 */
	private void setHl7Version(Message message, Document document) throws Hl7ProcessorException
	{
        	Element versionCode = XMLUtil.getFirstChildElementNS(document.getDocumentElement(),
                                    "versionCode", HL7_NAMESPACE_URI);
        	if (versionCode == null ) throw new Hl7ProcessorException("Hl7 versionCode element is missing");
        	// A versionCode without a code attribute yields an empty version, because DOM
        	// getAttribute returns "" for an absent attribute.
        	message.setMetadata("Hl7Version",
                                    versionCode.getAttribute("code"));
	}

	/**
	 * Sets the Sender Routing Id Metadata that is derived from HL7 header only when the metadata is not already set in the message 
	 * object at the point the method is called. 
	 *
	 * @param message
	 *        the message to be set metadata
	 * @param document
	 *        the document to get info from
	 */
	private void setSenderRoutingId(Message message, Document document) throws Hl7ProcessorException
	{
		String rid = message.getMetadata("SenderRoutingId");
		// Existing routing ids take precedence. The header is read only when the metadata is null,
		// empty or blank, and only then must sender/device/id exist.
		if (StringUtil.isNullEmptyOrBlank(rid))
		{
			Element sender = XMLUtil.getFirstChildElementNS(document.getDocumentElement(), "sender", HL7_NAMESPACE_URI);
			if (sender == null) throw new  Hl7ProcessorException("Hl7 sender element is missing");
			Element device = XMLUtil.getFirstChildElementNS(sender, "device", HL7_NAMESPACE_URI);
			if (device == null) throw new  Hl7ProcessorException("Hl7 sender/device element is missing");
			Element id = XMLUtil.getFirstChildElementNS(device, "id", HL7_NAMESPACE_URI);
			if (id == null) throw new  Hl7ProcessorException("Hl7 sender/device/id element is missing");
			
			// Root "1.2.3" and extension "7" give "1.2.3-7". An absent attribute becomes an empty
			// string, so a missing extension gives "1.2.3-".
			message.setMetadata("SenderRoutingId", id.getAttribute("root") + "-" + id.getAttribute("extension"));
			message.setMetadata("SenderRoutingIdType", "urn:isooid");
		}
	}

	/**
	 * Sets the Receiver Routing Id Metadata that is derived from HL7 header only when the metadata is not already set in the message 
	 * object at the point the method is called. 
	 *
	 * @param message
	 *        the message to be set metadata
	 * @param document
	 *        the document to get info from
	 */
	private void setReceiverRoutingId(Message message, Document document) throws Hl7ProcessorException
	{
		// Follows the same precedence and root-extension format as setSenderRoutingId, applied to
		// receiver/device/id.
		String rid = message.getMetadata("ReceiverRoutingId");
		if (StringUtil.isNullEmptyOrBlank(rid))
		{
			Element receiver = XMLUtil.getFirstChildElementNS(document.getDocumentElement(), "receiver", HL7_NAMESPACE_URI);
			if (receiver == null) throw new  Hl7ProcessorException("Hl7 receiver element is missing");
			Element device = XMLUtil.getFirstChildElementNS(receiver, "device", HL7_NAMESPACE_URI);
			if (device == null) throw new  Hl7ProcessorException("Hl7 receiver/device element is missing");
			Element id = XMLUtil.getFirstChildElementNS(device, "id", HL7_NAMESPACE_URI);
			if (id == null) throw new  Hl7ProcessorException("Hl7 receiver/device/id element is missing");
			
			message.setMetadata("ReceiverRoutingId", id.getAttribute("root") + "-" + id.getAttribute("extension"));
			message.setMetadata("ReceiverRoutingIdType", "urn:isooid");
		}
	}

	/**
	 * Sets the Service Metadata per ebXML definition.
	 *
	 * @param message
	 *        the message to be set Service metadata
	 */
	private void setService(Message message)
	{
		message.setMetadata("Service", "urn:services:HL7MessageProcessing");
	}

	/**
	 * Sets the Action Metadata per ebXML definition using the document node name. 
	 * There is no corresponding element in a HL7 header that has a value for Action 
	 * So just use the document node name here.
	 *
	 * @param message
	 *        the message to be set Action metadata
	 * @param document
	 *        the document to get info from
	 */
	private void setAction(Message message, Document document)
	{
		// getNodeName returns the qualified name, so a prefixed root "v3:Root" gives the Action
		// "v3:Root" and an unprefixed root gives "Root".
		message.setMetadata("Action", document.getDocumentElement().getNodeName());
	}
	
	/**
	 * Sets the Message Id Metadata using the first id child element of the document root. 
	 *
	 * @param message
	 *        the message to be set Message Id metadata
	 * @param document
	 *        the document to get info from
	 */
	private void setMessageId(Message message, Document document) throws Hl7ProcessorException
	{
        Element id = XMLUtil.getFirstChildElementNS(document.getDocumentElement(),
                                    "id", HL7_NAMESPACE_URI);
        // Unlike the routing ids, the message id is always taken from the header and is required.
        if (id == null) throw new  Hl7ProcessorException("Hl7 id element is missing");
        message.setMetadata("MessageId", id.getAttribute("root") + "-" + id.getAttribute("extension"));
	}

	private boolean shouldProcess(Message message) throws Hl7ProcessorException
	{
	    // The cheap checks come first: isHl7 parses the content only when the message is not
	    // rejected and the mime type is XML, compared ignoring case.
	    return  !message.isRejected() &&
                ("application/xml".equalsIgnoreCase(message.getMetadata("ContentMimeType")) ||
                 "text/xml".equalsIgnoreCase(message.getMetadata("ContentMimeType")))
                &&
                 isHl7(message);
	}
	
	/**
	 * Determines whether the content represents an HL7 XML document.
	 *
	 * @return Returns <code>true</code> if the root element is in the HL7 namespace.
	 */
	protected boolean isHl7(Message message) throws Hl7ProcessorException
	{
		VirtualData content = message.getData();
		// A fresh reader and handler are used on every call.
		XMLReader reader = getXMLReader();
		VirtualDataInputStream contentStream = new VirtualDataInputStream(content);
		 
		try
		{
			// The handler aborts with a SAXException at the root element, so reaching the catch
			// below is the normal path.
			reader.parse(new InputSource(contentStream));
		}
		catch (SAXException e)
		{
			// ignore, the handler stops the parser at the root element; namespace is checked below
		}
		catch (IOException e)
		{
			// Read errors reach process and reject the message.
			throw new Hl7ProcessorException(e);
		}
		finally
		{
			try { contentStream.close(); } catch (IOException e) { /*ignore*/ }
		}
		
		// rewind the content for later reads
		content.setReadPosMarker(0);
		
		// If parsing failed before the root element, the namespace is still null and the check
		// gives false, so malformed XML is treated as not HL7.
		RootElementHandler handler = (RootElementHandler)reader.getContentHandler();
		
		// HL7 document is identified by the namespace of its root element
		return HL7_NAMESPACE_URI.equals(handler.getRootElementNamespaceURI());
	}
	
	/**
	 * Returns a new SAX parser for the default JAXP SAX parser factory.
	 * 
	 * @return SAX parser for the default JAXP SAX parser factory.
	 * @throws Hl7ProcessorException 
	 *         if an error occurred creating the parser.
	 */
	protected SAXParser getSAXParser() throws Hl7ProcessorException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Same settings as BodProcessor.getSAXParser: secure processing and no external entity
			// resolution. A feature the parser does not support fails the call.
			factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE);
			// do not resolve external entities of incoming documents
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return factory.newSAXParser();
		}
		catch (Exception e)
		{
			throw new Hl7ProcessorException(e);
		}
	}

	/**
	 * Returns a new namespace aware SAX parser for the default JAXP SAX parser factory. 
	 * 
	 * @return SAX parser for the default JAXP SAX parser factory.
	 * @throws Hl7ProcessorException 
	 *         if an error occurred creating the parser.
	 */
	protected XMLReader getXMLReader() throws Hl7ProcessorException
	{
		XMLReader xmlReader = null;
		SAXParser parser = getSAXParser();
		
		try
		{
			xmlReader = parser.getXMLReader();
			xmlReader.setFeature("http://xml.org/sax/features/validation", false);
			// Namespace processing must be on for startElement to receive the namespace URI that
			// isHl7 compares.
			xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
			xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			xmlReader.setContentHandler(new RootElementHandler());
		}
		catch (SAXException e) { /* ignore, request feature not supported */ }
		
		return xmlReader;
	}

	
	/**
	 * Default SAX parser content handle that determines the name and the namespace 
	 * of the root element.
	 */
	private static class RootElementHandler extends DefaultHandler
	{
		/**
		 * These stay null until the root element is seen.
		 */
		private String rootElementName = null;
		private String rootElementNamespaceURI = null;
		
		public String getRootElementName()
		{
			return rootElementName;
		}
		
		public String getRootElementNamespaceURI()
		{
			return rootElementNamespaceURI;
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
			// Only the root element is reported, since this method always aborts the parse.
			rootElementName = localName;
	
			rootElementNamespaceURI = namespaceURI;
			
			// stop parser after start of first element.
			throw new SAXException("Stop parser");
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
			// A recoverable error also ends the parse, and isHl7 then finds no root namespace
			// unless the root was already reported.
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
	}
}
