package com.elronor.rosettanet.standards.v2_0_1;

import com.elronor.collaboration.Message;
import com.elronor.rosettanet.standards.RnifDocument;
import com.elronor.rosettanet.validation.GuidelineValidationException;
import com.elronor.rosettanet.xml.SimpleXPath;
import com.elronor.util.VirtualData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentType;
import org.dom4j.Element;

/**
 * Represents a RosettaNet ServiceHeader.
 */
public class ServiceHeader
  extends RnifDocument
{
  /**
   * Business activity identifier.
   */
  private String businessActivityIdentifier;

  /**
   * Role of the sender.
   */
  private String fromRole;

  /**
   * Service provided by the sender.
   */
  private String fromService;

  /**
   * InReplyTo element, if present.
   */
  private InReplyTo inReplyTo;

  /**
   * Attachment list.
   */
  private List attachments;

  /**
   * Identity, either action or signal.
   */
  private Identity serviceContentControl;

  /**
   * Role of the receiver.
   */
  private String toRole;

  /**
   * Service provided by the receiver.
   */
  private String toService;

  /**
   * Global usage code.
   */
  private String globalUsageCode;

  /**
   * Partner-defined PIP payload binding ID.
   */
  private String partnerDefinedPIPPayloadBindingId;

  /**
   * PIP code.
   */
  private String pipCode;

  /**
   * PIP instance ID.
   */
  private String pipInstanceId;

  /**
   * PIP version.
   */
  private String pipVersion;

  /**
   * Logical partner corresponding to this DUNS.
   */
  private PartnerIdentification initiatingPartner;

  /**
   * Determines whether the partner was known ahead of time or not.
   */
  private boolean initiatingPartnerKnown;

  /**
   * URI used for replies if the partner is not known ahead of time.
   */
  private String repliesUri;

  /**
   * Constructor for ServiceHeader.
   */
  public ServiceHeader()
  {
    super();

    // Only this constructor creates the list here. On the XML path the list is set only when
    // parseManifest runs.
    attachments = new LinkedList();
  }

  /**
   * Constructor for ServiceHeader.
   * @param xml Document to initialize from.
   * @exception DocumentException If the document is not well-formed.
   * @exception GuidelineValidationException If the document does
   * not match the guideline.
   */
  public ServiceHeader(final VirtualData xml)
    throws DocumentException, GuidelineValidationException
  {
    super(xml);
  }

  /**
   * Get the business activity identifier.
   * @return Business activity identifier.
   */
  public String getBusinessActivityIdentifier()
  {
    return this.businessActivityIdentifier;
  }

  /**
   * Set the business activity identifier.
   * @param businessActivityIdentifier Business activity identifier.
   */
  public void setBusinessActivityIdentifier(
    final String businessActivityIdentifier)
  {
    this.businessActivityIdentifier = businessActivityIdentifier;
  }

  /**
   * Get the from role.
   * @return From role.
   */
  public String getFromRole()
  {
    return this.fromRole;
  }

  /**
   * Set the from role.
   * @param fromRole From role.
   */
  public void setFromRole(final String fromRole)
  {
    this.fromRole = fromRole;
  }

  /**
   * Get the from service.
   * @return From service.
   */
  public String getFromService()
  {
    return this.fromService;
  }

  /**
   * Set the from service.
   * @param fromService From service.
   */
  public void setFromService(final String fromService)
  {
    this.fromService = fromService;
  }

  /**
   * Get the InReplyTo element.
   * @return InReplyTo element.
   */
  public InReplyTo getInReplyTo()
  {
    return this.inReplyTo;
  }

  /**
   * Set the InReplyTo element.
   * @param inReplyTo InReplyTo element.
   */
  public void setInReplyTo(final InReplyTo inReplyTo)
  {
    this.inReplyTo = inReplyTo;
  }

  /**
   * Add an attachment.
   * @param attachment Attachment.
   */
  public void addAttachment(final Attachment attachment)
  {
    // Attachments are written by buildManifest in insertion order, and they are counted in
    // numberOfAttachments.
    this.attachments.add(attachment);
  }

  /**
   * Get the list of attachments.
   * @return Attachment list.
   */
  public List getAttachments()
  {
    // Returns the field itself, not a copy, so changes made through it appear in the next build.
    return this.attachments;
  }

  /**
   * Get the action or signal identity.
   * @return Action or signal identity.
   */
  public Identity getServiceContentControl()
  {
    return this.serviceContentControl;
  }

  /**
   * Set the action or signal identity.
   * @param serviceContentControl Action or signal identity.
   */
  public void setServiceContentControl(final Identity serviceContentControl)
  {
    this.serviceContentControl = serviceContentControl;
  }

  /**
   * Get the to role.
   * @return To role.
   */
  public String getToRole()
  {
    return this.toRole;
  }

  /**
   * Set the to role.
   * @param toRole To role.
   */
  public void setToRole(final String toRole)
  {
    this.toRole = toRole;
  }

  /**
   * Get the to service.
   * @return To service.
   */
  public String getToService()
  {
    return this.toService;
  }

  /**
   * Set the to service.
   * @param toService To service.
   */
  public void setToService(final String toService)
  {
    this.toService = toService;
  }

  /**
   * Get the global usage code.
   * @return Global usage code.
   */
  public String getGlobalUsageCode()
  {
    return this.globalUsageCode;
  }

  /**
   * Set the global usage code.
   * @param globalUsageCode Global usage code.
   */
  public void setGlobalUsageCode(final String globalUsageCode)
  {
    this.globalUsageCode = globalUsageCode;
  }

  /**
   * Get the partner-defined PIP payload binding ID.
   * @return Partner-defined PIP payload binding ID.
   */
  public String getPartnerDefinedPIPPayloadBindingId()
  {
    return this.partnerDefinedPIPPayloadBindingId;
  }

  /**
   * Set the partner-defined PIP payload binding ID.
   * @param partnerDefinedPIPPayloadBindingId Partner-defined PIP
   * payload binding ID.
   */
  public void setPartnerDefinedPIPPayloadBindingId(
    final String partnerDefinedPIPPayloadBindingId)
  {
    this.partnerDefinedPIPPayloadBindingId = partnerDefinedPIPPayloadBindingId;
  }

  /**
   * Get the PIP code.
   * @return PIP code.
   */
  public String getPipCode()
  {
    return this.pipCode;
  }

  /**
   * Set the PIP code.
   * @param pipCode PIP code.
   */
  public void setPipCode(final String pipCode)
  {
    this.pipCode = pipCode;
  }

  /**
   * Get the PIP instance ID.
   * @return PIP instance ID.
   */
  public String getPipInstanceId()
  {
    return this.pipInstanceId;
  }

  /**
   * Set the PIP instance ID.
   * @param pipInstanceId PIP instance ID.
   */
  public void setPipInstanceId(final String pipInstanceId)
  {
    this.pipInstanceId = pipInstanceId;
  }

  /**
   * Get the PIP version.
   * @return PIP version.
   */
  public String getPipVersion()
  {
    return this.pipVersion;
  }

  /**
   * Set the PIP version.
   * @param pipVersion PIP version.
   */
  public void setPipVersion(final String pipVersion)
  {
    this.pipVersion = pipVersion;
  }

  /**
   * Set logical partner corresponding to this DUNS and mark partner
   * as known.
   * @param initiatingPartner The initiating partner.
   */
  public void setInitiatingPartner(final PartnerIdentification initiatingPartner)
  {
    // This form marks the partner as known and clears any reply URI.
    setInitiatingPartner(initiatingPartner, true, null);
  }

  /**
   * Set logical partner corresponding to this DUNS and whether the
   * partner is known.
   * @param initiatingPartner DUNS-like identifier for this partner.
   * @param known Is the partner known?
   * @param repliesUri URI used for replies if the partner is not known
   * ahead of time.
   */
  public void setInitiatingPartner(final PartnerIdentification initiatingPartner,
                                   final boolean known,
                                   final String repliesUri)
  {
    // All three values are replaced together, so a call with a null URI clears an earlier one.
    this.initiatingPartner = initiatingPartner;
    initiatingPartnerKnown = known;
    this.repliesUri = repliesUri;
  }

  /**
   * Get logical partner corresponding to this DUNS.
   * @return PartnerIdentification.
   */
  public PartnerIdentification getInitiatingPartner()
  {
    return initiatingPartner;
  }

  /**
   * Determines whether the partner was known ahead of time.
   * @return true indicates the partner is known.
   */
  public boolean isInitiatingPartnerKnown()
  {
    return(initiatingPartnerKnown);
  }

  /**
   * Get the URI used for replies if the partner is not known
   * ahead of time.
   * @return Reply URI if the partner is not known ahead of time.
   */
  public String getRepliesUri()
  {
    return(repliesUri);
  }

  /**
   * initiatingPartner and serviceContentControl must both be set. If either is null, a
   * NullPointerException is thrown here.
   */
  @Override
  public void populateMessage(final Message message)
  {
    message.setMetadata("FromRole",                   getFromRole());
    message.setMetadata("FromService",                getFromService());

    message.setMetadata("ToRole",                     getToRole());
    message.setMetadata("ToService",                  getToService());

    message.setMetadata("BusinessActivityIdentifier", getBusinessActivityIdentifier());

    message.setMetadata("GlobalUsageCode",            getGlobalUsageCode());

    message.setMetadata("PipCode",                    getPipCode());
    message.setMetadata("PipVersion",                 getPipVersion());
    message.setMetadata("PipInstanceId",              getPipInstanceId());

    message.setMetadata("InitiatingRoutingId",
      getInitiatingPartner().getGlobalBusinessIdentifier());
    // The known flag is stored as the string "true" or "false".
    message.setMetadata("InitiatingRoutingIdKnown",
      Boolean.valueOf(isInitiatingPartnerKnown()).toString());
    // This may be null when the partner had no locationID.
    message.setMetadata("InitiatingLocationId",
      getInitiatingPartner().getLocationId());

    message.setMetadata("ProprietaryReferenceIdentifier",
      getPartnerDefinedPIPPayloadBindingId());

    // The identity adds its own type and metadata. For signals this sets the message type and the
    // DocumentType "Signal".
    getServiceContentControl().processMessage(message);

    final InReplyTo inReplyTo = getInReplyTo();
    // InReplyTo is optional, so only headers that carry it add its metadata.
    if(inReplyTo != null)
    {
      inReplyTo.populateMessage(message);
    }
  }

  @Override
  protected Document buildDocument()
  {
    // Create XML document
    final org.dom4j.Document doc = DocumentFactory.getInstance().createDocument();
    // Only the system ID is set on the doctype; the public ID is passed as an empty string.
    DocumentType docType = DocumentFactory.getInstance().createDocType("ServiceHeader", "", "ServiceHeader_MS_V02_00.dtd");
    doc.setDocType(docType);

    // Add ServiceHeader element
    final Element serviceHeader = doc.addElement("ServiceHeader");

    // ProcessControl
    final Element processControl = serviceHeader.addElement("ProcessControl");

    // ActivityControl
    final Element activityControl = processControl.addElement("ActivityControl");

    // BusinessActivityIdentifier
    activityControl.addElement("BusinessActivityIdentifier").setText(
      businessActivityIdentifier);

    // MessageControl
    buildMessageControl(activityControl);

    // GlobalUsageCode
    processControl.addElement("GlobalUsageCode").setText(
      this.globalUsageCode);

    // partnerDefinedPIPPayloadBindingId
    if(partnerDefinedPIPPayloadBindingId != null)
    {
      // The binding ID is optional and is written only when it is non-null. An empty string still
      // produces the element.
      processControl
        .addElement("partnerDefinedPIPPayloadBindingId")
        .addElement("ProprietaryReferenceIdentifier")
        .setText(partnerDefinedPIPPayloadBindingId);
    }

    // Elements are appended in call order, so these calls fix their order in the output.
    // initialize finds them by name and does not depend on that order.
    processControl
      .addElement("pipCode")
      .addElement("GlobalProcessIndicatorCode").setText(pipCode);

    processControl
      .addElement("pipInstanceId")
      .addElement("InstanceIdentifier").setText(pipInstanceId);

    processControl
      .addElement("pipVersion")
      .addElement("VersionIdentifier").setText(pipVersion);

    // Partner
    if(initiatingPartnerKnown)
    {
      // Known initiator
      processControl.addElement("KnownInitiatingPartner").add(
        initiatingPartner.buildElement());
    }
    else
    {
      // Unknown initiator
      final Element unknownPartner =
        processControl.addElement("UnknownInitiatingPartner");
      // An unknown partner gets its identification followed by a UniformResourceLocator with the
      // reply URI, or "Unknown" when none is set. In both branches initiatingPartner must be non-null.
      unknownPartner.add(initiatingPartner.buildElement());
      unknownPartner.addElement("UniformResourceLocator").setText(
        repliesUri != null ? repliesUri : "Unknown");
    }

    return doc;
  }

  /**
   * Build the MessageControl element.
   * @param activityControl Parent element (ActivityControl).
   */
  private void buildMessageControl(final Element activityControl)
  {
    final Element messageControl =
      activityControl.addElement("MessageControl");

    // From
    buildFrom(messageControl);

    // InReplyTo
    if (inReplyTo != null)
    {
      // InReplyTo sits between the from and Manifest elements, and it is left out when null.
      messageControl.add(inReplyTo.buildElement());
    }

    // Manifest
    buildManifest(messageControl);

    // To
    buildTo(messageControl);
  }

  /**
   * Build the fromRole and fromService elements.
   * @param messageControl Parent element (MessageControl).
   */
  private void buildFrom(final Element messageControl)
  {
    // fromRole
    messageControl.addElement("fromRole")
      .addElement("GlobalPartnerRoleClassificationCode").setText(
      this.fromRole);

    // fromService
    messageControl.addElement("fromService")
      .addElement("GlobalBusinessServiceCode").setText(
      this.fromService);
  }

  /**
   * Build the Manifest element.
   * @param messageControl Parent element (MessageControl).
   */
  private void buildManifest(final Element messageControl)
  {
    // Attachments come first, then the count, then ServiceContentControl. The count is taken from
    // the list, so it always matches the Attachment elements written; an empty list gives 0.
    final Element manifest = messageControl.addElement("Manifest");

    // Attachment
    final Iterator it = attachments.iterator();
    while (it.hasNext())
    {
      final Attachment attachment = (Attachment)it.next();
      manifest.add(attachment.buildElement());
    }

    // numberOfAttachments
    manifest.addElement("numberOfAttachments")
      .addElement("CountableAmount").setText(Integer.toString(attachments.size()));

    // ServiceContentControl
    manifest
      .addElement("ServiceContentControl")
      .add(this.serviceContentControl.buildElement());
  }

  /**
   * Build the toRole and toService elements.
   * @param messageControl Parent element (MessageControl).
   */
  private void buildTo(final Element messageControl)
  {
    // toRole
    messageControl
      .addElement("toRole")
      .addElement("GlobalPartnerRoleClassificationCode")
      .setText(this.toRole);

    // toService
    messageControl
      .addElement("toService")
      .addElement("GlobalBusinessServiceCode")
      .setText(this.toService);
  }

  /**
   * Every required element that is missing raises IllegalArgumentException. Fields are assigned as
   * parsing goes on, so a failure partway through leaves the earlier fields set.
   */
  @Override
  protected void initialize(final Document xmlDoc)
  {
    // Process control
    final Element processControl =
      xmlDoc.getRootElement().element("ProcessControl");
    if(processControl == null)
    {
      throw new IllegalArgumentException("ProcessControl must be present");
    }

    // Activity control
    final Element activityControl = processControl.element("ActivityControl");
    if(activityControl == null)
    {
      throw new IllegalArgumentException("ActivityControl must be present");
    }

    // Business activity identifier
    final Element businessActivityIdElem =
      activityControl.element("BusinessActivityIdentifier");
    if(businessActivityIdElem == null)
    {
      throw new IllegalArgumentException(
        "BusinessActivityIdentifier must be present");
    }
    businessActivityIdentifier = businessActivityIdElem.getStringValue();

    parseMessageControl(activityControl);

    // Global usage code
    final Element globalUsageCodeElem =
      processControl.element("GlobalUsageCode");
    if(globalUsageCodeElem == null)
    {
      throw new IllegalArgumentException("GlobalUsageCode must be present");
    }
    globalUsageCode = globalUsageCodeElem.getStringValue();

    // Optional partner-defined PIP payload binding ID
    final Element proprietaryPIPPayloadBindingIdElem =
      new SimpleXPath(
        "partnerDefinedPIPPayloadBindingId/ProprietaryReferenceIdentifier")
      .selectNode(processControl);
    if(proprietaryPIPPayloadBindingIdElem != null)
    {
      partnerDefinedPIPPayloadBindingId =
        proprietaryPIPPayloadBindingIdElem.getStringValue();
    }

    // PIP code
    final Element pipCodeElem =
      new SimpleXPath("pipCode/GlobalProcessIndicatorCode")
      .selectNode(processControl);
    if(pipCodeElem == null)
    {
      throw new IllegalArgumentException(
        "pipCode/GlobalProcessIndicatorCode must be present");
    }
    pipCode = pipCodeElem.getStringValue();

    // PIP instance ID
    final Element pipInstanceIdElem =
      new SimpleXPath("pipInstanceId/InstanceIdentifier")
      .selectNode(processControl);
    if(pipInstanceIdElem == null)
    {
      throw new IllegalArgumentException(
        "pipInstanceId/InstanceIdentifier must be present");
    }
    pipInstanceId = pipInstanceIdElem.getStringValue();

    // PIP version
    final Element pipVersionElem =
      new SimpleXPath("pipVersion/VersionIdentifier")
      .selectNode(processControl);
    if(pipVersionElem == null)
    {
      throw new IllegalArgumentException(
        "pipVersion/VersionIdentifier must be present");
    }
    pipVersion = pipVersionElem.getStringValue();

    // Initiating partner
    if(processControl.element("KnownInitiatingPartner") != null)
    {
      // Known partner
      initiatingPartnerKnown = true;
      // When both elements are present, KnownInitiatingPartner wins and UnknownInitiatingPartner
      // is ignored.
      parseInitiatingPartner(processControl.element("KnownInitiatingPartner"));
    }
    else if(processControl.element("UnknownInitiatingPartner") != null)
    {
      // Unknown partner
      initiatingPartnerKnown = false;
      parseInitiatingPartner(processControl.element("UnknownInitiatingPartner"));
    }
    else
    {
      throw new IllegalArgumentException(
        "KnownInitiatingPartner or UnknownInitiatingPartner must be present");
    }
  }

  /**
   * Convert the initiating partner element into
   * DUNS/location ID pair.
   * @param initiatingPartnerElem Initiating partner element.
   */
  private void parseInitiatingPartner(final Element initiatingPartnerElem)
  {
    // Partner ID
    final Element partnerIdElem =
      initiatingPartnerElem.element("PartnerIdentification");
    if(partnerIdElem == null)
    {
      throw new IllegalArgumentException(
        "PartnerIdentification must be present");
    }
    // The PartnerIdentification constructor checks the element name and requires
    // GlobalBusinessIdentifier.
    initiatingPartner = new PartnerIdentification(partnerIdElem);
  }

  /**
   * Populate meta-data from the MessageControl block.
   * @param activityControl ActivityControl element.
   */
  private void parseMessageControl(final Element activityControl)
  {
    // Message control
    final Element messageControlElem =
      activityControl.element("MessageControl");
    if(messageControlElem == null)
    {
      throw new IllegalArgumentException("MessageControl must be present");
    }

    parseFrom(messageControlElem);

    // The element is looked up as lowercase "inReplyTo". When it is absent, inReplyTo keeps its
    // previous value.
    parseReplyTo(messageControlElem);

    parseManifest(messageControlElem);

    parseTo(messageControlElem);
  }

  /**
   * Populate the fromRole and fromService elements.
   * @param messageControlElem MessageControl element.
   */
  private void parseFrom(final Element messageControlElem)
  {
    // From role
    final Element fromRoleElem =
      new SimpleXPath("fromRole/GlobalPartnerRoleClassificationCode")
      .selectNode(messageControlElem);
    if(fromRoleElem == null)
    {
      throw new IllegalArgumentException(
        "fromRole/GlobalPartnerRoleClassificationCode must be present");
    }
    fromRole = fromRoleElem.getStringValue();

    // From service
    final Element fromServiceElem =
      new SimpleXPath("fromService/GlobalBusinessServiceCode")
      .selectNode(messageControlElem);
    if(fromServiceElem == null)
    {
      throw new IllegalArgumentException(
        "fromService/GlobalBusinessServiceCode must be present");
    }
    fromService = fromServiceElem.getStringValue();
  }

  /**
   * Populate InReplyTo element.
   * @param messageControlElem MessageControl element.
   */
  private void parseReplyTo(final Element messageControlElem)
  {
    // InReplyTo (optional)
    final Element inReplyToElem = messageControlElem.element("inReplyTo");
    if(inReplyToElem != null)
    {
      inReplyTo = new InReplyTo(inReplyToElem);
    }
  }

  /**
   * Parse the manifest block.
   * @param messageControlElem MessageControl element.
   */
  private void parseManifest(final Element messageControlElem)
  {
    // Manifest
    final Element manifestElem = messageControlElem.element("Manifest");
    if(manifestElem == null)
    {
      throw new IllegalArgumentException("Manifest must be present");
    }

    // Attachments
    attachments = new LinkedList();
    // The list is replaced here, which discards any attachments added earlier. Only direct
    // children named Attachment are counted.
    final Iterator it = manifestElem.elementIterator("Attachment");
    while(it.hasNext())
    {
      attachments.add(new Attachment((Element)it.next()));
    }

    // Attachment count
    final Element attachmentCountElem =
      new SimpleXPath("numberOfAttachments/CountableAmount")
      .selectNode(manifestElem);
    if(attachmentCountElem == null)
    {
      throw new IllegalArgumentException(
        "numberOfAttachments/CountableAmount must be present");
    }
    try
    {
      final int numAttachments =
        Integer.parseInt(attachmentCountElem.getStringValue());
      // The declared count must equal the number of Attachment elements. For example, two
      // Attachment elements with CountableAmount 3 are rejected.
      if(attachments.size() != numAttachments)
      {
        throw new IllegalArgumentException(
          "numberOfAttachments/CountableAmount shows " + numAttachments +
          " but there were " + attachments.size());
      }
    }
    catch(final NumberFormatException e)
    {
      // A value that is not numeric, such as "two" or " 2 " with spaces, is reported as
      // IllegalArgumentException. The mismatch exception above passes through this catch, because
      // it handles only the NumberFormatException subclass.
      throw new IllegalArgumentException(
        "Could not parse numberOfAttachments/CountableAmount (" +
        attachmentCountElem.getStringValue() + ")");
    }

    // Service content control
    final Element serviceContentControlElem =
      manifestElem.element("ServiceContentControl");
    if(serviceContentControlElem == null)
    {
      throw new IllegalArgumentException(
        "ServiceContentControl must be present");
    }

    parseServiceContentControl(serviceContentControlElem);
  }

  /**
   * Determine the identity type and populate the appropriate
   * meta-data.
   * @param serviceContentControlElem ServiceContentControl element.
   */
  private void parseServiceContentControl(
      final Element serviceContentControlElem)
  {
    // Only the first child element is passed to the factory. Any further children are ignored.
    final List elements = serviceContentControlElem.elements();
    if(elements.isEmpty())
    {
      throw new IllegalArgumentException(
        "ServiceContentControl must define action or signal identity");
    }

    // Call the identity factory
    serviceContentControl = IdentityFactory.buildIdentity(
      (Element)elements.get(0));
  }

  /**
   * Populate toRole and toService fields.
   * @param messageControlElem MessageControl element.
   */
  private void parseTo(final Element messageControlElem)
  {
    // To role
    final Element toRoleElem =
      new SimpleXPath("toRole/GlobalPartnerRoleClassificationCode")
      .selectNode(messageControlElem);
    if(toRoleElem == null)
    {
      throw new IllegalArgumentException(
        "toRole/GlobalPartnerRoleClassificationCode must be present");
    }
    toRole = toRoleElem.getStringValue();

    // To service
    final Element toServiceElem =
      new SimpleXPath("toService/GlobalBusinessServiceCode")
      .selectNode(messageControlElem);
    if(toServiceElem == null)
    {
      throw new IllegalArgumentException(
        "toService/GlobalBusinessServiceCode must be present");
    }
    toService = toServiceElem.getStringValue();
  }

}
