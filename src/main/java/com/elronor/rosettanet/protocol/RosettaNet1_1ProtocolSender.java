/*
 * Turns an outbound collaboration message into a RosettaNet 1.1 package and records the result on
 * the message. The send method runs a fixed sequence. It checks the message against the PIP's
 * expected sequence, aggregates child states for multiple-document messages and makes sure a
 * transaction identity exists. It then builds the packaging message with preamble, service header
 * and service content, applies signing, writes the package and attaches a packaged state. The PIP
 * instance and packaging message live in fields that every send call overwrites. Failures after
 * the null check are logged and become a rejection of the message instead of propagating to the
 * caller.
 */
package com.elronor.rosettanet.protocol;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.rosettanet.autorec.RosettaNetMetadataDocumentRecognizer;
import com.elronor.rosettanet.collaboration.RosettaNet1_1;
import com.elronor.rosettanet.collaboration.RosettaNetMessageSecurity;
import com.elronor.rosettanet.packaging.RosettaNet1Message;
import com.elronor.rosettanet.pip.PipInstance;
import com.elronor.rosettanet.pip.PipManager;
import com.elronor.rosettanet.standards.v1_1.Preamble;
import com.elronor.rosettanet.standards.v1_1.ServiceHeader;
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
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Packages the business content and adds the RosettaNet wrapper.
 */
public class RosettaNet1_1ProtocolSender implements ProtocolSender {
   private static final Logger logger = Logger.getLogger("com.elronor.rosettanet.protocol.RosettaNet2_0ProtocolSender");
   /**
    * Set by validateMessageSequence on each send; it is read only within that method.
    */
   private PipInstance pipInstance;
   /**
    * Replaced at the start of every packaging attempt; the private helpers receive it as a
    * parameter that shadows this field.
    */
   private RosettaNet1Message packagingMessage;

   public void send(Message message) {
      // A null message is ignored silently, since there is nothing to reject.
      if (message == null) {
         return;
      }

      try {
         // Verify that the message is valid for the business protocol.
         validateMessageSequence(message);
         // Both metadata steps run before any packaging object is built, so later steps see the
         // message as updated here.
         setAggregateState(message);
         setTransactionId(message);

         // Create the packaging message
         packagingMessage = new RosettaNet1Message(shouldBuildCidxMessage(message));

         // Set the message preamble
         packagingMessage.setPreamble(buildPreamble(message).toXML());

         // Set the message service header
         packagingMessage.setServiceHeader(buildServiceHeader(message).toXML());

         // Set the payload
         packagingMessage.setServiceContent(getServiceContent(message));

         // Sign the message
         setSecurity(packagingMessage, message);

         packageMessage(packagingMessage, message);
      }
      catch (SmimeMessageException e) {
         // The SMIME catch comes first so its event type and extended content reach the rejection;
         // any other exception rejects with only its text.
         logger.error("Error packaging message", e);
         message.reject(e.getEventType(), e.getExtendedEventContent());
      }
      catch (Exception e) {
         logger.error("Error packaging message", e);
         message.reject(e.getMessage());
      }
   }

   private void validateMessageSequence(Message message) throws RosettaNetException {
      pipInstance = PipInstance.getInstance(message);
      // A fresh RosettaNet1_1 instance is passed for the sequence check; a false result aborts
      // packaging through the exception.
      if (!pipInstance.verifyMessageSequence(message, new RosettaNet1_1())) {
         throw new RosettaNetException(
            "Message out of sequence in PIP(" + getPipCode(message) + ") message: " + getGlobalBusinessActionCode(message)
         );
      }
   }

   private void setAggregateState(Message message) {
      // If this is an MMD, set the aggregated state
      if (isMmd(message)) {
         // Without a Parent state, the aggregated state is computed over an empty child list
         // rather than skipped.
         List children = Collections.EMPTY_LIST;
         ParentMessageState parentState = (ParentMessageState)message.getState("Parent");
         if (parentState != null) {
            children = parentState.getChildren();
         }

         // Aggregate the states of the individual messages
         message.setAggregatedMessageState(children);
      }
   }

