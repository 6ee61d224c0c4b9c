package com.elronor.rosettanet.collaboration.metadatadoc;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.genericdocument.Metadata;
import com.elronor.persistence.util.Counter;
import com.elronor.webservices.collaboration.metadatadoc.MessageMetadataDocument;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This class is responsible for monitoring and maintaining RosettaNet specific data contained in a 
 * RosettaNet interactions metadata document
 * 
 * @exclude
 */
public class RosettaNetMetadataDoc extends MessageMetadataDocument
{
  private static final Logger logger = Logger.getLogger("com.elronor.rosettanet.collaboration.metadatadoc.RosettaNetMetadataDoc");
  
  /**
   * Name of the protocol maintained by this parser class
   */
  public static final String ROSETTANET = "RosettaNet";
  
  /**
   * Metadata name - return value of {@link #getToRoutingId()}
   */
  public static final String TO_ROUTING_ID = "ToRoutingId";
  /**
   * Metadata name - return value of {@link #getToLocationId()}
   */
  public static final String TO_LOCATION_ID = "ToLocationId";
  /**
   * Metadata name - return value of {@link #getToRole()}
   */
  public static final String TO_ROLE = "ToRole";
  /**
   * Metadata name - return value of {@link #getToService()}
   */
  public static final String TO_SERVICE = "ToService";
  /**
   * Metadata name - return value of {@link #getFromRoutingId()}
   */
  public static final String FROM_ROUTING_ID = "FromRoutingId";
  /**
   * Metadata name - return value of {@link #getFromLocationId()}
   */
  public static final String FROM_LOCATION_ID = "FromLocationId";
  /**
   * Metadata name - return value of {@link #getToClassificationCode()}
   */
  public static final String TO_CLASSIFICATION_CODE = "ToClassificationCode";
  /**
   * Metadata name - return value of {@link #getFromRole()}
   */
  public static final String FROM_ROLE = "FromRole";
  /**
   * Metadata name - return value of {@link #getFromService()}
   */
  public static final String FROM_SERVICE = "FromService";
  /**
   * Metadata name - return value of {@link #getFromClassificationCode()}
   */
  public static final String FROM_CLASSIFICATION_CODE = "FromClassificationCode";
  /**
   * Metadata name - return value of {@link #getBusinessActivityIdentifier()}
   */
  public static final String BUSINESS_ACTIVITY_IDENTIFIER = "BusinessActivityIdentifier";
  /**
   * Metadata name - return value of {@link #getGlobalBusinessActionCode()}
   */
  public static final String GLOBAL_BUSINESS_ACTION_CODE = "GlobalBusinessActionCode";
  /**
   * Metadata name - return value of {@link #getGlobalUsageCode()}
   */
  public static final String GLOBAL_USAGE_CODE = "GlobalUsageCode";
  /**
   * Metadata name - return value of {@link #getPipCode()}
   */
  public static final String PIP_CODE = "PipCode";
  /**
   * Metadata name - return value of {@link #getPipVersion()}
   */
  public static final String PIP_VERSION = "PipVersion";
  /**
   * Metadata name - return value of {@link #getPipInstanceId()}
   */
  public static final String PIP_INSTANCE_ID = "PipInstanceId";
  /**
   * Metadata name - return value of {@link #getInitiatingRoutingId()} with {@link #isInitiatingRoutingIdKnown()} 
   * returning true
   */
  public static final String KNOWN_INITIATING_ROUTING_ID = "KnownInitiatingRoutingId";
  /**
   * Metadata name - return value of {@link #getInitiatingRoutingId()} with {@link #isInitiatingRoutingIdKnown()} 
   * returning false
   */
  public static final String UNKNOWN_INITIATING_ROUTING_ID = "UnknownInitiatingRoutingId";
  /**
   * Metadata name - return value of {@link #getInitiatingLocationId()}
   */
  public static final String INITIATING_LOCATION_ID = "InitiatingLocationId";  
  /**
   * Metadata name - return value of {@link #getGlobalDocumentFunctionCode()}
   */
  public static final String GLOBAL_DOCUMENT_FUNCTION_CODE = "GlobalDocumentFunctionCode";

  /**
   * Metadata name - return value of {@link #getServiceContentMessageStandard()}
   */
  public static final String SERVICE_CONTENT_MESSAGE_STANDARD = "ServiceContentMessageStandard";

  /**
   * Metadata name - return value of {@link #getServiceContentStandardVersion()}
   */
  public static final String SERVICE_CONTENT_STANDARD_VERSION = "ServiceContentStandardVersion";

  /**
   * Metadata name - return value of {@link #getProprietaryReferenceIdentifier()}
   */
  public static final String PROPRIETARY_REFERENCE_ID = "ProprietaryReferenceIdentifier";

