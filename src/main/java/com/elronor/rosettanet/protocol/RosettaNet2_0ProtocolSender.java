/*
 * Turns an outbound collaboration message into a packaged RosettaNet 2.0 message. send() first
 * checks the message's place in its PIP sequence and, for MMD messages, records the state of the
 * child messages. It then builds the preamble, delivery header and service header, adds the
 * service content and any attachments, and applies the encryption and signing settings from the
 * collaboration's business protocol. The result is serialized into VirtualData and stored on the
 * message as its packaged state, together with the signature, encryption and signal details. Any
 * failure along the way rejects the message instead of propagating, so callers never see an
 * exception from send().
 */
package com.elronor.rosettanet.protocol;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.packager.PackagerException;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.rosettanet.autorec.RosettaNetMetadataDocumentRecognizer;
import com.elronor.rosettanet.collaboration.RosettaNet2_0;
import com.elronor.rosettanet.collaboration.RosettaNet2_0MessageSecurity;
import com.elronor.rosettanet.collaboration.RosettaNetMessageSecurity;
import com.elronor.rosettanet.packaging.RosettaNet2Message;
import com.elronor.rosettanet.pip.PipInstance;
import com.elronor.rosettanet.pip.PipManager;
import com.elronor.rosettanet.standards.v2_0_1.ActionIdentity;
import com.elronor.rosettanet.standards.v2_0_1.Attachment;
import com.elronor.rosettanet.standards.v2_0_1.DeliveryHeader;
import com.elronor.rosettanet.standards.v2_0_1.Identity;
import com.elronor.rosettanet.standards.v2_0_1.IdentityFactory;
import com.elronor.rosettanet.standards.v2_0_1.InReplyTo;
import com.elronor.rosettanet.standards.v2_0_1.PartnerIdentification;
import com.elronor.rosettanet.standards.v2_0_1.Preamble;
import com.elronor.rosettanet.standards.v2_0_1.ServiceHeader;
import com.elronor.smimemsg.exception.SmimeMessageEncryptionCertificateValidationException;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.smimemsg.exception.SmimeMessageSecurityException;
import com.elronor.smimemsg.exception.SmimeMessageSigningCertificateValidationException;
import com.elronor.tradingengine.messaging.handler.ProtocolSender;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds no per-message fields beyond the static logger, so all data for one send travels through
 * the Message argument and local objects.
 */
public class RosettaNet2_0ProtocolSender implements ProtocolSender {
  private static final Logger logger = Logger.getLogger(RosettaNet2_0ProtocolSender.class);


  /**
   * A SmimeMessageException rejects the message with its event type and extended content. Any
   * other exception, including a RosettaNetException, IllegalStateException or ClassCastException
   * raised below, rejects it with just the exception's message text.
   */
  @Override
public void send(Message message) {
    if (message == null) {
      // Nothing to send; avoids a NPE.
      return;
    }

    // The order matters: sequence and MMD state are checked before any header is built, and
    // security is set before packageMessage serializes the result.
    try {
      // Verify this messages is in sequence.
      validateMessageSequence(message);

      // Determine's the state of it's children to set aggregate sate.
      setAggregateState(message);

      RosettaNet2Message packagingMessage = new RosettaNet2Message();

      // Set all of the outbound header and body objects from the message.
      packagingMessage.setPreamble(buildPreamble().toXML());
      packagingMessage.setDeliveryHeader(buildDeliveryHeader(message).toXML());

      // The service header stays an object rather than XML here because the attachment loop below
      // still adds entries to it.
      ServiceHeader serviceHeader = buildServiceHeader(message);
      packagingMessage.setServiceContent(getServiceContent(message));

      // For receipts and non-MMD messages getAttachments returns an empty list, so this loop does
      // nothing.
      for (DocumentContent currentContent : getAttachments(message)) {
        // buildAttachment also sets the content's bracketed id, so the content already carries its
        // id when it is added to the packaging message.
        serviceHeader.addAttachment(buildAttachment(currentContent));
        packagingMessage.addAttachment(currentContent);
      }

      // Serialized only after every attachment entry has been added; serializing earlier would
      // leave those entries out of the XML.
      packagingMessage.setServiceHeader(serviceHeader.toXML());

      // Sets any security on the packaged message
      setSecurity(packagingMessage, message);

      // Create the finished packaged message
      packageMessage(packagingMessage, message);
    } catch (SmimeMessageException smimeEx) {
      logger.error("Error packaging message", smimeEx);
      message.reject(smimeEx.getEventType(), smimeEx.getExtendedEventContent());
    } catch (Exception ex) {
      logger.error("Error packaging message", ex);
      message.reject(ex.getMessage());
    }
  }

