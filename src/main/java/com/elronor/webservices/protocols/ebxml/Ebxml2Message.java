package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.packager.mime.content.TextXmlContent;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeEnvelopedData;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStreamFreeing;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlMessageBuilder;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlUtil;
import com.elronor.webservices.protocols.ws.security.WSSName;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSKeyInfoResolver;
import com.elronor.webservices.soap.AttachmentPartImpl;
import com.elronor.webservices.soap.SOAPConstants;
import com.elronor.webservices.soap.SOAPElementImpl;
import com.elronor.webservices.soap.SOAPPartImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.security.EncryptionType;
import com.elronor.webservices.soap.security.SOAPMessageDecompressionException;
import com.elronor.webservices.soap.security.SOAPMessageDecryptionException;
import com.elronor.webservices.soap.security.SOAPMessageGeneralException;
import com.elronor.webservices.soap.security.SOAPMessageNotSignedException;
import com.elronor.webservices.soap.security.SOAPMessageSecurityException;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.webservices.soap.security.VerifiedSignatureResults;
import com.elronor.webservices.soap.security.XmlencEncryptionAlgorithms;
import com.elronor.webservices.soap.util.AttachmentDataHandler;
import com.elronor.webservices.soap.util.AttachmentDataSource;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.webservices.soap.versions.ver1_1.SOAPMessage1_1Impl;
import com.elronor.webservices.soap.versions.ver1_1.SOAPPart1_1Impl;
import com.elronor.xml.util.XMLUtil;
import com.ibm.xml.dsig.IDResolver;
import com.ibm.xml.enc.AlgorithmFactoryExtn;
import com.ibm.xml.enc.DecryptionContext;
import com.ibm.xml.enc.EncryptedKeyRetriever;
import com.ibm.xml.enc.EncryptionContext;
import com.ibm.xml.enc.StructureException;
import com.ibm.xml.enc.type.EncryptedData;
import com.ibm.xml.enc.util.AdHocIdResolver;
import com.ibm.xml.enc.util.SameDocumentEncryptedKeyRetriever;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.mail.internet.MimeMessage;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPPart;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An ebXML 2.0 message on top of SOAP 1.1 with attachments. Header and body values live in fields,
 * are parsed from inbound messages and are written back into the envelope by saveChanges when the
 * message is dirty.
 */
public class Ebxml2Message extends SOAPMessage1_1Impl
{

  static final Logger logger = Logger.getLogger(Ebxml2Message.class.getName());
  private String version;
  private Party toParty;
  private Party fromParty;
  private Service service;
  private Manifest manifest;
  private String action;
  private String cpaId;
  private String conversationId;
  private long timeStamp;
  private Date timeToLive;
  private String messageId;
  private String refToMessageId;
  private boolean syncReply;
  private boolean duplicateElimination;
  private AckRequested ackRequested;
  private Acknowledgment acknowledgment;
  private StatusRequest statusRequest;
  private StatusResponse statusResponse;
  private MessageOrder messageOrder;
  private ErrorList errorList;
  private SOAPFault fault;
  private VerifiedSignatureResults verificationResults;
  private Cpa collaborationAgreement;
  private boolean isHl7Message = false;
  private String hl7Version;

  /**
   * Default no-arg constructor
   */
  public Ebxml2Message() throws SOAPException
  {
    super();
    createDefaultMessage();
  }

  /**
   * Constructor for unencrypted stream
   */
  public Ebxml2Message( InputStream in ) throws SOAPException
  {
    // A message carrying a SOAP Fault skips header parsing. All ebXML fields then stay at their
    // defaults, null or false or 0, so callers should test isFault first.
    super(in);
    fault = checkForFault();
    if (fault == null)
    {
      parseHeaders();
    }
  }

  /**
   * Constructor for encrypted stream
   */
  public Ebxml2Message( InputStream in, PSE decryptionPSE ) throws SOAPMessageDecompressionException, SOAPMessageDecryptionException, SOAPMessageGeneralException, SOAPMessageSecurityException, SOAPException
  {
    // Decryption must come before parseHeaders because the ebXML header may itself sit inside the
    // encrypted content. A message carrying a SOAP Fault is neither decrypted nor parsed.
    super(in, decryptionPSE);
    fault = checkForFault();
    if (fault == null)
    {
      handleEncryptedMessage();
      parseHeaders();
    }
  }

  public boolean isFault()
  {
    return fault != null;
  }

  /**
   * The result is kept so that getSignatureVerificationResults can return it later.
   */
  public VerifiedSignatureResults verifySignature() throws SecureSOAPMessageException, SOAPMessageNotSignedException
  {
    verificationResults = super.verifySignature();
    return verificationResults;
  }

  /**
   * Get the results of signature verification.
   *
   * @return The signature verification results.
   */
  public VerifiedSignatureResults getSignatureVerificationResults()
  {
    // Null until verifySignature has been called on this instance.
    return verificationResults;
  }

  /**
   * Get PartnerCertificatesId objects from the <code>PartyManager</code>
   */
  protected Collection getPartnerCertificates() throws SecureSOAPMessageException
  {
    // Only the first From PartyId is used for the lookup. Any failure, including a missing From
    // party, no party ids or an unknown routing id, surfaces as SecureSOAPMessageException.
    try
    {
      // CHECKSTYLE:OFF
      PartyManager partyManager = PartyManagerFactory.getPartyManager();
      // CHECKSTYLE:ON
      PartyId partyId = (PartyId)
        this.getFrom().getPartyIds().next();
      com.elronor.collaboration.Party partner =
        partyManager.getPartyByRoutingId (new RoutingId(partyId.getType(), partyId.getPartyId()));
      if (partner != null)
      {
        return partner.getCertificateIds();
      }
      else
      {
        throw new PartyManagerException("Could not find Party for RoutingId " +
            partyId.getPartyId());
      }
    }
    catch ( Exception ex )
    {
      throw new SecureSOAPMessageException( "Could not find partner default signing key",  ex );
    }
  }

  /**
   * Handles encrypted ebxml 2.0 messages. The header element could possibly be encrypted
   * or the payload
   */
  public void handleEncryptedMessage() throws SOAPMessageDecryptionException, SOAPMessageSecurityException, SOAPException
  {
    // Each attachment is inspected in turn. An enveloped part either triggers whole-message
    // decryption when the header is encapsulated, or is decrypted in place as payload.
    // wasCompressed accumulates across parts, so one gzip part marks the whole message.
    Iterator it = getAttachments();
    while (it.hasNext())
    {
      AttachmentPartImpl part = (AttachmentPartImpl)it.next();
      Object content = part.getContent();
      if (content instanceof Pkcs7MimeEnvelopedData)
      {
        Pkcs7MimeEnvelopedData encData = (Pkcs7MimeEnvelopedData)content;
        // When the header is encapsulated, decryptMessage handles the whole message and the loop
        // ends at once. Later attachments are not examined and wasCompressed is not updated for
        // this part.
        if (EbxmlUtil.isEncapsulateHeader(this))
        {
          decryptMessage(encData);
          return;
        }
        decryptPayload(part, encData);
      }
      wasCompressed = wasCompressed || part.wasCompressed() || "application/gzip".equalsIgnoreCase(part.getContentType());
    }
  }

  /**
   * Parse the MimeMessage internal into MIME content and construct attachments if necessary.
   */
  protected void parseMimeMessage( MimeMessage message ) throws SOAPException
  {
    // Null content and an unsupported content type record a message instead of throwing. The
    // finally block turns that message into a SOAPException, while real exceptions are wrapped by
    // the catch block.
    String errorMessage = null;
    try
    {
      // copy the headers of the original message
      headers = MessageUtil.copyMimeHeaders( message );

      // parse the message string
      Object rootPart = message.getContent();
      if (rootPart == null)
      {
        errorMessage = "Inbound SOAP message is not a valid MIME message";
      }
      else if ( rootPart instanceof MimeMultipartRelated )
      {
        parseMimeMultipartRelated( (MimeMultipartRelated)rootPart );
      }
      else if (rootPart instanceof TextXmlContent)
      {
        this.soapPart = new SOAPPart1_1Impl( ((TextXmlContent)rootPart).getInputStream() );
      }
      else {
        errorMessage = "Invalid SOAP Content-Type: " + message.getContentType();
      }
    }
    catch ( Exception ex )
    {
        throw new SOAPException( "Unable to internalize message", ex );
    }
    finally {
      if (errorMessage != null)
        throw new SOAPException(errorMessage);
    }
  }