  /**
   * Metadata name - return value of {@link #getInReplyToTrackingId()}
   */
  public static final String IN_REPLY_TO_TRACKING_ID = "InReplyToTrackingId";
  

  /**
   * None of these fields has an initializer. Java runs field initializers only after the super
   * constructor returns. Any value set during super(...) therefore stays in place, for example by
   * the overridden parseDocument if the parent calls it. Adding "= null" or a similar initializer
   * here would overwrite such values.
   */
  private String toRoutingId;
  private String toLocationId;
  private String toRole;
  private String toService;
  private String toClassificationCode;
  private String fromRoutingId;
  private String fromLocationId;
  private String fromRole;
  private String fromService;
  private String fromClassificationCode;
  private String businessActivityIdentifier;
  private String globalBusinessActionCode;
  private String globalUsageCode;
  private String globalDocumentFunctionCode;
  private String pipCode;
  private String pipVersion;
  private String pipInstanceId;
  private String initiatingRoutingId;
  private boolean initiatingRoutingIdKnown;
  private String initiatingLocationId;
  private String serviceContentMessageStandard;
  private String serviceContentStandardVersion;
  private String proprietaryReferenceIdentifier;
  private String inReplyToTrackingId;

  /**
   * Creates a new instance of RosettaNet Metadata Document used to build an outbound document.
   * 
   * @throws MessageMetadataDocumentException if errors occur initializing this method
   */
  public RosettaNetMetadataDoc() 
    throws MessageMetadataDocumentException
  {
    super();
    // Only this constructor sets the protocol here. The constructors that read an existing
    // document do not call setProtocol.
    setProtocol(ROSETTANET);
  }
  
  /**
   * Creates a new RosettaNet Metadata Document from the file at the provided location.
   * 
   * @param documentPath the path to XML document file
   * @throws MessageMetadataDocumentException if errors occur initializing this method
   */
  public RosettaNetMetadataDoc(String documentPath)
    throws MessageMetadataDocumentException
  {
    super(documentPath);
  }
  
  /**
   * Creates a new RosettaNet Metadata Document from the URL providing the XML Document location.
   * This constructor is used to create a new instance of this class representing an <B>inbound</B>
   * RosettaNet communication.
   * 
   * @param docURL the URL providing the location of the XML document
   * @throws MessageMetadataDocumentException if errors occur initializing this method
   */
  public RosettaNetMetadataDoc(URL docURL)
    throws MessageMetadataDocumentException
  {
    super(docURL);
  }
  
  /**
   * Creates a new RosettaNet Metadata Document from the Insream providing the XML Document. This 
   * constructor is used to create a new instance of this class representing an <B>inbound</B> RosettaNet 
   * communication.
   * 
   * @param document from which the XML will be parsed
   * @throws MessageMetadataDocumentException if errors occur initializing this method
   */
  public RosettaNetMetadataDoc(InputStream document)
    throws MessageMetadataDocumentException
  {
    super(document);
  }  
  
  /**
   * Returns a unique id for this message as a String
   * @return unique id for this message
   */
  @Override
  public String generateUniqueId()
  {
    // The id is built as mmd_<pipInstanceId>_<toRoutingId>_<millis>_<counter>. For example, pip
    // instance "42", to routing id "123456789", time 1700 and counter 7 give
    // "mmd_42_123456789_1700_7". A null field is appended as the text "null".
    StringBuffer buf = new StringBuffer("mmd_");
    buf.append(getPipInstanceId());
    buf.append("_");
    buf.append(getToRoutingId());
    buf.append("_");
    buf.append(System.currentTimeMillis());
    buf.append("_");
    //append counter
    try
    {
      Counter counter = Counter.getInstance("RosettaNetMMD");
      buf.append(counter.incrementCounter());
    }
    catch (Exception e)
    {
      // A counter failure is logged, not thrown. The id is still returned, with a random UUID in
      // place of the counter part so that it stays unique.
      logger.error("Could not increment DB Counter RosettaNetMMD: " + e.getMessage());
      buf.append(UUID.randomUUID().toString());
    } 
    
    return buf.toString();
  }
 
  /**
   * @return a copy of this object.
   */
  @Override
  public Object copy()
  {
    // If the constructor fails, the result is null. If copyInto fails, the new object is still
    // returned in whatever state copyInto left it. Either failure is only logged, so callers see
    // no exception.
    Object theCopy = null;
    
    try
    {
      theCopy = new RosettaNetMetadataDoc();
      this.copyInto(theCopy);
    }
    catch (Exception e)
    {
      logger.error(null, e);
    }
    
    return theCopy;
  }

  /**
   * @return Returns the toRoutingId.
   */
  public String getToRoutingId()
  {
    return this.toRoutingId;
  }

  /**
   * @param toRoutingId The toRoutingId to set.
   */
  public void setToRoutingId(String toRoutingId)
  {
    this.toRoutingId = toRoutingId;
  }