   private void setTransactionId(Message message) {
      // Set a transaction ID metadata if one is not already present.
      if (message.getMetadata("TransactionIdentity") == null) {
         // An existing TransactionIdentity is never replaced; a new GUID is added only when the
         // value is absent.
         message.setMetadata("TransactionIdentity", GUIDGenerator.getInstance().getGUID());
      }
   }

   private void packageMessage(RosettaNet1Message packagingMessage, Message message) throws SmimeMessageGeneralException, SmimeMessageSecurityException, CertificateManagementException, SmimeMessageSigningCertificateValidationException {
      // set message type and document type
      if (message.isReceipt()) {
         // signal
         message.setMetadata("DocumentType", "Signal");
      }
      else {
         // action
         message.setMetadata("DocumentType", "Action");
      }

      // Should we base64 encode the message?
      ExchangePoint productionEp = message.getBinaryCollaboration().getBusinessProtocol().getExchangePoint();
      // The base64 flag comes from the business protocol only for HTTP and HTTPS exchange points;
      // other transport types leave the packaging message's own default.
      if (productionEp.getTransportType().equals(HttpExchangePoint.TRANSPORT_TYPE)
         || productionEp.getTransportType().equals(HttpsExchangePoint.TRANSPORT_TYPE)) {
         packagingMessage.setBase64Encode(getBusinessProtocol(message).getBase64EncodeHttp());
      }

      // Create the packaged state
      PackagedMessageState packagedState = PackagedMessageState.createInstance(message.isReceipt());
      // The protocol name and version recorded here identify the envelope, and MessageTrackingId
      // becomes the packaged message id.
      packagedState.setMessagingProtocol("RosettaNet_1_1", "1.0");
      packagedState.setMessageId(message.getMetadata("MessageTrackingId"));
      // Signature info is recorded only when setSecurity enabled signing. It pairs the signing
      // PSE's preferred certificate id with the digest algorithm.
      if (packagingMessage.shouldSign()) {
         PSE signingPSE = PSE.getInstance(packagingMessage.getSigningPseId());
         packagedState.setSignatureInfo(
            signingPSE.getPolicy().getPreferredSigningCertificateId().toString(),
            packagingMessage.getDigestAlgorithm().toString()
         );
      }

      // There are three outcomes. No signal required gives NONE. A required signal gives SIGNED
      // plus the signal MIC algorithm when signals are signed, and UNSIGNED otherwise.
      if (PipManager.getInstance().isSignalRequired(message)) {
         RosettaNetMessageSecurity signalSecurity = (RosettaNetMessageSecurity)getBusinessProtocol(message).getMessageSecurity();
         if (signalSecurity.isSignSignal()) {
            logger.debug("Outbound message requires SIGNED signal");
            packagedState.setReceiptRequested(ReceiptType.SIGNED);
            packagedState.setReceiptMicAlgorithm(signalSecurity.getSignalDigestAlgorithm().toString());
         } else {
            logger.debug("Outbound message requires UNSIGNED signal");
            packagedState.setReceiptRequested(ReceiptType.UNSIGNED);
         }
      } else {
         logger.debug("Outbound message does not request a signal");
         packagedState.setReceiptRequested(ReceiptType.NONE);
      }

      // Pack the message
      VirtualData packagedContent = new VirtualData();
      // The full package is written into VirtualData before the content MIC is recorded and the
      // state is attached to the message.
      packagingMessage.writeTo(new VirtualDataOutputStream(packagedContent));

      packagedState.setContentMic(
         packagingMessage.getDigestAlgorithm().toString(),
         packagingMessage.getDigest()
      );

      message.setPackagedState(packagedState, packagedContent);
   }

