/*
 * Builds and reads the mf:MessageHeader element of a fragment envelope, which carries the MIME
 * packaging details of the source message. In build mode (factory-and-namespace constructor),
 * createMessageHeaderElement turns "ebXML.Fragment.Source*" metadata into Content-Type, Boundary,
 * Type, Start and optional StartInfo children. In parse mode (element constructor), parse
 * validates those children and writes their text back into the same metadata keys. Each mode needs
 * its own constructor: parse does nothing without an element, and building uses the factory and
 * namespace that only the first constructor sets.
 */
package com.elronor.webservices.protocols.as4;

import com.elronor.collaboration.Message;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.context.MessageContext;

/**
 * Represents the <code>MessageHeader</code> element
 * within a fragment envelope.
 */
public class FragmentMessageHeader {

	/**
	 * Message taken from the header container; its metadata is the source when building and the
	 * target when parsing.
	 */
	private Message message;
	private MessageContext msgContext;
	/**
	 * Set only by the parsing constructor; it stays null in build mode, which makes parse return
	 * at once.
	 */
	private OMElement messageHeaderElement;
	private OMNamespace mf;
	private OMFactory factory;
	
	public FragmentMessageHeader(AS4SOAPHeader messageContainer, OMFactory factory, OMNamespace mf) {
		this.message = messageContainer.getMessage();
		this.msgContext = messageContainer.getMessageContext();
		this.factory = factory;
		this.mf = mf;
	}
	
	public FragmentMessageHeader(AS4SOAPHeader messageContainer, OMElement messageHeaderElement) {
		this.message = messageContainer.getMessage();
		this.msgContext = messageContainer.getMessageContext();
		this.messageHeaderElement = messageHeaderElement;
	}
	
	public OMElement createMessageHeaderElement() throws AS4Exception {
		// Children are appended in a fixed order: Content-Type, Boundary, Type, Start, then
		// StartInfo if present. A missing Boundary, Type or Start metadata value aborts with an
		// AS4Exception before any element is returned.
		OMElement messageHeaderElement = factory.createOMElement("MessageHeader", mf);
		messageHeaderElement.addChild(createContentType());
		messageHeaderElement.addChild(createBoundary());
		messageHeaderElement.addChild(createType());		
		messageHeaderElement.addChild(createStart());
		
		OMElement startInfo = createStartInfo();
		if(startInfo != null) {
			messageHeaderElement.addChild(startInfo);
		}
		
		return messageHeaderElement;
	}
		
	private OMElement createContentType() throws AS4Exception {
		OMElement metadataElement = factory.createOMElement("Content-Type", mf);
		// A fixed value independent of metadata, and the only Content-Type that
		// setContentTypeMetadata accepts when parsing.
		metadataElement.setText("multipart/related");
		return metadataElement;
	}

	private OMElement createBoundary() throws AS4Exception {
		return createElementFromMetadata("ebXML.Fragment.SourceBoundary", "Boundary");
	}

	private OMElement createType() throws AS4Exception {
		return createElementFromMetadata("ebXML.Fragment.SourceType", "Type");
	}
	
	private OMElement createStart() throws AS4Exception {
		return createElementFromMetadata("ebXML.Fragment.SourceStart", "Start");
	}
		
	/**
	 * StartInfo is optional: returns null instead of throwing when the metadata is absent, and the
	 * caller then skips it.
	 */
	private OMElement createStartInfo() throws AS4Exception {
		OMElement startInfoElement = null;
		String startInfo = message.getMetadata("ebXML.Fragment.SourceStartInfo");

		if(startInfo != null) {
			startInfoElement = factory.createOMElement("StartInfo", mf);
			startInfoElement.setText(startInfo);			
		}
		
		return startInfoElement; 
	}

	private OMElement createElementFromMetadata(String metadataName, String elementName) throws AS4Exception {
		String metadataValue = message.getMetadata(metadataName);
		if(metadataValue != null) {
			OMElement metadataElement = factory.createOMElement(elementName, mf);
			metadataElement.setText(metadataValue);
			return metadataElement;
		}
		// Missing required metadata is reported as ErrorType.OTHER, with the metadata key named in
		// the text.
		throw new AS4Exception(message, ErrorType.OTHER, metadataName + " is missing from the set of metadata");
	}
	
