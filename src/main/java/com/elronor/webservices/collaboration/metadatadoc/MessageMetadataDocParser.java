package com.elronor.webservices.collaboration.metadatadoc;

import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.parsers.InvalidFormatException;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.PropertyDescriptor;
import com.elronor.collaboration.parsers.UnableToParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Parses Message Metadata Documents.  This class is abstract in order to 
 * allow implementations to support different versions of the 
 * Message Metadata Document.
 */
public abstract class MessageMetadataDocParser implements Parser {

	private static final Logger logger = Logger
			.getLogger("com.elronor.webservices.collaboration.metadatadoc.MessageMetadataDocParser");
	/**
	 * Not used
	 * @throws IllegalArgumentException
	 *             always (no properties to set)
	 */
	public String setProperty(String key, String value)
			throws InvalidFormatException {
		// Always throws, for any key; the declared InvalidFormatException is never raised here.
		throw new IllegalArgumentException(
				"No configurable properties for EbxmlMsgMetadataDocument parsers");
	}

	/**
	 * Not used
	 */
	public String getProperty(String property) {
		// Returns null for every property name.
		return null;
	}

	/**
	 * Returns the metadata identifiers of the supported document type.
	 */
	public abstract String[] getMetaDataIdentifiers();

	/**
	 * Not used
	 */
	public PropertyDescriptor[] getConfigurableProperties() {
		// A new empty array on each call; there are no configurable properties.
		return new PropertyDescriptor[0];
	}

	/**
	 * Parse an Message Metadata Document and return a Map containing the values found in 
	 * the document. 
	 * 
	 * The following values from the Message Metadata Document will be present 
	 * in the returned Map:
	 * 
	 * * BusinessProtocol - The protocol to be used to parse this message.
	 * * BusinessProtocolVersion - The version of the protocol to be used to parse this message. 
	 * * PayloadCount - The number of attachments/payloads in the Message Metadata Document
	 * * Payloads - The payloads of the Message Metadata Document.
	 * 
	 * All other metadata items are added under their own names; the sender and 
	 * receiver routing ids are added together with their types.
	 * 
	 * Subclasses must implement the createMessageMetadataDocument method.
	 *
	 * @return Map of document metadata values as embedded in the document.
	 * @throws IllegalArgumentException if the InputStream passed in is null.
	 * @throws UnableToParseException if the document can not be parsed.
	 */
	public Map parse(InputStream content) throws UnableToParseException {
		
		// Null is rejected before the try, so it surfaces as IllegalArgumentException rather than
		// UnableToParseException.
		if (content == null)	{
			throw new IllegalArgumentException("content cannot be null");
		}
		
		// Any exception from creating or reading the document, including runtime ones such as a
		// null metadata name, is logged and rethrown as UnableToParseException.
		try	{
			HashMap<String,Object> metadataValueMap = new HashMap<String,Object>();
			MessageMetadataDocument mmd = createMessageMetadataDocument(content);
			parseMessageMetadataDocument(mmd, metadataValueMap);			
			return metadataValueMap;
		}	catch (Exception e)	{
			String message = "Unable to parse message metadata document due to a parsing error: " + e.getMessage();
			logger.error(message, e);
			throw new UnableToParseException(message, e);
		}	finally	{
			// The stream is closed on success and failure alike, so callers must not reuse it; a
			// failure to close is ignored.
			try	{
				content.close();
			}	catch (IOException ioe)	{
			}
		}
	}

	/**
	 * Subclasses should implement this method to create
	 * a <code>MessageMetadataDocument</code>
	 * based on the version of the document they implement.
	 * @param content	The document content.
	 * @return	The document read from the content.
	 * @throws MessageMetadataDocumentException if the document can not be created.
	 */
	protected abstract MessageMetadataDocument createMessageMetadataDocument(
	        InputStream content) throws MessageMetadataDocumentException;
    
    /**
	 * Reads values from the given MessageMetadataDocument storing them in the given Map.
	 * @param mmd	The document to read.
	 * @param metadata	The Map receiving the values.
	 */
	protected void parseMessageMetadataDocument(MessageMetadataDocument mmd, Map<String,Object> metadata) {

		// Order matters: metadata items put later under the same name overwrite these two entries,
		// and PayloadCount and Payloads, put last, overwrite any item of those names.
		metadata.put("BusinessProtocol", mmd
				.getProtocol());
		
		metadata.put("BusinessProtocolVersion", mmd
				.getProtocolVersion());

		Iterator it = mmd.getMetadata().iterator();
		com.elronor.collaboration.genericdocument.Metadata md = null;
		while (it.hasNext()) {
			md = (com.elronor.collaboration.genericdocument.Metadata) it.next();
			// Names are compared case-sensitively; a null name throws and ends the parse. When
			// names repeat, the last item wins.
			if (md.getName().equals("SenderRoutingId")) {
				setSenderRoutingId(md.getValue(), md.getType(), metadata);
			} else if (md.getName().equals("ReceiverRoutingId")) {
				setReceiverRoutingId(md.getValue(), md.getType(), metadata);
			} else {
				metadata.put(md.getName(), md.getValue());
			}
		}

		Collection pays = mmd.getPayloads();
		
		// Derived from the payload collection, so three payloads give Integer 3; the collection
		// itself is stored alongside.
		metadata.put("PayloadCount", Integer
				.valueOf(pays.size()));
		
		metadata.put("Payloads", pays);
	}   
	
	/**
	 * Stores the sender routing id and its type in the given Map.
	 * @param	senderRoutingId	The routing Id of the sender.
	 * @param	senderRoutingIdType	The routing Id type of the sender.
	 * @param	metadata	The Map receiving the values.
	 */
    protected void setSenderRoutingId(String senderRoutingId, String senderRoutingIdType, Map<String,Object> metadata) {
        logger
            .debug("EbxmlMsgMetadataDocParser adding SenderRoutingId "
                + senderRoutingId + " type " + senderRoutingIdType
                + " to MetadataMap");
        // The type goes under its own key; a later metadata item named SenderRoutingIdType would
        // overwrite it.
        metadata.put("SenderRoutingId", senderRoutingId);
        metadata.put("SenderRoutingIdType", senderRoutingIdType);
    }

	/**
	 * Stores the receiver routing id and its type in the given Map.
	 * @param	receiverRoutingId	The routing Id of the receiver.
	 * @param	receiverRoutingIdType	The routing Id type of the receiver.
	 * @param	metadata	The Map receiving the values.
	 */
    protected void setReceiverRoutingId(String receiverRoutingId, String receiverRoutingIdType, Map<String,Object> metadata) {
        logger
            .debug("EbxmlMsgMetadataDocParser adding ReceiverRoutingId "
                + receiverRoutingId + " type " + receiverRoutingIdType
                + " to MetadataMap");
        metadata.put("ReceiverRoutingId", receiverRoutingId);
        metadata.put("ReceiverRoutingIdType", receiverRoutingIdType);
    }
	
}