  /**
   * @return Returns the toLocationId.
   */
  public String getToLocationId()
  {
    return this.toLocationId;
  }

  /**
   * @param toLocationId The toLocationId to set.
   */
  public void setToLocationId(String toLocationId)
  {
    this.toLocationId = toLocationId;
  }

  /**
   * @return Returns the toRole.
   */
  public String getToRole()
  {
    return this.toRole;
  }

  /**
   * @param toRole The toRole to set.
   */
  public void setToRole(String toRole)
  {
    this.toRole = toRole;
  }

  /**
   * @return Returns the toService.
   */
  public String getToService()
  {
    return this.toService;
  }

  /**
   * @param toService The toService to set.
   */
  public void setToService(String toService)
  {
    this.toService = toService;
  }

  /**
   * @return Returns the toClassificationCode.
   */
  public String getToClassificationCode()
  {
    return this.toClassificationCode;
  }

  /**
   * @param toClassificationCode The toClassificationCode to set.
   */
  public void setToClassificationCode(String toClassificationCode)
  {
    this.toClassificationCode = toClassificationCode;
  }

  /**
   * @return Returns the fromRoutingId.
   */
  public String getFromRoutingId()
  {
    return this.fromRoutingId;
  }

  /**
   * @param fromRoutingId The fromRoutingId to set.
   */
  public void setFromRoutingId(String fromRoutingId)
  {
    this.fromRoutingId = fromRoutingId;
  }

  /**
   * @return Returns the fromLocationId.
   */
  public String getFromLocationId()
  {
    return this.fromLocationId;
  }

  /**
   * @param fromLocationId The fromLocationId to set.
   */
  public void setFromLocationId(String fromLocationId)
  {
    this.fromLocationId = fromLocationId;
  }

  /**
   * @return Returns the fromRole.
   */
  public String getFromRole()
  {
    return this.fromRole;
  }

  /**
   * @param fromRole The fromRole to set.
   */
  public void setFromRole(String fromRole)
  {
    this.fromRole = fromRole;
  }

  /**
   * @return Returns the fromService.
   */
  public String getFromService()
  {
    return this.fromService;
  }

  /**
   * @param fromService The fromService to set.
   */
  public void setFromService(String fromService)
  {
    this.fromService = fromService;
  }

  /**
   * @return Returns the fromClassificationCode.
   */
  public String getFromClassificationCode()
  {
    return this.fromClassificationCode;
  }

  /**
   * @param fromClassificationCode The fromClassificationCode to set.
   */
  public void setFromClassificationCode(String fromClassificationCode)
  {
    this.fromClassificationCode = fromClassificationCode;
  }

  /**
   * @return Returns the businessActivityIdentifier.
   */
  public String getBusinessActivityIdentifier()
  {
    return this.businessActivityIdentifier;
  }

  /**
   * @param businessActivityIdentifier The businessActivityIdentifier to set.
   */
  public void setBusinessActivityIdentifier(String businessActivityIdentifier)
  {
    this.businessActivityIdentifier = businessActivityIdentifier;
  }

  /**
   * @return Returns the globalBusinessActionCode.
   */
  public String getGlobalBusinessActionCode()
  {
    return this.globalBusinessActionCode;
  }

  /**
   * @param globalBusinessActionCode The globalBusinessActionCode to set.
   */
  public void setGlobalBusinessActionCode(String globalBusinessActionCode)
  {
    this.globalBusinessActionCode = globalBusinessActionCode;
  }

  /**
   * @return Returns the globalUsageCode.
   */
  public String getGlobalUsageCode()
  {
    return this.globalUsageCode;
  }

  /**
   * @param globalUsageCode The globalUsageCode to set.
   */
  public void setGlobalUsageCode(String globalUsageCode)
  {
    this.globalUsageCode = globalUsageCode;
  }

  public String getGlobalDocumentFunctionCode()
  {
    return this.globalDocumentFunctionCode;
  }

  public void setGlobalDocumentFunctionCode(String globalDocumentFunctionCode)
  {
    this.globalDocumentFunctionCode = globalDocumentFunctionCode;
  }  
  
  /**
   * @return Returns the pipCode.
   */
  public String getPipCode()
  {
    return this.pipCode;
  }

  /**
   * @param pipCode The pipCode to set.
   */
  public void setPipCode(String pipCode)
  {
    this.pipCode = pipCode;
  }

  /**
   * @return Returns the pipVersion.
   */
  public String getPipVersion()
  {
    return this.pipVersion;
  }

  /**
   * @param pipVersion The pipVersion to set.
   */
  public void setPipVersion(String pipVersion)
  {
    this.pipVersion = pipVersion;
  }

  /**
   * @return Returns the pipInstanceId.
   */
  public String getPipInstanceId()
  {
    return this.pipInstanceId;
  }