  /**
   * Asks the message's PipInstance whether the message fits the RosettaNet 2.0 sequence. A failing
   * check throws, and send() catches the exception and rejects the message with the PIP code and
   * action code in the text.
   */
  private void validateMessageSequence(Message message)
      throws RosettaNetException {
    PipInstance pipInstance = PipInstance.getInstance(message);
    if (!pipInstance.verifyMessageSequence(message, new RosettaNet2_0())) {
      throw new RosettaNetException("Message out of sequence in PIP("
          + getPipCode(message) + ") message: "
          + getGlobalBusinessActionCode(message));
    }
  }

  /**
   * Only MMD messages are affected. A missing "Parent" state still calls
   * setAggregatedMessageState, passing an empty list.
   */
  private void setAggregateState(Message message) {
    if (!isMmd(message)) {
      return;
    }

    List<Message> children = Collections.emptyList();

    ParentMessageState parentState = (ParentMessageState) message
        .getState("Parent");
    if (parentState != null) {
      children = parentState.getChildren();
    }

    message.setAggregatedMessageState(children);
  }

  /**
   * Takes the fully built packaging message, records how it was encoded, compressed, signed and
   * encrypted, and attaches the serialized bytes to the message as its packaged state.
   */
  private void packageMessage(RosettaNet2Message packagingMessage,
      Message message) throws SmimeMessageGeneralException,
      SmimeMessageSecurityException,
      SmimeMessageEncryptionCertificateValidationException,
      SmimeMessageSigningCertificateValidationException {
    // Determines if the collaboration is HTTP or HTTPS - used to turn on
    // base64 encoding.
    ExchangePoint productionEp = message.getBinaryCollaboration()
        .getBusinessProtocol().getExchangePoint();
    // Base64 encoding is set from the collaboration only for HTTP and HTTPS exchange points; for
    // any other transport the packaging message keeps whatever setting it already has.
    if (productionEp.getTransportType().equals(HttpExchangePoint.TRANSPORT_TYPE)
        || productionEp.getTransportType().equals(
            HttpsExchangePoint.TRANSPORT_TYPE)) {
      // Use the getBase64EncodeHttp method for the collaboration
      // setting.
      packagingMessage.setBase64Encode(getBusinessProtocol(message)
          .getBase64EncodeHttp());
    }

    // Set the compression mode from the collaboration settings.
    packagingMessage.setCompressionType(getBusinessProtocol(message)
        .getCompressionType());

    // Set the message type because this is required by the packaging layer.
    if (message.isReceipt()) {
      // Receipts are marked "Signal" and every other message "Action".
      message.setMetadata("DocumentType", "Signal");
    } else {
      message.setMetadata("DocumentType", "Action");
    }

    // Now that the packaged message is complete, attach it to this message.
    PackagedMessageState packagedState =
        PackagedMessageState.createInstance(message.isReceipt());

    // These protocol name and version strings match the ones getRelatedMessage uses to look up
    // earlier messages.
    packagedState.setMessagingProtocol("RosettaNet_2_0", "1.0");

    // writeTo runs before the MIC, certificate and algorithm values are read below, so those
    // values come from the message after it has been written.
    VirtualData packagedContent = new VirtualData();
    packagingMessage.writeTo(new VirtualDataOutputStream(packagedContent));

    // Set the message id for the packaged message.
    packagedState.setMessageId(message.getMetadata("MessageTrackingId"));

    packagedState.setCompressionType(packagingMessage.getCompressionType());

    // Set the signature info.
    if (packagingMessage.shouldSign()) {
      // Signature details are recorded only when signing was configured in setSecurity; otherwise
      // the packaged state carries none.
      packagedState.setSignatureInfo(packagingMessage.getSigningCertificateId()
          .toString(), packagingMessage.getDigestAlgorithm().toString());
    }

    // Set the encryption info.
    if (packagingMessage.shouldEncrypt()) {
      // The encryption details follow the same rule as the signature details: recorded only when
      // encryption was configured in setSecurity.
      packagedState.setEncryptionInfo(packagingMessage
          .getRecipientCertificateId().toString(), packagingMessage
          .getEncryptionAlgorithm().toString(), packagingMessage
          .getEncryptionKeyLength());
    }

    // Set receipt information.
    if (PipManager.getInstance().isSignalRequired(message)) {
      // Determine the type of receipt required.
      RosettaNetMessageSecurity signalSecurity =
          (RosettaNetMessageSecurity) getBusinessProtocol(message)
              .getMessageSecurity();

      // A signed signal request records the signal digest algorithm and this message's MIC with
      // its algorithm. An unsigned request records neither.
      if (signalSecurity.isSignSignal()) {
        logger.debug("Outbound message requires SIGNED signal");
        packagedState.setReceiptRequested(ReceiptType.SIGNED);
        packagedState.setReceiptMicAlgorithm(signalSecurity
            .getSignalDigestAlgorithm().toString());
        packagedState.setContentMic(packagingMessage.getMicAlgorithm()
            .toString(), packagingMessage.getMic());
      } else {
        logger.debug("Outbound message requires UNSIGNED signal");
        packagedState.setReceiptRequested(ReceiptType.UNSIGNED);
      }
    } else {
      logger.debug("Outbound message does not request a signal");
      // Messages whose PIP needs no signal are marked NONE, so no receipt is requested.
      packagedState.setReceiptRequested(ReceiptType.NONE);
    }

    // The packaged state and the serialized bytes are stored together on the message in a single
    // call.
    message.setPackagedState(packagedState, packagedContent);
  }

