/*
 * Unpacks inbound OFTP 2.0 files and receipts, and builds the receipts sent back. receive runs the
 * inherited beginUnpackage, setParties and finishUnpackaging steps, then passes receipts to
 * processMdn and new requests to processRequest. Each caught failure rejects the message and maps
 * the exception to an OFTP 2.0 reason code, which becomes a negative receipt unless the message is
 * itself a receipt. receive and createNegativeMdn share the results field, so any receipt lands
 * after the received message in the returned array. The static pubCreateMdn and
 * pubCreateNegativeMdn turn a request into a receipt with swapped parties, a fixed-width record
 * and the content MIC, while buildUnpackagedState and checkMic record and compare that MIC.
 */
package com.elronor.businessprotocols.oftp2;

import com.dalrolia.cmsmsg.exception.CmsMessageGeneralException;
import com.dalrolia.cmsmsg.exception.CmsMessageSecurityException;
import com.dalrolia.cmsmsg.exception.CmsMessageSignatureVerificationException;
import com.dalrolia.cmsmsg.exception.CmsMessageVerificationCertificateValidationException;
import com.dalrolia.haboob.util.StreamUtil;
import com.elronor.businessprotocols.oftp2.packaging.Oftp2Message;
import com.elronor.businessprotocols.oftp2.scx.OftpScxMessageType;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.codec.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Handles inbound OFTP 2.0 files and receipts. Each call clears the results list, and receive
 * returns that list's contents as an array.
 */