  /**
   * @param pipInstanceId The pipInstanceId to set.
   */
  public void setPipInstanceId(String pipInstanceId)
  {
    this.pipInstanceId = pipInstanceId;
  }

  /**
   * @return Returns the initiatingRoutingId.
   */
  public String getInitiatingRoutingId()
  {
    return this.initiatingRoutingId;
  }

  /**
   * @param initiatingRoutingId The initiatingRoutingId to set.
   */
  public void setInitiatingRoutingId(String initiatingRoutingId)
  {
    this.initiatingRoutingId = initiatingRoutingId;
  }

  /**
   * @return Returns the initiatingRoutingIdKnown.
   */
  public boolean isInitiatingRoutingIdKnown()
  {
    return this.initiatingRoutingIdKnown;
  }

  /**
   * @param initiatingRoutingIdKnown The initiatingRoutingIdKnown to set.
   */
  public void setInitiatingRoutingIdKnown(boolean initiatingRoutingIdKnown)
  {
    this.initiatingRoutingIdKnown = initiatingRoutingIdKnown;
  }

  /**
   * @return Returns the initiatingLocationId.
   */
  public String getInitiatingLocationId()
  {
    return this.initiatingLocationId;
  }

  /**
   * @param initiatingLocationId The initiatingLocationId to set.
   */
  public void setInitiatingLocationId(String initiatingLocationId)
  {
    this.initiatingLocationId = initiatingLocationId;
  }

  /**
   * @return Returns the serviceContentMessageStandard.
   */
  public String getServiceContentMessageStandard() 
  {
    return this.serviceContentMessageStandard;
  }
  
  /**
   * @param serviceContentMessageStandard The serviceContentMessageStandard to set.
   */
  public void setServiceContentMessageStandard(String serviceContentMessageStandard) 
  {
    this.serviceContentMessageStandard = serviceContentMessageStandard;
  }
  
  /**
   * @return Returns the serviceContentStandardVersion.
   */
  public String getServiceContentStandardVersion() 
  {
    return this.serviceContentStandardVersion;
  }
  
  /**
   * @param serviceContentStandardVersion The serviceContentStandardVersion to set.
   */
  public void setServiceContentStandardVersion(String serviceContentStandardVersion) 
  {
    this.serviceContentStandardVersion = serviceContentStandardVersion;
  }
  
  /**
   * @return Returns the proprietaryReferenceIdentifier.
   */
  public String getProprietaryReferenceIdentifier() 
  {
    return this.proprietaryReferenceIdentifier;
  }
  
  /**
   * @param proprietaryReferenceIdentifier The proprietaryReferenceIdentifier to set.
   */
  public void setProprietaryReferenceIdentifier(String proprietaryReferenceIdentifier) 
  {
    this.proprietaryReferenceIdentifier = proprietaryReferenceIdentifier;
  }
  
  /**
   * @return Returns the inReplyToTrackingId.
   */
  public String getInReplyToTrackingId() 
  {
    return this.inReplyToTrackingId;
  }
  
  /**
   * @param inReplyToTrackingId The inReplyToTrackingId to set.
   */
  public void setInReplyToTrackingId(String inReplyToTrackingId) 
  {
    this.inReplyToTrackingId = inReplyToTrackingId;
  }
  
  /**
   * Method parses the provided Metadata Document
   * 
   * @param stream
   */
  @Override
  protected void parseDocument(InputStream stream)
    throws MessageMetadataDocumentException
  {
    // re-use the methods of this parent for the steps that can exist for all
    // Metadata Docs.
    super.parseDocument(stream);
    
    // parse the RosettaNet-specific Metadata
    parseRosettaNetMetadata();
  }
  
  /**
   * Writes this RosettaNetMetadataDoc object to an OutputStream.
   * @param out outputsteam to write the RosettaNetMetadataDoc to
   * @throws MessageMetadataDocumentException in case something goes wrong during the saving phase.
   */
  @Override
  public void writeTo(OutputStream out, Message parentMessage)
    throws MessageMetadataDocumentException
  {
    // set the RosettaNet-specific Metadata items
    setFromPartyDetails();
    // Each step adds its items as it goes, and the items are added in the order of these calls. A
    // missing mandatory value throws before super.writeTo runs, so nothing reaches out. Nothing
    // here removes items already added by earlier steps.
    setToPartyDetails();
    setBusinessActivityIdentifier();
    setGlobalBusinessActionCode();
    setGlobalUsageCode();
    setPipDetails();
    setInitiatingRoutingId();
    setInitiatingLocationId();
    setGlobalDocumentFunctionCode();
    setServiceContentMessageStandard();
    setServiceContentStandardVersion();
    setProprietaryReferenceIdentifier();
    setInReplyToTrackingId();
    
    // re-use the methods of this parent for the steps that can exist for all
    // Metadata Documents.
    super.writeTo(out, parentMessage);
  }
  