  private Preamble buildPreamble() {
    return new Preamble();
  }

  /**
   * Timestamps the header with the current time and copies the tracking, routing and location ids
   * from the message.
   */
  private DeliveryHeader buildDeliveryHeader(Message message) {
    DeliveryHeader deliveryHeader = new DeliveryHeader();

    deliveryHeader.setMessageDateTime(Calendar.getInstance());
    deliveryHeader.setMessageTrackingId(message
        .getMetadata("MessageTrackingId"));

    deliveryHeader.setReceiverId(message.getReceiverRoutingId().getId());
    deliveryHeader.setReceiveLocationId(message
        .getMetadata("ToLocationId"));

    deliveryHeader.setSenderId(message.getSenderRoutingId().getId());
    deliveryHeader.setSenderLocationId(message.getMetadata("FromLocationId"));

    RosettaNet2_0 businessProtocol = getBusinessProtocol(message);

    // Secure transport is flagged when either encryption is enabled or the exchange point is
    // HTTPS. For example, plain HTTP with encryption gives true, while plain HTTP without
    // encryption gives false.
    deliveryHeader.setSecureTransportRequired(businessProtocol
        .getMessageSecurity().isEncryptionEnabled()
        || businessProtocol.getExchangePoint().getTransportType()
            .equals(HttpsExchangePoint.TRANSPORT_TYPE));

    return deliveryHeader;
  }

