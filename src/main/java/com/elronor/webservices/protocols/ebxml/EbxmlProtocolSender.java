/*
 * Turns an outgoing trading-engine Message into an ebXML 2.0 SOAP-with-attachments package and
 * records the packaging facts on a PackagedMessageState. send first checks whether the work should
 * go to a waiting node. It then validates the BinaryCollaboration, its exchange point and both
 * parties. Next, packageMessage builds an Ebxml2Message (an ordinary request, a Ping or a
 * StatusRequest), applies sync reply, time-to-live, signing, encryption, SMTP headers and
 * SOAPAction, attaches the payloads and streams the result into VirtualData. The CPA's
 * reliable-messaging and security settings decide acknowledgment, signed acknowledgment and
 * duplicate elimination, and they override message metadata unless the CPA says perMessage. The
 * fields packagedState, isSmtp and the mail addresses are written and read by these steps for the
 * current message, so they must run in this order on the same instance.
 */
package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.genericdocument.ContentTransferEncodingType;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolSender;
import com.elronor.tradingengine.messaging.handler.MessageDelegatedException;
import com.elronor.tradingengine.messaging.handler.ProtocolSender;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.collaboration.ebxml.Ebxml;
import com.elronor.webservices.collaboration.ebxml.EbxmlMessageSecurity;
import com.elronor.webservices.collaboration.ebxml.EbxmlReliableMessaging;
import com.elronor.webservices.collaboration.profiles.cppa.CanSend;
import com.elronor.webservices.collaboration.profiles.cppa.CollaborationRole;
import com.elronor.webservices.collaboration.profiles.cppa.Composite;
import com.elronor.webservices.collaboration.profiles.cppa.CompositeList;
import com.elronor.webservices.collaboration.profiles.cppa.Constituent;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.DeliveryChannel;
import com.elronor.webservices.collaboration.profiles.cppa.DocExchange;
import com.elronor.webservices.collaboration.profiles.cppa.EbxmlSenderBinding;
import com.elronor.webservices.collaboration.profiles.cppa.EncryptionAlgorithm;
import com.elronor.webservices.collaboration.profiles.cppa.Packaging;
import com.elronor.webservices.collaboration.profiles.cppa.SenderDigitalEnvelope;
import com.elronor.webservices.collaboration.profiles.cppa.SimplePart;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.MessagingCharacteristicsType;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.SyncReplyModeType;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlMessageBuilder;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlUtil;
import com.elronor.webservices.protocols.ebxml.validators.CpaMessageValidatorException;
import com.elronor.webservices.soap.SOAPMessageException;
import com.elronor.webservices.soap.util.MessageUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * This class is used to package message it'd like to send to other endpoints.
 * 
 */
