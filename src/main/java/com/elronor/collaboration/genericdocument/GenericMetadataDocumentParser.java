package com.elronor.collaboration.genericdocument;

import com.elronor.collaboration.parsers.InvalidFormatException;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.PropertyDescriptor;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.util.io.IoUtil;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class implements the Parser interface.  It allows the system to parse
 * and examine the contents of the message metadata document (MMD)
 */
public class GenericMetadataDocumentParser implements Parser
{
    private static final Logger logger =
            Logger.getLogger(GenericMetadataDocumentParser.class.getName());

    /**
     * Set only by a successful parse. It is null before the first parse and keeps the previous
     * result when a parse fails.
     */
    String[] metadataIdentifiers;


    /**
     * Set a configurable property. This parser has none.
     *
     * @param property property name
     * @param value custom value
     * @return String property
     * @exception InvalidFormatException never; an IllegalArgumentException is
     * always thrown instead.
     */
    public String setProperty(String property, String value)
            throws InvalidFormatException
    {
        throw new IllegalArgumentException(
                "No configurable properties for GenericMetadataDocument parsers");
    }


    /**
     * Retrieve the current value of a property.
     *
     * @param property Get the value for this property.
     * @return always null
     */
    public String getProperty(String property)
    {
        return null;
    }


    /**
     * Returns the meta data identifiers found by the last call to parse.
     * @return String The metadata would be all the elements inside the
     * message metadata document.
     */
    public String[] getMetaDataIdentifiers()
    {
        return metadataIdentifiers;
    }


    /**
     * Parse the content of the document and return a map of values
     *
     * @param content input stream containing the content of a document.
     * @return Map Metadata for the document
     * @exception UnableToParseException if the content cannot be parsed
     */
    public Map parse(InputStream content) throws UnableToParseException
    {
        if (content == null)
        {
            // This check sits outside the try, so a null stream gives IllegalArgumentException
            // rather than UnableToParseException.
            throw new IllegalArgumentException("content cannot be null");
        }

        try
        {
            HashMap<String, Object> metadata = new HashMap<String, Object>();
            GenericMetadataDocument mmd =
                    new GenericMetadataDocument(content);
            parseMessageMetadataDocument(mmd, metadata);
            metadataIdentifiers = retrieveIdentifiers(metadata);
            return metadata;
        }
        catch (Exception e)
        {
        	// Every exception, including runtime ones from reading the document, is wrapped into
        	// UnableToParseException.
        	String message = "Unable to parse message metadata document due to a parsing error: "+e.getMessage();
            logger.error(message,e);
            throw new UnableToParseException(message, e);
        }
        finally
        {
            // The stream is closed on success too, so the caller cannot reuse it.
            IoUtil.close(content);
        }
    }


    /**
     * Retrieves String[] of identifierss
     * @param metadata Metadata that needs to be parsed
     * @return String[] of identifiers
     */
    private String[] retrieveIdentifiers(HashMap<String, Object> metadata)
    {
    	// Identifier order follows HashMap iteration, which is unspecified.
    	String[] toReturn = new String[metadata.keySet().size()];
    	Iterator<String> ids = metadata.keySet().iterator();
    	int i = 0;
    	while (ids.hasNext())
    	{
    		// Keys are already Strings. The concatenation would only turn a null key into "null".
    		toReturn[i] = ids.next()+"";
    		i++;
    	}
    	return toReturn;
    }


    /**
     * Extract values from a message metadata document into a map.
     * The metadata that are being added to the map is:
     * BusinessProtocol,
     * BusinessProtocolVersion,
     * Names of elements inside the message metadata document
     * and the number of payloads as well.
     *
     * @param mmd Message Metadata document object
     * @param metadata Hash Map containing the metadata of the document
     */
    protected void parseMessageMetadataDocument(GenericMetadataDocument mmd,
                                                Map<String, Object> metadata)
    {
        // These are put first, so a Metadata element named BusinessProtocol or
        // BusinessProtocolVersion overwrites them.
        metadata.put("BusinessProtocol", mmd.getProtocol());
        metadata.put("BusinessProtocolVersion", mmd.getProtocolVersion());

		Iterator it = mmd.getMetadata().iterator();
		while(it.hasNext())
		{
			Metadata item = (Metadata)it.next();
			// Only the two routing ids keep their type, under the ...Type keys. The type of any
			// other Metadata element is dropped.
			if(item.getName().equals("SenderRoutingId"))
			{
				setSenderRoutingId(item.getValue(), item.getType(), metadata);
			}
			else if(item.getName().equals("ReceiverRoutingId"))
			{
				setReceiverRoutingId(item.getValue(), item.getType(), metadata);
			}
			else
			{
				metadata.put(item.getName(), item.getValue());
			}
		}

        Collection payloads = mmd.getPayloads();
        // Stored as an Integer, not a String. These are put last, so they override any Metadata
        // element named PayloadCount or Payload.
        metadata.put("PayloadCount", payloads.size());
        metadata.put("Payload", payloads);
    }


    /**
     * Adds the SenderRoutingId and its type to the metadata map.
     * @param senderRoutingId Sender Routing Id
     * @param type Type of SenderRoutingId which the MMD document
     * needs to be routed.
     * @param metadata Metadata being retrieved.
     */
    protected void setSenderRoutingId(String senderRoutingId, String type,
                                      Map<String, Object> metadata)
    {
        logger.debug("GenericMetadataDocParser adding SenderRoutingId "+senderRoutingId
				+" type "+type+" to MetadataMap");

		metadata.put("SenderRoutingId", senderRoutingId);
		// The type may be null, and the key is still put with a null value.
		metadata.put("SenderRoutingIdType", type);
    }


    /**
     * Adds the ReceiverRoutingId and its type to the metadata map.
     * @param receiverRoutingId Receiver Routing Id
     * @param type Type of ReceiverRoutingId which the MMD document
     * needs to be routed.
     * @param metadata Metadata from the Message Metadata Document.
     */
    protected void setReceiverRoutingId(String receiverRoutingId, String type,
                                        Map<String, Object> metadata)
    {
        logger.debug("GenericMetadataDocParser adding ReceiverRoutingId "+receiverRoutingId
				+" type "+type+" to MetadataMap");

        metadata.put("ReceiverRoutingId", receiverRoutingId);
		metadata.put("ReceiverRoutingIdType", type);
    }

    public PropertyDescriptor[] getConfigurableProperties()
    {
        return new PropertyDescriptor[0];
    }
}