public class Oftp2_0ProtocolReceiver
  extends OftpProtocolReceiver
{
  private static final Logger logger = Logger.getLogger(Oftp2_0ProtocolReceiver.class);
  /**
   * The received message is added first, so it is element 0 of the returned array and any receipt
   * created during the call follows it; as an instance field it only ever holds the latest call's
   * messages.
   */
  List<Message> results = new ArrayList<Message>();
  
  /**
   * Returns one message, or two when processRequest yields a positive receipt or a caught failure
   * yields a negative one. Exceptions not caught below still propagate, after the content stream
   * is closed.
   */
  public Message[] receive(Message receivedMessage)
  {
    this.results.clear();
    this.results.add(receivedMessage);
    
    VirtualData oftp2Data = receivedMessage.getContent();
    VirtualDataInputStream contentSource = new VirtualDataInputStream(oftp2Data);
    
    // Stays null if beginUnpackage throws; pubCreateMdn then takes the MIC and its algorithm from
    // the stored request state instead.
    Oftp2Message oftp2Message = null;
    try
    {
      oftp2Message = beginUnpackage(receivedMessage, contentSource);
      setParties(receivedMessage);
      // A message already in a final state gets no PSE lookup, no unpackaging and no receipt, so
      // only the received message is returned.
      if (!receivedMessage.getCurrentState().isFinal())
      {
        // Null when the party manager has no party for the receiver id; a PartyManagerException
        // here becomes an INVALID_DESTINATION negative receipt.
        PSEId pseId = getPSEId(receivedMessage.getReceiverPartyId());
        finishUnpackaging(receivedMessage, oftp2Message, pseId);
        // Receipts are only matched against their request, and a duplicate request is unpacked but
        // gets no new receipt.
        if (receivedMessage.isReceipt())
        {
          processMdn(receivedMessage, oftp2Message);
        }
        else if (!receivedMessage.isDuplicate())
        {
          Message mdn = processRequest(receivedMessage, oftp2Message);
          // processRequest may return null; only a non-null receipt is appended.
          if (null != mdn) {
            this.results.add(mdn);
          }
        }
      }
    }
    catch (IOException e)
    {
      logger.error("Error getting unpackaged content", e);
      






      // Read failures map to the generic UNSPECIFIED_REASON code, and the exception text becomes
      // both the rejection text and the receipt's failure text.
      receivedMessage.reject("Error getting unpackaged content: " + e.getMessage());
      createNegativeMdn(receivedMessage, oftp2Message, Oftp2ErrorCodes.UNSPECIFIED_REASON.getValue(), e.getMessage());
    }
    catch (PartyManagerException e)
    {
      logger.error("Error determining receiver party", e);
      






      receivedMessage.reject("Error determining receiver party: " + e.getMessage());
      createNegativeMdn(receivedMessage, oftp2Message, Oftp2ErrorCodes.INVALID_DESTINATION.getValue(), e.getMessage());
    }
    catch (IllegalStateTransitionException e)
    {
      logger.error("Mdn received for message that is not in ProducedMessageState.");
      

      // The rejection is raised as an unmatched-response event. When the message is a receipt,
      // createNegativeMdn returns at once, so no receipt ever answers a rejected receipt.
      receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse, new ExtendedEventContent("Error", e.getMessage()));
      createNegativeMdn(receivedMessage, oftp2Message, Oftp2ErrorCodes.UNSPECIFIED_REASON.getValue(), e.getMessage());
    }
    catch (CmsMessageSignatureVerificationException e)
    {
      logger.error("Signature verification failed for signed message.");
      








      receivedMessage.reject(EventType.Messaging_Message_InvalidSignature, new ExtendedEventContent("Error", e.getMessage()));
      createNegativeMdn(receivedMessage, oftp2Message, Oftp2ErrorCodes.FILE_SIGNATURE_NOT_VALID.getValue(), e.getMessage());
    }
    catch (CmsMessageSecurityException ex)
    {
      logger.error("Certificate Management Error in unpackaging Oftp2 Message.", ex);
      






      receivedMessage.reject("Certificate Management Error in unpackaging Oftp2 Message: " + ex.getMessage());
      // Certificate-management errors here and certificate validation failures below both answer
      // with the FILE_DECRYPTION_FAILED code.
      createNegativeMdn(receivedMessage, oftp2Message, Oftp2ErrorCodes.FILE_DECRYPTION_FAILED.getValue(), ex.getMessage());
    }
    catch (CmsMessageGeneralException ex)
    {
      logger.error("Error setting content source", ex);
      
      // The rejection text is fixed here, but the negative receipt still carries the exception
      // message.
      receivedMessage.reject("Error setting content source in Oftp2 Protocol Receiver");
      createNegativeMdn(receivedMessage, oftp2Message, Oftp2ErrorCodes.UNSPECIFIED_REASON.getValue(), ex.getMessage());
    }
    catch (CmsMessageVerificationCertificateValidationException e2)
    {
      logger.error("Certificate Validation Failed", e2);
      

      receivedMessage.reject(EventType.Messaging_Message_InvalidCertificate, new ExtendedEventContent("Error", e2.getMessage()));
      createNegativeMdn(receivedMessage, oftp2Message, Oftp2ErrorCodes.FILE_DECRYPTION_FAILED.getValue(), e2.getMessage());
    }
    finally
    {
      // Runs on every path, including exceptions not caught above, so the stream over the message
      // content is released each time.
      StreamUtil.ensureClosed(contentSource);
    }
    return this.results.toArray(new Message[this.results.size()]);
  }
  
  /**
   * Appends a negative receipt to results, except for receipts, which are never answered. An
   * IOException while building it is logged and dropped, so receive still returns the rejected
   * message alone.
   */
  protected void createNegativeMdn(Message receivedMessage, Oftp2Message oftp2Message, int oftp2ReasonCode, String reasonText)
  {
    if (receivedMessage.isReceipt()) {
      return;
    }
    try
    {
      // No existing Message is passed, so pubCreateMdn creates a new one.
      Message mdn = pubCreateNegativeMdn(receivedMessage, null, oftp2Message, oftp2ReasonCode, reasonText);
      if (null != mdn) {
        this.results.add(mdn);
      }
    }
    catch (IOException ioe)
    {
      logger.error("Error creating Negative MDN.", ioe);
    }
  }
  
  /**
   * Builds the receipt with isNegative true, which adds the extra routing field to the payload,
   * then sets the negative flag, code and text; these overwrite any values the test setting wrote
   * in pubCreateMdn. A non-null mdn argument is filled in rather than replaced.
   */
  public static Message pubCreateNegativeMdn(Message receivedMessage, Message mdn, Oftp2Message oftp2Message, int oftp2ReasonCode, String reasonText)
    throws IOException
  {
    mdn = pubCreateMdn(receivedMessage, mdn, oftp2Message, true);
    mdn.setMetadata("oftp2.mdn.NegativeReceipt", Boolean.TRUE.toString());
    mdn.setMetadata("oftp.mdn.FailureCode", Integer.toString(oftp2ReasonCode));
    mdn.setMetadata("oftp2.mdn.FailureText", reasonText);
    return mdn;
  }
  
  /**
   * Missing metadata reads as false, because Boolean.valueOf returns false for null or any text
   * other than true, ignoring case; the next two flags work the same way.
   */
  protected boolean isCompressed(Message message)
  {
    return Boolean.valueOf(message.getMetadata("oftp2.IsCompressed")).booleanValue();
  }
  
  protected boolean isSigned(Message message)
  {
    return Boolean.valueOf(message.getMetadata("oftp2.IsSigned")).booleanValue();
  }
  
  protected boolean isEncrypted(Message message)
  {
    return Boolean.valueOf(message.getMetadata("oftp2.IsEncrypted")).booleanValue();
  }
  
  /**
   * Uses the algorithm named in the oftp2.MicAlgorithm metadata, falling back to SHA-1 when that
   * entry is absent.
   */
  protected AlgorithmIdentifier getDigestAlgorithm(Message message)
  {
    String micAlgorithm = message.getMetadata("oftp2.MicAlgorithm");
    if (micAlgorithm != null) {
      return AlgorithmIdentifier.getInstance(micAlgorithm);
    }
    return AlgorithmIdentifier.sha1;
  }
  
  /**
   * Negative receipts are always built; positive ones only when shouldCreateMdn allows, otherwise
   * null is returned.
   */
  protected Message createMdn(Message receivedMessage, Oftp2Message oftp2Message, boolean isNegative)
    throws IOException
  {
    if ((isNegative) || (shouldCreateMdn(receivedMessage))) {
      return pubCreateMdn(receivedMessage, null, oftp2Message, isNegative);
    }
    return null;
  }
  
  /**
   * Fills a receipt for receivedMessage, creating a new Message when mdn is null. The receipt
   * copies the file name and the virtual file date and time, reverses the party and routing ids,
   * and carries as content either the fixed-width record plus MIC or, when no signed receipt was
   * requested, empty data.
   */
  public static Message pubCreateMdn(Message receivedMessage, Message mdn, Oftp2Message oftp2Message, boolean isNegative)
    throws IOException
  {
    if (mdn == null) {
      mdn = new Message(null);
    }
    // Test setting that turns an otherwise positive receipt into a negative one
    boolean forceNegative = Boolean.parseBoolean(receivedMessage.getMetadata("oftp2.test.mdn.NegativeReceipt"));
    if ((forceNegative) && (!isNegative))
    {
      mdn.setMetadata("oftp2.mdn.NegativeReceipt", Boolean.TRUE.toString());
      mdn.setMetadata("oftp.mdn.FailureCode", receivedMessage.getMetadata("oftp.test.mdn.FailureCode"));
      mdn.setMetadata("oftp2.mdn.FailureText", receivedMessage.getMetadata("oftp2.test.mdn.FailureText"));
    }
    mdn.setType(2);
    // Sender and receiver are swapped, so a request from A to B yields a receipt from B to A.
    mdn.setReceiverPartyId(receivedMessage.getSenderPartyId());
    mdn.setSenderPartyId(receivedMessage.getReceiverPartyId());
    mdn.setReceiverRoutingId(receivedMessage.getSenderRoutingId());
    mdn.setSenderRoutingId(receivedMessage.getReceiverRoutingId());
    mdn.setRefToMessage(receivedMessage);
    // The original message id and core id are stored so the receipt can be related back to the
    // request.
    mdn.setMetadata("oftp.mdn.OriginalMessageId", receivedMessage.getCurrentMessageId());
    mdn.setMetadata("oftp.mdn.OriginalMessageCoreId", receivedMessage.getCoreId());
    
    mdn.setConsumptionFilename(receivedMessage.getConsumptionFilename());
    mdn.setMetadata("oftp.virtualfile.date", receivedMessage.getMetadata("oftp.virtualfile.date"));
    mdn.setMetadata("oftp.virtualfile.time", receivedMessage.getMetadata("oftp.virtualfile.time"));
    byte[] mic = null;
    String digestAlgorithm = null;
    // oftp2Message is null when unpackaging failed before producing it, and for a back end's
    // receipt. The MIC and its algorithm then come from the stored request state, which keeps the
    // MIC Base64-encoded.
    if (null != oftp2Message)
    {
      mic = oftp2Message.getMic();
      if (oftp2Message.getDigestAlgorithm() != null) {
        digestAlgorithm = oftp2Message.getDigestAlgorithm().toString();
      }
    }
    else
    {
      PackagingMessageState requestState = receivedMessage.getUnpackagedRequestOrReceiptState(true);
      // A blank stored MIC leaves mic null, so no Received-Content-MIC is set and nothing is
      // appended to the payload.
      if (!StringUtils.isBlank(requestState.getContentMic())) {
        mic = Base64.decode(requestState.getContentMic());
      }
      digestAlgorithm = requestState.getMicAlgorithm();
    }
    // The MIC is echoed in metadata only when a MIC exists and the request asked for a signed
    // receipt; it is Base64-encoded without line endings.
    if ((null != mic) && 
      (Boolean.parseBoolean(receivedMessage.getMetadata("oftp2.mdn.SignedRequested")))) {
      mdn.setMetadata("oftp2.mdn.ReceivedContentMic", Base64.encodeWithoutLineSuffix(mic));
    }
    if (!StringUtils.isBlank(digestAlgorithm))
    {
      mdn.setMetadata("oftp2.MicAlgorithm", digestAlgorithm);
      mdn.setMetadata("oftp2.mdn.ReceivedContentMicAlgorithm", digestAlgorithm);
    }
    // Copied from the request; the flag on mdn decides below whether the receipt carries the
    // payload.
    mdn.setMetadata("oftp2.mdn.SignedRequested", receivedMessage.getMetadata("oftp2.mdn.SignedRequested"));
    
    // Fixed-width receipt record: file name, date, time and routing ids, padded with spaces
    String payload = spacePadRight(receivedMessage.getConsumptionFilename(), 26) + spacePadRight(receivedMessage.getMetadata("oftp.virtualfile.date"), 8) + spacePadRight(receivedMessage.getMetadata("oftp.virtualfile.time"), 10) + spacePadRight(receivedMessage.getSenderRoutingId().getId(), 25) + spacePadRight(receivedMessage.getReceiverRoutingId().getId(), 25);
    // With widths 26, 8, 10, 25 and 25 the record is 94 characters when no value is longer than
    // its width; a negative or test-forced receipt adds a third 25-wide field repeating the
    // receiver routing id, for 119.
    if ((isNegative) || (forceNegative)) {
      payload = payload + spacePadRight(receivedMessage.getReceiverRoutingId().getId(), 25);
    }
    // US-ASCII gives one byte per character, so the raw MIC bytes start right after the record.
    VirtualData vdPayload = new VirtualData(payload.getBytes("US-ASCII"));
    if (null != mic) {
      vdPayload.write(mic);
    }
    UnpackagedMessageState state = new CreatedReceiptState();
    // The static prim getters are used because this method is static; they return the same values
    // as the overridable getters in this class.
    state.setMessagingProtocol(primGetMessagingProtocolType(), primGetMessagingProtocolVersion());
    // For a request with file F, date D, time T, sender A and receiver B, this id is
    // F:D:T:A:B_MDN.
    state.setMessageId(OftpMessageIdBuilder.buildMessageIdForNewReceipt(receivedMessage));
    // Reads the flag just copied onto mdn: without a signed-receipt request the content is empty
    // and the record and MIC are discarded.
    mdn.setUnpackagedState(state, !Boolean.parseBoolean(mdn.getMetadata("oftp2.mdn.SignedRequested")) ? new VirtualData() : vdPayload);
    
    return mdn;
  }
  
  /**
   * Adds one rule to the inherited check: files whose name OftpScxMessageType treats as a magic
   * data set name get no receipt, though createMdn still builds negative ones for them.
   */
  protected boolean shouldCreateMdn(Message receivedMessage)
  {
    return (super.shouldCreateMdn(receivedMessage)) && (!OftpScxMessageType.isMagicDataSetName(receivedMessage.getConsumptionFilename()));
  }
  
  private PSEId getPSEId(PartyId partyId)
    throws PartyManagerException
  {
    // Returns null when the party manager has no party for the id.
    HostedParty receiver = (HostedParty)PartyManagerFactory.getPartyManager().getPartyById(partyId);
    return receiver == null ? null : receiver.getPseId();
  }
  
  /**
   * Records the protocol, inbound message id, content MIC, compression and security details. For
   * receipts it stops there; for requests it also notes from oftp2.mdn.SignedRequested whether a
   * signed or unsigned receipt was asked for, reusing the inbound digest algorithm for the receipt
   * MIC.
   */
  protected UnpackagedMessageState buildUnpackagedState(Oftp2Message oftp2Message, Message message, boolean isReceipt)
  {
    UnpackagedMessageState state = UnpackagedMessageState.createInstance(isReceipt);
    state.setMessagingProtocol(getMessagingProtocolType(), getMessagingProtocolVersion());
    // Routing order follows message.isReceipt(), so an inbound receipt's id ends in _MDN and
    // matches the id its sender built for it with buildMessageIdForNewReceipt.
    state.setMessageId(OftpMessageIdBuilder.buildMessageIdForInboundMessage(message, message.isReceipt()));
    state.setContentMic(oftp2Message.getDigestAlgorithm().toString(), oftp2Message.getMic());
    
    state.setCompressionType(oftp2Message.getCompressionType());
    setSecurityInfo(state, message, oftp2Message);
    if (isReceipt) {
      return state;
    }
    if (Boolean.valueOf(message.getMetadata("oftp2.mdn.SignedRequested")).booleanValue())
    {
      state.setReceiptRequested(ReceiptType.SIGNED);
      state.setReceiptMicAlgorithm(oftp2Message.getDigestAlgorithm().toString());
    }
    else
    {
      state.setReceiptRequested(ReceiptType.UNSIGNED);
    }
    return state;
  }
  
  protected String getMessagingProtocolType()
  {
    return primGetMessagingProtocolType();
  }
  
  private static String primGetMessagingProtocolType()
  {
    return "Oftp_2_0";
  }
  
  protected String getMessagingProtocolVersion()
  {
    return primGetMessagingProtocolVersion();
  }
  
  private static String primGetMessagingProtocolVersion()
  {
    return "2.0";
  }
  
  /**
   * Encryption details are recorded only when the oftp2.IsEncrypted flag is set, with null for a
   * missing certificate id or algorithm; signature details need both the oftp2.IsSigned flag and a
   * signing certificate id.
   */
  private void setSecurityInfo(UnpackagedMessageState state, Message message, Oftp2Message oftp2Message)
  {
    if (isEncrypted(message)) {
      state.setEncryptionInfo(oftp2Message.getRecipientCertificateId() != null ? oftp2Message.getRecipientCertificateId().toString() : null, oftp2Message.getEncryptionAlgorithm() != null ? oftp2Message.getEncryptionAlgorithm().toString() : null, oftp2Message.getEncryptionKeyLength());
    }
    if ((isSigned(message)) && (oftp2Message.getSigningCertificateId() != null)) {
      state.setSignatureInfo(oftp2Message.getSigningCertificateId().toString(), oftp2Message.getDigestAlgorithm().toString());
    }
  }
  
  /**
   * Returns true when the receipt is unsigned, or when it carries no MIC and the original was not
   * signed. Otherwise the stored MIC must equal the receipt's Received-Content-MIC text, so a
   * signed original answered without a MIC compares against null and fails. A failure sets
   * oftp2.mdn.MicFailed, publishes a MIC-mismatch event and returns false.
   */
  protected boolean checkMic(Oftp2Message oftp2Message, Message mdn, PackagedMessageState state)
  {
    if (!isSigned(mdn)) {
      return true;
    }
    String receivedContentMic = mdn.getMetadata("oftp2.mdn.ReceivedContentMic");
    if ((receivedContentMic == null) && (!state.isSigned())) {
      return true;
    }
    // The algorithm is stored on the receipt before the comparison, so it is set even when the
    // check then fails.
    if (oftp2Message.getDigestAlgorithm() != null) {
      mdn.setMetadata("oftp2.mdn.ReceivedContentMicAlgorithm", oftp2Message.getDigestAlgorithm().toString());
    }
    if (!state.getContentMic().equals(receivedContentMic))
    {
      logger.warn("Bad Received-Content-MIC in MDN for message " + state.getMessageId() + ".  Expected: " + state.getContentMic() + " but was: " + receivedContentMic);
      


      mdn.setMetadata("oftp2.mdn.MicFailed", Boolean.toString(true));
      Event.publish(EventType.Messaging_Message_UnexpectedResponse_MicMismatch, mdn);
      return false;
    }
    return true;
  }
}