  /**
   * @throws MessageMetadataDocumentException if required values are missing.
   */
  private void setFromPartyDetails()
    throws MessageMetadataDocumentException
  {
    // from routing id is optional
    if (this.fromRoutingId != null)
    {
      // Null fields are skipped. On this side only null is checked, so an empty string is still
      // written, and it also passes the mandatory checks below.
      addMetadataItem(new Metadata(FROM_ROUTING_ID, null, this.fromRoutingId)); 
    }
    
    // from location id is optional
    if (this.fromLocationId != null)
    {
      addMetadataItem(new Metadata(FROM_LOCATION_ID, null, this.fromLocationId));     
    }
    
    // from service is mandatory
    if (this.fromService == null)
      throw new MessageMetadataDocumentException("FROM Service is null");
    addMetadataItem(new Metadata(FROM_SERVICE, null, this.fromService));

    // from role is optional
    if (this.fromRole != null)
    {
      addMetadataItem(new Metadata(FROM_ROLE, null, this.fromRole)); 
    }
    
    // from classification code is required for RosettaNet 1.1
    if (getProtocolVersion().equals("1.1"))
    {
      // The classification code is written only for version 1.1. For 2.0 it is left out even when
      // the field is set.
      if (this.fromClassificationCode == null)
        throw new MessageMetadataDocumentException("FromClassificationCode must be present for RosettaNet 1.1");
      addMetadataItem(new Metadata(FROM_CLASSIFICATION_CODE, null, this.fromClassificationCode));
     }
  }
  /**
   * @throws MessageMetadataDocumentException if required values are missing.
   */
  private void setToPartyDetails()
    throws MessageMetadataDocumentException
  {
    // to routing id is optional
    if (this.toRoutingId != null)
    {
      addMetadataItem(new Metadata(TO_ROUTING_ID, null, this.toRoutingId)); 
    }
    
    // to location id is optional
    if (this.toLocationId != null)
    {
      addMetadataItem(new Metadata(TO_LOCATION_ID, null, this.toLocationId)); 
    }
    
    // to service is mandatory
    if (this.toService == null)
      throw new MessageMetadataDocumentException("TO Service is null");
    addMetadataItem(new Metadata(TO_SERVICE, null, this.toService));

    // to role is optional
    if (this.toRole != null)
    {
      addMetadataItem(new Metadata(TO_ROLE, null, this.toRole)); 
    }
    
    // to classification code is required for RosettaNet 1.1
    if (getProtocolVersion().equals("1.1"))
    {
      // As on the from side, this item is written only for 1.1 and is required there.
      if (this.toClassificationCode == null)
        throw new MessageMetadataDocumentException("ToClassificationCode must be present for RosettaNet 1.1");
      addMetadataItem(new Metadata(TO_CLASSIFICATION_CODE, null, this.toClassificationCode));
     }
  }
  /**
   * @throws MessageMetadataDocumentException if required values are missing.
   */
  private void setGlobalBusinessActionCode()
    throws MessageMetadataDocumentException
  {
    // Global Business Action is mandatory
    if (this.globalBusinessActionCode == null)
      throw new MessageMetadataDocumentException("Global Business Action Code is null");
    addMetadataItem(new Metadata(GLOBAL_BUSINESS_ACTION_CODE, null, this.globalBusinessActionCode));
  }
  /**
   * @throws MessageMetadataDocumentException if required values are missing.
   */
  private void setBusinessActivityIdentifier()
    throws MessageMetadataDocumentException
  {
    // Business Activity Identifier is mandatory
    if (this.businessActivityIdentifier == null)
      throw new MessageMetadataDocumentException("Business Activity Identifier is null");
    addMetadataItem(new Metadata(BUSINESS_ACTIVITY_IDENTIFIER, null, this.businessActivityIdentifier));
  }
  /**
   * @throws MessageMetadataDocumentException if required values are missing.
   */
  private void setGlobalUsageCode()
    throws MessageMetadataDocumentException
  {
    // Global Usage is mandatory
    if (this.globalUsageCode == null)
      throw new MessageMetadataDocumentException("Global Usage Code is null");
    addMetadataItem(new Metadata(GLOBAL_USAGE_CODE, null, this.globalUsageCode));
  }

