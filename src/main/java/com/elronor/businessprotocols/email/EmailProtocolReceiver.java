package com.elronor.businessprotocols.email;

import com.dalrolia.haboob.util.StreamUtil;
import com.elronor.businessprotocols.smime.SmimeProtocolReceiver;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.Email;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.email.EmailSenderAuthType;
import com.elronor.collaboration.transport.email.EmailUserManager;
import com.elronor.collaboration.transport.pop.PopExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.emailmsg.EmailMessage;
import com.elronor.emailmsg.EmailReceipt;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.util.PackagerUtility;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.codec.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * EmailProtocolReceiver is the protocol receiver for MIME email messages.
 * 
 */
public class EmailProtocolReceiver extends SmimeProtocolReceiver {

  /** logger */
  private static final Logger logger = Logger.getLogger("com.elronor.businessprotocols.email.EmailProtocolReceiver");

  /**
   * Empty constructor.
   */
  public EmailProtocolReceiver() {
    super();
  }
  
  /**
   * This method handles the receiving of an Email message. This includes
   * a request for a receipt (an MDN).  In addition this method
   * unpackages the message.
   * 
   * @param receivedMessage
   *            The message to receive.
   * @return The array of messages resulting from the receive.
   */
  @Override
  public Message[] receive(Message receivedMessage) {
    List<Message> results = new ArrayList<Message>();
    if (logger.isDebugEnabled()) {
      logger.debug("Received new message with messageId = " + receivedMessage.getMetadata("MessageId") + " and coreId = " + receivedMessage.getCoreId());
    }
    
    // add the current message to the list of results
    results.add(receivedMessage);
        
    // The content stream is closed in the finally block on every path, including the rejection
    // paths.
    VirtualDataInputStream messageContentSource = new VirtualDataInputStream(receivedMessage.getContent());
    try {            
      // start unpackaging from the message content
      EmailMessage emailMessage = beginUnpackage(receivedMessage, messageContentSource);
      
      // The party, subject and cc steps reject instead of throwing, so only the state check below
      // decides whether unpackaging goes on.
      setParties(receivedMessage, emailMessage);
      
      setSubject(receivedMessage, emailMessage);

      setCc(receivedMessage, emailMessage);

      // continue unpackaging if we are not destined for the archive
      if (!receivedMessage.getCurrentState().isFinal()) {

        // continue unpackaging the message, including payload processing.  This may add child messages
        // to the list (moving the previously received message to a container message state)
        results = finishUnpackaging(receivedMessage, 
                           emailMessage, 
                           getPSEId(receivedMessage.getReceiverPartyId()));
        
        if (isMdn(emailMessage)){
          // process mdn
          processMdn(receivedMessage, emailMessage);
        } else {
          // Verify and/or build a receipt if there was a request
          Message mdnMessage = processRequest(receivedMessage, emailMessage);
          if (mdnMessage != null){
            results.add(mdnMessage);
          }
        }

        // set the senderPartyId and receiverPartyId on the unpackaged message
        for (Message result : results) {
          // This covers the parent, every child and any created MDN.
          setTrueSenderAndReceiver(result, emailMessage);          
        }
      }    
            
    } catch (SmimeMessageException smimeException) {
      logger.error("Error setting content source", smimeException);
      receivedMessage.reject(smimeException.getEventType(), smimeException.getExtendedEventContent());
      
    } catch (IOException ioException) {
      logger.error("Error getting unpackaged content", ioException);
      receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("Error", ioException.getMessage()));
      
    } catch (PartyManagerException partyManagerException) {
      logger.error("Error determining receiver party.", partyManagerException);
      receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error", partyManagerException.getMessage()));
      
    } catch (IllegalStateTransitionException illegalStateException) {
      // Only processMdn declares this exception, so it can come only from the MDN branch.
      logger.error("Mdn received for message that is not in ProducedMessageState.");
      receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse,  new ExtendedEventContent("Error", illegalStateException.getMessage()));
      
    } finally {
      // close channel to temporary message storage.
      StreamUtil.ensureClosed(messageContentSource);
    }    
    return results.toArray(new Message[results.size()]);
  }

  /**
   * Begin the unpackaging operation on the EmailMessage.
   * @param receivedMessage -- the message being received.
   * @param messageContentSource -- The source for the message content
   * @return The EmailMessage that needs to be unpackaged.
   * @throws SmimeMessageException if it fails to construct the emailMessage or to set the content source on it.
   */
  private EmailMessage beginUnpackage(Message receivedMessage, InputStream messageContentSource) throws SmimeMessageException {
    // Construct an EmailMessage so that we can get data about this message
    EmailMessage emailMessage = new EmailMessage();
    
    // set meta data to the email message so the emailMessage can create eventcontent  
    // for rejeting the message in case of errors.
    emailMessage.setMetadataEventContent(receivedMessage);
    
    // set the content source
    emailMessage.setMessageSource(messageContentSource);
    return emailMessage;
  }
  
  /**
   * Performs the actual unpackaging, resulting in the final message state of the original message.
   * If there are multiple payeloads in the email message, they are expanded and laid out hierarchically.
   * @param pseId the pseId used to decrypt the email message.
   * @return list of messges.  The first message is the parent, any additional messages are children.
   * @throws IOException if it fails to unpackage.
   */
  private List<Message> finishUnpackaging(final Message receivedMessage,
                                                final EmailMessage emailMessage, 
                                                final PSEId pseId) throws IOException {
    if (logger.isDebugEnabled()){
      logger.debug("Unpackaging with PSEId=" + pseId);
    }
        
    // Gets the email protocol settings of the consumption exchange point
    Email email = (Email) BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint());

    // finish unpackaging the message.
    emailMessage.unpackage(pseId, email.isAttachmentsOnly());
    // Counts bodies and attachments together. For example, 1 body and 2 attachments give "3",
    // matching the parent plus two children.
    int numOfPayloads = emailMessage.getPayloads().length + emailMessage.getBodies().length;
    receivedMessage.setMetadata("PayloadCount", Integer.toString(numOfPayloads));
    
    // isReceipt picks the MDN path. The later MDN handling in receive depends instead on
    // getReceipt being non-null.
    return emailMessage.isReceipt() ? createMdnMessages(emailMessage, receivedMessage) : createRequestMessages(emailMessage, receivedMessage);
  }
  
  /** 
   * create one or more mdn messages. Currently, this method create only one mdn message.
   * @param emailMessage
   * @param receivedMessage
   * @return
   */
  private List<Message> createMdnMessages(final EmailMessage emailMessage,
                                          final Message receivedMessage) {
    logger.debug("Unpackaging MDN.");
    // we have a receipt
    // 1. set the message to be a receipt (type 2)
    receivedMessage.setType(2);
    
    // 2. build its unpackaged state (the emailMessage contains the receipt)
    receivedMessage.setUnpackagedState(buildUnpackagedState(emailMessage), null);
    // The duplicate result is not used on the receipt path.
    isDuplicate(receivedMessage);
    
    // 3. add the receipt to the return message array
    List<Message> messages = new ArrayList<Message>();
    messages.add(receivedMessage);
    // The receipt is still returned in the list when it is moved to the rejected state.
    if (emailMessage.getDisposition() != null) {
      receivedMessage.setRejectedState(emailMessage.getDisposition().getEventType(),
                                       emailMessage.getDisposition().getExtendedEventContent());
    }
    return messages;
  }
  
  /**
   * Create one or more request messages.  Multiple payloads will be expanded.  
   * Multiple messages will be linked via the container message state in the parent message.
   * @param emailMessage
   * @param receivedMessage
   * @return
   * @throws IOException
   */
  private List<Message> createRequestMessages(final EmailMessage emailMessage,
                                              final Message receivedMessage) throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("Unpackaging " + (emailMessage.getPayloads().length + emailMessage.getBodies().length) + " messages.");
    }
  
    // Order matters: a disposition from unpackaging rejects the message before any payload is
    // split into children. Then more than one payload, exactly one, and finally zero each get
    // their own path.
    if (unpackagingError(emailMessage)) {
      return createRejectedMessage(receivedMessage, emailMessage);      
    } else if (hasMultiplePayloads(emailMessage)) {
      return createRequestMessagesMultiplePayload(emailMessage, receivedMessage);
    } else if (singlePayload(emailMessage)) {
      return createRequestMessagesSinglePayload(emailMessage, receivedMessage);
    } else {
      return rejectEmptyPayloadMessage(receivedMessage, emailMessage);
    }
  }
  
  /**
   * Reached when there are no bodies and no attachments. The message keeps its unpackaged state
   * and is rejected as an invalid payload.
   */
  private List<Message> rejectEmptyPayloadMessage(final Message receivedMessage,
                                                  final EmailMessage emailMessage) {
    // build and populate the unpackaged state
    UnpackagedMessageState unpackagedState = buildUnpackagedState(emailMessage);
    // set the unpackaged state
    receivedMessage.setUnpackagedState(unpackagedState, null);
    // reject with event
    receivedMessage.reject(EventType.Messaging_Message_InvalidPayload, new ExtendedEventContent("reason", "There was no attachment in the payload"));
    // set the final message values
    List<Message> messages = new ArrayList<Message>();
    messages.add(receivedMessage);
    return messages; 
  }
  
  /**
   * Any disposition recorded during unpackaging is treated as an error.
   */
  private boolean unpackagingError(final EmailMessage emailMessage) {
    return (emailMessage.getDisposition() != null);
  }
  
  private boolean hasMultiplePayloads(final EmailMessage emailMessage) {
    return (emailMessage.getPayloads().length + emailMessage.getBodies().length) > 1;
  }
  
  private boolean singlePayload(final EmailMessage emailMessage) {
    return (emailMessage.getPayloads().length + emailMessage.getBodies().length) == 1;
  }
  
  private List<Message> createRejectedMessage(final Message receivedMessage,
                                              final EmailMessage emailMessage) {
    List<Message> messages = new ArrayList<Message>();
    messages.add(receivedMessage);
    receivedMessage.setUnpackagedState(buildUnpackagedState(emailMessage), null);
    receivedMessage.setRejectedState(emailMessage.getDisposition().getEventType(), emailMessage.getDisposition().getExtendedEventContent());
    return messages;    
  }
  
  /**
   * Create one single message.
   * This is the case when there is only one body, or only one attachment with no body text.
   * @param emailMessage
   * @param receivedMessage
   * @return
   * @throws IOException
   */
  private List<Message> createRequestMessagesSinglePayload(final EmailMessage emailMessage,
                                                             final Message receivedMessage) throws IOException {
    // The caller must guarantee exactly one payload. This guard only catches more than one. With
    // zero payloads, getPayloads()[0] below throws ArrayIndexOutOfBoundsException.
    if (hasMultiplePayloads(emailMessage)) {
      throw new IllegalArgumentException("Multiple Payload Message handed to single payload code");
    }
    DocumentContent payload = null;
    // A single body wins over the attachment array. Since the total is 1, the else branch means no
    // body and exactly one attachment.
    if (emailMessage.getBodies().length == 1) {
      payload = emailMessage.getBodies()[0];
      receivedMessage.setMetadata("packagingLocation", "Body");
    } else {  // Only one attachment and no body
      payload = emailMessage.getPayloads()[0];
      receivedMessage.setMetadata("packagingLocation", "Attachment");
    }
    populateMessage(receivedMessage, emailMessage, payload);
    // The duplicate check runs after the unpackaged state is set, and the rejected message is
    // still returned.
    if (isDuplicate(receivedMessage)) {
      receivedMessage.reject(EventType.Messaging_Message_Duplicate_Message);
    }
    List<Message> messages = new ArrayList<Message>();
    messages.add(receivedMessage);
    return messages;
  }
  
  /**
   * Create one parent msg and multiple child messages.
   * This is the case when there is 1) one body with multiple attachments, or 2) multiple bodies with or without attachments.
   * @param emailMessage
   * @param receivedMessage
   * @return
   * @throws IOException
   */
  private List<Message> createRequestMessagesMultiplePayload(final EmailMessage emailMessage,
                                                             final Message receivedMessage) throws IOException {
    List<Message> messages = new ArrayList<Message>();
    messages.add(receivedMessage); // This will be the first one in the list
    List<Message> children = new ArrayList<Message>();
    boolean firstPayload = true;
    // Unpackage the bodies
    DocumentContent [] bodies = emailMessage.getBodies();
    // Bodies are placed before attachments, and the first payload becomes the parent. For example,
    // 2 bodies and 1 attachment give parent = body 1 and children = body 2 and the attachment.
    for (DocumentContent body : bodies) {
      if (firstPayload) {
        populateMessage(receivedMessage, emailMessage, body);
        if (isDuplicate(receivedMessage)) {
          receivedMessage.reject(EventType.Messaging_Message_Duplicate_Message);
          // A duplicate is only checked on the first payload, before any child exists, so aborting
          // here leaves no orphan children. packagingLocation is never set on the aborted parent.
          return messages; // Contains only the parent.  Unpackage was aborted
        }
        receivedMessage.setMetadata("packagingLocation", "Body");
        firstPayload = false;
      } else {
        Message child = createChildMessage(emailMessage, receivedMessage,body);
        child.setMetadata("packagingLocation", "Body");
        children.add(child);
      }
    }
    
    // Unpackage the attachments
    DocumentContent [] attachments = emailMessage.getPayloads();
    for (DocumentContent attachment : attachments) {
      if (firstPayload) {  // No body, so the first attachment uses the parent message.
        populateMessage(receivedMessage, emailMessage, attachment);
        if (isDuplicate(receivedMessage)) {
          receivedMessage.reject(EventType.Messaging_Message_Duplicate_Message);
          return messages; // Contains only the parent.  Unpackage was aborted
        }
        receivedMessage.setMetadata("packagingLocation", "Attachment");
        firstPayload = false;
      } else {
        Message child = createChildMessage(emailMessage, receivedMessage,attachment);
        child.setMetadata("packagingLocation", "Attachment");
        children.add(child);
      }
    } 
    // At this point, we should have a list of children to set in the parent message.
    receivedMessage.setParentMessageState(children);
    messages.addAll(children);
    return messages;
  }
  
  /**
   * Create child message and populate content.
   * @param emailMessage
   * @param receivedMessage
   * @param content
   * @return
   * @throws IOException
   */
  private Message createChildMessage(final EmailMessage emailMessage, 
                                     final Message receivedMessage, 
                                     final DocumentContent content) throws IOException {
    // A child gets its own exchange point and unpackaged state. Its packaging-state message id is
    // cleared, so only the parent carries one.
    Message child = receivedMessage.createFrom(false);
    populateMessage(child, emailMessage, content);
    child.setConsumptionExchangePoint(receivedMessage.getConsumptionExchangePoint());
    // The child keeps no packaging message id of its own.
    child.getCurrentPackagingState().setMessageId((String)null);
    return child;
  }
  
  /**
   * Populates the message with the payload content and its unpackaged state.
   * @param msg
   * @param emailMessage
   * @param payload
   * @throws IOException
   */
  private void populateMessage(final Message msg,
                               final EmailMessage emailMessage,
                               final DocumentContent payload) throws IOException {
    // type 1 is a regular (non-receipt) message
    msg.setType(1);
    msg.setContentMimeType(payload.getMimeType());
    msg.setConsumptionFilename(payload.getFileName());
    // Every parent and child builds its state from the same emailMessage, so they share the
    // encryption, signature, MIC and receipt-request values.
    msg.setUnpackagedState(buildUnpackagedState(emailMessage),
                                      payload.getVirtualData());
  }
  
  /**
   * Build populated an UnpackageMessageState object.
   */
  protected UnpackagedMessageState buildUnpackagedState(EmailMessage emailMessage) {
    // Whether the state is a receipt follows only emailMessage.isReceipt().
    UnpackagedMessageState unpackagedState = UnpackagedMessageState.createInstance(emailMessage.isReceipt());
    unpackagedState.setMessagingProtocol("Email", "1.0");
    /*
     * MessageId just in case
     * there is no internal core Id yet.
     */
    unpackagedState.setMessageId(emailMessage.getMessageId());

    /*
     * Encryption info
     */
    if (emailMessage.shouldEncrypt()) {
      // When shouldEncrypt is true, the recipient certificate id and the encryption algorithm must
      // be non-null, or a NullPointerException is thrown here.
      unpackagedState.setEncryptionInfo(emailMessage.getRecipientCertificateId().toString(), 
                                 emailMessage.getEncryptionAlgorithm().toString(),
                                 emailMessage.getEncryptionKeyLength()); 
    }
    
    
    /* 
     * Signature info
     */
    if (emailMessage.shouldSign() && emailMessage.getSigningCertificateId() != null) {
      // Signature info is recorded only when signing is expected and a signing certificate id is
      // present.
      unpackagedState.setSignatureInfo(emailMessage.getSigningCertificateId().toString(),
                                emailMessage.getDigestAlgorithm().toString());
    }
      
    /* 
     * Integrity check value
     */
    unpackagedState.setContentMic(emailMessage.getMicAlgorithm().toString(), 
                                  emailMessage.getMic());

    /*
     * The email messages are not to be gzipped.
     */
    unpackagedState.setCompressionType(CompressionType.NONE);

    /*
     * Has a receipt been requested?
     */
    unpackagedState.setReceiptRequested(emailMessage.getReceiptRequest() == null ? ReceiptType.NONE
        : ReceiptType.UNSIGNED);

    return unpackagedState;
  }

  /**
   * Sets the receiver and sender partyId values. This is called from within
   * unpackage method. If the message is unencrypted, but signed, the Party IDs
   * will be overwritten later (after the signature is verified), however all
   * the fields should be set for the metadata validation earlier in the
   * pipeline.
   * 
   * @param receivedMessage
   *            The CyclonePacket.
   * @param emailMessage
   *            The ediint SmimeMessage.
   */
  private void setParties(Message receivedMessage, EmailMessage emailMessage) {
    // We must set the receiver party ID first, since we need it later
    // to get the Party of the decrypting PSEId.
    setReceiverPartyId(receivedMessage, emailMessage);
    // This runs even when the receiver step has already rejected the message.
    setSenderPartyId(receivedMessage, emailMessage);
  }

  /**
   * Sets the receiver party ID on the specified CyclonePacket based on the the
   * 'To' header.
   * 
   * @param receivedMessage
   * @param emailMessage
   */
  private void setReceiverPartyId(Message receivedMessage, EmailMessage emailMessage) {
    String to;
    try {
      to = emailMessage.getTo();
    } catch (SmimeMessageGeneralException smge) {
      receivedMessage.reject(smge.getEventType(), smge.getExtendedEventContent());
      return;
    }

    // Log a reject event if the receiver is not specified (missing 'To:'
    if (StringUtils.isBlank(to)) {
      receivedMessage.reject(EventType.Messaging_Message_RequiredHeaderNotFound, new ExtendedEventContent("Error",
          "'To' header missing."));
    } else {
      // The receiver comes from the exchange point's owning party, not from the 'To' value. 'To'
      // is only checked for blankness and used in the error text.
      ExchangePoint cep = receivedMessage.getConsumptionExchangePoint();
      if (cep == null) {
        receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error",
            "Unknown receiver: " + to));
      } else {
        Party receiver = cep.getOwningParty();
        // The receiver must be a local or sponsored party. A partner that owns the exchange point
        // is rejected.
        if (receiver == null || (!receiver.isLocal() && !receiver.isSponsored())) {
          receivedMessage.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent(
              "Local Party", to));
        } else {
          // This should have correspond to a local business party, since it
          // is
          // being retrieved from the ExchangePoint.
          receivedMessage.setReceiverPartyId(receiver.getId());
        }
      }
    }
  }

  /**
   * Sets the sender party ID on the specified CyclonePacket based on the the
   * 'From' header.
   * 
   * @param receivedMessage
   *            The received message
   * @param emailMessage
   *            The Email MIME message representation
   */
  private void setSenderPartyId(Message receivedMessage, EmailMessage emailMessage) {
    String from;
    try {
      from = emailMessage.getFrom();
    } catch (SmimeMessageGeneralException smge) {
      receivedMessage.reject(smge.getEventType(), smge.getExtendedEventContent());
      return;
    }

    // Log a reject event if the sender is not specified (missing 'From:'
    if (StringUtils.isBlank(from)) {
      receivedMessage.reject(EventType.Messaging_Message_RequiredHeaderNotFound, new ExtendedEventContent("Error",
          "'From' header missing."));
    } else {
      // set the party ID based on the consumer ecxchange point
      ExchangePoint cep = receivedMessage.getConsumptionExchangePoint();
      // Any exchange point that is neither POP nor SMTP server, including null, falls back to the
      // partner-address lookup.
      EmailSenderAuthType authType = EmailSenderAuthType.PartnerAddress;
      if (cep instanceof PopExchangePoint) {
        authType = ((PopExchangePoint) cep).getEmailSenderAuthType();
      } else if (cep instanceof SmtpServerExchangePoint) {
        authType = ((SmtpServerExchangePoint) cep).getEmailSenderAuthType();
      }
      if (authType == EmailSenderAuthType.PartnerAddress) {
        // setSenderPartyIdFromPartner calls getOwningParty on consumerEP. Without an exchange
        // point the receiver step has already rejected the message, so the lookup is skipped.
        if (cep != null) {
          setSenderPartyIdFromPartner(receivedMessage, from, cep);
        }
      } else {
        setSenderPartyIdFromAccounts(receivedMessage, from, cep);
      }
    }
  }

  /**
   * Set the sender based on the query lookup.
   * 
   * @param receivedMessage
   * @param fromAddress
   * @param consumerEP
   *            the consumer exchange point.
   */
  private void setSenderPartyIdFromAccounts(Message receivedMessage, String fromAddress, ExchangePoint consumerEP) {
    // set the party ID based on the From address queried against the email users
    PartyId party = EmailUserManager.getUserPartyOwner(consumerEP, fromAddress, "EmailUser.UserFindUserByExchangePointId");
    // An unknown From address rejects the message as an unknown sender.
    if (party != null) {
      receivedMessage.setSenderPartyId(party);
      // The From address is kept as custom data only when the sender is found through the email
      // user accounts.
      receivedMessage.setCustomData("FromAddress", fromAddress);
    } else {
      receivedMessage.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error",
          "Unknown sender: " + fromAddress));
    }
  }
  
  /**
   * Set the sender based on the From header. 
   * @param receivedMessage
   * @param fromAddress
   * @param consumerEP the consumer exchange point
   */
  private void setSenderPartyIdFromPartner(Message receivedMessage, String fromAddress, ExchangePoint consumerEP){
    // The partner is looked up by its From address, scoped to the party that owns the receiving
    // exchange point.
    Email senderProtocol = Email.getInstance(fromAddress, consumerEP.getOwningParty());
    if ((senderProtocol != null) &&
        (senderProtocol.getExchangePoint() != null) &&
        (senderProtocol.getExchangePoint().getOwningParty() != null)) {
      // This should have correspond to a non-local business party, since it
      // is being retrieved from the ExchangePoint.
      receivedMessage.setSenderPartyId(senderProtocol.getExchangePoint().getOwningParty().getId());
    } else {
      receivedMessage.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error",
                                                                  "Unknown sender: "+ fromAddress));      
    }      
  }

  /**
   * determine if this message is a receipt.
   * 
   * @param emailMessage
   *            The email message object.
   * @return true if the message is an MDN
   */
  private boolean isMdn(EmailMessage emailMessage) {
    return (emailMessage.getReceipt() != null);
  }

  /**
   * Determines if the message requires a Message Disposition Notification (MDN).
   * 
   * @param emailMessage
   *          The EmailMessage we are testing for a receipt request.
   * @return true if the the emailMessage contains a receipt request, false otherwise.
   */
  private boolean isMdnRequested(EmailMessage emailMessage) {
    return emailMessage.getReceiptRequest() != null;
  }

  /**
   * Create an mdn, based on the original message, sending back the disposition set on the request.
   * @param receivedMessage - The message for which an MDN is to be generated
   * @param emailMessage - the message for which an MDN is to be generated
   * @return mdn - The generated MDN message
   * @throws SmimeMessageGeneralException
   */
  protected Message createMdn(Message receivedMessage, EmailMessage emailMessage) throws SmimeMessageGeneralException {
    Message mdn = new Message(null);
    // type 2 is a receipt
    mdn.setType(2);
    // Sender and receiver are swapped, so the MDN goes back to the original sender.
    mdn.setReceiverPartyId(receivedMessage.getSenderPartyId());
    mdn.setSenderPartyId(receivedMessage.getReceiverPartyId());
    mdn.setRefToMessage(receivedMessage);

    mdn.setMetadata("ediint.mdn.SignedRequested", Boolean.toString(false));
    
    // determine the MDN To
    String mdnTo = getMdnTo(emailMessage);
    mdn.setMetadata("ediint.mdn.To", mdnTo);
    
    // determine the mdn From
    String mdnFrom = getMdnFrom(emailMessage);
    mdn.setMetadata("ediint.mdn.From", mdnFrom);
    
    // original message id
    mdn.setMetadata("ediint.mdn.OriginalMessageId", emailMessage.getMessageId());
    
    // original message coreId
    String coreId = receivedMessage.getCoreId();
    mdn.setMetadata("ediint.mdn.OriginalMessageCoreId", coreId);

    // original mic    
    if (emailMessage.getMic() != null) {
      // The MIC is stored Base64-encoded on a single line, the same form checkMic compares.
      mdn.setMetadata("ediint.mdn.ReceivedContentMic", Base64.encodeWithoutLineSuffix(emailMessage.getMic()));
    }
    
    // The algorithm is written even when no MIC was set above.
    mdn.setMetadata("ediint.mdn.ReceivedContentMicAlgorithm", PackagerUtility.digestAlgorithmIdentifierToMime(emailMessage.getMicAlgorithm()));

    // add the disposition information on the mdn
    mdn.setMetadata("ediint.mdn.OriginalSender", emailMessage.getReceiptFrom());
    mdn.setMetadata("ediint.mdn.OriginalRecipient", emailMessage.getReceiptOriginalRecipient());
    mdn.setMetadata("ediint.mdn.FinalRecipient", emailMessage.getReceiptFinalRecipient());
    mdn.setMetadata("ediint.mdn.OriginalProcessedTime", emailMessage.getWhenProcessed());
    SmimeMessageException disposition = emailMessage.getDisposition();
    // Disposition details are added only when unpackaging recorded an error. An MDN without one
    // carries no disposition metadata.
    if (disposition != null) {
      mdn.setMetadata("ediint.mdn.Disposition.Modifier", disposition.getDispositionModifier());
      mdn.setMetadata("ediint.mdn.Disposition.Modifier.Description", disposition.getDispositionDescription());
      mdn.setMetadata("ediint.mdn.Disposition.Description", disposition.getDescription());
    }

    UnpackagedMessageState mdnUnpackagedMessageState = new CreatedReceiptState();
    mdnUnpackagedMessageState.setMessagingProtocol("Email", "1.0");
    mdn.setUnpackagedState(mdnUnpackagedMessageState, null);
    
    return mdn;
  }
  
  /**
   * Returns the MDN to address.
   * @param emailMessage
   * @return
   */
  protected String getMdnTo(final EmailMessage emailMessage) {
    // The caller must ensure a receipt request exists. processRequest calls this only when
    // isMdnRequested is true.
    return emailMessage.getReceiptRequest().getDispositionNotificationTo();
  }

  /**
   * Returns the MDN From address.
   * @param emailMessage
   * @return
   * @throws SmimeMessageGeneralException
   */
  protected String getMdnFrom(final EmailMessage emailMessage) throws SmimeMessageGeneralException{
    // The MDN's From is the original message's 'To' header.
    return emailMessage.getTo();
  }

  /**
   * Processes a request message, creating an MDN if one is requested.
   * @param receivedMessage
   * @param emailMessage
   * @return the MDN, or null if none was requested
   * @throws SmimeMessageGeneralException
   */
  protected Message processRequest(Message receivedMessage, EmailMessage emailMessage) throws SmimeMessageGeneralException{
    Message mdn = null;
    // Verify that there is a verification certificate.
    checkVerificationCertificate(receivedMessage);

    // The verification certificate check above runs whether or not an MDN is requested.
    if (isMdnRequested(emailMessage)) {
      // Build the MDN message
      mdn = createMdn(receivedMessage, emailMessage);
    }
    return mdn;
  }
  
  /**
   * Processes the mdn.  Matches the MDN with the original message and checks the
   * disposition and the MIC.
   * 
   * The MDN is rejected if no original message is found, if the original message
   * is already rejected, or if no receipt was requested for it. Otherwise the
   * original message is set to the delivered state.
   * 
   * @param receivedMessage the received MDN message
   * @param emailMessage the email MDN message
   * @throws IllegalStateTransitionException
   */
  protected void processMdn(Message receivedMessage, EmailMessage emailMessage) throws IllegalStateTransitionException {
    EmailReceipt receipt = emailMessage.getReceipt();
    String originalMessageId = receipt.getMdn().getOriginalMessageId();
    // fetch the outbound message (either delivered or unDelivered)
    PackagedMessageState originalMessageState = findOriginalMessage(originalMessageId);

    // If there was no outbound message, reject the MDN
    if (originalMessageState == null) {
      // An MDN that matches no stored original is rejected as an unmatched response.
      receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse, new ExtendedEventContent("Error",
          "No message found in runtime database for Message Id: " + receipt.getMdn().getOriginalMessageId()));
      return;
    }
    
    Message originalProducedMessage = originalMessageState.getMessage();
    // Builds a relationship between the MDN and the original message
    receivedMessage.setRefToMessage(originalProducedMessage);
    
    if (originalProducedMessage.isRejected()) {
      logger.warn("Rejecting MDN because message " + originalMessageId + " is in the Rejected state");
      receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_OriginalRejected, new ExtendedEventContent("Error", "Original Message is already rejected."));
      return;
    } else {
      // Set the header metadata from the found original message.  This is used
      // to match the MDN (Response) to the original message (request)
      receivedMessage.setMetadata("ediint.mdn.OriginalMessageId", originalMessageState.getMessageId());
      receivedMessage.setMetadata("ediint.mdn.OriginalMessageCoreId", originalProducedMessage.getCoreId());
    }
    
    // If a receipt was not requested for the original message, reject the MDN
    if (!originalMessageState.isReceiptRequested()) {
      receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse, new ExtendedEventContent("Error",
          "No acknowledgment was requested."));
      return;
    }

    // A second MDN for a delivered message is marked duplicate and announced, but it still goes
    // through the delivered-state update below.
    if (originalProducedMessage.getCurrentStateType().equals("Delivered")) {
      // MDN already received.  Allowing MDN to be processed, but mark the
      // response as duplicate (Log this event, but continue processing)
      logger.warn("Duplicate MDN received for message: " + originalMessageState.getMessageId());
      receivedMessage.setDuplicate(true);
      Event.publish(EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse, receivedMessage);
    }
    
    // Update the message to 'Delivered' state with the reason being a reciept was received.
    Message.setDeliveredState(originalProducedMessage.getIdentity(), originalProducedMessage.getCoreId(), EventType.Messaging_Message_PayloadDelivered,
                              receivedMessage,
                              checkDisposition(receipt, receivedMessage) && checkMic(emailMessage, receivedMessage, receipt, originalMessageState), true);
  }

  /**
   * Check as to whether this message contains the required Message Integrity
   * Check (MIC) information.
   * 
   * @param emailMessage
   *          the mail message to check.
   * @param mdn
   *          The mdn message
   * @param receipt
   *          The the mail message receipt
   * @param originalPayloadState
   *          The packaged message state for the orignal unsigned payload.
   * @return Whether or not the MIC information is complete.
   */
  private boolean checkMic(EmailMessage emailMessage, Message mdn, EmailReceipt receipt, PackagedMessageState originalPayloadState) {
    String receivedContentMic = (receipt.getMic() == null) ? null : Base64.encodeWithoutLineSuffix(receipt.getMic());

    // If signing was requested and we got no MIC, log an error and return
    if (emailMessage.shouldSign() && receivedContentMic == null) {
      logger.warn("Signed MDN for message " + originalPayloadState.getMessageId() + " does not contain a Received-Content-MIC");
      mdn.setMetadata("ediint.mdn.MicFailed", Boolean.toString(true));
      Event.publish(EventType.Messaging_Message_UnexpectedResponse_MicMismatch, mdn);
      return false;
    }
    
    // If there is a MIC, set the metadata; on a mismatch publish the
    // UnexpectedResponse_MicMismatch event and return
    if (receivedContentMic != null) {
      mdn.setMetadata("ediint.mdn.ReceivedContentMic", receivedContentMic);
      // When a MIC is present, its algorithm must be non-null.
      mdn.setMetadata("ediint.mdn.ReceivedContentMicAlgorithm", receipt.getMicAlgorithm().toString());
    
      // The received MIC is Base64-encoded without a line suffix, so it matches only if the stored
      // content MIC is kept in that same form.
      if (!receivedContentMic.equals(originalPayloadState.getContentMic())) {
        logger.warn("Message integrity check failed.  Expected: " + originalPayloadState.getContentMic() + " but was: "
            + receivedContentMic);
        mdn.setMetadata("ediint.mdn.MicFailed", Boolean.toString(true));
        Event.publish(EventType.Messaging_Message_UnexpectedResponse_MicMismatch, mdn);
        return false;
      }
    }
    return true;
  }

  
  /**
   * Check for any failure disposition notice on the received mdn.
   * If it fails, publish the corresponding event.
   * @param receipt
   * @param mdn
   * @return true if disposition was successful.
   */
  private boolean checkDisposition(final EmailReceipt receipt,
                                   final Message mdn) {
    String disposition = receipt.getDispositionString();
    // Any non-blank disposition string counts as failure. Only a blank one counts as success.
    if (StringUtils.isBlank(receipt.getDispositionString())) {
      return true;
    } else {
      mdn.setMetadata("ediint.mdn.Disposition.Description", disposition);
      // publish the eponymous event
      Event.publish(receipt.getDispositionEventType(), mdn, new ExtendedEventContent("Disposition", disposition));
      return false;
    }
  }
  
  /**
   * Find the original message being ACKed by this MDN.
   */
  protected PackagedMessageState findOriginalMessage(String messageId) {
    // An undelivered original is preferred. Any other stored state for the same id is used only
    // when no undelivered one exists.
    PackagedMessageState state = PackagedMessageState.findOriginalUndeliveredMessage(messageId, "Email", "1.0");
    if (state == null) {
      state = PackagedMessageState.find(messageId, "Email", "1.0");
    }
    return state;
  }

  private PSEId getPSEId(PartyId receiverPartyId) throws PartyManagerException {    
    // Now get the PSEId of the receiver for this message
    HostedParty receiverParty = (HostedParty) PartyManagerFactory.getPartyManager().getPartyById(receiverPartyId);
    // The receiver must be a HostedParty. Any other party type throws ClassCastException, while a
    // lookup failure is reported as an unknown receiver.
    return receiverParty.getPseId();
  }
}