  /**
   * Sets up the namespaces and schema locations of a new message and gives it
   * fresh message and conversation ids and the current timestamp.
   */
  protected void createDefaultMessage() throws SOAPException
  {
    // This is called only for new outbound messages. Marking the message dirty makes the first
    // saveChanges build the ebXML header elements from the fields set afterwards.
    String location;
    SOAPEnvelope envelope = getSOAPPart().getEnvelope();
    envelope.addNamespaceDeclaration(EbxmlConstants.XLINK_NAMESPACE.getPrefix(), EbxmlConstants.XLINK_NAMESPACE.getURI());
    envelope.addNamespaceDeclaration(EbxmlConstants.XSI_NAMESPACE.getPrefix(), EbxmlConstants.XSI_NAMESPACE.getURI());
    location = "http://schemas.xmlsoap.org/soap/envelope/ http://www.oasis-open.org/committees/ebxml-msg/schema/envelope.xsd";
    envelope.addAttribute(EbxmlConstants.SCHEMA_LOCATION_NAME, location);

    SOAPHeader hdr = envelope.getHeader();
    hdr.addNamespaceDeclaration("eb", EbxmlConstants.EBXML_NAMESPACE.getURI());
    hdr.addAttribute(EbxmlConstants.SCHEMA_LOCATION_NAME, "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd");

    SOAPBody body = envelope.getBody();
    body.addNamespaceDeclaration("eb", "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd");
    body.addAttribute(SOAPName.create("schemaLocation", "xsi", "http://www.w3.org/2001/XMLSchema-instance"), "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd");

    EbxmlUtil.addSoapActionHeader(this);
    setMessageId( EbxmlUtil.generateMessageId() );
    setConversationId( EbxmlUtil.generateConversationId() );
    // The timestamp is in epoch milliseconds, taken when the message is created, not when it is
    // sent.
    this.timeStamp = System.currentTimeMillis();
    setDirty(true);
  }

    public Cpa getCpa() {
        return collaborationAgreement;
    }

    public void setCpa(Cpa cpa) {
        this.collaborationAgreement = cpa;
    }

  public String getVersion()
  {
    return version;
  }

  public void setTo( Party to )
  {
    this.toParty = to;
    setDirty(true);
  }

  public void setFrom( Party from )
  {
    this.fromParty = from;
    setDirty(true);
  }

  public Service getService()
  {
    return service;
  }

  public void setService( Service service )
  {
    this.service = service;
  }

  public String getAction()
  {
    return action;
  }

  public void setAction( String action )
  {
    this.action = action;
    setDirty(true);
  }

  public boolean getSyncReply()
  {
    return syncReply;
  }

  public void setSyncReply( boolean sync )
  {
    this.syncReply =  sync;
    setDirty(true);
  }

  public AckRequested getAckRequested()
  {
    return ackRequested;
  }

  public void setAckRequested( AckRequested ackRequested )
  {
    this.ackRequested = ackRequested;
    setDirty(true);
  }

  /**
   * Returns the first Receipt-Delivery-Option MIME header value, or null when that header is
   * absent or has no values.
   */
  public String getStagedHttpSyncReplyURL()
  {
    String[] stagedhttpReturnUrl = null;

    stagedhttpReturnUrl = headers.getHeader("Receipt-Delivery-Option");
    if ( stagedhttpReturnUrl != null && stagedhttpReturnUrl.length > 0)
    {
      return stagedhttpReturnUrl[0];
    }
    return null;
  }

  public MessageOrder getMessageOrder()
  {
    return messageOrder;
  }

  public boolean hasAcknowledgement()
  {
    return getAcknowledgment() != null;
  }

  public boolean hasErrorList()
  {
    return getErrorList() != null;
  }

  public Acknowledgment getAcknowledgment()
  {
    return acknowledgment;
  }

  public void setAcknowledgment( Acknowledgment acknowledgment )
  {
    this.acknowledgment = acknowledgment;
    setDirty(true);
  }

  public ErrorList getErrorList()
  {
    return this.errorList;
  }

  public void setErrorList( ErrorList errorList )
  {
    this.errorList = errorList;
    setDirty(true);
  }

  public boolean getDuplicateElimination()
  {
    return duplicateElimination;
  }

  public void setDuplicateElimination( boolean dupElim )
  {
    this.duplicateElimination = dupElim;
    setDirty(true);
  }

  public String getMessageId()
  {
    return messageId;
  }

  public void setMessageId( String messageId )
  {
    this.messageId = messageId;
    setDirty(true);
  }

  public String getRefToMessageId()
  {
    return this.refToMessageId;
  }

  public void setRefToMessageId( String refToMessageId )
  {
    this.refToMessageId = refToMessageId;
    setDirty(true);
  }

  public String getCPAId()
  {
    return this.cpaId;
  }

  public void setCPAId( String cpaId )
  {
    this.cpaId = cpaId;
    setDirty(true);
  }

  public String getConversationId()
  {
    return this.conversationId;
  }

  /**
   * A null or empty id is replaced with a freshly generated one. The id actually stored is
   * returned, so callers should use the return value.
   */
  public String setConversationId( String id )
  {
    if ( id == null || id.length() == 0 )
    {
      id = EbxmlUtil.generateConversationId();
    }
    this.conversationId = id;
    setDirty(true);
    return conversationId;
  }

  public StatusRequest getStatusRequest()
  {
    return statusRequest;
  }

  public void setStatusRequest( StatusRequest statusRequest )
  {
    this.statusRequest = statusRequest;
  }

  public StatusResponse getStatusResponse()
  {
    return statusResponse;
  }

  public void setStatusResponse( StatusResponse statusResponse )
  {
    this.statusResponse = statusResponse;
  }

  /**
   * Create the SOAP signature element to sign the message.
   */
  protected void createSignatureElement() throws SecureSOAPMessageException
  {
    try
    {
      EbxmlUtil.buildSignatureElement( defaultSigningCertificate(), getSOAPPart(), this);
    }
    catch (Exception e)
    {
      throw new SecureSOAPMessageException("createSignatureElement caught Exception",e);
    }
  }

  /**
  * @return Party The To Party
  */
  public Party getTo()
  {
    return this.toParty;
  }

  /**
  * @return Party The From Party
  */
  public Party getFrom()
  {
    return this.fromParty;
  }

  /**
  * @param manifest  The new manifest value
  */
  public void setManifest(Manifest manifest)
  {
    this.manifest = manifest;
  }

  /**
  * @return Manifest The manifest
  */
  public Manifest getManifest()
  {
      return this.manifest;
  }

  /**
  * @param timeStamp The timestamp
  */
  protected void setTimestamp(long timeStamp)
  {
    this.timeStamp = timeStamp;
  }

  /**
  * @return long     The timestamp as <code>long</code>
  */
  public long getTimestamp()
  {
    return this.timeStamp;
  }

  /**
  * @param timeToLive The timetolive
  */
  public void setTimeToLive(Date timeToLive)
  {
    this.timeToLive = timeToLive;
  }

  /**
  * @param timeToLive The timetolive as a <code>String</code>
  * @exception SOAPException If error occurs
  */
  public void setTimeToLive(String timeToLive) throws SOAPException
  {
      try
    {
      this.timeToLive = MessageUtil.getFormattedTimestamp(timeToLive);
    }
    catch (ParseException ex)
    {
      throw new SOAPException("setTimeToLive caught ParseException",ex);
    }
  }

  /**
  * @return Date     The timetolive as a <code>Date</code>
  */
  public Date getTimeToLive()
  {
    return this.timeToLive;
  }


  /**
   * Adds the attachment part(s) to the internal list.
   *
   * @param   attachment    The attachment to add
   */
  public void addAttachmentPart(AttachmentPart attachment)
  {
    addAttachmentPart(attachment, null);
  }

  /**
   * Adds the attachment part(s) to the internal list.
   *
   * @param   attachment    The attachment to add
   * @param   attachmentMsg The attachment message to add
   */
  public void addAttachmentPart(AttachmentPart attachment, Message attachmentMsg)
  {
    // The superclass stores the attachment first. A Manifest is then created if none exists yet,
    // and one Reference is added per attachment, using the Content-ID without its angle brackets,
    // e.g. "<part1>" becomes "part1".
    super.addAttachmentPart(attachment);
    manifest = this.getManifest();
    if (manifest == null)
    {
      manifest = new Manifest();
    }
    Reference reference = new Reference( MessageUtil.removeBracketsFromContentId(attachment.getContentId()));
    addReferenceHl7Payload(attachment, reference);
    addReferenceDescription(attachmentMsg, reference);
    addReferenceSchema(attachmentMsg, reference);
    manifest.addReference(reference);
  }