  /**
   * @throws MessageMetadataDocumentException if required values are missing.
   */
  private void setGlobalDocumentFunctionCode()
    throws MessageMetadataDocumentException
  {
    // Global Function Code is mandatory for 1.1
    if (getProtocolVersion().equals("1.1"))
    {
      // This item is written only for 1.1. A value set under 2.0 is dropped without notice on
      // write, which matches the parse side, where it is ignored with a warning.
      if (this.globalDocumentFunctionCode == null)
        throw new MessageMetadataDocumentException("GlobalDocumentFunctionCode must be present for RosettaNet 1.1");
      addMetadataItem(new Metadata(GLOBAL_DOCUMENT_FUNCTION_CODE, null, this.globalDocumentFunctionCode));
     }
  }
  /**
   * @throws MessageMetadataDocumentException if required values are missing.
   */
  private void setPipDetails()
    throws MessageMetadataDocumentException
  {
    // pip code and pip version are mandatory
    if (this.pipCode == null)
      throw new MessageMetadataDocumentException("PIP Code is null");
    if (this.pipVersion == null)
      throw new MessageMetadataDocumentException("PIP Version is null");
    // Both mandatory values are checked before either one is added, so a missing version adds
    // neither item.
    addMetadataItem(new Metadata(PIP_CODE, null, this.pipCode));
    addMetadataItem(new Metadata(PIP_VERSION, null, this.pipVersion));
    
    // pip instance id is optional
    if (this.pipInstanceId != null)
    {
      addMetadataItem(new Metadata(PIP_INSTANCE_ID, null, this.pipInstanceId)); 
    }
    
  }
  
  /**
   * Writes the Initiating Routing Id
   */
  private void setInitiatingRoutingId() 
  {
    // Exactly one of the two item names is written, chosen by the known flag. A null id writes
    // neither item, whatever the flag says.
    if (this.initiatingRoutingId != null) 
    {
      if (this.initiatingRoutingIdKnown) 
      {
        String itemName = KNOWN_INITIATING_ROUTING_ID;
        addMetadataItem(new Metadata(itemName, null, this.initiatingRoutingId));
      } 
      else 
      {
        String itemName = UNKNOWN_INITIATING_ROUTING_ID;
        addMetadataItem(new Metadata(itemName, null, this.initiatingRoutingId));
      }
    }
  }
  
  /**
   * Writes the Initiating Location Id.
   */
  private void setInitiatingLocationId() 
  {
    if (this.initiatingLocationId != null) 
    {
      addMetadataItem(new Metadata(INITIATING_LOCATION_ID, null, this.initiatingLocationId));
    }
  }
  
  private void setServiceContentMessageStandard()
  {
    if (this.serviceContentMessageStandard != null)
    {
      addMetadataItem(new Metadata(SERVICE_CONTENT_MESSAGE_STANDARD, null, this.serviceContentMessageStandard));
    }
  }
  
  private void setServiceContentStandardVersion()
  {
    if (this.serviceContentStandardVersion != null)
    {
      addMetadataItem(new Metadata(SERVICE_CONTENT_STANDARD_VERSION, null, this.serviceContentStandardVersion));
    }
  }
  
  private void setProprietaryReferenceIdentifier()
  {
    if (this.proprietaryReferenceIdentifier != null)
    {
      addMetadataItem(new Metadata(PROPRIETARY_REFERENCE_ID, null, this.proprietaryReferenceIdentifier));
    }
  }
  
  private void setInReplyToTrackingId()
  {
    if (this.inReplyToTrackingId != null)
    {
      addMetadataItem(new Metadata(IN_REPLY_TO_TRACKING_ID, null, this.inReplyToTrackingId));
    }
  }
  