	private void setContentTypeMetadata() throws AS4Exception {
		OMElement contentTypeElement = getSafeMFChildElement(messageHeaderElement, "Content-Type");		
		String contentType = AS4Util.getNotEmptyElementText(message, contentTypeElement);
		// Compared case-insensitively, so "Multipart/Related" passes and is stored with its
		// received casing under SourceContentType.
		if(!"multipart/related".equalsIgnoreCase(contentType)) {
			throw new AS4Exception(message, ErrorType.INVALID_HEADER, "Invalid value found for Content-Type in MessageHeader of MessageFragment:  " + contentType);
		} else {
			message.setMetadata("ebXML.Fragment.SourceContentType", contentType);
		}
	}
	
	private void setBoundaryMetadata() throws AS4Exception {
		OMElement boundaryElement = getSafeMFChildElement(messageHeaderElement, "Boundary");
		String boundary = AS4Util.getNotEmptyElementText(message, boundaryElement);
		message.setMetadata("ebXML.Fragment.SourceBoundary", boundary);
	}
	
	private void setTypeMetadata() throws AS4Exception {
		OMElement typeElement = getSafeMFChildElement(messageHeaderElement, "Type");
		String type = AS4Util.getNotEmptyElementText(message, typeElement);
		// The value is stored before validation, so a Type rejected below stays in the metadata
		// when the exception propagates.
		message.setMetadata("ebXML.Fragment.SourceType", type);
		if(type != null) {
			// Only these two packaging types are allowed. When the fragment's own attachment spec
			// type is known it must equal the declared source type; a mismatch is a
			// BAD_FRAGMENT_STRUCTURE, while any other type is an INVALID_HEADER.
			if(type.equals("application/xop+xml") || type.equals("application/soap+xml")) {
				String fragmentType = msgContext.getAttachmentMap().getAttachmentSpecType();
				if(fragmentType != null && !fragmentType.equals(type)) {
					throw new AS4Exception(message, ErrorType.BAD_FRAGMENT_STRUCTURE, "Mime packaging for source and fragment message is different.");
				}
			} else {
				throw new AS4Exception(message, ErrorType.INVALID_HEADER, "Invalid value('" + type + "') for mf:Type element");
			}		
		}
	}
	
	private void setStartMetadata() throws AS4Exception {
		OMElement startElement = getSafeMFChildElement(messageHeaderElement, "Start");
		String start = AS4Util.getNotEmptyElementText(message, startElement);
		message.setMetadata("ebXML.Fragment.SourceStart", start);
	}
	
	private void setStartInfoMetadata() throws AS4Exception {
		// Uses the plain lookup instead of getSafeMFChildElement because StartInfo is optional; if
		// it is absent, the metadata is left untouched.
		OMElement startInfoElement = AS4Util.getMFChildElement(message, messageHeaderElement, "StartInfo");				
		if(startInfoElement != null) {
			String startIno = AS4Util.getNotEmptyElementText(message, startInfoElement);
			message.setMetadata("ebXML.Fragment.SourceStartInfo", startIno);
		}
	}

	/**
	 * Steps run in element order and stop at the first exception, so later children's metadata is
	 * not written when an earlier child is missing or invalid.
	 */
	public void parse() throws AS4Exception {
		if(this.messageHeaderElement == null) {
			return;
		}
		
		setContentTypeMetadata();
		setBoundaryMetadata();
		setTypeMetadata();
		setStartMetadata();
		setStartInfoMetadata();		
	}

	
	/**
	 * A missing required child becomes an INVALID_HEADER error that carries the MessageHeader path
	 * as its location.
	 */
	protected OMElement getSafeMFChildElement(OMElement parentElement, String childElementName) throws AS4Exception {
		OMElement childElement = AS4Util.getMFChildElement(message, parentElement, childElementName);
		if(childElement == null) {
			throw new AS4Exception(
					message,
					ErrorType.INVALID_HEADER,
					"Missing element(" + childElementName + ")",
					"//SOAPHeader/mf:MessageFragment/mf:MessageHeader/"
					);
		}
		return childElement;
	}
}