public class EbxmlProtocolSender extends AbstractProtocolSender implements
      ProtocolSender
{
   private static final Logger logger = Logger.getLogger(EbxmlProtocolSender.class);
   
   /**
    * Created anew for each request message in packageMessage and filled in by the compression,
    * receipt, signature and encryption helpers. It stays null until the first request is packaged,
    * so every helper that writes to it relies on packageMessage having created it first.
    */
   protected PackagedMessageState packagedState;
   
   /**
    * Copied onto every Ebxml2Message built here through setIncludeKeyInfo, for requests, pings and
    * status requests alike. Defaults to true unless the ebxml.include.KeyInfo system property says
    * otherwise.
    */
   private boolean includeKeyInfo = true;
   /**
    * Reset and possibly set again by handleSmtpExchangePoint on every send. When true, payloads
    * are forced to base64 transfer encoding and To, From, Mime-Version and Date headers are added
    * to the package.
    */
   private boolean isSmtp = false;
   /**
    * When true, a routing id that is not a URI must carry a type, for both sender and receiver.
    * Controlled by the ebxml.strict.partyId.validation system property and true by default.
    */
   private boolean validatePartyIds = true;
   /**
    * Both addresses are written only when the exchange point is SMTP and are left unchanged for
    * other transports; setSmtpHeaders reads them only while isSmtp is true.
    */
   private String mailToAddress;
   private String mailFromAddress;
   
   /**
    * Construct the EbxmlProtocolSender and read the "ebxml.include.KeyInfo" system property 
    * since it will be used for every outgoing message
    */
   public EbxmlProtocolSender()
   {
      // A missing, empty or blank property keeps the default of true; any other value is parsed
      // with MessageUtil.parseBoolean. The properties are read once here, so changing them later
      // has no effect on an existing sender.
      String incKeyInfo = System.getProperty("ebxml.include.KeyInfo");
      if (!StringUtil.isNullEmptyOrBlank(incKeyInfo))
         this.includeKeyInfo = MessageUtil.parseBoolean(incKeyInfo);
      
      // Same rule as above for strict PartyId checking: only a non-blank value can turn the
      // default off.
      String strict = System.getProperty("ebxml.strict.partyId.validation");
      if (!StringUtil.isNullEmptyOrBlank(strict))
         this.validatePartyIds = MessageUtil.parseBoolean(strict);   
   }
   
   /**
    * @see com.elronor.tradingengine.messaging.handler.ProtocolSender#send(Message)
    * @throws com.elronor.tradingengine.messaging.handler.MessageDelegatedException
    */
   public void send(Message messageToSend) throws MessageDelegatedException
   {
      super.send(messageToSend);

      logDebugMessage("EbxmlProtocolSender processing Message " + messageToSend.getCoreId());
      try
      {
         // When the work belongs to a waiting node, the message is handed off and
         // MessageDelegatedException tells the caller that this node did no packaging. The first
         // catch below rethrows it unchanged so that it is not logged or treated as a packaging
         // error.
         if (shouldDelegateToWaitingNode())
         {
            delegateToWaitingNode();
            throw new MessageDelegatedException();
         }
         
         BinaryCollaboration collaboration = messageToSend.getBinaryCollaboration();
         // Validation must come before packaging. It sets isSmtp and the mail addresses that
         // payload encoding and SMTP headers later read, and it checks that the sender party is
         // local and the receiver party is remote.
         validateBinaryCollaboration(collaboration, messageToSend);
         
         packageMessage(messageToSend);
         
         logDebugMessage("EbxmlProtocolSender completed processing Message " + messageToSend.getCoreId());
      }
      catch (MessageDelegatedException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         // Any other failure is logged and not rethrown. The message and its payloads are rejected
         // unless the message is already rejected, as checkForDupInProcess does before it throws,
         // or is waiting for a pull, so a message is never rejected twice.
         logger.error("Error packaging Message", e);

         if (!messageToSend.isRejected() && !messageToSend.isWaitForPullMessage())
            handleSendException(messageToSend, e);
      }
   }
   
   /**
    * Fails fast with EbxmlProtocolSenderException when the collaboration or its business protocol
    * is missing. It then resolves the exchange point and both parties, in that order.
    */
   protected void validateBinaryCollaboration(BinaryCollaboration collaboration,
                                              Message messageToSend) throws PartyManagerException, 
                                                                            EbxmlProtocolSenderException
   {
      if (collaboration == null)
         throw new EbxmlProtocolSenderException("BinaryCollaboration for Message coreId: " + 
                                                messageToSend.getCoreId() + " is null");
      
      // The cast assumes the business protocol is an Ebxml instance. Any other protocol type
      // throws ClassCastException, which send catches and turns into a rejection.
      Ebxml ebxml = (Ebxml) collaboration.getBusinessProtocol();
      if (ebxml == null)
         throw new EbxmlProtocolSenderException(
               "Ebxml BusinessProtocol not found for BinaryCollaboration for Message coreId: " +  
               messageToSend.getCoreId() + ", Sender RoutingId: " + collaboration.getSender().getId() + 
               ", Receiver RoutingId: " + collaboration.getReceiver().getId());
      
      // Must run for every message so that an SMTP flag left by a previous send is cleared. The
      // exchange point must be non-null, because its transport type is read without a check.
      handleSmtpExchangePoint(ebxml.getExchangePoint());

      setLocalParty(messageToSend, collaboration);
      setRemoteParty(messageToSend, collaboration);
   }
   
   /**
    * Uses the sender party already on the Message when there is one; otherwise it looks the party
    * up by the collaboration sender RoutingId and fails if none is found. Either way the party
    * must be local, or a PartyManagerException is thrown.
    */
   protected void setLocalParty(Message messageToSend,
                                BinaryCollaboration collaboration) throws PartyManagerException
   {
      com.elronor.collaboration.Party party = messageToSend.getSenderParty();

      if (party == null)
      {
         party = 
            PartyManagerFactory.getPartyManager().getPartyByRoutingId(collaboration.getSender());

         if (party == null)
            throw new PartyManagerException("Cannot find Party for RoutingId " + 
                                            collaboration.getSender().getId());
         
         // The resolved id is written back, so the message carries its sender party from here on.
         messageToSend.setSenderPartyId(party.getId());
      }
      
      if (party.isLocal() == false)
         throw new PartyManagerException("Party " + party.getPartyName() + " must be a LocalParty");
   }
   
   /**
    * Mirror of setLocalParty for the receiver, except that the resolved party must be remote; a
    * local receiver throws PartyManagerException.
    */
   protected void setRemoteParty(Message messageToSend,
                                 BinaryCollaboration collaboration) throws PartyManagerException
   {
      com.elronor.collaboration.Party party = messageToSend.getReceiverParty();

      if (party == null)
      {
         party = 
            PartyManagerFactory.getPartyManager().getPartyByRoutingId(collaboration.getReceiver());

         if (party == null)
            throw new PartyManagerException("Cannot find Party for RoutingId " + 
                                            collaboration.getReceiver().getId());
         
         messageToSend.setReceiverPartyId(party.getId());
      }
      
      if (party.isLocal())
         throw new PartyManagerException("Party " + party.getPartyName() + " must be a RemoteParty");
   }
   
   /**
    * Meaningful only after packageMessage has created the state for the current request message.
    * Before the first request has been packaged it returns null.
    */
   public PackagedMessageState getPackagedState()
   {
      return packagedState;
   }
       
   /**
    * This method initializes the packaged state and packages the message to 
    * the appropriate transport format.
    * 
    * @param  messageToSend MessageToSend
    * @exception EbxmlProtocolSenderException
    * @throws EbxmlProtocolSenderException
    */
   protected void packageMessage(Message messageToSend) throws EbxmlProtocolSenderException
   {
      try
      {
         // only request messages are packaged here
         if (messageToSend.getType() == 1)
         {
            // A new state is made for each message, so details from a previous send do not carry
            // over. It is created before getPackagingMessage because the ping, status request,
            // receipt and security helpers all write into it while the message is built.
            packagedState = PackagedMessageState.createInstance(messageToSend.isReceipt());
            
            Ebxml2Message packagingMessage = getPackagingMessage(messageToSend);  
            // Payloads are attached after the headers and security are set, because addPayload
            // decides on compression from the CPA, From role, Service and Action that
            // getPackagingMessage has already set.
            addPayloads(packagingMessage, messageToSend);
           
            VirtualData packagedContent = new VirtualData();
            VirtualDataOutputStream vdos = new VirtualDataOutputStream(packagedContent);
 
            // The whole package is serialised into VirtualData. The MessageId is then read back
            // from the built message: for requests this is the metadata value or a generated one,
            // and for signals it is whatever the builder assigned.
            packagingMessage.writeTo(vdos);
            
            String msgId = packagingMessage.getMessageId();
                                    
            packagedState.setMessagingProtocol(getMessagingProtocolType(), getMessagingProtocolVersion());
            packagedState.setMessageId(msgId);
            
            // The packaged state and bytes are handed to the message only for request messages.
            // Other types fall through without any packaged content.
            messageToSend.setPackagedState(packagedState, packagedContent);
         }
      }
      catch (EbxmlProtocolSenderException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         // Other exceptions are wrapped with their cause, so send sees only one exception type
         // here and rejects the message.
         throw new EbxmlProtocolSenderException("packageMessage caught Exception: " + e.getMessage(), e);
      }
   }
   
   /**
    * This is used to handle Exceptions thrown when sending ebXML Messages.
    *  
    * @param messageToSend Message that caused the Exception
    * @param exception the Exception
    */
   protected void handleSendException(Message messageToSend, Exception exception)
   {
      // Rejects the parent and each child payload message with the same UnexpectedProcessingError
      // event and the exception's message text, so no payload stays pending after its parent
      // fails.
      ExtendedEventContent content = 
         new ExtendedEventContent("Error", exception.getMessage());
      
      messageToSend.reject(EventType.Messaging_Message_UnexpectedProcessingError, content);
      setPayloadsToRejected(getPayloadMessages(messageToSend), 
            EventType.Messaging_Message_UnexpectedProcessingError, content);
   }
   
   /**
    * Returns the children from the Parent state, or an immutable empty list when the message has
    * no Parent state. Callers must not add to the result.
    */
   protected List<Message> getPayloadMessages(Message messageToSend)
   {
      List<Message> children = Collections.emptyList();
      
      ParentMessageState state = (ParentMessageState)
         messageToSend.getState("Parent");
      
      if (state != null)
      {
         children = state.getChildren();
      }
         
      return children;
   }
   
   /**
    * True whenever a Parent state exists, even if its child list is empty; addPayloads treats that
    * empty case as an error.
    */
   private boolean hasChildMessages(Message messageToSend)
   {
      return messageToSend.getState("Parent") != null;
   }
   
   /**
    * Missing or blank PayloadCount metadata gives 0, and a non-numeric value throws
    * NumberFormatException. It is used only to word the error for an empty child list.
    */
   private int getPayloadCount(Message messageToSend)
   {
      int payloadCount = 0;
      
      String count = messageToSend.getMetadata("PayloadCount");

      if (!StringUtil.isNullEmptyOrBlank(count))
         payloadCount = Integer.parseInt(count);
      
      return payloadCount;
   }

   /**
    * Ping and StatusRequest signals carry no payload. A parent message adds one attachment per
    * child, in list order, after recording the children as its aggregated state. A message without
    * a Parent state is itself the single payload.
    */
   protected void addPayloads(Ebxml2Message packagingMessage, 
                              Message messageToSend) throws SOAPMessageException, IOException
   {
      if (!hasPayload(messageToSend))
         return;
      
      if (hasChildMessages(messageToSend))
      {
         List<Message> childPayloads = getPayloadMessages(messageToSend);
         if (childPayloads.size() == 0)
            throw new SOAPMessageException("Message indicates a payload count of " + 
                  getPayloadCount(messageToSend) + " but the Collection of child payloads is empty");
         
         // The children are recorded on the parent before any attachment is built, so the
         // aggregation is set even if a later attachment fails.
         messageToSend.setAggregatedMessageState(childPayloads);
         
         for (Object childPayload : childPayloads)
            addPayload(packagingMessage, (Message) childPayload);
      }
      else
      {
         addPayload(packagingMessage, messageToSend);
      }
   }
   
   /**
    * A message counts as having a payload unless its ebXML.SignalType metadata marks it as a Ping
    * or a StatusRequest.
    */
   private boolean hasPayload(Message messageToSend)
   {
      return !(isPing(messageToSend) || isStatusRequest(messageToSend));
   }
   
   protected void addPayload(Ebxml2Message packagingMessage, 
         Message messageToSend)
   {
      // When the CPA asks for gzip, the compression type is recorded on the packaged state and the
      // attachment is labelled application/gzip instead of the payload's own MIME type.
      boolean shouldCompress = shouldCompressPayload(packagingMessage);
      
      if (shouldCompress)
         getPackagedState().setCompressionType(CompressionType.MIME_GZIP);

      AttachmentPart payloadAttachment = packagingMessage.createAttachmentPart(messageToSend.getContent(), 
            shouldCompress ? "application/gzip" : messageToSend.getContentMimeType());
      
         logDebugMessage("Constructing document packagedContent for message");
         
         // A Content-Disposition header is added only when a non-blank consumption filename
         // exists; otherwise the attachment has no disposition header at all.
         String filename = messageToSend.getConsumptionFilename();
         if (!StringUtil.isNullEmptyOrBlank(filename))
         {
            payloadAttachment.setMimeHeader("Content-Disposition",
                                            "attachment; filename=" + MimeUtility.quoteHeaderValue(messageToSend.getConsumptionFilename()));
         }
         
         setContentTransferEncoding(payloadAttachment, messageToSend);
         
         // Uses the PayloadMimeContentId metadata when it has a value, otherwise a generated GUID,
         // so every attachment gets a non-blank Content-ID.
         payloadAttachment.setContentId(getContentId(messageToSend.getMetadata("PayloadMimeContentId")));
         
         packagingMessage.addAttachmentPart(payloadAttachment, messageToSend);
   }
   
   /**
    * Looks up the CPA Packaging element for the From role, Service and Action. Only the first
    * Constituent reached through the nested CompositeList, Composite and Constituent loops
    * decides: compression is chosen when its SimplePart has MIME type application/gzip or
    * application/x-gzip, compared without regard to case. No CPA, no Packaging, no Constituent or
    * a CPA parsing error all mean no compression.
    */
   protected boolean shouldCompressPayload(Ebxml2Message packagingMessage)
   {
      try
      {
         Cpa cpa = packagingMessage.getCpa();
         if (cpa == null)
            return false;
         
         Packaging packaging = CPPAUtil.getPackaging(cpa, 
                 packagingMessage.getFrom().getRole(), 
                 packagingMessage.getService(), 
                 packagingMessage.getAction());
         
         if (packaging == null)
            return false;

         // Empty lists are simply skipped. For example, if the first Composite has no
         // constituents, the loop moves on to the next Composite, and the first Constituent found
         // there decides.
         for (Iterator compositeListIterator = packaging.getCompositeLists().iterator(); 
              compositeListIterator.hasNext();)
         {
            CompositeList list = (CompositeList) compositeListIterator.next();
            
            for (Iterator compositeIterator = list.getComposites().iterator(); 
                 compositeIterator.hasNext();)
            {
               Composite composite = (Composite) compositeIterator.next();
               
               for (Iterator constituentsIterator = composite.getConstituents().iterator(); 
                    constituentsIterator.hasNext();)
               {
                  Constituent con = (Constituent) constituentsIterator.next();
                  
                  // The method returns on the first Constituent whatever the answer is, so later
                  // constituents are never examined. A missing SimplePart counts as not
                  // compressed.
                  SimplePart simplePart = cpa.getSimplePart(con.getIdref());
                         
                  return simplePart != null && 
                        ("application/gzip".equalsIgnoreCase(simplePart.getMimeType()) ||
                         "application/x-gzip".equalsIgnoreCase(simplePart.getMimeType()));
               }
            }
         }

      }
      catch (CpaMessageValidatorException e)
      {
          // if there's an error in parsing the CPA for the
          // Packaging Element there's not much we can do.
          logDebugMessage("Error parsing Packaging element from CPA: " + e.toString());
      }
      
      return false;
   }
   
   /**
    * SMTP transport always uses base64, whatever the metadata says. For other transports, the
    * PayloadMimeContentTransferEncoding metadata is mapped through ContentTransferEncodingType,
    * and that type's value becomes the header.
    */
   private void setContentTransferEncoding(AttachmentPart payloadAttachment, Message payloadMessage)
   {
      if (isSmtp)
      {
         payloadAttachment.setMimeHeader("Content-Transfer-Encoding", "base64");
      }
      else
      {
         ContentTransferEncodingType encType = ContentTransferEncodingType
               .getContentTransferEncodingType(payloadMessage.getMetadata("PayloadMimeContentTransferEncoding"));
         
         payloadAttachment.setMimeHeader("Content-Transfer-Encoding", encType.getValue());
      }
   }
   
   /**
    * Null, empty or blank ids are replaced by a freshly generated GUID, so the result is never
    * blank.
    */
   private String getContentId(String contentId)
   {
      if (StringUtil.isNullEmptyOrBlank(contentId))
         contentId = GUIDGenerator.getInstance().getGUID("A");
           
      return contentId;
   }

   /**
    * Builds the message in a fixed order. The routing ids are validated first, then the base
    * message is chosen by signal type, and then sync reply, time-to-live, security, SMTP headers
    * and SOAPAction are applied. Security comes after the base message because the encryption
    * check reads its CPA, From role, Service and Action.
    */
   protected Ebxml2Message getPackagingMessage(Message messageToSend) 
      throws  SOAPException, EbxmlProtocolSenderException, CertificateManagementException
   {
      BinaryCollaboration collaboration = messageToSend.getBinaryCollaboration();
      Ebxml ebxml = (Ebxml) collaboration.getBusinessProtocol();
      Ebxml2Message ebxmlMessage;
      
      // Validate the RoutingIds
      validateRoutingIds(collaboration);
      
      // Ping and StatusRequest are built by EbxmlMessageBuilder. They skip the request-only steps:
      // MessageId, RefToMessageId, ConversationId, duplicate elimination and acknowledgment.
      if (isPing(messageToSend))
      {   
         ebxmlMessage = getPingPackagingMessage(messageToSend, ebxml);         
      }
      else if (isStatusRequest(messageToSend))
      {
         ebxmlMessage = getStatusRequestPackagingMessage(messageToSend, ebxml);         
      }
      else
      {
         ebxmlMessage = createRequestMessage(messageToSend, ebxml);
      }
      
      // Sync reply and every step after it apply to all three kinds of message.
      setSyncReplyMode(ebxmlMessage, ebxml, messageToSend);
      setTimeToLive(ebxmlMessage, messageToSend);
      setMessageSecurity(ebxmlMessage, ebxml);
      setSmtpHeaders(ebxmlMessage);
      EbxmlUtil.addSoapActionHeader(ebxmlMessage, messageToSend.getMetadata("SOAPAction"));
      
      return ebxmlMessage;
   }
   
   /**
    * Assembles an ordinary request: parties, CPA, Service and Action, MessageId, RefToMessageId,
    * ConversationId, duplicate elimination and acknowledgment. Service, Action and the CPA id must
    * already be set before setDuplicateElimination and setAckRequest run, because their warnings
    * print these values. The MessageId step can reject the message as a duplicate still in
    * process.
    */
   protected Ebxml2Message createRequestMessage(Message messageToSend, Ebxml ebxml) 
      throws SOAPException, EbxmlProtocolSenderException
   {
      Ebxml2Message ebxmlMessage = new Ebxml2Message();
      ebxmlMessage.setIncludeKeyInfo(this.includeKeyInfo);
      setToParty(ebxmlMessage, messageToSend);
      setFromParty(ebxmlMessage, messageToSend);
      
      // Set CPA Id
      ebxmlMessage.setCpa(ebxml.getCpa());
      // Both the CPA object and its id are kept. The object is read later by shouldCompressPayload
      // and validateEncryptionStrength, and the id appears in the warnings and errors of those
      // checks.
      ebxmlMessage.setCPAId(ebxml.getCpaId());
      
      // Set Service
      setServiceAndAction(ebxmlMessage, ebxml, messageToSend);
      
      // Set MessageId
      setMessageId(ebxmlMessage, messageToSend);
      
      // Set RefToMessageId
      setRefToMessageId(ebxmlMessage, messageToSend);

      // Set ConversationId
      setConversationId(ebxmlMessage, messageToSend);
      
      // Set DuplicateElimination
      setDuplicateElimination(ebxmlMessage, ebxml, messageToSend);
      
      // Set AckRequest
      setAckRequest(ebxmlMessage, ebxml, messageToSend);
         
      // Set HL7
      if(Boolean.valueOf(messageToSend.getMetadata("IsHl7")))
      {
         // Reached only when the IsHl7 metadata equals true, ignoring case, because
         // Boolean.valueOf returns false for null or any other text. Hl7Version is copied as it
         // stands and may be null.
         ebxmlMessage.setHl7Message(true);
         ebxmlMessage.setHl7Version(messageToSend.getMetadata("Hl7Version"));
      }   
      
      return ebxmlMessage;
   }

   /**
    * Every exchange point resets the SMTP flag; only an SMTP exchange point sets it and the mail
    * addresses.
    */
   protected void handleSmtpExchangePoint(ExchangePoint exchangePoint) 
      throws EbxmlProtocolSenderException
   {
     isSmtp = false;
     // The cast below is valid only because the transport type has just matched the SMTP constant.
     if (exchangePoint.getTransportType().equals(SmtpExchangePoint.TRANSPORT_TYPE))
     {
        isSmtp = true;
        SmtpExchangePoint sep = (SmtpExchangePoint) exchangePoint;
      
        mailToAddress = sep.getMailTo();
        mailFromAddress = sep.getMailFrom();
     } 
   }
   
   /**
    * Records DocumentType Ping on the message and builds the signal from the same To and From
    * parties used for requests. The receipt asked for is signed exactly when the business protocol
    * signs messages.
    */
   protected Ebxml2Message getPingPackagingMessage(Message messageToSend, Ebxml ebxml) throws SOAPException
   {   
      messageToSend.setMetadata("DocumentType", "Ping");
      
      Ebxml2Message ping = 
         EbxmlMessageBuilder.createPingMessage(createToParty(messageToSend), createFromParty(messageToSend), ebxml.getCpaId());
      ping.setIncludeKeyInfo(this.includeKeyInfo);
      
      PackagedMessageState state = getPackagedState();
      if (ebxml.getMessageSecurity().isSignMessage())
         state.setReceiptRequested(ReceiptType.SIGNED);
      else
         state.setReceiptRequested(ReceiptType.UNSIGNED);

      return ping;
   }

   /**
    * Like the ping builder, but it records DocumentType StatusRequest and passes the
    * ebXML.StatusRequest metadata value to the builder. The receipt is signed exactly when
    * messages are signed.
    */
   protected Ebxml2Message getStatusRequestPackagingMessage(Message messageToSend, Ebxml ebxml) 
      throws SOAPException
   {   
      messageToSend.setMetadata("DocumentType", "StatusRequest");      
      
      Ebxml2Message statusRequest = 
         EbxmlMessageBuilder.createStatusRequestMessage(createToParty(messageToSend), createFromParty(messageToSend), 
               ebxml.getCpaId(), messageToSend.getMetadata("ebXML.StatusRequest"));
      statusRequest.setIncludeKeyInfo(this.includeKeyInfo);

      if (ebxml.getMessageSecurity().isSignMessage())
         getPackagedState().setReceiptRequested(ReceiptType.SIGNED);
      else
         getPackagedState().setReceiptRequested(ReceiptType.UNSIGNED);
      
      return statusRequest;
   }

   /**
    * Service, ServiceType and Action come only from metadata, and missing values are passed on as
    * null; ebxml is not consulted here.
    */
   protected void setServiceAndAction(Ebxml2Message message, Ebxml ebxml, 
         Message messageToSend) throws EbxmlProtocolSenderException
   {   
      message.setService(new Service(messageToSend.getMetadata("Service"), messageToSend.getMetadata("ServiceType")));
      message.setAction(messageToSend.getMetadata("Action"));
      
   }
     
   /**
    * The receiver is checked before the sender, so when both are invalid the receiver's error is
    * the one reported.
    */
   protected void validateRoutingIds(BinaryCollaboration collab) throws EbxmlProtocolSenderException
   {
      validateReceiverRoutingId(collab);
      validateSenderRoutingId(collab);
   }   
   
   /**
    * A RoutingId must be present and known to RoutingId.getRoutingId by its id and type. With
    * strict validation on, a non-URI id also needs a type.
    */
   private void validateReceiverRoutingId(BinaryCollaboration collab) throws EbxmlProtocolSenderException
   {
      RoutingId receiver = collab.getReceiver();
      if (receiver == null)
         throw new EbxmlProtocolSenderException("BinaryCollaboration does not contain Receiver RoutingId");
      
      if (!doesRoutingIdExist(receiver))
         throw new EbxmlProtocolSenderException("Receiver RoutingId = " + receiver.getId() + " does not exist");
      
      if (validatePartyIds)
         validatePartyIdType(receiver.getId(), receiver.getType());
   }

   /**
    * Same checks as for the receiver, applied to the sender RoutingId.
    */
   private void validateSenderRoutingId(BinaryCollaboration collab) throws EbxmlProtocolSenderException
   {
      RoutingId sender = collab.getSender();
      if (sender == null)
         throw new EbxmlProtocolSenderException("BinaryCollaboration does not contain Sender RoutingId");
      
      if (!doesRoutingIdExist(sender))
         throw new EbxmlProtocolSenderException("Sender RoutingId = " + sender.getId() + " does not exist");
      
      if (validatePartyIds)
         validatePartyIdType(sender.getId(), sender.getType());
   }

   /**
    * Checks the encryption strength.
    */
   private void validateEncryptionStrength(Ebxml2Message message,
                                            EbxmlMessageSecurity messageSecurity)
                                            throws EbxmlProtocolSenderException 
   {
      // just to do a sanity check
      // get the crossworks config, which is the cpa for the collaboration role set for that message.
      CollaborationRole collabRole = 
         message.getCpa().getLocalPartyInfo().getCollaborationRole(message.getFrom().getRole(),
                                                                   message.getService());

      // Walks the CPA for the local party: the CollaborationRole for the From role and Service,
      // its CanSend for the Action, then the preferred DeliveryChannel, DocExchange, SenderBinding
      // and SenderDigitalEnvelope. Each missing link throws an exception naming the ids involved.
      if (collabRole == null) 
      {
         throw new EbxmlProtocolSenderException("Service value mismatch, CPA CollaborationRole name=" +
                                                message.getFrom().getRole() + 
                                                " Service=" + message.getService() + 
                                                " does not exist in CPA " + message.getCPAId());
      }
      
      CanSend cansend = collabRole.getServiceBinding().getCanSend(message.getAction());
      
      if (cansend == null) 
      {
         throw new EbxmlProtocolSenderException("No CanSend for CPA CollaborationRole name=" +
                                                message.getFrom().getRole() +
                                                " Service=" + message.getService());
      }
      
      DeliveryChannel dc = cansend.getThisPartyActionBinding().getPreferredDeliveryChannel();
      
      DocExchange docexchange = dc.getDocExchange();
      
      if (docexchange == null) 
      {
         throw new EbxmlProtocolSenderException("Could not retrieve DocExchange " + 
                                                "for DeliveryChannel " + dc.getChannelId());
      }
      
      EbxmlSenderBinding senderbinding = docexchange.getSenderBinding();
      
      if (senderbinding == null) 
      {
         throw new EbxmlProtocolSenderException("Could not retrieve ebxml SenderBinding " + 
                                                "for DocExchnage " + docexchange.getDocExchangeId());
      }
      
      SenderDigitalEnvelope sde = senderbinding.getSenderDigEnvelope();
      
      if (sde == null) 
      {
         throw new EbxmlProtocolSenderException("Could not retrieve ebXML Sender " + 
                                                "Digital Envelope for " + 
                                                "DocExchange " + docexchange.getDocExchangeId());
      }
      
      // Only the first EncryptionAlgorithm listed in the envelope is compared.
      EncryptionAlgorithm ea = 
         (EncryptionAlgorithm) sde.getEncryptionAlgorithms().iterator().next();
      
      // Fails when the CPA minimum is above the configured strength. For example, a CPA minimum of
      // 256 against a configured 128 throws, while a CPA minimum of 128 against a configured 256
      // passes.
      if (ea.getMinimumStrength() > messageSecurity.getEncryptionStrength()) 
      {
         // the strength in the cpa is greater than what was 
         // requested.
         throw new EbxmlProtocolSenderException("Sender Digital Envelope " + 
                   "Encryption Algorithm minimum strength for " + 
                   "DocExchange " + docexchange.getDocExchangeId() + 
                   " required minimum Strength of " + ea.getMinimumStrength() + 
                   ".  But the ebXML used a minimum strength of " + 
                   messageSecurity.getEncryptionStrength());
      }
   }

   /**
    * The id and type are looked up through RoutingId.getRoutingId, and a null result means the
    * routing id is unknown.
    */
   protected boolean doesRoutingIdExist(RoutingId routingId)
   {
      return RoutingId.getRoutingId(routingId.getId(), routingId.getType()) != null;
   }
   
   /**
    * A party id that MessageUtil.isURI accepts may have no type. Any other id with a null, empty
    * or blank type is rejected.
    */
   protected void validatePartyIdType(String partyId, String type) throws EbxmlProtocolSenderException
   {
      if (!MessageUtil.isURI(partyId) &&  StringUtil.isNullEmptyOrBlank(type))
         throw new EbxmlProtocolSenderException("RoutingId (ebXML PartyId) " + 
                                                partyId + " is not a URI so a RoutingId type MUST be specified ");
      
   }
   
   /**
    * Any mode other than NONE, including a null mode, turns sync reply on; messageToSend is not
    * used.
    */
   protected void setSyncReplyMode(Ebxml2Message ebxmlMessage, Ebxml businessProtocol, 
                                       Message messageToSend) throws SOAPException
   {
      SyncReplyModeType srm =  businessProtocol.getSyncReplyMode();
      
      if (SyncReplyModeType.NONE.equals(srm))
         ebxmlMessage.setSyncReply(false);
      else
         ebxmlMessage.setSyncReply(true);
   }
   
   /**
    * The CPA ackRequested setting wins over the AckRequested metadata. never forces the metadata
    * to false and requests nothing. always forces it to true and adds an AckRequested element.
    * perMessage adds the element only when the metadata parses as true. Whenever the element is
    * added, the receipt type follows whether the ack is to be signed. A null or unmatched CPA
    * value requests no acknowledgment.
    */
   protected void setAckRequest(Ebxml2Message message, Ebxml businessProtocol, 
                                Message messageToSend) throws EbxmlProtocolSenderException                              
   {                                
      String ackReq = messageToSend.getMetadata("AckRequested");
      MessagingCharacteristicsType ar = 
         ((EbxmlReliableMessaging)businessProtocol.getReliableMessaging()).getAckRequested();
      
      if (MessagingCharacteristicsType.NEVER.equals(ar))
      {
        // CPA says never have an acknowledgment, so any metadata request is ignored.
        if (ackReq != null)
        {  
           logger.warn("The MessagingCharacteristics element of the " +
              "DeliveryChannel setting in the CPA with ID \"" + 
              message.getCPAId() + "\"  requests the message \"" +
              message.getAction() +  "\" of Service \"" + 
              message.getService().getService() + "\" to \"never\" have an " +
              "acknowledgment. Metadata was set by the user to whether request or " +
              "not an acknowledgment. To be able to set the requirement of an " + 
              "acknowledgment at run-time by setting metadata (MMD or JMS properties " +
              "for example) the ackRequested attribute of the " +
              "MessagingCharacteristics element has to be changed from \"never\" or " +
              "\"always\" to \"perMessage\". Otherwise the ackRequested metadata " +
              "settings are not respected.");
        }
        
        // The metadata is rewritten to the value the CPA imposes, whatever the user supplied.
        messageToSend.setMetadata("AckRequested", Boolean.FALSE.toString());
      }  
      else if (MessagingCharacteristicsType.ALWAYS.equals(ar))
      {
         if (ackReq != null)
            { 
              logger.warn("The MessagingCharacteristics element of the " +
                    "DeliveryChannel setting in the CPA with ID \"" + 
                    message.getCPAId() + "\"  requests the message \"" +
                    message.getAction() +  "\" of Service \"" + 
                    message.getService().getService() + "\" to \"always\" have a" +
                    "n acknowledgment. Metadata was set by the user " +
                    "to whether request or not an acknowledgment. To be able to set the " +
                    "requirement of an acknowledgment at run-time by setting metadata (MMD " +
                    "or JMS properties for example) the ackRequested attribute of the " +
                    "MessagingCharacteristics element has to be changed from \"never\" or " +
                    "\"always\" to \"perMessage\". Otherwise the ackRequested metadata " +
                    "settings are not respected.");
            }
            messageToSend.setMetadata("AckRequested", Boolean.TRUE.toString());

            // isAckSigned decides signing and may also rewrite the AckSignatureRequested metadata.
            // setReceiptRequested then records SIGNED with the ack digest algorithm, or UNSIGNED.
            boolean signAck = isAckSigned(message, businessProtocol, messageToSend);
            message.setAckRequested(new AckRequested(signAck));
            setReceiptRequested(businessProtocol, signAck);
      } 
      else if (MessagingCharacteristicsType.PER_MESSAGE.equals(ar) &&
              MessageUtil.parseBoolean(ackReq))
      {
            // Reached only for perMessage when the AckRequested metadata parses as true. Otherwise
            // perMessage leaves both the ack element and the receipt type unset, and the metadata
            // is not rewritten.
            boolean signAck = isAckSigned(message, businessProtocol, messageToSend);
            message.setAckRequested(new AckRequested(signAck));
            setReceiptRequested(businessProtocol, signAck);
      }
   }

   /**
    * A signed receipt needs message security with an ack digest algorithm, or it throws. The
    * algorithm's string form is stored as the receipt MIC algorithm. An unsigned receipt needs
    * neither.
    */
   protected void setReceiptRequested(BusinessProtocol businessProtocol, boolean sign) 
      throws EbxmlProtocolSenderException
   {
       if (sign)
       {
           EbxmlMessageSecurity sec = (EbxmlMessageSecurity)businessProtocol.getMessageSecurity();
           if (sec == null)
               throw new EbxmlProtocolSenderException("Signed acknowledgment requested but MessageSecurity" +
                       "  for BusinessProtocol " + businessProtocol + " is null");
                   
           AlgorithmIdentifier alg = sec.getAckDigestAlgorithm();
           if (alg == null)
               throw new EbxmlProtocolSenderException("Signed acknowledgment requested but the " +
                                                       "MessageSecurity  digest AlgorithmIdentifier for " + 
                                                                     "BusinessProtocol " + businessProtocol + " is null");
           
           getPackagedState().setReceiptRequested(ReceiptType.SIGNED);
           getPackagedState().setReceiptMicAlgorithm(alg.toString());
       }
       else
           getPackagedState().setReceiptRequested(ReceiptType.UNSIGNED);
   }
   
   
   /**
    * Signing is set up before encryption. The PSE loaded for signing is reused for encryption, and
    * when signing is off setEncryptionMessageSecurity loads the PSE itself. Encryption strength is
    * checked against the CPA before any encryption setting is applied, so a configuration that is
    * too weak throws before the packaged state gets encryption info.
    */
   protected void setMessageSecurity(Ebxml2Message message, Ebxml businessProtocol) 
      throws SOAPException, CertificateManagementException, EbxmlProtocolSenderException
   {
      EbxmlMessageSecurity msgSecurity = 
            (EbxmlMessageSecurity) businessProtocol.getMessageSecurity();

      PSE pse = null;
      
      logDebugMessage("ebXML Message: " + message.getMessageId() + " SignMessage = " + msgSecurity.isSignMessage());
      if (msgSecurity.isSignMessage())
      {
         // The PSE is loaded only when signing is on and is kept in pse so that encryption can
         // reuse it.
         pse = PSE.getInstance(msgSecurity.getPSEId());
         setSignatureMessageSecurity(pse, message, msgSecurity);
      }  

      logDebugMessage("ebXML Message: " + message.getMessageId() + " EncryptMessage = " + msgSecurity.isEncryptMessage());
      if (msgSecurity.isEncryptMessage())
      {
         validateEncryptionStrength(message, msgSecurity);
         setEncryptionMessageSecurity(pse, message, msgSecurity);
      }
   }
   
   /**
    * Encryption settings go both onto the message and onto packagedState, as certificate id,
    * algorithm and strength. The certificate id and algorithm must be non-null for their toString
    * calls.
    */
   protected void setEncryptionMessageSecurity(PSE pse, Ebxml2Message message, 
                                               EbxmlMessageSecurity msgSecurity) 
      throws CertificateManagementException
   {
      if (pse == null)
         pse = PSE.getInstance(msgSecurity.getPSEId());

      message.setPSE(pse);
      message.setEncryptMessage(msgSecurity.getEncryptionAlgorithm(), msgSecurity.getEncryptionStrength(),
         msgSecurity.getEncryptionCertificateId(), msgSecurity.getEncryptionType());
   
      packagedState.setEncryptionInfo(msgSecurity.getEncryptionCertificateId().toString(),
         msgSecurity.getEncryptionAlgorithm().toString(), msgSecurity.getEncryptionStrength());
   }

   /**
    * The business protocol's own signing certificate comes first. Without one, the PSE policy's
    * preferred signing certificate is used, and with neither a CertificateManagementException is
    * thrown. setMessageSecurity loads pse just before calling this method.
    */
   protected void setSignatureMessageSecurity(PSE pse, Ebxml2Message message,
                                              EbxmlMessageSecurity msgSecurity) 
      throws CertificateManagementException
   {
      CertificateId signingCertificateId = msgSecurity.getSigningCertificateId();
      
      if (signingCertificateId == null)
         signingCertificateId = pse.getPolicy().getPreferredSigningCertificateId();
         
      if (signingCertificateId == null)
         throw new CertificateManagementException("No signing certificate available " + 
                                                  "for PSEId " + pse.getId());

      message.setSignMessage(pse, signingCertificateId, msgSecurity.getDigestAlgorithm());
      setPackagedStateSignatureInfo(signingCertificateId, msgSecurity);              
   }
   
   /**
    * The type and the version below label the packaged state, and isDuplicateMessageInProcess
    * queries with the same ebXML and 2.0 literals.
    */
   protected String getMessagingProtocolType()
   {
      return "ebXML";
   }
   
   protected String getMessagingProtocolVersion()
   {
      return "2.0";
   }
   
   /**
    * Looks up an UnpackagedMessageState by message id, protocol and version, passing null for the
    * fourth criterion.
    */
   protected UnpackagedMessageState findOriginalMessage(String messageId, String businessProtocol, String businessProtocolVersion)
   {
      return UnpackagedMessageState.find(messageId, businessProtocol, businessProtocolVersion, null);
   }
   
   /**
    * SMTP only: the mail To and From from the exchange point, Mime-Version 1.0 and the current
    * Date are added as MIME headers of the package.
    */
   private void setSmtpHeaders(Ebxml2Message ebxmlMessage)
   {
      if (isSmtp)
      {
         MimeHeaders headers = ebxmlMessage.getMimeHeaders();
         headers.addHeader("To", mailToAddress);
         headers.addHeader("From", mailFromAddress);
         headers.addHeader("Mime-Version", "1.0");
         headers.addHeader("Date", now());
      }      
   }
   
   /**
    * Builds the mail Date header value from day, date, time and zone, always in GMT with English
    * day and month names whatever the server locale is. A new formatter is made on each call
    * because SimpleDateFormat is not thread-safe.
    */
   private String now()
   {
      SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      return format.format(new Date());
   }

   
   private void setToParty(Ebxml2Message message, Message messageToSend)
   {
      message.setTo(createToParty(messageToSend));
   }
   
   /**
    * The To party takes the collaboration receiver's id and type, and its role from the ToRole
    * metadata, which may be null.
    */
   private Party createToParty(Message messageToSend)
   {
      BinaryCollaboration collab = messageToSend.getBinaryCollaboration();
      RoutingId receiver = collab.getReceiver();
      
      String receiverRole = messageToSend.getMetadata("ToRole");
      
      return new Party(new PartyId(receiver.getId(), receiver.getType()), receiverRole);
   }

   private void setFromParty(Ebxml2Message message, Message messageToSend)
   {
      message.setFrom(createFromParty(messageToSend));
   }
   
   /**
    * The From party takes the collaboration sender's id and type, and its role from the FromRole
    * metadata, which may be null.
    */
   private Party createFromParty(Message messageToSend)
   {
      BinaryCollaboration collab = messageToSend.getBinaryCollaboration();
      RoutingId sender = collab.getSender();

      String senderRole = messageToSend.getMetadata("FromRole");
         
      return new Party(new PartyId(sender.getId(), sender.getType()), senderRole);
   }
   
   /**
    * A MessageId supplied in metadata is used only after checking that no unfinished message
    * already has it. A missing or blank id is generated and written back to the metadata.
    */
   private void setMessageId(Ebxml2Message message, Message messageToSend) 
      throws EbxmlProtocolSenderException
   {
      String messageId = messageToSend.getMetadata("MessageId");
      
      if (StringUtil.isNullEmptyOrBlank(messageId))
      {
         logDebugMessage("MetadataMap does not contain MessageId value, generating MessageId");
         
         messageId = EbxmlUtil.generateMessageId();
         messageToSend.setMetadata("MessageId", messageId);
      }
      else
      {
          // check if the message id is already in use by a message
          // still in process. If so, throw an exception!
          checkForDupInProcess(messageToSend, messageId);
      }
   
      logDebugMessage("Setting MessageId " + messageId + " in Ebxml2Message");
      message.setMessageId(messageId);

   }

/**
 * Reserves a token keyed on the MessageId through TokenManager, using the current entity manager,
 * and then checks for an unfinished packaged message with the same id. On a duplicate, the message
 * and its payloads are rejected with a Duplicate_Message event, the token is returned and an
 * exception is thrown. Because the message is rejected here, send's catch does not reject it a
 * second time.
 */
private void checkForDupInProcess(Message messageToSend, String messageId) throws EbxmlProtocolSenderException 
{
//	Prevent duplicates
   
	   TokenManager.getInstance().getToken(messageId, new KodoTransactionHandle(
			PersistenceUtil.currentEntityManager()));
      
      if (isDuplicateMessageInProcess(messageId)) 
      {
         ExtendedEventContent content =
               new ExtendedEventContent("Error",
                  "Cannot send duplicate Message with ebXML MessageId " +
                  messageId +
                  " is currently in use by another Message in process. ");
         
         messageToSend.reject(EventType.Messaging_Message_Duplicate_Message, content);
         setPayloadsToRejected(getPayloadMessages(messageToSend), 
               EventType.Messaging_Message_Duplicate_Message, content);
                 
         // free the reserved token.
         TokenManager.getInstance().returnToken(messageId);
         throw new EbxmlProtocolSenderException("Cannot send duplicate Message with ebXML MessageId " +
                                                messageId + " is currently in use by another Message in process. ");

      } 
   }
   
   /**
    * Matches packaged states by MessageId, protocol ebXML and version 2.0. It counts as a
    * duplicate only when some matching message is not yet in a final state, so finished messages
    * with the same id do not block a resend.
    */
   protected boolean isDuplicateMessageInProcess(String messageId)
   {
      LegacyQuery query = PersistenceUtil.createLegacyQuery(
            PersistenceUtil.currentEntityManager(), PackagedMessageState.class);
      query.appendEQ("messageId", messageId);
      query.appendAnd();
      query.appendEQ("messagingProtocol", "ebXML");
      query.appendAnd();
      query.appendEQ("protocolVersion", "2.0");
      List states = query.execute();

      if (states.size() == 0)
         return false;
      
      for (Iterator it = states.iterator(); it.hasNext();) 
      {
        PackagedMessageState state = (PackagedMessageState) it.next();
        Message message = state.getMessage();
        if (!message.isFinalState()) 
            return true;
        
    }
    return false;
   }
   
   /**
    * RefToMessageId is optional; null or blank metadata leaves it off the message.
    */
   private void setRefToMessageId(Ebxml2Message message, Message messageToSend)
   {
      String refToMsgId  = messageToSend.getMetadata("RefToMessageId");
      if (!StringUtil.isNullEmptyOrBlank(refToMsgId))
      {
         logDebugMessage("Setting RefToMessageId " + refToMsgId + " in Ebxml2Message");
         message.setRefToMessageId(refToMsgId);
      }
   }
   
   /**
    * TimeToLive metadata is passed on unchanged as a string; null or blank metadata means no
    * TimeToLive.
    */
   private void setTimeToLive(Ebxml2Message message, Message messageToSend) throws SOAPException
   {
      String ttl = messageToSend.getMetadata("TimeToLive");
      if (!StringUtil.isNullEmptyOrBlank(ttl))
      {
         logDebugMessage("Setting TimeToLive " + ttl + " in Ebxml2Message");
         message.setTimeToLive(ttl);
      }
   }
   
   /**
    * Unlike RefToMessageId, a ConversationId is always set: a missing one is generated and stored
    * back in the metadata.
    */
   private void setConversationId(Ebxml2Message message, Message messageToSend)
   {
      String convId = messageToSend.getMetadata("ConversationId");
            
      if (StringUtil.isNullEmptyOrBlank(convId))
      {
         logDebugMessage("MetadataMap does not contain ConversationId value, generating ConversationId");
         convId = EbxmlUtil.generateConversationId();
         
         messageToSend.setMetadata("ConversationId", convId);
      }
      
      logDebugMessage("Setting ConversationId " + convId + " in Ebxml2Message");
      message.setConversationId(convId);
   }
   
   /**
    * Uses the same precedence as acknowledgments. The CPA values never and always override the
    * DuplicateElimination metadata and rewrite it. perMessage uses the metadata without rewriting
    * it. For example, perMessage with metadata true sends true, and with no metadata sends false.
    * A null CPA value sets nothing.
    */
   private void setDuplicateElimination(Ebxml2Message ebxmlMessage, Ebxml businessProtocol,
                                         Message messageToSend)
   {       
      String dupElimination = messageToSend.getMetadata("DuplicateElimination");
      EbxmlReliableMessaging rm = (EbxmlReliableMessaging)businessProtocol.getReliableMessaging();
      MessagingCharacteristicsType de = rm.isDuplicateElimination();
      
      if(MessagingCharacteristicsType.NEVER.equals(de))
      {
         // CPA says never check for duplicates, so any metadata request is ignored.
         if(dupElimination != null)
         {   
            logger.warn("The MessagingCharacteristics element of the " +
                  "DeliveryChannel setting in the CPA with ID \"" + 
                  ebxmlMessage.getCPAId() + "\"  requests the message \"" +
                  ebxmlMessage.getAction() +  "\" of Service \"" + 
                  ebxmlMessage.getService().getService() + "\" to \"never\" have a " +
                  "duplicate elimination check. Metadata was set by the user " +
                  "to whether request or not duplicate elimination. To be able to " +
                  "set the requirement of duplicate elimination checks at run-time " +
                  "by setting metadata (MMD or JMS properties for example) the " +
                  "duplicateElimination attribute of the MessagingCharacteristics " +
                  "element has to be changed from \"never\" or \"always\" to " +
                  "\"perMessage\". Otherwise the duplicateElimination metadata settings " +
                  "are not respected.");
         }
         // Both the metadata and the message flag are forced, so the metadata matches what is
         // sent.
         messageToSend.setMetadata("DuplicateElimination", Boolean.FALSE.toString());
         ebxmlMessage.setDuplicateElimination(false);
      }
      else if(MessagingCharacteristicsType.ALWAYS.equals(de))
      {
         if(dupElimination != null)
         {  
            logger.warn("The MessagingCharacteristics element of the " +
                  "DeliveryChannel setting in the CPA with ID \"" + 
                  ebxmlMessage.getCPAId() + "\"  requests the message \"" +
                  ebxmlMessage.getAction() +  "\" of Service \"" + 
                  ebxmlMessage.getService().getService() + "\" to \"always\" have a " +
                  "duplicate elimination check. Metadata was set by the user " +
                  "to whether request or not duplicate elimination. To be able to " +
                  "set the requirement of duplicate elimination checks at run-time " +
                  "by setting metadata (MMD or JMS properties for example) the " +
                  "duplicateElimination attribute of the MessagingCharacteristics " +
                  "element has to be changed from \"never\" or \"always\" to " +
                  "\"perMessage\". Otherwise the duplicateElimination metadata settings " +
                  "are not respected.");               
         }
         
         messageToSend.setMetadata("DuplicateElimination", Boolean.TRUE.toString());
         ebxmlMessage.setDuplicateElimination(true);
      } 
      else if (MessagingCharacteristicsType.PER_MESSAGE.equals(de))
      {
         // allow perMessage only if it is set in metadata.
         boolean value = false;
         // Only a non-null value is parsed; missing metadata keeps the default of false.
         if (dupElimination != null)
            value = MessageUtil.parseBoolean(dupElimination);
      
         ebxmlMessage.setDuplicateElimination(value);
      }            
   }
                                                                                            
   /**
    * Stores the certificate id together with the digest algorithm's string form, or the default
    * when the security has no digest algorithm. The same algorithm is recorded for the content
    * MIC, with null content.
    */
   private void setPackagedStateSignatureInfo(CertificateId signingCertId, 
                                               EbxmlMessageSecurity msgSecurity)
   {
      String certId = signingCertId.toString();
      
      // default signature algorithm
      String alg = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
      
      AlgorithmIdentifier algId = msgSecurity.getDigestAlgorithm();
      if (algId != null)
         alg = algId.toString();

      packagedState.setSignatureInfo(certId, alg);
      
      String content = null;
      
      // no content MIC is computed here
      packagedState.setContentMic(alg, content);
      
      
   }

   /**
    * Mirrors setAckRequest for the AckSignatureRequested metadata against the CPA ackSigned
    * setting. never returns false and always returns true, and both rewrite the metadata.
    * perMessage returns the metadata parsed by MessageUtil.parseBoolean. A null or unmatched
    * setting returns false.
    */
   private boolean isAckSigned(Ebxml2Message message,
                               Ebxml businessProtocol, Message messageToSend)
   {
      EbxmlMessageSecurity messageSecurity = 
         ((EbxmlMessageSecurity)businessProtocol.getMessageSecurity());
      
      String ackSignReq = messageToSend.getMetadata("AckSignatureRequested");
      MessagingCharacteristicsType as = messageSecurity.getAckSigned();

      if (MessagingCharacteristicsType.NEVER.equals(as))
      {
         // CPA says never have a signed acknowledgment, so any metadata request is ignored.
         if(ackSignReq != null)
         {
            logger.warn("The MessagingCharacteristics element of the " +
                  "DeliveryChannel setting in the CPA with ID \"" + 
                  message.getCPAId() + "\"  requests the message \"" +
                  message.getAction() +  "\" of Service \"" + 
                  message.getService().getService() + "\" to \"never\" have a " +
                  "signed acknowledgment. Metadata was set by the user " +
                  "to whether request or not a signed acknowledgment. To be able to set " +
                  "the requirement of a signed acknowledgment at run-time by setting " +
                  "metadata (MMD or JMS properties for example) the ackRequested attribute " +
                  "of the MessagingCharacteristics element has to be changed from " +
                  "\"never\" or \"always\" to \"perMessage\". Otherwise the ackSignatureRequested " +
                  "metadata settings are not respected.");
         }
         // Forcing the metadata keeps AckSignatureRequested in step with what the CPA imposes.
         messageToSend.setMetadata("AckSignatureRequested", Boolean.FALSE.toString());
         return false;
      } 
      else if (MessagingCharacteristicsType.ALWAYS.equals(as))
      {
         if(ackSignReq != null)
         {  
            logger.warn("The MessagingCharacteristics element of the " +
                  "DeliveryChannel setting in the CPA with ID \"" + 
                  message.getCPAId() + "\"  requests the message \"" +
                  message.getAction() +  "\" of Service \"" + 
                  message.getService().getService() + "\" to \"always\" have a " +
                  "signed acknowledgment. Metadata was set by the user " +
                  "to whether request or not a signed acknowledgment. To be able to set " +
                  "the requirement of a signed acknowledgment at run-time by setting " +
                  "metadata (MMD or JMS properties for example) the ackRequested attribute " +
                  "of the MessagingCharacteristics element has to be changed from " +
                  "\"never\" or \"always\" to \"perMessage\". Otherwise the ackSignatureRequested " +
                  "metadata settings are not respected.");               
         }
         messageToSend.setMetadata("AckSignatureRequested", Boolean.TRUE.toString());
         return true;
      }
      else if (MessagingCharacteristicsType.PER_MESSAGE.equals(as))      
      {
         return MessageUtil.parseBoolean(ackSignReq);
      }
         
      return false;
   }
   
   /**
    * Both signal checks compare the ebXML.SignalType metadata exactly and case-sensitively; a null
    * value matches neither.
    */
   private boolean isStatusRequest(Message messageToSend)
   {
      String signalType = messageToSend.getMetadata("ebXML.SignalType");
      return (signalType != null && signalType.equals("ebXML.StatusRequest"));
   }
   
   private boolean isPing(Message messageToSend)
   {
      String signalType = messageToSend.getMetadata("ebXML.SignalType");
      
      return (signalType != null && signalType.equals("ebXML.Ping"));
   }

   /**
    * The isDebugEnabled guard skips the logger call when debug is off, but callers still build
    * their message strings.
    */
   protected void logDebugMessage(String message)
   {
      if (logger.isDebugEnabled())
         logger.debug(message);
   }
}