   private Preamble buildPreamble(Message message) {
      Preamble preamble = new Preamble();

      // The timestamp is the local time at which the preamble is built, not any time taken from
      // the message.
      preamble.setDateTimeStamp(Calendar.getInstance());
      preamble.setGlobalUsageCode(message.getMetadata("GlobalUsageCode"));
      // The administering authority is always the fixed RosettaNet value; only the usage code
      // varies per message.
      preamble.setGlobalAdministeringAuthorityCode("RosettaNet");

      return preamble;
   }

   private ServiceHeader buildServiceHeader(Message message) {
      return new ServiceHeader(message);
   }

   private VirtualData getServiceContent(Message message) throws RosettaNetException {
      // Receipts bypass the MMD lookup even when their content type marks them as MMD.
      if (message.isReceipt() || !isMmd(message)) {
         // Receipts and non-MMD messages carry the content directly.
         return message.getContent();
      }

      // This is an MMD action, return the service-content payload.
      ParentMessageState parentState = (ParentMessageState)message.getState("Parent");
      if (parentState == null) {
         throw new RosettaNetException("Service content not found");
      }

      // A Parent state with no children fails the same way as a missing Parent state.
      if (parentState.getChildren().isEmpty()) {
         throw new RosettaNetException("Service content not found");
      }

      Iterator it = parentState.getChildren().iterator();
      while (it.hasNext()) {
         Message current = (Message)it.next();
         String payloadId = current.getMetadata("PayloadId");
         // The match ignores case, so a child tagged Service-Content qualifies. The first matching
         // child wins, and later ones are not examined.
         if (payloadId != null && payloadId.equalsIgnoreCase("service-content")) {
            // Found the service-content payload for the MMD
            if (current.getContent() == null) {
               // The message was found, but does not have any content.
               throw new RosettaNetException("Service content message found but has no content");
            }
            return current.getContent();
         }
      }

      // The service content message was not found among the children
      throw new RosettaNetException("Service content message not found in MMD message.");
   }

   /**
    * Applies the signing settings of the business protocol to the specified 
    * <code>RosettaNet1Message</code>.
    */
   private void setSecurity(RosettaNet1Message packagingMessage, Message message) {
      RosettaNet1_1 businessProtocol = getBusinessProtocol(message);
      RosettaNetMessageSecurity security = (RosettaNetMessageSecurity)businessProtocol.getMessageSecurity();

      // Receipts are signed with the signal digest algorithm when sign-signal is set, actions with
      // the message digest algorithm when sign-message is set. Otherwise the message stays
      // unsigned.
      if (message.isReceipt() && security.isSignSignal()) {
         packagingMessage.signMessage(security.getPSEId(), security.getSignalDigestAlgorithm());
      }
      else if (!message.isReceipt() && security.isSignMessage()) {
         packagingMessage.signMessage(security.getPSEId(), security.getDigestAlgorithm());
      }
   }

   private RosettaNet1_1 getBusinessProtocol(Message message) {
      // The cast requires the collaboration's business protocol to be a RosettaNet1_1; any other
      // type makes the calling step fail with a ClassCastException.
      return (RosettaNet1_1)message.getBinaryCollaboration().getBusinessProtocol();
   }

   private String getGlobalBusinessActionCode(Message message) {
      return message.getMetadata("GlobalBusinessActionCode");
   }

   private String getPipCode(Message message) {
      return message.getMetadata("PipCode");
   }

   private boolean isMmd(Message message) {
      String messageMimeType = message.getMetadata("ContentMimeType");
      // Compares ContentMimeType with the MIME type reported by a newly built
      // RosettaNetMetadataDocumentRecognizer; only an exact, case-sensitive match counts as MMD.
      return (messageMimeType.equals(new RosettaNetMetadataDocumentRecognizer().getMimeType()));
   }

   private boolean shouldBuildCidxMessage(Message message) {
      // Only metadata values that StringUtil.isTrue accepts select CIDX packaging; an absent value
      // falls to that method's handling.
      return StringUtil.isTrue(message.getMetadata("CidxPackaging"));
   }
}