  // ---------- helper methods used by parseDocument() ----------
  /**
   * Helper method to parse the RosettaNet-specific Metadata in an
   * Interaction Metadata Document.
   * 
   * @throws MessageMetadataDocumentException if a mandatory metadata item is missing.
   */
  private void parseRosettaNetMetadata()
    throws MessageMetadataDocumentException
  {
    // This step must run first. The party and document-function-code steps branch on the protocol
    // version, and this step rejects any version other than 1.1 or 2.0 before any other item is
    // read.
    this.parseBusinessProtocolVersion();
    this.parseFromPartyDetails();
    this.parseToPartyDetails();
    this.parseBusinessActivityIdentifier();
    this.parseGlobalBusinessActionCode();
    this.parseGlobalUsageCode();
    this.parsePipDetails();
    this.parseInitiatingRoutingId();
    this.parseInitiatingLocationId();
    this.parseGlobalDocumentFunctionCode();
    this.parseServiceContentMessageStandard();
    this.parseServiceContentStandardVersion();
    this.parseProprietaryReferenceIdentifier();
    this.parseInReplyToTrackingId();
  }
  /**
   * @throws MessageMetadataDocumentException
   */
  private void parseBusinessProtocolVersion() 
    throws MessageMetadataDocumentException
  {
    // first check for a valid business protocol version
    String version = getProtocolVersion();
    // This is an exact string comparison, so values such as "2.00" or " 2.0" are rejected.
    if (!version.equals("1.1") && !version.equals("2.0"))
      throw new MessageMetadataDocumentException("Business protocol version must be 1.1 or 2.0.  Was " + version);
    setProtocolVersion(version);
  }
  /**
   * @throws MessageMetadataDocumentException
   */
  private void parseFromPartyDetails()
    throws MessageMetadataDocumentException
  {
    Metadata item = getMetadataItem(FROM_ROUTING_ID);
    // An optional item with an empty or blank value is treated as absent. The field stays null,
    // and writeTo will not emit the item.
    if (item != null && !StringUtil.isNullEmptyOrBlank(item.getValue()))
    {
      this.fromRoutingId = item.getValue();
    }

    item = getMetadataItem(FROM_LOCATION_ID);
    if (item != null && !StringUtil.isNullEmptyOrBlank(item.getValue()))
    {
      this.fromLocationId = item.getValue();
    }
    
    item = getMetadataItem(FROM_ROLE);
    if (item != null && !StringUtil.isNullEmptyOrBlank(item.getValue()))
    {
      this.fromRole = item.getValue();
    }
    
    item = getMetadataItem(FROM_SERVICE);
    if (item == null || StringUtil.isNullEmptyOrBlank(item.getValue()))
      missingMetadataItem(FROM_SERVICE);
    // This line is reached only with a non-null item holding a non-blank value, because
    // missingMetadataItem throws otherwise.
    this.fromService = item.getValue();

    item = getMetadataItem(FROM_CLASSIFICATION_CODE);
    if (getProtocolVersion().equals("1.1"))
    {
      // Classification Code is required for 1.1
      if (item == null ) 
        missingMetadataItem(FROM_CLASSIFICATION_CODE);
      // In 1.1 only a missing item fails. An item that is present with an empty or blank value is
      // accepted and stored as is, unlike the service item and the document function code.
      this.fromClassificationCode = item.getValue();
    }
    else 
    {
      // warn about this, but don't fail
      if (item != null) 
      {
        // For 2.0 the value is neither stored nor rejected; only a warning is logged.
        logger.warn("Ignoring " + FROM_CLASSIFICATION_CODE + " for protocol version " + getProtocolVersion());
      }
    }
  }  
  /**
   * @throws MessageMetadataDocumentException
   */
  private void parseToPartyDetails()
    throws MessageMetadataDocumentException
  {
    Metadata item = getMetadataItem(TO_ROUTING_ID);
    if (item != null && !StringUtil.isNullEmptyOrBlank(item.getValue()))
    {
      this.toRoutingId = item.getValue();
    }

    item = getMetadataItem(TO_LOCATION_ID);
    if (item != null && !StringUtil.isNullEmptyOrBlank(item.getValue()))
    {
      this.toLocationId = item.getValue();
    }
    
    item = getMetadataItem(TO_ROLE);
    if (item != null && !StringUtil.isNullEmptyOrBlank(item.getValue()))
    {
      this.toRole = item.getValue();
    }

    item = getMetadataItem(TO_SERVICE);
    if (item == null || StringUtil.isNullEmptyOrBlank(item.getValue())) 
      missingMetadataItem(TO_SERVICE);
    this.toService = item.getValue();
    
    item = getMetadataItem(TO_CLASSIFICATION_CODE);
    if (getProtocolVersion().equals("1.1"))
    {
      // classification code is required for 1.1
      if (item == null ) 
        missingMetadataItem(TO_CLASSIFICATION_CODE);
      // The same rule applies as on the from side: for 1.1 a missing item fails, but a blank value
      // is stored.
      this.toClassificationCode = item.getValue();
    }
    else 
    {
      // warn about this, but don't fail.
      if (item != null) 
      {
        logger.warn("Ignoring " + TO_CLASSIFICATION_CODE + " for protocol version " + getProtocolVersion());
      }
    }
  }
  /**
   * @throws MessageMetadataDocumentException
   */
  private void parseBusinessActivityIdentifier()
    throws MessageMetadataDocumentException
  {
    Metadata item = getMetadataItem(BUSINESS_ACTIVITY_IDENTIFIER);
    if (item == null || StringUtil.isNullEmptyOrBlank(item.getValue()))
      missingMetadataItem(BUSINESS_ACTIVITY_IDENTIFIER);
    this.businessActivityIdentifier = item.getValue();
  }  
  /**
   * @throws MessageMetadataDocumentException
   */
  private void parseGlobalBusinessActionCode()
    throws MessageMetadataDocumentException
  {
    Metadata item = getMetadataItem(GLOBAL_BUSINESS_ACTION_CODE);
    if (item == null || StringUtil.isNullEmptyOrBlank(item.getValue()))
      missingMetadataItem(GLOBAL_BUSINESS_ACTION_CODE);
    this.globalBusinessActionCode = item.getValue();
  }
  /**
   * @throws MessageMetadataDocumentException
   */
  private void parseGlobalUsageCode()
    throws MessageMetadataDocumentException
  {
    Metadata item = getMetadataItem(GLOBAL_USAGE_CODE);
    if (item == null || StringUtil.isNullEmptyOrBlank(item.getValue()))
      missingMetadataItem(GLOBAL_USAGE_CODE);
    this.globalUsageCode = item.getValue();
  }
  /**
   * @throws MessageMetadataDocumentException
   */
  private void parsePipDetails()
    throws MessageMetadataDocumentException
  {
    // PipCode and PipVersion are both mandatory. PipInstanceId is optional, but generateUniqueId
    // uses it, so without it the id contains "null".
    Metadata item = getMetadataItem(PIP_CODE);
    if (item == null || StringUtil.isNullEmptyOrBlank(item.getValue()))
      missingMetadataItem(PIP_CODE);
    this.pipCode = item.getValue();

    item = getMetadataItem(PIP_VERSION);
    if (item == null || StringUtil.isNullEmptyOrBlank(item.getValue()))
      missingMetadataItem(PIP_VERSION);
    this.pipVersion = item.getValue();

    item = getMetadataItem(PIP_INSTANCE_ID);
    if (item != null && !StringUtil.isNullEmptyOrBlank(item.getValue()))
    {
      this.pipInstanceId = item.getValue();
    }
    
  }