  /**
   * Only when setHl7Message(true) was called before the attachment was added. A failure is logged
   * and the attachment is still listed, just without an HL7Payload. The namespace declaration is
   * added again for each attachment.
   */
  private void addReferenceHl7Payload(AttachmentPart attachment, Reference reference)
  {
    if (!isHl7Message)
    {
      return;
    }

    try
    {
      getSOAPPart().getEnvelope().addNamespaceDeclaration(
        EbxmlConstants.HL7_NAMESPACE.getPrefix(),
        EbxmlConstants.HL7_NAMESPACE.getURI());
      reference.setHl7Payload(
        new Hl7Payload(
          "HL7",
          getHl7Encoding(attachment.getContentType()),
          hl7Version));
    }
    catch (SOAPException e)
    {
      logger.error("Unexpected error adding HL7Payload to manifest", e);
    }
  }

  private String getHl7Encoding(String contentType)
  {
    // The match is case insensitive. "text/xml" and "APPLICATION/XML" give "XML", while
    // "application/edi-hl7" and a null content type give "Delimited".
    return "text/xml".equalsIgnoreCase(contentType)
      || "application/xml".equalsIgnoreCase(contentType) ? "XML"
        : "Delimited";
  }

  /**
   * Adds Schema(s) to this attachment's Reference in the Manifest if there
   * are any in the attachment.
   *
   * @param   attachmentMsg The attachment message to add
   */
  private void addReferenceSchema(Message attachmentMsg, Reference reference)
  {
    if (attachmentMsg == null)
    {
      return;
    }

    // Metadata keys are numbered from 1, and reading stops at the first missing or blank location.
    // For example, with SchemaLocation1, SchemaLocation2 and SchemaLocation4 set, only the first
    // two are added. A missing version is passed on as null.
    int i = 1;
    while (true)
    {
      String schemaLocation = attachmentMsg.getMetadata(
        "ebXML.Payload.SchemaLocation" + i);
      if (StringUtil.isNullEmptyOrBlank(schemaLocation))
      {
        return;
      }

      reference.addSchema(
          new Schema(schemaLocation,
                     attachmentMsg.getMetadata("ebXML.Payload.SchemaVersion" + i)));
      i++;
    }
  }

  /**
   * Adds Description(s) to this attachment's Reference in the Manifest if there
   * are any in the attachment.
   *
   * @param   attachmentMsg The attachment message to add
   */
  private void addReferenceDescription(Message attachmentMsg, Reference reference)
  {
    if (attachmentMsg == null)
    {
      return;
    }

    // The same numbering applies as for schemas, starting at Description1 and stopping at the
    // first blank text. A missing DescriptionLang gives a Description with a null language.
    int i = 1;
    while (true)
    {
      String descriptionText = attachmentMsg.getMetadata(
        "ebXML.Payload.Description" + i);
      if (StringUtil.isNullEmptyOrBlank(descriptionText))
      {
        return;
      }

      reference.addDescription(
          new Description(attachmentMsg.getMetadata("ebXML.Payload.DescriptionLang" + i),
          descriptionText));
      i++;
    }
  }


  /**
   * Save any changes, if required, and write the message to the given <code>OutputStream</code>
   *
   * @param outStream The <code>OutputStream</code>
   * @exception SOAPException If an error occurs
   * @exception IOException If an error occurs
   */
  public void writeTo(OutputStream outStream) throws SOAPException, IOException
  {
    // saveChanges rebuilds the ebXML elements from the fields before any compression, encryption
    // or packaging, so the output always reflects the last setter calls.
    saveChanges();
    try
    {
      preWriteTo();
      super.writeTo(outStream);
    }
    catch (Exception e)
    {
      throw new SOAPException("writeTo caught Exception",e);
    }
  }

  /**
   * Prepares the message for output: compresses the attachments, runs the
   * superclass preparation, encrypts if required and sets the SOAP part
   * Content-Transfer-Encoding.
   *
   * @exception SecureSOAPMessageException  If an error occurs
   */
  protected void preWriteTo()  throws SecureSOAPMessageException
  {
    try
    {
      // Order matters here. Compression runs first so that encryption, which reads each
      // attachment's current content, works on the compressed data. The shouldEncrypt &&
      // !wasEncrypted guard keeps a repeated writeTo from encrypting the same attachments twice.
      compressAttachments();
      super.preWriteTo();
      if (shouldEncrypt() && !wasEncrypted())
      {
        encryptMessage();
      }
      setSOAPPartContentTransferEncoding();
    }
    catch (Exception e)
    {
      logger.fatal("writeTo caught Exception" + e.getMessage(),e);
      throw new SecureSOAPMessageException("writeTo caught Exception: " + e.getMessage(), e);
    }
  }

  protected void compressAttachments() throws SOAPMessageGeneralException
  {
    // Once any attachment has been compressed, or the inbound message was found compressed,
    // nothing is compressed again. This holds even for attachments added afterwards.
    if (wasCompressed)
    {
      return;
    }
    Iterator it = getAttachments();
    while (it.hasNext())
    {
      AttachmentPart attachment = (AttachmentPart)it.next();
      if (shouldCompress(attachment))
      {
        compressAttachment(attachment);
        wasCompressed = true;
      }
    }
  }

  protected boolean shouldCompress(AttachmentPart attachment)
  {
    // The match is exact and case sensitive, unlike the case-insensitive gzip test in
    // handleEncryptedMessage.
    return "application/gzip".equals(attachment.getContentType());
  }

  /**
   * The attachment content is buffered in full and rewrapped in a data source typed
   * application/gzip. IO and SOAP failures both surface as SOAPMessageGeneralException.
   */
  protected void compressAttachment(AttachmentPart attachment) throws SOAPMessageGeneralException
  {
    try {
      VirtualData data = new VirtualData();
      data.readFrom(getAttachmentContent(attachment));
      AttachmentDataSource ads = new AttachmentDataSource(data, "application/gzip");
      attachment.setDataHandler(new AttachmentDataHandler(ads));
    }
    catch ( IOException ioEx )
    {
      throw new SOAPMessageGeneralException("Error compressing attachment", ioEx);  
    }
    catch ( SOAPException soapEx )
    {
      throw new SOAPMessageGeneralException("Error compressing attachment", soapEx);  
    }
  }

  /**
   * Saves any changes to the SOAPMessage object and makes them take effect.
   *
   * @exception SOAPException  If an error occurs
   */
  public void saveChanges() throws SOAPException
  {
    // The ebXML elements are rebuilt only when something is marked dirty. The superclass save
    // always runs.
    if ( saveRequired() )
      buildEbxmlHeader();
    super.saveChanges();
  }

  /**
   * Parses the elements in the SOAP Header and saves off the values for later use.
   *
   * @exception SOAPException  If an error occurs
   */
  protected void parseHeaders() throws SOAPException
  {
      SOAPPart soapPart = getSOAPPart();
      SOAPEnvelope envelope = soapPart.getEnvelope();
      SOAPHeader header = envelope.getHeader();
      SOAPBody  body = envelope.getBody();

      // The MessageHeader is parsed first, then the body's Manifest, StatusRequest and
      // StatusResponse. Missing body elements leave their fields null.
      parseMessageHeader( header );
      parseManifest( body );
      parseStatusRequest( body );
      parseStatusResponse( body );
  }

  protected SOAPFault checkForFault() throws SOAPException
  {
    SOAPPart soapPart = getSOAPPart();
    SOAPEnvelope envelope = soapPart.getEnvelope();
    SOAPBody body = envelope.getBody();
    return body.getFault();
  }

  public SOAPFault getSOAPFault()
  {
    return this.fault;
  }

  /**
   * Parse the information in the ebXML MessageHeader.
   *
   * @param header  The SOAP header.
   *
   * @exception SOAPException  If an error occurs during the processing.
   */
  protected void parseMessageHeader( SOAPHeader header ) throws SOAPException
  {
    EbxmlUtil.hasMessageHeader(header);
    EbxmlUtil.hasMessageData(header);
    version =            EbxmlUtil.getEbxmlVersion(header.getParentElement());
    fromParty =          createFromParty(header);
    toParty =            createToParty(header);
    this.cpaId =         EbxmlUtil.getCPAIdText(header);
    this.conversationId =EbxmlUtil.getConversationIdText(header);
    this.service =       createService(header);
    this.action =        EbxmlUtil.getActionText(header);
    this.messageId =     EbxmlUtil.getMessageIdText(header);
    this.refToMessageId =EbxmlUtil.getRefToMessageIdText(header);
    this.timeStamp =      parseTimestamp(header);
    this.timeToLive =     parseTimeToLive(header);
    // Presence of the element alone sets the flag, whatever its content.
    this.duplicateElimination = EbxmlUtil.getDuplicateElimination(header) != null;

    this.syncReply =     EbxmlUtil.getSyncReply( header ) != null;
    this.acknowledgment =createAcknowledgment(header);
    this.ackRequested = createAckRequested(header);
    this.messageOrder =  createMessageOrder(header);
    this.errorList =     createErrorList(header);
  }

