/*
 * Unpacks inbound OFTP 1.3 messages and decides which receipts go back. receive checks the message
 * and runs the inherited beginUnpackage and finishUnpackaging. It then hands receipts to
 * processMdn and turns non-duplicate requests into a receipt through processRequest; each caught
 * failure rejects the message with a matching event or text and calls createNegativeMdn with an
 * OFTP reason code. The results list is instance state shared by receive and createNegativeMdn:
 * receive clears it, puts the received message first and appends any receipts, so calls on one
 * instance must not overlap. The static pubCreateMdn and pubCreateNegativeMdn build receipts
 * addressed back to the sender, and the 1.3 overrides report no compression, signing or encryption
 * and pass every MIC and certificate check.
 */
package com.elronor.businessprotocols.oftp2;

import com.dalrolia.cmsmsg.exception.CmsMessageGeneralException;
import com.dalrolia.cmsmsg.exception.CmsMessageSecurityException;
import com.dalrolia.cmsmsg.exception.CmsMessageSignatureVerificationException;
import com.dalrolia.cmsmsg.exception.CmsMessageVerificationCertificateValidationException;
import com.dalrolia.haboob.util.StreamUtil;
import com.elronor.businessprotocols.oftp2.packaging.Oftp2Message;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.transport.oftp.OftpServerExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Oftp1_3ProtocolReceiver extends OftpProtocolReceiver {

   private static final Logger logger = Logger.getLogger("com.elronor.businessprotocols.oftp2.Oftp1_3ProtocolReceiver");

   /**
    * Return value of the current receive call, reused across calls: index 0 is the received
    * message and any receipts created during the call follow it.
    */
   ArrayList<Message> results = new ArrayList<>();

   @Override
   public Message[] receive(Message receivedMessage) {
	   
      logger.debug("Receiving OFTP 1.3 Message");

      // Checked before anything else, so no content stream is opened for a null message.
      if(receivedMessage == null) {
         throw new IllegalArgumentException("Message parameter is not allowed to be null");
      }

      // Clearing is needed because the list outlives the call; without it receipts from an earlier
      // message would be returned again.
      results.clear();
      results.add(receivedMessage);

      // Stays null if beginUnpackage throws, so catch blocks may pass null to createNegativeMdn,
      // which here does not use it.
      Oftp2Message oftp2Message = null;
      VirtualData oftp2Data = receivedMessage.getContent();
      // Opened before the try so the finally block can close it on every path, including failures
      // during unpackaging.
      VirtualDataInputStream contentSource = new VirtualDataInputStream(oftp2Data);

      try {
         oftp2Message = beginUnpackage(receivedMessage, contentSource);

         // Runs before the final-state check, so parties are set even for messages that get no
         // further processing.
         setParties(receivedMessage);

         // check state
         if(!(receivedMessage.getCurrentState().isFinal())) {
            finishUnpackaging(receivedMessage, oftp2Message, null);
            if(receivedMessage.isReceipt()) {
               // process incoming Mdn
               processMdn(receivedMessage, oftp2Message);
            } else {
               // Duplicates are unpacked but get no receipt, so the result is just the message.
               if(!receivedMessage.isDuplicate()) {
                  // Builds the receipt for this request
                  Message mdn = processRequest(receivedMessage, oftp2Message);
                  // processRequest may return null when no receipt is to be sent; only a real
                  // receipt is added.
                  if(mdn != null) {
                     // Adds the Mdn to the results list if it isn't null
                     results.add(mdn);
                  }
               }
            }
         }

      } catch(IOException e) {
         // Read or stream failures are rejected with the exception text and answered with reason
         // code 99.
         logger.error("Error getting unpackaged content", e);
         receivedMessage
               .reject("Error getting unpackaged content: " + e.getMessage());
         createNegativeMdn(receivedMessage, oftp2Message,
               Oftp2ErrorCodes.UNSPECIFIED_REASON.getValue(), e.getMessage());

      } catch(IllegalStateTransitionException e) {
         // Logged as a receipt arriving for a message not in ProducedMessageState; when the
         // message is itself a receipt, createNegativeMdn returns at once and no negative receipt
         // is produced.
         logger
               .error("Mdn received for message that is not in ProducedMessageState.");

         receivedMessage.reject(
               EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse,
               new ExtendedEventContent("Error", e.getMessage()));
         createNegativeMdn(receivedMessage, oftp2Message,
               Oftp2ErrorCodes.UNSPECIFIED_REASON.getValue(), e.getMessage());

      } catch(CmsMessageSignatureVerificationException e) {
         // A signature that fails verification maps to reason code 31.
         logger.error("Signature verification failed for signed message.");
         receivedMessage
               .reject(EventType.Messaging_Message_InvalidSignature,
                     new ExtendedEventContent("Error", e.getMessage()));
         createNegativeMdn(receivedMessage, oftp2Message,
               Oftp2ErrorCodes.FILE_SIGNATURE_NOT_VALID.getValue(), e
                     .getMessage());

      } catch(CmsMessageSecurityException e) {
         // Security failures caught here map to reason code 33, the decryption-failed code.
         logger.error("Certificate Management Error in unpackaging Oftp2 "
               + "Message.", e);
         receivedMessage
               .reject("Certificate Management Error in unpackaging Oftp2 "
                     + "Message: " + e.getMessage());

         createNegativeMdn(receivedMessage, oftp2Message,
               Oftp2ErrorCodes.FILE_DECRYPTION_FAILED.getValue(), e
                     .getMessage());

      } catch(CmsMessageGeneralException e) {
         // Other CMS failures fall back to reason code 99.
         logger.error("Error setting content source", e);
         receivedMessage
               .reject("Error setting content source in Oftp2 Protocol Receiver");
         createNegativeMdn(receivedMessage, oftp2Message,
               Oftp2ErrorCodes.UNSPECIFIED_REASON.getValue(), e.getMessage());

      } catch(CmsMessageVerificationCertificateValidationException e) {
         // Certificate validation failures also map to code 33, but reject with the
         // InvalidCertificate event rather than plain text.
         logger.error("Certificate Validation Failed", e);

         receivedMessage.reject(
               EventType.Messaging_Message_InvalidCertificate,
               new ExtendedEventContent("Error", e.getMessage()));
         createNegativeMdn(receivedMessage, oftp2Message,
               Oftp2ErrorCodes.FILE_DECRYPTION_FAILED.getValue(), e
                     .getMessage());
      }

      finally {
         // Closes the content stream whether unpackaging succeeded, failed with a caught
         // exception, or threw an unchecked one.
         StreamUtil.ensureClosed(contentSource);
      }

      // Array size equals list size, e.g. 2 for a request that produced one receipt.
      return results.toArray(new Message[results.size()]);
   }

   /*
    * Builds UnpackagedMessageState for a cmsmsg object.
    */
   @Override
   protected UnpackagedMessageState buildUnpackagedState(
         Oftp2Message oftp2Message, Message message, boolean isReceipt) {
      // createInstance picks the state kind from isReceipt; the protocol type and version are the
      // fixed 1.3 values.
      UnpackagedMessageState state = UnpackagedMessageState
            .createInstance(isReceipt);

      state.setMessagingProtocol(getMessagingProtocolType(),
            getMessagingProtocolVersion());

      state.setMessageId(OftpMessageIdBuilder.buildMessageIdForInboundMessage(
            message, message.isReceipt()));

      // Stores the digest algorithm's string form together with the MIC held by the unpacked
      // message.
      state.setContentMic(oftp2Message.getDigestAlgorithm().toString(),
            oftp2Message.getMic());

      state.setCompressionType(oftp2Message.getCompressionType());

      // Every inbound 1.3 request, as opposed to a receipt, is marked as wanting an unsigned
      // receipt.
      if(!isReceipt) {
         state.setReceiptRequested(ReceiptType.UNSIGNED);
      }

      return state;
   }

   /*
    * Negative MDN only. Creates an MDN and puts it in the results list.
    */
   @Override
   protected void createNegativeMdn(Message receivedMessage,
         Oftp2Message oftp2Message, int oftp2ReasonCode, String reasonText) {
      // Receipts are never answered with a negative receipt, so a failed receipt never produces
      // another receipt.
      if(receivedMessage.isReceipt()) {
         return;
      }

      try {
         // The Oftp2Message is not needed; passing null as mdn makes pubCreateMdn allocate a fresh
         // message.
         Message mdn = pubCreateNegativeMdn(receivedMessage, null,
               oftp2ReasonCode, reasonText);

         // Null comes back when the consumption exchange point reports version 1.3, so nothing is
         // added then.
         if(null != mdn)
            results.add(mdn); // add the negative mdn to the result set
      } catch(java.io.IOException ioe) {
         // A creation failure is only logged; the rejected message stays in results without a
         // receipt.
         logger.error("Error creating Negative MDN.", ioe);
      }

   }

   /**
    * pubCreateNegativeMdn
    * 
    * Public access to the creation of Negative MDN's
    * 
    * @param receivedMessage
    * @param mdn - a previously allocated MDN (optional)
    * @param oftp2ReasonCode
    * @param reasonText
    * @throws java.io.IOException
    */
   public static Message pubCreateNegativeMdn(Message receivedMessage,
         Message mdn, int oftp2ReasonCode, String reasonText)
         throws java.io.IOException {

      // Do not generate negative mdn if 1.3
      OftpServerExchangePoint ep = (OftpServerExchangePoint) receivedMessage
            .getConsumptionExchangePoint();
      // The consumption exchange point must be an OftpServerExchangePoint with a non-null version,
      // or the cast or equals call throws; for "1.3" no negative receipt is built, while any other
      // version string, such as "1.4", gets one.
      if(ep.getVersion().equals("1.3")) {
         return null;
      }

      // Addressing, references and state come from pubCreateMdn, which reuses the passed mdn when
      // it is not null.
      mdn = pubCreateMdn(receivedMessage, mdn);

      // Add details
      mdn.setMetadata(Oftp2MetadataDictionary.OFTP2_MDN_NEGATIVE_RECEIPT, Boolean.toString(true));
      // The reason code is stored as decimal text, e.g. FILE_DECRYPTION_FAILED becomes "33".
      mdn.setMetadata(Oftp2MetadataDictionary.OFTP_MDN_FAILURE_CODE, Integer
            .toString(oftp2ReasonCode));
      mdn.setMetadata(Oftp2MetadataDictionary.OFTP2_MDN_FAILURE_TEXT, reasonText);

      return mdn;
   }

   /*
    * Creates an MDN message; a positive one only if an MDN should be created.
    */
   @Override
   protected Message createMdn(Message receivedMessage, Oftp2Message oftp2Message, boolean isNegative)
         throws java.io.IOException {
      // Both branches build a fresh receipt through pubCreateMdn; only the positive case asks
      // shouldCreateMdn first and returns null when it says no.
      if(isNegative) {
         return pubCreateMdn(receivedMessage, null);
      } else { // Positive Mdn
         if(shouldCreateMdn(receivedMessage)) {
            return pubCreateMdn(receivedMessage, null);
         } else {
            return null;
         }
      }
   }

   /**
    * pubCreateMdn
    * 
    * Public access to the creation of MDN's
    * 
    * @param receivedMessage
    * @param mdn - a previously allocated MDN (optional)
    */
   public static Message pubCreateMdn(Message receivedMessage, Message mdn) {

      // Create the MDN if not passed in
      if(mdn == null) {
         // A null argument means the caller had no receipt prepared, so one is created here.
         mdn = new Message(null);
      }

      // Set up the MDN (type 2: receipt)
      mdn.setType(2);
      // Sender and receiver party and routing ids are swapped so the receipt travels back to
      // whoever sent the original.
      mdn.setReceiverPartyId(receivedMessage.getSenderPartyId());
      mdn.setSenderPartyId(receivedMessage.getReceiverPartyId());
      mdn.setReceiverRoutingId(receivedMessage.getSenderRoutingId());
      mdn.setSenderRoutingId(receivedMessage.getReceiverRoutingId());

      // Add pointer to original message
      mdn.setRefToMessage(receivedMessage);

      // Add custom metadata for backend and reference to original message
      mdn.setMetadata(Oftp2MetadataDictionary.OFTP_MDN_ORIGINAL_MESSAGE_ID,
            receivedMessage.getCurrentMessageId());
      // Both the current message id and the core id of the original are stored, so the receipt can
      // be matched to the original by either one.
      mdn.setMetadata(Oftp2MetadataDictionary.OFTP_MDN_ORIGINAL_MESSAGE_CORE_ID,
            receivedMessage.getCoreId());

      // Set some additional details
      mdn.setConsumptionFilename(receivedMessage.getConsumptionFilename());
      // Virtual file date and time are copied as found, so a message without them passes on
      // whatever getMetadata returns.
      mdn.setMetadata(Oftp2MetadataDictionary.OFTP_VIRTUAL_FILE_DATE, receivedMessage
            .getMetadata(Oftp2MetadataDictionary.OFTP_VIRTUAL_FILE_DATE));
      mdn.setMetadata(Oftp2MetadataDictionary.OFTP_VIRTUAL_FILE_TIME, receivedMessage
            .getMetadata(Oftp2MetadataDictionary.OFTP_VIRTUAL_FILE_TIME));

      // Receipts built here are always marked as not requesting signing.
      mdn.setMetadata(Oftp2MetadataDictionary.OFTP2_MDN_SIGNING_REQUESTED, "false");

      // Add the MessageState
      UnpackagedMessageState state = new CreatedReceiptState();
      // The static prim methods are used because this static method cannot call the instance
      // getters; both give "Oftp_1_3" and "1.3".
      state.setMessagingProtocol(primGetMessagingProtocolType(),
            primGetMessagingProtocolVersion());
      state.setMessageId(OftpMessageIdBuilder.buildMessageIdForNewReceipt(receivedMessage));

      // Set the state and the new VirtualData as content
      mdn.setUnpackagedState(state, new VirtualData());

      // The receipt carries an empty VirtualData as content; its details are all in metadata and
      // state.
      return mdn;
   }

   /*
    * Always returns true.
    */
   @Override
   protected boolean checkVerificationCertificate(Message receivedMessage) {
      return true;
   }

   /*
    * Always returns True.
    */
   @Override
   protected boolean checkMic(Oftp2Message oftp2Message, Message mdn,
         PackagedMessageState state) {
      return true;
   }

   /*
    * Gets the MesagingProtocol type for normal messages.
    */
   @Override
   protected String getMessagingProtocolType() {
      // Delegates to the static helper so instance callers and the static receipt builders report
      // the same type.
      return primGetMessagingProtocolType();
   }

   /*
    * Internal access method
    */
   private static String primGetMessagingProtocolType() {
      return "Oftp_1_3";
   }

   /*
    * Gets the MessagingProtocol version for all messages.
    */
   @Override
   protected String getMessagingProtocolVersion() {
      return primGetMessagingProtocolVersion();
   }

   /*
    * 
    * Internal access method
    */
   private static String primGetMessagingProtocolVersion() {
      return "1.3";
   }

   /*
    * Gets the MIC algorithm to use
    */
   @Override
   protected AlgorithmIdentifier getDigestAlgorithm(Message message) {
      // The algorithm named in OFTP2_MIC_ALG metadata wins; without that entry SHA-1 is used.
      String micAlgorithnm = message
            .getMetadata(Oftp2MetadataDictionary.OFTP2_MIC_ALG);
      if(micAlgorithnm != null) {
         return AlgorithmIdentifier.getInstance(micAlgorithnm);
      } else {
         return AlgorithmIdentifier.sha1;
      }

   }

   /**
    * Each of these three checks reports false whatever the message or its metadata say.
    */
   @Override
   protected boolean isCompressed(Message message) {
      return false;
   }

   @Override
   protected boolean isSigned(Message message) {
      return false;
   }

   @Override
   protected boolean isEncrypted(Message message) {
      return false;
   }


}
