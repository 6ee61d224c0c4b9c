package com.elronor.rosettanet.collaboration.metadatadoc;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.webservices.collaboration.metadatadoc.MessageMetadataDocument;
import com.elronor.webservices.collaboration.metadatadoc.MetadataDocumentBuilder;

import org.apache.log4j.Logger;

/**
 * This class builds a {@link com.elronor.webservices.collaboration.metadatadoc.MessageMetadataDocument
 * Message Metadata Document} for the RosettaNet protocol.<br><br>
 * 
 * Sets the following data on the MMD:
 * <ul>
 *	<li>Protocol Details
 *	<ul><li>Protocol version</li></ul></li>
 *	<li>From partner details
 *	<ul><li>Routing ID</li>
 *		<li>Role</li>
 *		<li>Service</li></ul></li>
 *	<li>To partner details
 *	<ul><li>Routing ID</li>
 *		<li>Role</li>
 *		<li>Service</li></ul></li>
 *	<li>Global Business Action Code</li>
 *  <li>Business Activity Identifier</li>
 *  <li>Global Usage Code</li>
 *	<li>PIP details
 *	<ul><li>PIP code</li>
 *		<li>PIP version</li>
 *		<li>PIP Instance ID</li></ul></li>
 *	<li>Initiating Routing ID</li>
 *	<li>Global Document Function Code</li>
 *	<li>Global Partner Classification Codes</li>
 * </ul>
 */ 
public class RosettaNetMetadataDocBuilder extends MetadataDocumentBuilder
{
	// Logger
    private static final Logger logger = Logger.getLogger(RosettaNetMetadataDocBuilder.class.getName());
    
    /**
     * Creates an instance of this class for a message to parse.
     * 
     * @param m The message.
     */ 
    public RosettaNetMetadataDocBuilder(Message m) 
    {
        // Every setter below reads this message through getMessage and copies its metadata onto
        // the document.
        super(m);
    }
    
    /**
     * Begins to create the {@link com.elronor.webservices.collaboration.metadatadoc.MessageMetadataDocument
     * Message Metadata Document} and sets the RosettaNet details on it.
     * 
     * @return The message metadata document.
     */ 
    public MessageMetadataDocument createRootContext() throws MessageMetadataDocumentException 
    {
        // Create an instance of the RosettaNet MMD
        RosettaNetMetadataDoc msgDoc = new RosettaNetMetadataDoc();
 
        // Set the protocol details on the MMD
        setProtocolDetails(msgDoc);
        
        // Set the from partner details on the MMD
        setFromPartyDetails(msgDoc);
        
        // Set the to partner details on the MMD
        setToPartyDetails(msgDoc);
        
        // Set the Global Business Action Code on the MMD
        setGlobalBusinessActionCode(msgDoc);
        
        // Set the Business Activity Identifier on the MMD
        setBusinessActivityIdentifier(msgDoc);
        
        // Set the Global Usage Code on the MMD
        setGlobalUsageCode(msgDoc);
        
        // Set the PIP details on the MMD
        setPipDetails(msgDoc);
        
        // Set the Initiating Routing ID on the MMD
        setInitiatingRoutingId(msgDoc);
        
        // Set the Global Document Function Code on the MMD
        setGlobalDocumentFunctionCode(msgDoc);
        
        // Set the Global Partner Classification Code on the MMD
        setClassificationCode(msgDoc);
        
        // Return the filled out MMD
        return msgDoc;
    }
    
    /**
     * Sets the protocol version on the MMD based on what kind of message this is.
     */ 
    private void setProtocolDetails(RosettaNetMetadataDoc msgDoc)
    {
        // Set the protocol version on the MMD
        msgDoc.setProtocolVersion((isRnif11() ? "1.1" : "2.0"));
    }
    
    /**
     * Determines whether or not this message is an RNIF 1.1 message.
     * 
     * @return <code>true</code> if the message is an RNIF 1.1 message, <code>false</code> if this
     *         is an RNIF 2.0 message.
     */  
    private boolean isRnif11()
    {
        // Only the exact value RosettaNet_1_1 counts as RNIF 1.1. Any other protocol name gives
        // false, and the document is stamped 2.0. BusinessProtocol must be present, because equals
        // is called directly on the lookup result.
        return (getMessage().getMetadata("BusinessProtocol").equals("RosettaNet_1_1"));
    }
    