  /**
   * Retrieve the ebXML Timestamp value from the MessageHeader.
   *
   * @param header  The SOAP Header.
   *
   * @return  The timestamp of the message
   *
   * @exception SOAPException  If an error occurs during the processing.
   */
  private long parseTimestamp( SOAPHeader header ) throws SOAPException
  {
    // An absent or blank Timestamp yields 0, not the current time. A present but unparseable one
    // fails the whole parse.
    long timeStamp = 0;
    try
    {
      String ts = EbxmlUtil.getTimestampText( header );
      if ( !StringUtil.isNullEmptyOrBlank (ts ))
      {
        timeStamp = MessageUtil.getFormattedTimestamp( ts ).getTime();
      }
    }
    catch (ParseException ex)
    {
      throw new SOAPException("parseTimestamp caught ParseException",ex);
    }
    return timeStamp;
  }

  /**
   * Retrieve the ebXML TimeToLive value from the MessageHeader.
   *
   * @param header  The SOAP Header.
   *
   * @return  The time to live Date of the message
   *
   * @exception SOAPException  If an error occurs during the processing.
   */
  private Date parseTimeToLive( SOAPHeader header ) throws SOAPException
  {
    // An absent or blank TimeToLive yields null.
    Date timeToLive = null;
    try
    {
      String ttl =EbxmlUtil.getTimeToLiveText( header );
      if ( !StringUtil.isNullEmptyOrBlank(ttl) )
      {
        timeToLive = MessageUtil.getFormattedTimestamp(ttl);
      }
    }
    catch(ParseException ex)
    {
      throw new SOAPException("parseTimeToLive caught ParseException",ex);
    }
    return timeToLive;
  }

  /**
   * Parse the manifest information.
   *
   * @param body    The SOAP message body.
   */
  private void parseManifest( SOAPBody body )
  {
    // Without a Manifest element in the body, the manifest field keeps its previous value.
    SOAPElement man = EbxmlUtil.getManifest(body);
    if ( man != null )
    {
      this.manifest = new Manifest( man.getAttributeValue( SOAPName.create("id", EbxmlConstants.EBXML_NAMESPACE) ),
                               man.getAttributeValue( SOAPName.create("version", EbxmlConstants.EBXML_NAMESPACE) ) );
      Iterator it = EbxmlUtil.getManifestReferences( body );
      while( it.hasNext() )
      {
        SOAPElement ref = (SOAPElement)it.next();
        this.manifest.addReference( createReference(ref) );
      }
    }
  }

  private void parseStatusRequest( SOAPBody body ) throws SOAPException
  {
    SOAPElement sr= EbxmlUtil.getStatusRequest(body);
    if ( sr != null )
    {
      this.statusRequest = new StatusRequest( sr.getAttributeValue( SOAPName.create("id", EbxmlConstants.EBXML_NAMESPACE) ),
                                         sr.getAttributeValue( SOAPName.create("version", EbxmlConstants.EBXML_NAMESPACE) ) );
      this.statusRequest.setElementName( sr.getElementName() );
      SOAPElement refToMsgId = ((SOAPElementImpl)sr).getChildElement( SOAPName.create("RefToMessageId", EbxmlConstants.EBXML_NAMESPACE) );
      // RefToMessageId is required in a StatusRequest, and the message fails to parse without it.
      if (refToMsgId == null)
      {
        throw new SOAPException("RefToMessageId element missing from StatusRequest element");
      }
      this.statusRequest.setRefToMessageId( refToMsgId.getValue() );
    }
  }


  private void parseStatusResponse( SOAPBody body ) throws SOAPException
  {
    SOAPElement sr= EbxmlUtil.getStatusResponse(body);
    if ( sr != null )
    {
      this.statusResponse = new StatusResponse( sr.getAttributeValue( SOAPName.create("id", EbxmlConstants.EBXML_NAMESPACE) ),
                                                sr.getAttributeValue( SOAPName.create("version", EbxmlConstants.EBXML_NAMESPACE) ) );
      this.statusResponse.setElementName( sr.getElementName() );
      SOAPElement refToMsgId = ((SOAPElementImpl)sr).getChildElement( SOAPName.create("RefToMessageId", EbxmlConstants.EBXML_NAMESPACE) );
      if (refToMsgId == null)
      {
        throw new SOAPException("RefToMessageId element missing from StatusResponse element");
      }
      this.statusResponse.setRefToMessageId( refToMsgId.getValue() );

      // messageStatus must be present and non-blank, or the message is rejected.
      String msgStatus = sr.getAttributeValue( SOAPName.create("messageStatus", EbxmlConstants.EBXML_NAMESPACE) );
      if ( StringUtil.isNullEmptyOrBlank(msgStatus))
      {
        throw new SOAPException("messageStatus attribute must be present and contain a valid value");
      }

      // Not required
      SOAPElement time = ((SOAPElementImpl)sr).getChildElement( SOAPName.create( "Timestamp", EbxmlConstants.EBXML_NAMESPACE) );
      try
      {
        if ( time != null )
        {
          this.statusResponse.setTimestamp(MessageUtil.getFormattedTimestamp(time.getValue()).getTime() );
        }
      }
      catch(ParseException ex)
      {
         throw new SOAPException("Could not parse Timestamp element value");
      }
    }
  }

  /**
   * Create an ebXML <code>Reference</code>
   *
   * @param reference   The reference element.
   *
   * @return  The created ebXML reference.
   */
  private Reference createReference( SOAPElement reference )
  {
    Reference ref = new Reference( reference.getAttributeValue( SOAPName.create("id", EbxmlConstants.EBXML_NAMESPACE) ),
                                   reference.getAttributeValue( SOAPName.create("type", EbxmlConstants.XLINK_NAMESPACE) ),
                                   reference.getAttributeValue( SOAPName.create("href", EbxmlConstants.XLINK_NAMESPACE) ),
                                   reference.getAttributeValue( SOAPName.create("role", EbxmlConstants.XLINK_NAMESPACE) ) );
    ref.setSchemas(
        createSchemas(EbxmlUtil.getReferenceSchemas(reference)));
    ref.setDescriptions(
        createDescriptions(EbxmlUtil.getReferenceDescriptions(reference)));
    ref.setHl7Payload(
        createHl7Payload(EbxmlUtil.getReferenceHl7Payload(reference)));
    return ref;
  }

  private LinkedList<Schema> createSchemas(Iterator iterator)
  {
    LinkedList<Schema> schemas = new LinkedList<Schema>();
    while (iterator.hasNext())
    {
      schemas.add(createSchema((SOAPElement)iterator.next()));
    }
    return schemas;
  }

  private Schema createSchema(SOAPElement soapElement)
  {
    // A null element maps to a null Schema, which is stored in the list as is.
    return soapElement == null ? null :
      new Schema(
        soapElement.getAttributeValue(
          SOAPName.create("location", EbxmlConstants.EBXML_NAMESPACE)),
          soapElement.getAttributeValue(
            SOAPName.create("version", EbxmlConstants.EBXML_NAMESPACE)));
  }

  private LinkedList<Description> createDescriptions(Iterator iterator)
  {
    LinkedList<Description> descriptions = new LinkedList<Description>();
    while (iterator.hasNext())
    {
      descriptions.add(createDescription((SOAPElement)iterator.next()));
    }
    return descriptions;
  }

  private Description createDescription(SOAPElement soapElement)
  {
    // The language comes from the xml:lang attribute and the text from the element value.
    return soapElement == null ? null :
      new Description(
        soapElement.getAttributeValue(
          SOAPName.create("lang", EbxmlConstants.XML_NAMESPACE)),
          soapElement.getValue());
  }

  private Hl7Payload createHl7Payload(SOAPElement hl7Payload)
  {
    // The style, encoding and version attributes are read without a namespace.
    return hl7Payload == null ? null :
      new Hl7Payload(
        hl7Payload.getAttributeValue(SOAPName.create("style")),
        hl7Payload.getAttributeValue(SOAPName.create("encoding")),
        hl7Payload.getAttributeValue(SOAPName.create("version")));
  }

  /**
   * Create an ebXML service MessageElement from the header if one exists.
   *
   * @param header  The SOAP Header.
   *
   * @return  A new ebXML service
   */
  private Service createService( SOAPHeader header )
  {
    String type;
    Service svc;
    SOAPElement service = EbxmlUtil.getService( header );
    if ( service != null )
    {
      type = EbxmlUtil.getServiceType( service );
      svc = new Service( service.getValue(), type );
      svc.setElementName(service.getElementName());
      return svc;
    }
    return null;
  }

