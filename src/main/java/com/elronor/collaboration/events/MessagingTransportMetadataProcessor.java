/*
 * Builds text and XML for transport events whose content is either a MessageSnapshot or a
 * TransportEventContent. The constructor picks one of two nested processors by the content's
 * runtime type and keeps it. Every text and XML call on the outer object is then forwarded to that
 * processor. The message variant reuses the snapshot getters and the base toXML of
 * MessagingMetadataProcessor, while the transport variant reports only the exchange point id and
 * name.
 */
package com.elronor.collaboration.events;

import com.elronor.events2.metadata.AbstractMetadataProcessor;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.events2.metadata.MetadataProcessor;
import com.elronor.events2.metadata.TextMetadataProcessor;
import com.elronor.events2.metadata.XMLMetadataProcessor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Transport events can be based on either transport info, or message info.
 */
public class MessagingTransportMetadataProcessor extends
		AbstractMetadataProcessor implements TextMetadataProcessor,
		XMLMetadataProcessor {

	private static final Logger logger = Logger
			.getLogger(MessagingTransportMetadataProcessor.class);

	/**
	 * Set once in the constructor to one of the nested classes. Both implement
	 * TextMetadataProcessor and XMLMetadataProcessor, so the casts in the delegating methods
	 * succeed for either choice.
	 */
	private MetadataProcessor processor;

	public MessagingTransportMetadataProcessor(MetadataEventContent metadata) {
		super(metadata);

		// MessageSnapshot is tested first, so it takes precedence over TransportEventContent.
		if (metadata instanceof MessageSnapshot) {
			processor = new MessagingTransportMetadataProcessor_WithMessage(
					metadata);
		} else if (metadata instanceof TransportEventContent) {
			processor = new MessagingTransportMetadataProcessor_WithTransportContent(
					metadata);
		} else {
			// Any other content type is rejected here rather than at the first text or XML call.
			throw new IllegalArgumentException("Cannot create a processor for "
					+ metadata.getClass().getName());
		}
	}

	// The concrete processor is chosen in the constructor; here we just delegate
	// to the internal "processor" object to get the requested text or xml.

	public Element toXML(Document doc) {
		// For a snapshot this yields the full MessageSnapshot element; for transport content, a
		// TransportContent element.
		return ((XMLMetadataProcessor) processor).toXML(doc);
	}

	public LinkedHashMap<String, String> getProperties() {
		return null;
	}

	public String getText() {
		// Text comes from the delegate's own properties, not from this class's getProperties.
		return ((TextMetadataProcessor) processor).getText();
	}

	public String getMultiLineText() {
		return ((TextMetadataProcessor) processor).getMultiLineText();
	}

	public String getMultiLineText(String lineSeparator) {
		return ((TextMetadataProcessor) processor)
				.getMultiLineText(lineSeparator);
	}

	/**
	 * Handles MessageSnapshot content. It inherits getText and toXML from
	 * MessagingMetadataProcessor and supplies only the transport-related property list.
	 */
	static class MessagingTransportMetadataProcessor_WithMessage extends
			MessagingMetadataProcessor implements TextMetadataProcessor {
		public MessagingTransportMetadataProcessor_WithMessage(
				MetadataEventContent metadata) {
			super(metadata);
		}

		public LinkedHashMap<String, String> getProperties() {
			LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();

			addIfNotNull(props, "CoreId", getCoreId());
			addIfNotNull(props, "IntegrationId", getIntegrationId());
			addIfNotNull(props, "Exchange", getExchangePointName());
			addIfNotNull(props, "Transport", getTransport());
			addIfNotNull(props, "SenderPartyName", getSenderPartyName());
			addIfNotNull(props, "ReceiverPartyName", getReceiverPartyName());
			addIfNotNull(props, "SenderRoutingId", getSenderRoutingId());
			addIfNotNull(props, "ReceiverRoutingId", getReceiverRoutingId());
			addIfNotNull(props, "Direction", getDirection());

			// MessageState and FinalState appear together, and only when a state is set, because
			// getIsFinalState always returns "true" or "false".
			if (getMessageState() != null) {
				addIfNotNull(props, "MessageState", getMessageState());
				addIfNotNull(props, "FinalState", getIsFinalState());
			}

			// These numeric getters return null for a zero value: a snapshot whose getMaxRetries()
			// is 0 hands null for MaxRetries, while 3 gives "3". NextRetryTime here is the raw
			// number, not the formatted date used in toXML.
			addIfNotNull(props, "MessageSize", getMessageSize());
			addIfNotNull(props, "PeerAddress", getPeerAddress());
			addIfNotNull(props, "MaxRetries", getMaxRetries());
			addIfNotNull(props, "NextRetryNum", getNextRetryNum());
			addIfNotNull(props, "NextRetryTime", getNextRetryTime());

			return props;
		}

		public String getMultiLineText() {
			return getMultiLineText(System.getProperty("line.separator"));
		}

	    public String getMultiLineText(String lineSeparator) {
	        StringBuffer sb = new StringBuffer();
	
	        return sb.toString();
	    }

	}

	/**
	 * Handles TransportEventContent, which contributes only an exchange point id and name.
	 */
	static class MessagingTransportMetadataProcessor_WithTransportContent extends
			AbstractMetadataProcessor implements TextMetadataProcessor,
			XMLMetadataProcessor {

		private TransportEventContent eventContent;

		public MessagingTransportMetadataProcessor_WithTransportContent(
				MetadataEventContent metadata) {
			super(metadata);

			String error = null;
			// Repeats the outer type check so the class also fails fast when it is constructed
			// directly within the package.
			if (!(metadata instanceof TransportEventContent)) {
				error = "Unable to construct MessagingTransportMetadataProcessor_WithTransportContent with a "
						+ metadata.getClass().getName()
						+ ", must be a "
						+ TransportEventContent.class.getName();
			}

			if (error != null) {
				logger.error(error);
				throw new IllegalArgumentException(error);
			}
			this.eventContent = (TransportEventContent) metadata;
		}

		public String getMultiLineText() {
			return getMultiLineText(System.getProperty("line.separator"));
		}

		public String getMultiLineText(String lineSeparator) {
			return "";
		}

		public Element toXML(Document doc) {
			// Unlike the base addXMLElement, appendTextElement adds the child even for a null
			// value, leaving it empty, so both elements are always present.
			final Element root = doc.createElement("TransportContent");
			appendTextElement(doc, root, "ExchangePointId", eventContent.getExchangePointId().getObjectId().toString());
			appendTextElement(doc, root, "ExchangePointName", eventContent.getExchangePointName());
			return root;
		}
		
	    private void appendTextElement(Document doc, Element parent, String elementName, String elementValue) {
	        Element e = doc.createElement(elementName);
	        parent.appendChild(e);
	        if (elementValue != null) {
	            e.appendChild(doc.createTextNode(elementValue));
	        }
	    }	
	    
	    public LinkedHashMap<String, String> getProperties() {
			LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();

			// The id is the string form of the exchange point's object id. Insertion order puts it
			// before the name in the text.
			addIfNotNull(props, "ExchangePointId", eventContent.getExchangePointId().getObjectId().toString());
			addIfNotNull(props, "ExchangePointName", eventContent.getExchangePointName());
			return props;
	    }

	    public String getText(){
	    	LinkedHashMap<String, String> props = getProperties();
	    	StringBuilder sb = new StringBuilder();
	    	for(Map.Entry<String, String> entry : props.entrySet()) {
	    		appendIfNotNull(sb, entry.getKey(), entry.getValue());
	    	}
	    	
	    	return sb.toString().trim();    
	    }
	}

}