    /**
     * Sets the details for the "from" partner on the MMD.
     */ 
    private void setFromPartyDetails(RosettaNetMetadataDoc msgDoc)
    {
        // Set the From Routing ID on the MMD
        String fromRoutingId = getMessage().getMetadata("SenderRoutingId");
        // Only a null lookup skips the setter, so the document keeps its own value for that field.
        // An empty string is not skipped and is copied through as is, whereas the parser drops
        // blank routing IDs, roles and location IDs.
        if (fromRoutingId != null)
            msgDoc.setFromRoutingId(fromRoutingId);
        
        // Set the From Service on the MMD
        String fromService = getMessage().getMetadata("FromService");
        if (fromService != null)
            msgDoc.setFromService(fromService);
        
        // Set the From Role on the MMD
        String fromRole = getMessage().getMetadata("FromRole");
        if (fromRole != null)
            msgDoc.setFromRole(fromRole);
        
        // Log the details that got set on the MMD
        if (logger.isDebugEnabled())
        {
            // The guard means the concatenated string is only built when debug is on. Absent
            // values print as null.
            logger.debug("Set MMD From party details: RoutingId=" + fromRoutingId + ",Service=" + fromService + ",Role=" + fromRole);
        }
    }
    
    /**
     * Sets the details for the "to" partner on the MMD.
     */ 
    private void setToPartyDetails(RosettaNetMetadataDoc msgDoc)
    {
        // Set the To Routing ID on the MMD
        String toRoutingId = getMessage().getMetadata("ReceiverRoutingId");
        // Same rule as the from side: each field is set independently, so any subset of routing
        // ID, service and role may reach the document.
        if (toRoutingId != null)
            msgDoc.setToRoutingId(toRoutingId);
        
        // Set the To Service on the MMD
        String toService = getMessage().getMetadata("ToService");
        if (toService != null)
            msgDoc.setToService(toService);
        
        // Set the To Role on the MMD
        String toRole = getMessage().getMetadata("ToRole");
        if (toRole != null)
            msgDoc.setToRole(toRole);
        
        // Log the details that got set on the MMD
        if (logger.isDebugEnabled())
        {
            logger.debug("Set MMD To party details: RoutingId=" + toRoutingId + ",Service=" + toService + ",Role=" + toRole);
        }
    }
    
    /**
     * Sets the Global Business Action Code on the MMD.
     */ 
    private void setGlobalBusinessActionCode(RosettaNetMetadataDoc msgDoc)
    {
        // Set the Global Business Action Code on the MMD
        String globalBizActionCode = getMessage().getMetadata("GlobalBusinessActionCode");
        // An empty code is still written; only a missing key leaves the document untouched.
        if (globalBizActionCode != null)
            msgDoc.setGlobalBusinessActionCode(globalBizActionCode);
        
        // Log the details that got set on the MMD
        if (logger.isDebugEnabled())
        {
            logger.debug("Set MMD Global Business Action Code=" + globalBizActionCode);
        }
    }
    
    /**
     * Sets the Business Activity Identifier on the MMD.
     */ 
    private void setBusinessActivityIdentifier(RosettaNetMetadataDoc msgDoc)
    {
        // Set the Business Activity Identifier on the MMD
        String businessActivityIdentifier = getMessage().getMetadata("BusinessActivityIdentifier");
        if (businessActivityIdentifier != null)
            msgDoc.setBusinessActivityIdentifier(businessActivityIdentifier);
        
        // Log the details that got set on the MMD
        if (logger.isDebugEnabled())
        {
            logger.debug("Set MMD Business Activity Identifier=" + businessActivityIdentifier);
        }
    }
    
    /**
     * Sets the Global Usage Code on the MMD.
     * 
     */ 
    private void setGlobalUsageCode(RosettaNetMetadataDoc msgDoc)
    {
        // Set the Global Usage Code on the MMD
        String globalUsageCode = getMessage().getMetadata("GlobalUsageCode");
        if (globalUsageCode != null)
            msgDoc.setGlobalUsageCode(globalUsageCode);
        
       // Log the details that got set on the MMD
        if (logger.isDebugEnabled())
        {
            logger.debug("Set MMD Global Usage Code=" + globalUsageCode);
        }         
    }
    