  /**
   * Create an ebXML AckRequested MessageElement from the header if one exists.
   *
   * @param header  The SOAP Header.
   *
   * @return  A new ebXML AckRequested.
   */
  private AckRequested createAckRequested( SOAPHeader header )
  {
    // Returns null when the header has no AckRequested element.
    AckRequested ar=null;
    SOAPElement ackReq = EbxmlUtil.getAckReqeusted( header );
    if ( ackReq != null )
    {
      ar = new AckRequested(ackReq.getAttributeValue(SOAPName.create("id", EbxmlConstants.EBXML_NAMESPACE)),
                     ackReq.getAttributeValue(SOAPName.create("version", EbxmlConstants.EBXML_NAMESPACE)));
      ar.setElementName(ackReq.getElementName());
      ar.setSOAPActor(ackReq.getAttributeValue(SOAPName.create("actor", SOAPConstants.SOAP_1_1_ENV_NAMESPACE)));
      String mu = ackReq.getAttributeValue(SOAPName.create("mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE));
      // Any value other than the exact string "0" counts as true here, including an absent
      // attribute. The other header elements use MessageUtil.parseBoolean instead.
      boolean mustUnderstand = (!"0".equals(mu));
      ar.setSOAPMustUnderstand( mustUnderstand );
      String signed = ackReq.getAttributeValue(SOAPName.create("signed", EbxmlConstants.EBXML_NAMESPACE));
      // Only the exact string "true" sets signed. An absent attribute, "1" or "TRUE" all give
      // false.
      boolean sgnd = "true".equals(signed);
      ar.setSigned( sgnd );
    }

    return ar;
  }

  /**
   * Create an ebXML MessageOrder MessageElement from the header if one exists.
   *
   * @param header  The SOAP Header.
   *
   * @return  A new ebXML MessageOrder.
   */
  private MessageOrder createMessageOrder( SOAPHeader header ) throws SOAPException
  {
    MessageOrder mo = null;
    SOAPElement msgOrder = EbxmlUtil.getMessageOrder( header );
    if ( msgOrder != null )
    {
      mo = new MessageOrder( msgOrder.getAttributeValue(SOAPName.create("id", EbxmlConstants.EBXML_NAMESPACE)),
                     msgOrder.getAttributeValue(SOAPName.create("version", EbxmlConstants.EBXML_NAMESPACE)));
      mo.setElementName(msgOrder.getElementName());
      SOAPElement seq = ((SOAPElementImpl)msgOrder).getChildElement( SOAPName.create("SequenceNumber", EbxmlConstants.EBXML_NAMESPACE) );
      if (seq == null)
      {
        throw new SOAPException("MessageOrder element missing required SequenceNumber element");
      }
      String seqNum = seq.getValue();
      // Long.parseLong throws the unchecked NumberFormatException for an empty or non-numeric
      // SequenceNumber. That exception is not turned into a SOAPException.
      mo.setSequenceNumber(Long.parseLong(seqNum));
      mo.setSequenceNumberStatus(SequenceNumberStatusType.getStatusType(seq.getAttributeValue(SOAPName.create("status", EbxmlConstants.EBXML_NAMESPACE))));
      String mu = msgOrder.getAttributeValue(SOAPName.create("mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE));
      boolean mustUnderstand = MessageUtil.parseBoolean(mu);
      mo.setSOAPMustUnderstand(mustUnderstand);
    }
    return mo;
  }

  /**
   * Create an ebXML Acknowledgment MessageElement from the header if one exists.
   *
   * @param header  The SOAP Header.
   *
   * @return  A new ebXML Acknowledgment.
   */
  private Acknowledgment createAcknowledgment( SOAPHeader header ) throws SOAPException
  {
    Acknowledgment acknowledgment = null;
    SOAPElement ack =EbxmlUtil.getAcknowledgment( header );
    if ( ack != null )
    {
      acknowledgment = new Acknowledgment(ack.getAttributeValue(SOAPName.create("id", EbxmlConstants.EBXML_NAMESPACE)),
                                  ack.getAttributeValue(SOAPName.create("version", EbxmlConstants.EBXML_NAMESPACE)));
      acknowledgment.setElementName(ack.getElementName());
      acknowledgment.setSOAPActor(ack.getAttributeValue(SOAPName.create("actor", SOAPConstants.SOAP_1_1_ENV_NAMESPACE)));
      String mu = ack.getAttributeValue(SOAPName.create("mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE));
      acknowledgment.setSOAPMustUnderstand(MessageUtil.parseBoolean(mu));

      // The Timestamp child is optional. When it is present it must parse, or the whole message
      // fails to load.
      SOAPElement timestamp = ((SOAPElementImpl)ack).getChildElement( SOAPName.create("Timestamp", EbxmlConstants.EBXML_NAMESPACE));
      if ( timestamp != null )
      {
        try
        {
          acknowledgment.setTimestamp(MessageUtil.getFormattedTimestamp(timestamp.getValue()).getTime());
        }
        catch(ParseException ex)
        {
          throw new SOAPException("Could not parse Timestamp value: " + timestamp.getValue());
        }
      }

      SOAPElement from = EbxmlUtil.getFrom(ack);
      if (from != null)
      {
        acknowledgment.setFrom(new Party(from));
      }

      // If there is no RefToMessageId in the ack, look in the header.
      SOAPElement refToMsgId = EbxmlUtil.getAckRefToMessageId(ack);
      if (refToMsgId == null)
      {
        refToMsgId = EbxmlUtil.getRefToMessageId(header);
      }
      acknowledgment.setRefToMessageId(refToMsgId.getValue());

      // The xmldsig Reference children are stored as the raw SOAP elements, not parsed into
      // objects.
      for(Iterator refs = ack.getChildElements(SOAPName.create("Reference", EbxmlConstants.XMLDSIG_NAMESPACE)); refs.hasNext();)
      {
        acknowledgment.addReference((SOAPElement)refs.next());
      }
    }
    return acknowledgment;
  }

  /**
   * Create an ebXML ErrorList MessageElement from the header if one exists.
   *
   * @param header  The SOAP Header.
   *
   * @return  A new ebXML ErrorList.
   */
  private ErrorList createErrorList( SOAPHeader header )
  {
    // Returns null when the header has no ErrorList element. Each ebXML Error child becomes one
    // Error entry, in document order.
    ErrorList errorList = null;
    SOAPElement el = EbxmlUtil.getErrorList(header);
    if ( el != null )
    {
      errorList = new ErrorList( el.getAttributeValue( SOAPName.create("id", EbxmlConstants.EBXML_NAMESPACE)),
                                 el.getAttributeValue( SOAPName.create("version", EbxmlConstants.EBXML_NAMESPACE)));
      errorList.setElementName(el.getElementName());
      String mu =el.getAttributeValue( SOAPName.create("mustUnderstand", SOAPConstants.SOAP_1_1_ENV_NAMESPACE));
      errorList.setSOAPMustUnderstand( MessageUtil.parseBoolean( mu ) );
      errorList.setHigestSeverity( SeverityType.getSeverityType(el.getAttributeValue(SOAPName.create("highestSeverity", EbxmlConstants.EBXML_NAMESPACE)))) ;

      Iterator it = el.getChildElements(SOAPName.create("Error", EbxmlConstants.EBXML_NAMESPACE));
      while ( it.hasNext() )
      {
        SOAPElement error = (SOAPElement)it.next();
        errorList.addError(createError(error));
      }
    }
    return errorList;
  }

  /**
   * Create an ebXML MessageElement Error from the header if one exists.
   *
   * @param error  The Error SOAP element
   *
   * @return  A new ebXML Error.
   */
  private Error createError( SOAPElement error )
  {
    // Only the first Description child of an Error is kept.
    Error newError = new Error( error.getAttributeValue(SOAPName.create("id", EbxmlConstants.EBXML_NAMESPACE)) );
    newError.setCodeContext( error.getAttributeValue(SOAPName.create("codeContext", EbxmlConstants.EBXML_NAMESPACE)) );
    newError.setErrorCode( ErrorCodeType.getErrorCodeType(error.getAttributeValue(SOAPName.create("errorCode", EbxmlConstants.EBXML_NAMESPACE))) );
    newError.setSeverity( SeverityType.getSeverityType(error.getAttributeValue(SOAPName.create("severity", EbxmlConstants.EBXML_NAMESPACE))) );
    newError.setLocation(error.getAttributeValue(SOAPName.create("location", EbxmlConstants.EBXML_NAMESPACE)) );
    SOAPElement desc = ((SOAPElementImpl)error).getChildElement(SOAPName.create("Description", EbxmlConstants.EBXML_NAMESPACE));
    if ( desc != null )
    {
      newError.setDescription(createDescription(desc));
    }
    return newError;
  }

  /**
   * Retrieve the From Party from the MessageHeader.
   *
   * @param header  The SOAP Header.
   *
   * @return  The from party MessageElement
   */
  private Party createFromParty(SOAPHeader header)
  {
    // The role and every PartyId under From are copied. With no From element the result is a Party
    // with no ids, not null.
    Party party = new Party();
    party.setRole( EbxmlUtil.getFromRoleText(header) );

    Iterator it = EbxmlUtil.getFromPartyIds(header);
    while ( it.hasNext() )
    {
      party.addPartyId( new PartyId((SOAPElement)it.next()) );
    }
    return party;
  }

  /**
   * Retrieve the To Party MessageElement from the MessageHeader
   *
   * @param header  The SOAP Header.
   *
   * @return  The to party MessageElement
   */
  private Party createToParty ( SOAPHeader header )
  {
    Party party = new Party();
    party.setRole( EbxmlUtil.getToRoleText(header) );

    Iterator it = EbxmlUtil.getToPartyIds(header);
    while ( it.hasNext() )
    {
      party.addPartyId( new PartyId((SOAPElement)it.next()) );
    }
    return party;
  }

  /*
   * Create a message ready for transport.
   *
   * @exception SOAPException  If an error occurs during the creation process.
   */
  protected MimeContent buildMimeContent() throws SOAPException
  {
    // Attachments are packaged as a multipart/related body with the SOAP part first. Without
    // attachments the bare SOAP document is sent instead, so the SOAP part itself is never
    // encrypted here. Encryption at this stage applies only when preWriteTo has not already set
    // wasEncrypted, which XML Encryption does. Any other configured type is applied per attachment
    // through getMimePart.
    MimeMultipartRelated headerAndBody;

    try
    {
      SOAPPartImpl sp = (SOAPPartImpl)getSOAPPart();

      // If attachments exist, do a multi-part; if no attachments, just send the SOAP envelope text.
      if ( this.attachments.size() > 0 )
      {
        headerAndBody = new MimeMultipartRelated();
        headerAndBody.addBodyPart( sp.getMimePart() );

        boolean encrypt = shouldEncrypt() && !wasEncrypted();
        Iterator i = getAttachments();
        while ( i.hasNext() )
        {
          if (encrypt)
          {
            headerAndBody.addBodyPart(((AttachmentPartImpl)i.next()).getMimePart(getPSE(), getEncryptionAlgorithm(), getEncryptionKeyLength(), getRecipientCertificateId(), wasSigned()));
          }
          else
          {
            headerAndBody.addBodyPart(((AttachmentPartImpl)i.next()).getMimePart());
          }
        }
        // The flag is set only after every attachment has been encrypted, so a second
        // buildMimeContent call packages the already encrypted parts without encrypting them
        // again.
        if (encrypt)
        {
          setWasEncrypted(true);
        }
        return headerAndBody;
      }
      else
      {
        return sp.getAsDocumentContent();
      }
    }
    catch( SOAPException ex )
    {
      throw ex;
    }
    catch( Exception ex )
    {
      throw new SOAPException("Unable to convert SOAP message into a MimeMultipart object", ex);
    }
  }

  /**
   * Build the message header.
   *
   * @exception SOAPException If an error occurs.
   */
  private void buildEbxmlHeader() throws SOAPException
  {
    // Validation runs before anything is detached, so a missing To, From, Service, Action or CPAId
    // leaves the current envelope untouched.
    validateHeaders();

    SOAPPart soapPart = getSOAPPart();
    SOAPEnvelope envelope = soapPart.getEnvelope();
    SOAPHeader header = envelope.getHeader();
    SOAPBody  body = envelope.getBody();

    // Remove ebXML elements from SOAP Header
    removeMessageHeader( header );
    removeSyncReply( header );
    removeAckRequested(header);
    removeErrorList(header);
    removeMessageOrder(header);
    // Remove EBXML Elements from SOAP Body
    removeManifest( body );
    removeStatusRequest( body );
    removeStatusResponse( body );

    // Add ebXML elements to SOAP Header
    addMessageHeader( header );
    addSyncReply( header );
    addAckRequested(header);
    addErrorList(header);
    addMessageOrder(header);
    addAcknowledgment(header);
    // Add ebxml elements to SOAP Body
    addManifest( body );
    addStatusRequest( body );
    addStatusResponse( body );
  }

  /**
   * Validates the ebXML 2.0 message headers
   *
   * @exception SOAPException If an error occurs.
   */
  private void validateHeaders() throws SOAPException
  {
    if (toParty == null)
    {
      throw new SOAPException("To Party cannot be null");
    }
    if (fromParty == null)
    {
      throw new SOAPException("From Party cannot be null");
    }
    if (service == null)
    {
      throw new SOAPException("Service is null");
    }
    if (action == null)
    {
      throw new SOAPException("Action is null");
    }
    if (cpaId == null)
    {
      throw new SOAPException("CPAId is null");
    }
    // AckRequested and Acknowledgment are mutually exclusive in one outgoing message.
    if (ackRequested != null && acknowledgment != null)
    {
      throw new SOAPException("ebXML 2.0 message cannot contain both an AckRequested and Acknowledgment element");
    }
    
  }

  /**
   * Add a MessageHeader MessageElement to the given SOAP Header.
   *
   * @param header  The SOAP Header document.
   *
   * @exception SOAPException If an error occurs.
   */
  private void addMessageHeader( SOAPHeader header ) throws SOAPException
  {

    // The elements are created in the SOAP part's own document, so they can be attached to its
    // header.
    SOAPElement messageHeader, from, to;
    SOAPDocumentImpl ownerDoc = (SOAPDocumentImpl)getSOAPPart().getOwnerDocument();

    // Create the new message header and add the required From, To, CPAId, ConversationId, Service, Action, and MessageData elements.
    messageHeader=EbxmlMessageBuilder.createMessageHeader( ownerDoc );
    // From, To, CPAId, ConversationId, Service, Action and MessageData are added in this order.
    from = EbxmlMessageBuilder.createFrom( fromParty.getPartyIds(), fromParty.getRole(), ownerDoc );
    to = EbxmlMessageBuilder.createTo( toParty.getPartyIds(), toParty.getRole(), ownerDoc );
    messageHeader.addChildElement(from);
    messageHeader.addChildElement(to);
    messageHeader.addChildElement(EbxmlMessageBuilder.createCPAId( this.cpaId, ownerDoc ));
    // Messages parsed without a ConversationId still get one generated here when they are rebuilt.
    messageHeader.addChildElement(EbxmlMessageBuilder.createConversationId((conversationId != null ? conversationId : EbxmlUtil.generateConversationId()), ownerDoc ));
    messageHeader.addChildElement(EbxmlMessageBuilder.createService( this.service.getService(), this.service.getServiceType(), ownerDoc ));
    messageHeader.addChildElement( EbxmlMessageBuilder.createAction( this.action, ownerDoc ));
    messageHeader.addChildElement(EbxmlMessageBuilder.createTemplateMessageData(messageId, refToMessageId, timeStamp, timeToLive,  ownerDoc ));

    // DuplicateElimination is written only when the flag is true, and its presence alone carries
    // the meaning.
    if (duplicateElimination)
    {
      messageHeader.addChildElement( EbxmlMessageBuilder.createDuplicateElimination(ownerDoc) );
    }

    header.addChildElement( messageHeader );
  }

  /**
   * Add a Manifest MessageElement to the message Body.
   *
   * @param body  The SOAP body.
   *
   * @exception SOAPException If an error occurs.
   */
  private void addManifest( SOAPBody body ) throws SOAPException
  {
    if ( this.manifest != null )
    {
      // This check runs during the add phase, after the header has been rebuilt and the old body
      // elements removed, so throwing here leaves the envelope partly rebuilt.
      if (statusRequest != null || statusResponse != null)
      {
        throw new SOAPException("Manifest element may not be present with a StatusRequest or StatusResponse element");
      }

      Iterator references = this.manifest.getReferences();
      // A manifest with no references is not written at all, not even as an empty Manifest
      // element.
      if ( references.hasNext() == true )
      {
        SOAPDocumentImpl ownerDoc = (SOAPDocumentImpl)getSOAPPart().getOwnerDocument();
        // The body puts a body element of its own in the place of the one given; the references go
        // into the element it returns.
        SOAPElement manifest = body.addChildElement ( EbxmlMessageBuilder.createManifest( ownerDoc ) );

        while ( references.hasNext() == true )
        {
          Reference reference = (Reference)references.next();
          SOAPElement ref = EbxmlMessageBuilder.createReference( reference, ownerDoc );
          manifest.addChildElement(ref);
          // The HL7 payload is built after the Reference element is attached to the Manifest.
          EbxmlMessageBuilder.buildHL7Payload(reference, ref);
        }
      }
    }
  }

  /**
   * Add a StatusRequest MessageElement to the message Body.
   *
   * @param body  The SOAP body.
   *
   * @exception SOAPException If an error occurs.
   */
  private void addStatusRequest( SOAPBody body ) throws SOAPException
  {
    if( this.statusRequest != null )
    {
      // Any ErrorList blocks a StatusRequest, whatever its severity.
      if (errorList != null)
      {
        throw new SOAPException("StatusRequest may not be present with an ErrorList element");
      }
      body.addChildElement( EbxmlMessageBuilder.createStatusRequest(this.statusRequest, (SOAPDocumentImpl)getSOAPPart().getOwnerDocument()) );
    }
  }

  /**
   * Add a StatusResponse MessageElement to the message Body.
   *
   * @param body  The SOAP body.
   *
   * @exception SOAPException If an error occurs.
   */
  private void addStatusResponse ( SOAPBody body ) throws SOAPException
  {
    if( this.statusResponse != null )
    {
      // A StatusResponse may still go out with an ErrorList whose highest severity is Warning.
      // Only Error blocks it.
      if (this.errorList != null && this.errorList.getHigestSeverity().equals(SeverityType.ERROR))
      {
        throw new SOAPException("StatusResponse may not be present with an ErrorList element whose highestSeverity = Error");
      }
      body.addChildElement( EbxmlMessageBuilder.createStatusResponse(this.statusResponse, (SOAPDocumentImpl)getSOAPPart().getOwnerDocument()) );
    }
  }

  /**
   * Add a SyncReply MessageElement to the given SOAP Header.
   *
   * @param header  The SOAP Header document.
   *
   * @exception SOAPException If an error occurs.
   */
  private void addSyncReply( SOAPHeader header ) throws SOAPException
  {
    if ( this.syncReply )
    {
      SOAPElement sr = EbxmlMessageBuilder.createSyncReply( (SOAPDocumentImpl)getSOAPPart().getOwnerDocument() );

      header.addChildElement(sr);
    }
  }

  /**
   * Add an AckRequested MessageElement to the given SOAP Header.
   *
   * @param header  The SOAP Header document.
   *
   * @exception SOAPException If an error occurs.
   */
  private void addAckRequested( SOAPHeader header ) throws SOAPException
  {
    if ( this.ackRequested != null )
    {
      SOAPElement ar = EbxmlMessageBuilder.createAckRequested(this.ackRequested, (SOAPDocumentImpl)getSOAPPart().getOwnerDocument());
      header.addChildElement(ar);
    }
  }

  /**
   * Add an ErrorList MessageElement to the given SOAP Header.
   *
   * @param header  The SOAP Header document.
   *
   * @exception SOAPException If an error occurs.
   */
  private void addErrorList( SOAPHeader header ) throws SOAPException
  {
    if ( this.errorList != null )
    {
      SOAPElement el = EbxmlMessageBuilder.createErrorList(this.errorList, (SOAPDocumentImpl)getSOAPPart().getOwnerDocument() );
      header.addChildElement( el );
    }
  }

  /**
   * Add a MessageOrder MessageElement to the given SOAP Header.
   *
   * @param header  The SOAP Header document.
   *
   * @exception SOAPException If an error occurs.
   */
  private void addMessageOrder( SOAPHeader header ) throws SOAPException
  {
    if (this.messageOrder != null)
    {
      SOAPElement mo = EbxmlMessageBuilder.createMessageOrder(this.messageOrder, (SOAPDocumentImpl)getSOAPPart().getOwnerDocument() );
      header.addChildElement( mo );
    }
  }

  /**
   * Add an Acknowledgment MessageElement to the given SOAP Header.
   *
   * @param header  The SOAP Header document.
   *
   * @exception SOAPException If an error occurs.
   */
  private void addAcknowledgment( SOAPHeader header ) throws SOAPException
  {
    if (this.acknowledgment != null)
    {
      SOAPElement sr = EbxmlMessageBuilder.createAcknowledgment(this.acknowledgment, (SOAPDocumentImpl)getSOAPPart().getOwnerDocument());
      header.addChildElement(sr);
    }
  }

  /**
   * Removes a MessageHeader MessageElement element from the given SOAP Header document.
   *
   * @param header  The SOAP header document.
   */
  private void removeMessageHeader( SOAPHeader header )
  {
    // Only the first MessageHeader is detached. Any further ones stay in the header.
    Iterator it = header.getChildElements( SOAPName.create("MessageHeader", EbxmlConstants.EBXML_NAMESPACE) );
    if ( it.hasNext() )
    {
      SOAPElement msgHeader = (SOAPElement)it.next();
      msgHeader.detachNode();
    }
  }

  /**
   * Removes a SyncReply MessageElement element from the given SOAP Header document.
   *
   * @param header  The SOAP header document.
   */
  private void removeSyncReply( SOAPHeader header )
  {
    Iterator it = header.getChildElements( SOAPName.create( "SyncReply", EbxmlConstants.EBXML_NAMESPACE) );
    if ( it.hasNext() )
    {
      SOAPElement syncReply = (SOAPElement)it.next();
      syncReply.detachNode();
    }
  }

  /**
   * Removes an AckRequested MessageElement element from the given SOAP Header document.
   *
   * @param header  The SOAP header document.
   */
  private void removeAckRequested( SOAPHeader header )
  {
    Iterator it = header.getChildElements( SOAPName.create("AckRequested", EbxmlConstants.EBXML_NAMESPACE) );
    if ( it.hasNext() )
    {
      SOAPElement ackReq = (SOAPElement)it.next();
      ackReq.detachNode();
    }
  }

  /**
   * Removes an ErrorList MessageElement element from the given SOAP Header document.
   *
   * @param header  The SOAP header document.
   */
  private void removeErrorList( SOAPHeader header )
  {
    Iterator it = header.getChildElements( SOAPName.create("ErrorList", EbxmlConstants.EBXML_NAMESPACE) );
    if ( it.hasNext() )
    {
      SOAPElement el = (SOAPElement)it.next();
      el.detachNode();
    }
  }

  private void removeMessageOrder( SOAPHeader header )
  {
    Iterator it = header.getChildElements( SOAPName.create("MessageOrder", EbxmlConstants.EBXML_NAMESPACE));
    if ( it.hasNext() )
    {
      SOAPElement mo = (SOAPElement)it.next();
      mo.detachNode();
    }
  }

  /**
   * Removes a Manifest MessageElement element from the given SOAP Body.
   *
   * @param body  The SOAP body.
   */
  private void removeManifest( SOAPBody body )
  {
    removeBodyElement("Manifest", body);
  }

  /**
   * Removes a StatusRequest MessageElement element from the given SOAP Body.
   *
   * @param body  The SOAP body.
   */
  private void removeStatusRequest( SOAPBody body )
  {
    removeBodyElement("StatusRequest", body);
  }

  /**
   * Removes a StatusResponse MessageElement element from the given SOAP Body.
   *
   * @param body  The SOAP body.
   */
  private void removeStatusResponse( SOAPBody body )
  {
    removeBodyElement("StatusResponse", body);
  }

  /**
   * Removes a SOAP MessageElement element from the given SOAP Body
   *
   * @param bodyElement The element to remove, e.g "Manifest"
   * @param body        The SOAP body.
   */
  private void removeBodyElement(String bodyElement, SOAPBody body)
  {
    // Only the first matching body child is detached. The loop breaks right after the detach, so
    // iteration does not continue over the changed child list. Every body child is cast to
    // SOAPBodyElement.
    for(Iterator i = body.getChildElements(); i.hasNext();)
    {
      SOAPBodyElement e = (SOAPBodyElement)i.next();
      Name name = e.getElementName();
      if (equalsEbxmlName(name, bodyElement))
      {
        e.detachNode();
        break;
      }
    }
  }


  private boolean equalsEbxmlName(Name name, String localName)
  {
    // Both the local name and the namespace URI are compared case insensitively.
    return (name.getLocalName().equalsIgnoreCase(localName) &&
            name.getURI().equalsIgnoreCase("http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd"));
  }

  /**
   * Encrypts each attachment with XML Encryption when that encryption type is configured.
   */
  protected void encryptMessage() throws SOAPException
  {
    // Only the XMLENC encryption type is handled here. For any other type, or no type, this does
    // nothing and buildMimeContent encrypts the attachments instead. Each attachment gets its own
    // EncryptedData element and a fresh encryption context.
    EncryptionType type = getEncryptionType();
    if (type != null && type.equals(EncryptionType.XMLENC))
    {
      try
      {
        for(Iterator it=getAttachments(); it.hasNext();)
        {
          AttachmentPart attachment = (AttachmentPart)it.next();
          Element ed = createEncryptedDataElement(attachment);
          Element ki = getEncryptedKeyInfo(ed);
          EncryptionContext ec = createEncryptionContext();
          encryptAttachment(ec, ed, ki, attachment);
          // Setting this flag makes preWriteTo and buildMimeContent skip encryption on later
          // passes.
          setWasEncrypted(true);
        }
        return;
      }
      catch (SecureSOAPMessageException ssmEx)
      {
        // A SecureSOAPMessageException passes through unchanged. Any other exception is wrapped in
        // one, keeping its message.
        throw ssmEx;
      }
      catch (Exception ex)
      {
        throw new SecureSOAPMessageException("setEncryptMessage caught Exception: " + ex.getMessage(), ex);
      }
    }
  }

  /**
   * KeyInfo must be a direct child of EncryptedData in the XML Signature namespace, or encryption
   * is refused.
   */
  private Element getEncryptedKeyInfo(Element encData) throws SecureSOAPMessageException
  {
    Element rootKeyInfo = XMLUtil.getFirstChildElementNS(encData, "KeyInfo", WSSName.XMLDSIG_NAMESPACE.getURI());
    if (rootKeyInfo == null)
    {
      throw new SecureSOAPMessageException("EncryptedData child Element KeyInfo not present");
    }
    return rootKeyInfo;
  }


  /**
   * Encrypt the attachment and replace its content with the resulting
   * EncryptedData document.
   *
   * @param   encContext    The encryption context
   * @param   encData       The encrypted data element to fill in.
   * @param   keyInfo       The key info element of the encrypted data
   * @param   attachment    The attachment to encrypt
   *
   * @exception SecureSOAPMessageException  If an error occurs
   */
  protected void encryptAttachment(EncryptionContext encContext, Element encData, Element keyInfo, AttachmentPart attachment) throws SecureSOAPMessageException
  {
    try
    {
      VirtualData data = new VirtualData();
      VirtualDataOutputStream vdos = new VirtualDataOutputStream(data);
      // The content type must be read for Content-Description before setContentType replaces it
      // with application/xml. Reordering these lines would record "application/xml" as the
      // original type.
      Element newEncData = encryptStream(getAttachmentContent(attachment), encContext, encData, keyInfo);
      MessageUtil.writeDocumentTo(newEncData.getOwnerDocument(), vdos);

      // Modify the MIME headers...
      attachment.setMimeHeader("Content-Description", "MSH XML Encryption message; type=\"" + attachment.getContentType() + "\"");
      attachment.setContentType("application/xml");
      setContentTransferEncoding(attachment);
      AttachmentDataSource ads = new AttachmentDataSource(data, "application/xml");
      attachment.setDataHandler(new AttachmentDataHandler(ads));
    }
    catch(Exception ex)
    {
      throw new SecureSOAPMessageException("encryptAttachment caught Exception: "+ex.getMessage(),ex);
    }
  }


  /**
   * The whole attachment is written into a VirtualData buffer, and a stream over that buffer is
   * returned. Memory use therefore grows with attachment size.
   */
  protected InputStream getAttachmentContent(AttachmentPart attachment) throws SOAPException, IOException
  {
    VirtualDataOutputStream os = new VirtualDataOutputStream();
    attachment.getDataHandler().writeTo(os);
    os.close();
    return new VirtualDataInputStreamFreeing(os.getVirtualData());
  }

  protected void setContentTransferEncoding(AttachmentPart attachment)
  {
    // SMTP needs a 7-bit safe encoding, so base64 is used there. HTTP takes the encrypted bytes as
    // binary.
    if (isSMTPPackaged())
    {
      attachment.setMimeHeader("Content-Transfer-Encoding", "base64");
    }
    else
    {
      attachment.setMimeHeader("Content-Transfer-Encoding", "binary");
    }
  }

  /**
   * Over HTTP the SOAP part's Content-Transfer-Encoding is left as it is.
   */
  private void setSOAPPartContentTransferEncoding()
  {
    if (isSMTPPackaged())
    {
      SOAPPart part = getSOAPPart();
      part.setMimeHeader("Content-Transfer-Encoding", "base64");
    }
  }

  /**
   * A message counts as SMTP packaged exactly when its MIME headers carry a non-empty From header.
   * That choice selects base64 over binary transfer encoding and the SMTP set of ignored signature
   * headers.
   */
  private boolean isSMTPPackaged()
  {
    MimeHeaders headers = getMimeHeaders();
    String[] from = headers.getHeader("From");
    return (from != null && from.length > 0);
  }


  /**
   * Create and return a DecryptionContext object. The object
   * will have its Algorithm Factory, Key Info Resolver, Id
   * Resolver, and Encrypted Key Retriever set.
   *
   * @return The Decryption Context.
   */
  protected DecryptionContext createDecryptionContext() throws SOAPException, StructureException
  {
    // The key info resolver reads keys from this message's PSE and shares one algorithm factory
    // with the decryption context.
    DecryptionContext dc = new DecryptionContext();
    Document domDocument = ((SOAPPartImpl)getSOAPPart()).getContentAsDocument();

    IDResolver ir = new AdHocIdResolver();
    // The EncryptedKey is looked up inside the same SOAP document as the EncryptedData.
    EncryptedKeyRetriever ekr = new SameDocumentEncryptedKeyRetriever(domDocument ); // locate ek "in-line"
    AlgorithmFactoryExtn afExtn = new AlgorithmFactoryExtn();
    WSSKeyInfoResolver kir = new WSSKeyInfoResolver(getPSE());
    kir.setOperationMode(2);
    kir.setAlgorithmFactory(afExtn);

    dc.setAlgorithmFactory(afExtn);
    dc.setKeyInfoResolver(kir);
    dc.setIdResolver(ir);
    dc.setEncryptedKeyRetriever(ekr);

    return dc;
  }

  /**
   * Create and return an empty EncryptedData element for the recipient
   * certificate, using Triple DES.  XMLEnc expects this element to exist
   * in order to perform the encryption.
   *
   * @return The Element
   *
   */
  protected Element createEncryptedDataElement() throws SOAPException
  {
    CertificateId certId = getRecipientCertificateId();
    if (certId == null)
    {
      throw new SecureSOAPMessageException("Recipient CertificateId is null, cannot encrypt message");
    }
    try
    {
      // This variant always uses Triple DES, whatever algorithm is configured, and gives the
      // element a freshly generated Id.
      EncryptedData encData = EbxmlUtil.buildEncryptedDataElement(certId, "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
      encData.setId(MessageUtil.generateIDValue());
      Document doc = MessageUtil.createDocument();
      return encData.createElement(doc, true);
    }
    catch (Exception e)
    {
      throw new SOAPException("createEncryptedDataElement caught Exception: " + e.getMessage(), e);
    }
  }

  /**
   * Create and return an empty EncryptedData element for the recipient
   * certificate, using the configured encryption algorithm and the attachment's
   * content type.  XMLEnc expects this element to exist in order to perform
   * the encryption.
   *
   * @return The Element
   *
   */
  protected Element createEncryptedDataElement(AttachmentPart attachment) throws SOAPException
  {
    CertificateId certId = getRecipientCertificateId();
    if (certId == null)
    {
      throw new SecureSOAPMessageException("Recipient CertificateId is null, cannot encrypt message.");
    }
    try
    {
      // The configured algorithm name is mapped to an XML Encryption algorithm, and an unknown
      // name gives null. The exception thrown for that case is caught by the catch block below and
      // rethrown wrapped in a SOAPException.
      XmlencEncryptionAlgorithms algorithm = XmlencEncryptionAlgorithms.getXmlencEncryptonAlgorithm(getEncryptionAlgorithm());
      if(algorithm == null)
      {
        throw new SecureSOAPMessageException("Encryption Algorithm is null, cannot enrypt message.");
      }

      EncryptedData encData = EbxmlUtil.buildEncryptedDataElement(certId, algorithm.getValue());
      // This variant records the attachment's MIME type on the EncryptedData and, unlike the
      // no-argument variant, sets no Id.
      encData.setMimeType(attachment.getContentType());
      Document doc = MessageUtil.createDocument();
      return encData.createElement(doc, true);
    }
    catch (Exception e)
    {
      throw new SOAPException("createEncryptedDataElement caught Exception: " + e.getMessage(), e);
    }
  }

  /**
   * Returns the headers to ignore when creating the smime signature,
   * depending on whether the message is SMTP or HTTP packaged.
   *
   * @return An array of header names for headers
   * to be ignored in the smime signature
   */
  protected String[] getIgnoreHeaders()
  {
    // SMTP and HTTP packaging leave different transport headers out of the S/MIME signature.
    return isSMTPPackaged() ? ignoreHeadersSmtp : ignoreHeadersHttp;
  }

  /**
   * Must be set before attachments are added, because the HL7Payload is attached to each Reference
   * at add time.
   */
  public void setHl7Message(boolean hl7Message)
  {
    isHl7Message = hl7Message;
  }

  /**
   * Passed as the version of every HL7Payload created after this call, and may be null.
   */
  public void setHl7Version(String hl7Version)
  {
    this.hl7Version = hl7Version;
  }

}