  private void parseInitiatingRoutingId() 
  {
    Metadata m;
    // If both items are present, the known one wins. The value is not checked for blank, so an
    // empty value is taken as is. With neither item present, the id and the flag keep their
    // current values.
    m = getMetadataItem(KNOWN_INITIATING_ROUTING_ID);
    if (m != null) 
    {
      this.initiatingRoutingId = m.getValue();
      this.initiatingRoutingIdKnown = true;
    } 
    else 
    {
      m = getMetadataItem(UNKNOWN_INITIATING_ROUTING_ID);
      if (m != null) 
      {
        this.initiatingRoutingId = m.getValue();
        this.initiatingRoutingIdKnown = false;
      }
    }
  }
  
  private void parseInitiatingLocationId() 
  {
    Metadata m;
    // Unlike the other optional items, an empty or blank value is stored here rather than treated
    // as absent.
    m = getMetadataItem(INITIATING_LOCATION_ID);
    if (m != null) 
    {
      this.initiatingLocationId = m.getValue();
    } 
  }

  /**
   * @throws MessageMetadataDocumentException
   */
  private void parseGlobalDocumentFunctionCode()
    throws MessageMetadataDocumentException
  {
    Metadata item = getMetadataItem(GLOBAL_DOCUMENT_FUNCTION_CODE);
    // Version 1.1 requires this item with a non-blank value. For 2.0 a present item only causes a
    // warning, and the field is not set.
    if (getProtocolVersion().equals("1.1"))
    {
      // Global document function code is required for 1.1
      if (item == null || StringUtil.isNullEmptyOrBlank(item.getValue()))
        missingMetadataItem(GLOBAL_DOCUMENT_FUNCTION_CODE);
      this.globalDocumentFunctionCode = item.getValue();
    }
    else 
    {
      // warn about this, but don't fail
      if (item != null) 
      {
        logger.warn("Ignoring " + GLOBAL_DOCUMENT_FUNCTION_CODE + " for protocol version " + getProtocolVersion());
      }
    }
  }

  private void parseServiceContentMessageStandard()
  {
    Metadata item = getMetadataItem(SERVICE_CONTENT_MESSAGE_STANDARD);
    if (item != null && !StringUtil.isNullEmptyOrBlank(item.getValue())) {
      this.serviceContentMessageStandard = item.getValue();
    }
  }
  
  private void parseServiceContentStandardVersion()
  {
    Metadata item = getMetadataItem(SERVICE_CONTENT_STANDARD_VERSION);
    if (item != null && !StringUtil.isNullEmptyOrBlank(item.getValue())) {
      this.serviceContentStandardVersion = item.getValue();
    }
  }
  
  private void parseProprietaryReferenceIdentifier()
  {
    Metadata item = getMetadataItem(PROPRIETARY_REFERENCE_ID);
    if (item != null && !StringUtil.isNullEmptyOrBlank(item.getValue())) {
      this.proprietaryReferenceIdentifier = item.getValue();
    }
  }
  
  private void parseInReplyToTrackingId()
  {
    Metadata item = getMetadataItem(IN_REPLY_TO_TRACKING_ID);
    if (item != null && !StringUtil.isNullEmptyOrBlank(item.getValue())) {
      this.inReplyToTrackingId = item.getValue();
    }
  }
  
  /**
   * This method always throws and never returns normally. The parse methods rely on this, because
   * they call item.getValue() right after the check.
   */
  private void missingMetadataItem(String metadataItem) 
    throws MessageMetadataDocumentException
  {
    // For example, for PipCode the message reads "PipCode metadata item is missing."
    StringBuffer errMsg = new StringBuffer(metadataItem).append(" metadata item is missing.");
    throw new MessageMetadataDocumentException(errMsg.toString());
  }
  
}