    /**
     * Sets the PIP details on the MMD.
     */ 
    private void setPipDetails(RosettaNetMetadataDoc msgDoc)
    {
        // Set the PIP Code on the MMD
        String pipCode = getMessage().getMetadata("PipCode");
        if (pipCode != null)
            msgDoc.setPipCode(pipCode);
        
        // Set the PIP Version on the MMD
        String pipVersion = getMessage().getMetadata("PipVersion");
        // Version and instance ID are written independently of the PIP code, so a document can
        // carry a version with no code.
        if (pipVersion != null)
            msgDoc.setPipVersion(pipVersion);
        
        // Set the PIP Instance ID on the MMD
        String pipInstanceId = getMessage().getMetadata("PipInstanceId");
        if (pipInstanceId != null)
            msgDoc.setPipInstanceId(pipInstanceId);
        
        // Log the details that got set on the MMD
        if (logger.isDebugEnabled())
        {
            logger.debug("Set MMD Pip Details.  PipCode=" + pipCode + ",PipVersion=" + pipVersion + ",PipInstanceId=" + pipInstanceId);
        }         
    }
    
    /**
     * Sets the Intiating Routing ID on the MMD.
     */ 
    private void setInitiatingRoutingId(RosettaNetMetadataDoc msgDoc)
    {
        // Set the Initiating Routing Id on the MMD
        String initiatingRoutingId = getMessage().getMetadata("InitiatingRoutingId");
        // The Known flag is read separately from the ID. A flag can therefore be set with no ID,
        // and an ID with no flag.
        String initiatingRoutingIdKnown = getMessage().getMetadata("InitiatingRoutingIdKnown");
        if (initiatingRoutingId != null)
            msgDoc.setInitiatingRoutingId(initiatingRoutingId);
        // Boolean.valueOf gives true only for "true" in any letter case; "yes", "1" or an empty
        // string all give false. The parser writes this key with Boolean.toString, so its own
        // output round-trips.
        if (initiatingRoutingIdKnown != null)
            msgDoc.setInitiatingRoutingIdKnown(Boolean.valueOf(initiatingRoutingIdKnown));
        
        // Log the details that got set on the MMD
        if (logger.isDebugEnabled())
        {
            logger.debug("Set MMD Initiating Routing Id=" + initiatingRoutingId + ",Known=" + initiatingRoutingIdKnown);
        }          
    }
    
    /**
     * Sets the Global Document Function Code on the MMD.
     */ 
    private void setGlobalDocumentFunctionCode(RosettaNetMetadataDoc msgDoc)
    {
        // Set the Global Document Function Code on the MMD
        String globalDocumentFunctionCode = getMessage().getMetadata("GlobalDocumentFunctionCode");
        if (globalDocumentFunctionCode != null)
            msgDoc.setGlobalDocumentFunctionCode(globalDocumentFunctionCode);
        
        // Log the details that got set on the MMD
        if (logger.isDebugEnabled())
        {
            logger.debug("Set Global Document Function Code=" + globalDocumentFunctionCode);
        } 
    }
    
    /**
     * Sets the Global Partner Classification Code on the MMD.
     */ 
    private void setClassificationCode(RosettaNetMetadataDoc msgDoc)
    {
        // Set the "To" Classification Code on the MMD
        String toClassificationCode = getMessage().getMetadata("ToGlobalPartnerClassificationCode");
        // Each classification code is written only when its key is present. The "to" and "from"
        // codes do not depend on each other. Unlike the other setters, this one logs nothing.
        if (toClassificationCode != null)
            msgDoc.setToClassificationCode(toClassificationCode);
        
        // Set the "From" Classification Code on the MMD
        String fromClassificationCode = getMessage().getMetadata("FromGlobalPartnerClassificationCode");
        if (fromClassificationCode != null)
            msgDoc.setFromClassificationCode(fromClassificationCode); 
    }       
}