  /**
   * Fills the PIP, role, service and usage fields straight from metadata, then adds the service
   * content control, the optional InReplyTo and the initiating partner.
   */
  private ServiceHeader buildServiceHeader(Message message) {
    ServiceHeader serviceHeader = new ServiceHeader();

    serviceHeader.setPipCode(message.getMetadata("PipCode"));
    serviceHeader.setPipInstanceId(message.getMetadata("PipInstanceId"));
    serviceHeader.setPipVersion(message.getMetadata("PipVersion"));

    serviceHeader.setFromRole(message.getMetadata("FromRole"));
    serviceHeader.setFromService(message.getMetadata("FromService"));

    serviceHeader.setToService(message.getMetadata("ToService"));
    serviceHeader.setToRole(message.getMetadata("ToRole"));

    serviceHeader.setBusinessActivityIdentifier(message
        .getMetadata("BusinessActivityIdentifier"));

    serviceHeader.setGlobalUsageCode(message.getMetadata("GlobalUsageCode"));

    serviceHeader.setPartnerDefinedPIPPayloadBindingId(message
        .getMetadata("ProprietaryReferenceIdentifier"));

    serviceHeader.setServiceContentControl(buildServiceContentControl(message));

    serviceHeader.setInReplyTo(buildInReplyTo(message));

    // InitiatingRoutingIdKnown is read with Boolean.valueOf, so only a case-insensitive "true"
    // counts; null or any other value gives false.
    String initiatingRoutingId = message.getMetadata("InitiatingRoutingId");
    boolean knownInitiatingPartner = Boolean.valueOf(message
        .getMetadata("InitiatingRoutingIdKnown")).booleanValue();

    PartnerIdentification partnerId = new PartnerIdentification();
    // With no configured initiating id, the sender's routing id is used and the partner is always
    // marked known. For example, a blank InitiatingRoutingId with InitiatingRoutingIdKnown="false"
    // still ends up known=true.
    if (StringUtil.isNullEmptyOrBlank(initiatingRoutingId)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Using message sender routing ID as known initiating partner.");
      }
      knownInitiatingPartner = true;
      partnerId.setGlobalBusinessIdentifier(message.getSenderRoutingId()
          .getId());
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("Using configured initiating partner.");
      }
      partnerId.setGlobalBusinessIdentifier(initiatingRoutingId);
    }
    partnerId.setLocationId(message.getMetadata("InitiatingLocationId"));

    serviceHeader.setInitiatingPartner(partnerId, knownInitiatingPartner, null);

    return serviceHeader;
  }

  /**
   * Receipts always get an InReplyTo built from the action they acknowledge. Business messages get
   * one only when InReplyToTrackingId is set; otherwise the result is null.
   */
  private InReplyTo buildInReplyTo(Message message) {
    if (message.isReceipt()
        || !StringUtil.isNullEmptyOrBlank(message
            .getMetadata("InReplyToTrackingId"))) {
      return message.isReceipt() ? buildInReplyToForReceipt(message)
          : buildInReplyToForBusinessResponse(message);
    }
    return null;
  }

  /**
   * Every field comes from the referenced action message: its action code, message standard,
   * standard version and tracking id.
   */
  private InReplyTo buildInReplyToForReceipt(Message message) {
    Message action = message.getRefToMessage();

    // Build the action identity.
    ActionIdentity actionIdentity = new ActionIdentity();
    actionIdentity.setGlobalBusinessActionCode(action
        .getMetadata("GlobalBusinessActionCode"));
    actionIdentity.setMessageStandard(action
        .getMetadata("ServiceContentMessageStandard"));
    actionIdentity.setStandardVersion(action
        .getMetadata("ServiceContentStandardVersion"));

    // Build in reply to.
    InReplyTo inReplyTo = new InReplyTo();
    inReplyTo.setActionIdentity(actionIdentity);
    inReplyTo.setMessageTrackingId(action.getMetadata("MessageTrackingId"));

    return inReplyTo;
  }

  /**
   * The tracking id comes from this message's own InReplyToTrackingId, while the standard and
   * version come from the stored related message. The IllegalStateException thrown when no related
   * message is found is caught in send(), which rejects the message.
   */
  private InReplyTo buildInReplyToForBusinessResponse(Message message) {
    Message relatedMessage = getRelatedMessage(message);
    if (relatedMessage == null) {
      throw new IllegalStateException("No related message found for message tracking id: "
          + message.getMetadata("InReplyToTrackingId"));
    }

    // Build the action identity.
    String globalBusinessActionCode =
        StringUtil.isNullEmptyOrBlank(message
            .getMetadata("InReplyToActionCode")) ? relatedMessage
            .getMetadata("GlobalBusinessActionCode") : message
            .getMetadata("InReplyToActionCode");
    ActionIdentity actionIdentity = new ActionIdentity();
    actionIdentity.setGlobalBusinessActionCode(globalBusinessActionCode);
    actionIdentity.setMessageStandard(relatedMessage
        .getMetadata("ServiceContentMessageStandard"));
    actionIdentity.setStandardVersion(relatedMessage
        .getMetadata("ServiceContentStandardVersion"));

    // Build inReplyTo.
    InReplyTo inReplyTo = new InReplyTo();
    inReplyTo.setActionIdentity(actionIdentity);
    inReplyTo.setMessageTrackingId(message
        .getMetadata("InReplyToTrackingId"));

    return inReplyTo;
  }

  /**
   * Looks up an earlier unpackaged RosettaNet_2_0 version 1.0 message by InReplyToTrackingId. When
   * none is found it logs a warning and returns null, leaving the decision to the caller.
   */
  private Message getRelatedMessage(Message message) {
    UnpackagedMessageState unpackagedState =
        UnpackagedMessageState.find(message
            .getMetadata("InReplyToTrackingId"), "RosettaNet_2_0", "1.0", null);
    if (unpackagedState == null) {
      logger
          .warn("No related message found for message tracking id: "
              + message.getMetadata("InReplyToTrackingId"));
      return null;
    }

    return unpackagedState.getMessage();
  }

  /**
   * Receipts are identified by their signal code. Every other message gets an action identity
   * built from its action code, standard and version.
   */
  private Identity buildServiceContentControl(Message message) {
    if (message.isReceipt()) {
      return IdentityFactory.createIdentityFromSignalCode(message
          .getMetadata("GlobalBusinessSignalCode"));
    }
    ActionIdentity actionIdentity = new ActionIdentity();
    actionIdentity.setGlobalBusinessActionCode(message
        .getMetadata("GlobalBusinessActionCode"));
    actionIdentity.setMessageStandard(message
        .getMetadata("ServiceContentMessageStandard"));
    actionIdentity.setStandardVersion(message
        .getMetadata("ServiceContentStandardVersion"));
    return actionIdentity;
  }

  /**
   * Each call draws a new GUID. The content id wraps it in angle brackets while the URI uses the
   * bare value; for a GUID g the id is "<g>" and the URI is "cid:g".
   */
  private Attachment buildAttachment(DocumentContent content) {
    Attachment attachment = new Attachment();

    attachment.setGlobalMimeTypeQualifierCode(content.getMimeType());

    String id = GUIDGenerator.getInstance().getGUID();
    StringBuilder idWithBrackets = new StringBuilder();
    idWithBrackets.append("<");
    idWithBrackets.append(id);
    idWithBrackets.append(">");
    content.setId(idWithBrackets.toString());

    attachment.setUri("cid:" + id);

    return attachment;
  }

  /**
   * For non-receipt MMD messages, returns the content of the first child whose PayloadId equals
   * "service-content", ignoring case. It throws when there is no Parent state, there are no
   * children, the matching child has no content, or no child matches. Every other message returns
   * its own content.
   */
  private VirtualData getServiceContent(Message message) throws RosettaNetException {
    // If this is MMD then the attachments and serviceContent as stored
    // in children messages and we must find the message that contains
    // the service content.
    if (!message.isReceipt() && isMmd(message)) {
      ParentMessageState parentState = (ParentMessageState) message
          .getState("Parent");
      if (parentState == null) {
        throw new RosettaNetException("Service content not found");
      }

      if (parentState.getChildren().isEmpty()) {
        throw new RosettaNetException("Service content not found");
      }

      for (Message current : parentState.getChildren()) {
        String payloadId = current.getMetadata("PayloadId");
        if (payloadId != null && payloadId.equalsIgnoreCase("service-content")) {
          if (current.getContent() == null) {
            throw new RosettaNetException(
                       "Service content message found but has no content");
          }

          return current.getContent();
        }
      }
      throw new RosettaNetException(
                 "Service content message not found in MMD message.");
    }

    // If not MMD, then just return the same mesage.
    return message.getContent();
  }

  /**
   * For non-receipt MMD messages, each child except the service content becomes a DocumentContent
   * carrying its MIME type, content and production filename, in child order. Unlike
   * getServiceContent, an empty child list yields an empty list rather than an exception.
   */
  private List<DocumentContent> getAttachments(Message message)
      throws RosettaNetException, PackagerException {
    // If this is MMD then the attachments and serviceContent as stored
    // in children messages and we must find the message that contains
    // the service content.
    if (!message.isReceipt() && isMmd(message)) {
      List<DocumentContent> documentContents = new LinkedList<DocumentContent>();

      ParentMessageState parentState = (ParentMessageState) message
          .getState("Parent");
      if (parentState == null) {
        throw new RosettaNetException("No parent message state found");
      }

      DocumentContent documentContent;
      for (Message payloadMessage : parentState.getChildren()) {
        // Skip service content.
        if ("service-content".equalsIgnoreCase(
            payloadMessage.getMetadata("PayloadId"))) {
          continue;
        }

        VirtualData content = payloadMessage.getContent();
        // A payload child without content stops the whole send rather than being skipped.
        if (content == null) {
          throw new RosettaNetException("No content found in payload "
              + payloadMessage);
        }

        documentContent = DocumentContent.getInstance(payloadMessage
            .getContentMimeType());
        documentContent.setContent(payloadMessage.getContent());
        documentContent.setFileName(payloadMessage.getProductionFilename());

        documentContents.add(documentContent);
      }

      return documentContents;
    }

    // If not MMD, then return an empty list of document content because
    // only MMD has attachments.
    return Collections.emptyList();
  }

  /**
   * With no message security configured, the message is neither encrypted nor signed.
   */
  private void setSecurity(RosettaNet2Message packagingMessage, Message message) {
    RosettaNet2_0 businessProtocol = getBusinessProtocol(message);

    RosettaNet2_0MessageSecurity security =
        (RosettaNet2_0MessageSecurity) businessProtocol.getMessageSecurity();

    if (security != null) {
      if (security.isEncryptMessage()) {
        // Encryption type 1 is used when the payload container is to be encrypted, and 0
        // otherwise.
        if (security.isEncryptPayloadContainer()) {
          packagingMessage.setEncryptionType(1);
        } else {
          packagingMessage
              .setEncryptionType(0);
        }

        packagingMessage.encryptMessage(security.getEncryptionAlgorithm(),
            security.getEncryptionStrength(), security
                .getEncryptionCertificateId(), security.getPSEId());
      }

      // Receipts are signed only when signSignal is set, using the signal digest algorithm.
      // Actions are signed only when signMessage is set, using the message digest algorithm.
      if (message.isReceipt() && security.isSignSignal()) {
        packagingMessage.signMessage(security.getPSEId(), security
            .getSigningCertificateId(), security.getSignalDigestAlgorithm());
      } else if (!message.isReceipt() && security.isSignMessage()) {
        packagingMessage.signMessage(security.getPSEId(), security
            .getSigningCertificateId(), security.getDigestAlgorithm());
      }
    }
  }

  /**
   * The cast throws ClassCastException if the collaboration's protocol is not RosettaNet2_0;
   * inside send() this ends in rejection.
   */
  private RosettaNet2_0 getBusinessProtocol(Message message) {
    return (RosettaNet2_0) message.getBinaryCollaboration().getBusinessProtocol();
  }

  private String getGlobalBusinessActionCode(Message message) {
    return message.getMetadata("GlobalBusinessActionCode");
  }

  private String getPipCode(Message message) {
    return message.getMetadata("PipCode");
  }

  /**
   * Compares the ContentMimeType metadata to the recognizer's MIME type, creating a new recognizer
   * on each call. A missing ContentMimeType throws NullPointerException, which send() turns into a
   * rejection.
   */
  private boolean isMmd(Message message) {
    String messageMimeType = message.getMetadata("ContentMimeType");
    return (messageMimeType.equals(new RosettaNetMetadataDocumentRecognizer().getMimeType()));
  }
}
