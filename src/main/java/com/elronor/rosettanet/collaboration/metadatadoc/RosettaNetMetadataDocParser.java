package com.elronor.rosettanet.collaboration.metadatadoc;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.parsers.InvalidFormatException;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.PropertyDescriptor;
import com.elronor.collaboration.parsers.UnableToParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class will parse a RosettaNet Message Metadata Document.
 */ 
public class RosettaNetMetadataDocParser
    implements Parser
{
    /**
     * The logger name is a fixed string under the rules package, not this class's package, so log
     * configuration must target that name to see these messages.
     */
    private static final Logger logger = Logger.getLogger("com.elronor.rosettanet.collaboration.rules.RosettaNetMetadataDocParser");
	/**
	 * These are the keys reported by getMetaDataIdentifiers. parse also writes PayloadCount and
	 * Payloads, which are not in this list.
	 */
	private static final String[] SUPPORTED_METADATA = 
	{
        "BusinessProtocol",
        "BusinessProtocolVersion",
        "SenderRoutingId",
        "FromLocationId",
        "FromRole",
        "FromService",
        "FromGlobalPartnerClassificationCode",
        "ReceiverRoutingId",
        "ToLocationId",
        "ToRole",
        "ToService",
        "ToGlobalPartnerClassificationCode",
 	    "BusinessActivityIdentifier",
        "GlobalBusinessActionCode",
        "GlobalUsageCode",
        "PipCode",
        "PipVersion",
        "PipInstanceId",
        "InitiatingRoutingId",
        "InitiatingRoutingIdKnown",
        "InitiatingLocationId",
        "ServiceContentDocType",
 	    "ServiceContentMessageStandard",
        "ServiceContentStandardVersion",
        "ProprietaryReferenceIdentifier",
        "GlobalDocumentFunctionCode",
        "InReplyToTrackingId"
	};
		
    public RosettaNetMetadataDocParser()
    {
    }
    
    /**
     *  Properties are not configurable on this parser
     */
	public String setProperty(String property, String value) throws InvalidFormatException 
	{
		// Throws the unchecked UnsupportedOperationException, not the declared
		// InvalidFormatException, so callers catching only the latter will not catch it.
		throw new UnsupportedOperationException();
	}

	/**
	 * Properties are not configurable on this parser
	 */
	public String getProperty(String property) 
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Retrieve a list of all metadata identifiers associated with this parser
	 */
	public String[] getMetaDataIdentifiers() 
	{
		// Returns the shared static array itself, so a caller writing into it changes the list for
		// every instance.
		return SUPPORTED_METADATA;
	}

	/**
	 * Properties are not configurable on this parser
	 */
	public PropertyDescriptor[] getConfigurableProperties() 
	{
		return new PropertyDescriptor[0];
	}
	
	/**
	 * Parse the Message Metadata Document and find all the metadata values therein
	 * 
	 * @param content The document to search for metadata on.
	 * @return A Map containing all key-value pairs of metadata.
	 * @throws UnableToParseException If the parser cannot parse the content
	 */
    public Map parse(InputStream content) throws UnableToParseException 
    {
    	// Checked before the try, so a null stream surfaces as IllegalArgumentException instead of
    	// being wrapped in UnableToParseException.
    	if (content == null)
    	{
    		throw new IllegalArgumentException("content cannot be null");
    	}
        try 
        {
        	// Create the metadata table and Message Metadata Document to parse
            HashMap<String, Object>	metadata = new HashMap<String, Object>();
            RosettaNetMetadataDoc mmd = new RosettaNetMetadataDoc(content);
         
            // Run through all the metadata and put it in the map
            parseMessageMetadataDocument(mmd, metadata);
            return metadata;
        } 
        catch (Exception e) 
        {
            // Every failure is wrapped again here, including the UnableToParseException for a
            // missing service-content payload. Its text then follows this prefix.
            String errorMessage = "Unable to parse message metadata document due to a parsing error: " + e.getMessage();
            logger.error(errorMessage, e);
            throw new UnableToParseException(errorMessage, e);
        }
        finally
        {
        	// Always close the InputStream regardless of the outcome
        	try 
        	{
				if (content != null)
					content.close();
			} 
        	catch (IOException ignore) {}
        }
    }

    /**
     * Parses the Message Metadata Document and stores all metadata in the
     * given default values table.
     * 
     * @param mmd The Message Metadata Document to parse metadata.
     * @param metadata The default values table where all metadata shall be stored. 
     */
    private void parseMessageMetadataDocument(RosettaNetMetadataDoc mmd, HashMap<String, Object> metadata) 
    	throws UnableToParseException
    {
    	// We must have a service content payload (this is the document ID for RNSC)
    	if (mmd.getPayload("service-content") == null)
    	{
    		// Without the service-content payload, parsing stops before any metadata is stored.
    		throw new UnableToParseException("No payload found with ID service-content");
    	}
    	
    	// Protocol
        metadata.put("BusinessProtocol", mmd.getProtocol());
        metadata.put("BusinessProtocolVersion", mmd.getProtocolVersion());

        // Sender information
        String fromRoutingId = mmd.getFromRoutingId();
        if (!StringUtil.isNullEmptyOrBlank(fromRoutingId))
        {
        	metadata.put("SenderRoutingId", fromRoutingId);
        }
        String fromLocationId = mmd.getFromLocationId();
        if (!StringUtil.isNullEmptyOrBlank(fromLocationId))
        {
        	metadata.put("FromLocationId", fromLocationId);
        }
        String fromRole = mmd.getFromRole();
        if (!StringUtil.isNullEmptyOrBlank(fromRole))
        {
        	metadata.put("FromRole", fromRole);
        }
        // FromService is stored even when null or blank, so the key is present in every result.
        // The same holds for ToService, the business codes and PipCode and PipVersion.
        metadata.put("FromService", mmd.getFromService());
        String fromClassificationCode = mmd.getFromClassificationCode();
        if (!StringUtil.isNullEmptyOrBlank(fromClassificationCode))
        {
        	metadata.put("FromGlobalPartnerClassificationCode", fromClassificationCode);
        }
        
        // Recipient information
        String toRoutingId = mmd.getToRoutingId();
        if (!StringUtil.isNullEmptyOrBlank(toRoutingId))
        {
        	metadata.put("ReceiverRoutingId", toRoutingId);
        }
        String toLocationId = mmd.getToLocationId();
        if (!StringUtil.isNullEmptyOrBlank(toLocationId))
        {
        	metadata.put("ToLocationId", toLocationId);
        }
        String toRole = mmd.getToRole();
        if (!StringUtil.isNullEmptyOrBlank(toRole))
        {
        	metadata.put("ToRole", toRole);
        }
        metadata.put("ToService", mmd.getToService());
        String toClassificationCode = mmd.getToClassificationCode();
        if (!StringUtil.isNullEmptyOrBlank(toClassificationCode))
        {
        	metadata.put("ToGlobalPartnerClassificationCode", toClassificationCode);
        }
        
        // Business Activity Identifier
        metadata.put("BusinessActivityIdentifier", mmd.getBusinessActivityIdentifier());
        
        // Global Business Action Code
        metadata.put("GlobalBusinessActionCode", mmd.getGlobalBusinessActionCode());
        
        // Global Usage Code
        metadata.put("GlobalUsageCode", mmd.getGlobalUsageCode());
        
        // PIP
        metadata.put("PipCode", mmd.getPipCode());
        metadata.put("PipVersion", mmd.getPipVersion());
        // The protocol version must be non-null here. Only the exact string 1.1 stores
        // GlobalDocumentFunctionCode, so for 2.0 the key is absent. The builder only ever stamps
        // 1.1 or 2.0.
        if (mmd.getProtocolVersion().equals("1.1")) // GDFC is only stored for RNIF 1.1
            metadata.put("GlobalDocumentFunctionCode", mmd.getGlobalDocumentFunctionCode());
        if (!StringUtil.isNullEmptyOrBlank(mmd.getPipInstanceId()))
        {
        	metadata.put("PipInstanceId", mmd.getPipInstanceId());
        }
        
        // Initiating Routing ID
        if (mmd.getInitiatingRoutingId() != null)
        {
        	// Known is stored only alongside a non-null ID, as the string true or false, which the
        	// builder reads back with Boolean.valueOf. A blank ID is still stored here, unlike the
        	// other IDs.
        	metadata.put("InitiatingRoutingIdKnown", (Boolean.toString(mmd.isInitiatingRoutingIdKnown())));
        	metadata.put("InitiatingRoutingId", mmd.getInitiatingRoutingId());
        }
        String initiatingLocationId = mmd.getInitiatingLocationId();
        if (!StringUtil.isNullEmptyOrBlank(initiatingLocationId))
        {
        	metadata.put("InitiatingLocationId", initiatingLocationId);
        }
        
        // Proprietary Reference Identifier
        String refId = mmd.getProprietaryReferenceIdentifier();
        if (!StringUtil.isNullEmptyOrBlank(refId))
        	metadata.put("ProprietaryReferenceIdentifier", refId);
        
        // RNSC Information
        String standardVersion = mmd.getServiceContentStandardVersion();
        if (!StringUtil.isNullEmptyOrBlank(standardVersion))
        {
        	metadata.put("ServiceContentStandardVersion", standardVersion);
        }
        String standard = mmd.getServiceContentMessageStandard();
        if (!StringUtil.isNullEmptyOrBlank(standard))
        {
        	metadata.put("ServiceContentMessageStandard", standard);
        }
        
        // In-reply-to tracking ID
        String inReplyToTrackingId = mmd.getInReplyToTrackingId();
        if (!StringUtil.isNullEmptyOrBlank(inReplyToTrackingId))
        {
        	metadata.put("InReplyToTrackingId", inReplyToTrackingId);
        }
        
        // Other payloads
        Collection payloads = mmd.getPayloads();
        // The payloads are copied, so removing service-content leaves the document's own
        // collection unchanged. For payloads service-content, a and b, the result is PayloadCount
        // 2 and Payloads [a, b].
        Collection attachments = new LinkedList(payloads);
        attachments.remove("service-content"); // Don't store this, as it is the main doc
        metadata.put("PayloadCount", attachments.size());
        metadata.put("Payloads", attachments);
    }
}
