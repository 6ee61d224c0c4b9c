/*
 * Checks a received ebXML message against the collaboration-protocol agreement (CPA) it names. It
 * returns null when the message conforms, or an error reply message when it does not. validate
 * stores the received message pair in instance fields that every helper reads, confirms the CPA
 * exists and the parties match, and resolves the local and remote delivery channels. It then runs
 * a chain of checks in which the first failing check returns. Regular messages are checked for
 * acknowledgment, duplicate elimination, sync reply, signing and encryption; MSH signals get a
 * lighter check, and some signal mismatches are only logged unless strict validation is switched
 * on. If building the error reply itself fails, the connection is closed and an
 * UnrecoverableReceiveException is thrown.
 */
package com.elronor.webservices.protocols.ebxml.validators;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.connectioncache.ResponseCode;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.webservices.collaboration.profiles.cppa.Certificate;
import com.elronor.webservices.collaboration.profiles.cppa.CpaException;
import com.elronor.webservices.collaboration.profiles.cppa.DeliveryChannel;
import com.elronor.webservices.collaboration.profiles.cppa.DocExchange;
import com.elronor.webservices.collaboration.profiles.cppa.EbxmlReceiverBinding;
import com.elronor.webservices.collaboration.profiles.cppa.EbxmlSenderBinding;
import com.elronor.webservices.collaboration.profiles.cppa.EncryptionAlgorithm;
import com.elronor.webservices.collaboration.profiles.cppa.ReceiverDigitalEnvelope;
import com.elronor.webservices.collaboration.profiles.cppa.ReceiverNonRepudiation;
import com.elronor.webservices.collaboration.profiles.cppa.SenderNonRepudiation;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.MessagingCharacteristicsType;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.SyncReplyModeType;
import com.elronor.webservices.protocols.UnrecoverableReceiveException;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;
import com.elronor.webservices.protocols.ebxml.ErrorCodeType;
import com.elronor.webservices.protocols.ebxml.SeverityType;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlErrorMsg;
import com.elronor.webservices.protocols.ebxml.utils.SOAPFaultMsg;
import com.elronor.webservices.soap.security.EncryptionType;
import com.elronor.webservices.soap.security.XmlencEncryptionAlgorithms;
import com.elronor.webservices.soap.util.MessageUtil;

import java.io.IOException;

import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * Holds per-call state in fields, so each validate call overwrites the message pair that all
 * private helpers read; the strict flag is fixed at construction.
 */
public class Cpa2MessageValidator implements CpaMessageValidator {
	
  // Logger
  private static final Logger logger =
    Logger.getLogger("com.elronor.webservices.protocols.ebxml.validators.Cpa2MessageValidator");

  /**
   * Set at the start of validate; used for rejection, logging, connection metadata and as the
   * source of error replies.
   */
  private com.elronor.collaboration.Message receivedMessage;
  /**
   * Parsed ebXML view of receivedMessage, set alongside it in validate; the checks below compare
   * its header values with the CPA.
   */
  private Ebxml2Message ebxmlMessage;
  /**
   * When true, signal signature mismatches that would otherwise only be logged become CPA
   * violations; it has no effect on regular messages, which always fail on such mismatches.
   */
  private boolean strictChecking = false;
  
  // Constructor
  public Cpa2MessageValidator() {
    // Read once per validator instance, so a change to this system property after construction is
    // not seen by an existing instance.
    String st = System.getProperty("ebxml.cpa.strict.validation");
    strictChecking = MessageUtil.parseBoolean(st);
  }

	
  /**
   * Returns null when every check passes; otherwise returns the error or fault message built by
   * the first failing check, and throws only when no reply could be built.
   */
  public com.elronor.collaboration.Message validate(com.elronor.collaboration.Message receivedMessage,
                                                            Ebxml2Message receivedEbxmlMessage)
    throws CpaMessageValidatorException, UnrecoverableReceiveException {
    this.receivedMessage = receivedMessage;
    this.ebxmlMessage = receivedEbxmlMessage;
    // A missing CPA is reported as VALUE_NOT_RECOGNIZED at the CPAId header location, via
    // handleCpaException; no other checks run.
    if (receivedEbxmlMessage.getCpa() == null) {
      return handleCpaException(new CpaException("CPA document for CPAId: " + receivedEbxmlMessage.getCPAId()));
    }
    // The party check runs before roles and channels are resolved, so a CPA used by the wrong
    // parties is reported before any channel lookup.
    com.elronor.collaboration.Message error = validateParties(receivedMessage, receivedEbxmlMessage);
    if (error != null) {
      return error;
    }
    CPPAUtil.validateReceivedRoles(receivedEbxmlMessage);
    // Local channel supplies the receiving-side settings (ack, sync reply, duplicate elimination,
    // receiver binding) that the checks compare against.
    DeliveryChannel localChannel = CPPAUtil.getDeliveryChannel(this.receivedMessage, ebxmlMessage);
    // Remote channel is used only for the sender's signing certificate; validateMessage treats a
    // null from either lookup as a CPA exception.
    DeliveryChannel remoteChannel = CPPAUtil.getRemoteDeliveryChannel(this.receivedMessage, ebxmlMessage);

    return validateMessage(localChannel, remoteChannel);
  }

  /**
   * Compares CPA party names by position, case-insensitively: index 0 must be the receiver and
   * index 1 the sender. With names ["Buyer","Seller"], receiver "buyer" and sender "SELLER" pass,
   * but the reverse fails. A mismatch goes straight to a SOAP fault and does not call reject.
   */
  private com.elronor.collaboration.Message validateParties(com.elronor.collaboration.Message receivedMessage, Ebxml2Message receivedEbxmlMessage) throws UnrecoverableReceiveException {
    // Validate from and to partyIds for given CPA match CPA
    String[] partyNames = receivedEbxmlMessage.getCpa().getPartyNames();
    if (!partyNames[0].equalsIgnoreCase(receivedMessage.getReceiverParty().getPartyName())
        || !partyNames[1].equalsIgnoreCase(receivedMessage.getSenderParty().getPartyName())) {
      String errorDescription =
        "CPAid " + receivedEbxmlMessage.getCPAId() + " is not valid for the sender and/or receiver";
      return processUnrecoverableFailure(receivedMessage, new CpaException(errorDescription), errorDescription);
    }
    return null;
  }
	
  /**
   * Dispatches to the regular-message or MSH-signal checks; each helper returns null on success,
   * and the first non-null result ends validation.
   */
  protected com.elronor.collaboration.Message validateMessage(DeliveryChannel deliveryChannel, DeliveryChannel remoteChannel)
    throws UnrecoverableReceiveException {
    com.elronor.collaboration.Message error = null;
    // Either channel missing means the To role, service and action found no match in the CPA; this
    // is reported like a missing CPA, not as an INCONSISTENT violation.
    if (deliveryChannel == null || remoteChannel == null) {
      // Couldn't find local Party, Role, Service, Action
      error = handleCpaException(new CpaException("Either parties DeliveryChannel is null for To role: " + ebxmlMessage.getTo().getRole() + ", Service: " + ebxmlMessage.getService().getService() + ", and Action: " + ebxmlMessage.getAction()));
    } else {
      // See if this is a normal message or an MSH signal
      boolean isSignal = CPPAUtil.isMshSignal(ebxmlMessage);
      // Regular messages go through all five checks in this fixed order, so a message failing
      // several rules is reported only for the first.
      if (! isSignal ) {
        // This is a normal non-signal message... Validate characteristics
        error = validateAckRequested(deliveryChannel);
        if (error != null) { return error; }
        error = validateAckSignatureRequested(deliveryChannel);
        if (error != null) { return error; }
        error = validateDuplicateElimination(deliveryChannel);
        if (error != null) { return error; }
        error = validateSyncReply(deliveryChannel);
        if (error != null) { return error; }
        error = validateMessageSecurity(deliveryChannel, remoteChannel);
        if (error != null) { return error; }
      } else {
        // Only Ping and StatusRequest signals have their SyncReply checked; getAction is
        // dereferenced here, so a signal must carry an action.
        if (ebxmlMessage.getAction().equals("Ping") || ebxmlMessage.getAction().equals("StatusRequest")) {
          // See if we're supposed to have a sync and/or signed reply
          error = validateSyncReply(deliveryChannel);
          if (error != null) { return error; }
        }  
        // Validate whether MSH signal was supposed to be signed
        error = validateMshSignalSecurity(deliveryChannel, remoteChannel);
        if (error != null) { return error; }
      }
    }
    return error;
  }

  /**
   * A CPA value of ALWAYS requires an AckRequested element and NEVER forbids it; any other CPA
   * value accepts either. ackReq is dereferenced, so the channel must supply a value.
   */
  private com.elronor.collaboration.Message validateAckRequested (DeliveryChannel channel) throws UnrecoverableReceiveException {
    //Validate Acknowledgment request
    com.elronor.collaboration.Message error = null;
    // Get the AckRequested parameter from the CPA
    MessagingCharacteristicsType ackReq = channel.getAckRequested();
    if (ackReq.equals(MessagingCharacteristicsType.ALWAYS)) {
      if (ebxmlMessage.getAckRequested() == null) {
        error = handleCpaViolation("DeliveryChannel " + channel.getChannelId() + " ackRequest = " + MessagingCharacteristicsType.ALWAYS + " and received ebXML Message AckRequested = null", "//SOAPHeader/eb:AckRequested");
      }
    } else if (ackReq.equals(MessagingCharacteristicsType.NEVER)) {
      if (ebxmlMessage.getAckRequested() != null) {
        error = handleCpaViolation("DeliveryChannel " + channel.getChannelId() + " ackRequest = " + MessagingCharacteristicsType.NEVER + " and received ebXML Message AckRequested != null", "//SOAPHeader/eb:AckRequested");
      }
    }
    return error;
  }

  /**
   * Runs only when the message carries AckRequested; the signed attribute is then checked against
   * the channel's AckSignatureRequested value.
   */
  private com.elronor.collaboration.Message validateAckSignatureRequested(DeliveryChannel channel) throws UnrecoverableReceiveException {
    //Validate Signature Requested
    if (ebxmlMessage.getAckRequested() == null) {
      // If no AckRequested, nothing to do here
      return null;
    }
    com.elronor.collaboration.Message error = null;
    // Get the AckSignatureRequested parameter from the CPA
    MessagingCharacteristicsType ackReq = channel.getAckSignatureRequested();
    // Constant-first equals means a null CPA value matches neither branch and passes instead of
    // throwing.
    if (MessagingCharacteristicsType.ALWAYS.equals(ackReq)) {
      if ( ! ebxmlMessage.getAckRequested().getSigned()) {
        error = handleCpaViolation("DeliveryChannel " + channel.getChannelId() + " ackSignatureRequest = " + MessagingCharacteristicsType.ALWAYS + " and received ebXML Message AckSignatureRequested = false", "//SOAPHeader/eb:AckRequested@eb:signed");
      }
    } else if (MessagingCharacteristicsType.NEVER.equals(ackReq)) {
      if (ebxmlMessage.getAckRequested().getSigned()) {
        error = handleCpaViolation("DeliveryChannel " + channel.getChannelId() + " ackSignatureRequest = " + MessagingCharacteristicsType.NEVER + " and received ebXML Message AckSignatureRequested = true", "//SOAPHeader/eb:AckRequested@eb:signed");
      }
    }
    return error;
  }

  /**
   * Any mode other than NONE requires the SyncReply element. For example, a channel with NONE and
   * a message with SyncReply set fails; a non-NONE mode with SyncReply absent also fails.
   */
  private com.elronor.collaboration.Message validateSyncReply(DeliveryChannel channel) throws UnrecoverableReceiveException {
    com.elronor.collaboration.Message error = null;
    // Get the SyncReply parameter from the CPA
    SyncReplyModeType syncReply = channel.getSyncReplyMode();
    // syncReply is dereferenced, so the channel must supply a mode; both branches report the same
    // SyncReply header location.
    if (syncReply.equals(SyncReplyModeType.NONE)) {
      if (ebxmlMessage.getSyncReply() == true) {
        error = handleCpaViolation("DeliveryChannel " + channel.getChannelId() + " syncReplyMode = " + SyncReplyModeType.NONE + " and received ebXML Message SyncReply = true", "//SOAPHeader/eb:SyncReply");
      }
    } else {
      if (ebxmlMessage.getSyncReply() == false) {
        error = handleCpaViolation("DeliveryChannel " + channel.getChannelId() + " syncReplyMode = " + syncReply.getValue() + " and received ebXML Message SyncReply = false", "//SOAPHeader/eb:SyncReply");
      }
    }
    return error;
  }

  /**
   * Same ALWAYS/NEVER rule as the acknowledgment check, applied to the boolean
   * duplicate-elimination flag; other CPA values accept either setting.
   */
  private com.elronor.collaboration.Message validateDuplicateElimination(DeliveryChannel channel) throws UnrecoverableReceiveException {
    //Validate Duplicate Elimination request
    com.elronor.collaboration.Message error = null;
    // Get the DuplicateElimination parameter from the CPA
    MessagingCharacteristicsType dupElim = channel.getDuplicateElimination();
    if (dupElim.equals(MessagingCharacteristicsType.ALWAYS)) {
      // The flag is a boolean here, so "null" in the description text means the element was
      // absent.
      if (ebxmlMessage.getDuplicateElimination() == false) {
        error = handleCpaViolation("DeliveryChannel " + channel.getChannelId() + " duplicateElimination = " + MessagingCharacteristicsType.ALWAYS + " and received ebXML Message DuplicateElimination = null", "//SOAPHeader/eb:DuplicateElimination");
      }
    } else if (dupElim.equals(MessagingCharacteristicsType.NEVER)) {
      if (ebxmlMessage.getDuplicateElimination() == true) {
        error = handleCpaViolation("DeliveryChannel " + channel.getChannelId() + " duplicateElimination = " + MessagingCharacteristicsType.NEVER + " and received ebXML Message DuplicateElimination != null", "//SOAPHeader/eb:DuplicateElimination");
      }
    }
    return error;
  }

  /**
   * Works in order: require the receiver binding, match signing against the non-repudiation
   * protocol, check the sender certificate, match encryption against the digital-envelope
   * protocol, then check the algorithm. A blank protocol counts as absent, so a signed message
   * with protocol "" fails just like one with no non-repudiation element.
   */
  private com.elronor.collaboration.Message validateMessageSecurity(DeliveryChannel channel, DeliveryChannel remote) throws UnrecoverableReceiveException {
    // Validate signed and/or encrypted message required/sent as defined by CPA

    // Retrieve DocExchange from Delivery Channel
    DocExchange docExchange = channel.getDocExchange();
    // Each missing CPA element is itself reported as a violation rather than a null-pointer
    // failure.
    if (docExchange == null) {
      return handleCpaViolation("Could not retrieve DocExchange for DeliveryChannel " + channel.getChannelId(), "//SOAPHeader/ds:Signature");
    }
    // Retrieve the ebxml Reciever binding
    EbxmlReceiverBinding receiverBinding = docExchange.getReceiverBinding();
    if (receiverBinding == null) {
      return handleCpaViolation("Could not retrieve ReceiveCharacteristics for DocExchange " + docExchange.getDocExchangeId(), "//SOAPHeader/ds:Signature");
    }
    // Retrieve Non-Repudiation information from EbxmlReceiverBinding
    ReceiverNonRepudiation rnr = receiverBinding.getReceiverNonRepudiation();
    // Signed but the CPA names no non-repudiation protocol: always a violation for regular
    // messages, unlike the signal path.
    if (ebxmlMessage.wasSigned() && (rnr == null || StringUtil.isNullEmptyOrBlank(rnr.getProtocol()))) {
      return handleCpaViolation("Received ebXML Message was signed, yet DocExchange " + docExchange.getDocExchangeId() + " does not specifiy a NonRepudiationProtocol", "//SOAPHeader/ds:Signature");
    }
    // Unsigned while the CPA names a protocol: the reverse mismatch, also always a violation.
    if (!ebxmlMessage.wasSigned() && rnr != null && !StringUtil.isNullEmptyOrBlank(rnr.getProtocol())) {
      return handleCpaViolation("Received ebXML Message was not signed, yet DocExchange " + docExchange.getDocExchangeId() + " specifies a NonRepudiationProtocol of " + rnr.getProtocol(), "//SOAPHeader/ds:Signature");
    }

    // Check that the certificate used by the sender matches the remote signing certificate in the CPA
    // Only do this if message was signed
    if (ebxmlMessage.wasSigned()) {
      // Certificate identity is checked only after signing presence is known to agree with the
      // CPA.
      com.elronor.collaboration.Message result = checkUsedSigningCertificateAgainstCertificateSpecificedInCpa(remote);
      if (result != null) { return result; }
    }

    // Retrieve Digital Envelope info from ebxml receiver binding
    ReceiverDigitalEnvelope rde = receiverBinding.getReceiverDigitalEnvelope();
    // Retrieve Digital Envelope information from EbxmlReceiverBinding
    if (ebxmlMessage.wasEncrypted() && (rde == null || StringUtil.isNullEmptyOrBlank(rde.getProtocol()))) {
      // Encryption mismatches are reported at the bare SOAP header path because no single element
      // is blamed.
      return handleCpaViolation("Received ebXML Message was encrypted, yet DocExchange " + docExchange.getDocExchangeId() + " does not specifiy a DigitalEnvelopeProtocol", "//SOAPHeader/");
    }
    if (!ebxmlMessage.wasEncrypted() && rde != null && !StringUtil.isNullEmptyOrBlank(rde.getProtocol())) {
      return handleCpaViolation("Received ebXML Message was not encrypted, yet DocExchange " + docExchange.getDocExchangeId() + " specifies a DigitalEnvelopeProtocol of " + rde.getProtocol(), "//SOAPHeader/");
    }

    // Check that both the encryption algorithm and key length
    // Only do this if message is encrypted
    if (ebxmlMessage.wasEncrypted()) {
      // Algorithm and key strength are checked only for encrypted messages; the DocExchange and
      // binding are looked up again inside that call.
      com.elronor.collaboration.Message encryptionResult = checkUsedEncryptionAlgorithm(channel);
      if (encryptionResult != null) { return encryptionResult; }
    }

    // If we got this far, this was a valid message
    return null;
  }

  /**
   * Checks only xmlenc envelopes; other envelope protocols pass once presence has matched. Only
   * the first algorithm listed in the CPA is compared, so a message using a later listed algorithm
   * fails.
   */
  private com.elronor.collaboration.Message checkUsedEncryptionAlgorithm(DeliveryChannel channel) throws UnrecoverableReceiveException{

    // Retrieve DocExchange for DeliveryChannel
    DocExchange docExchange = channel.getDocExchange();
    if (docExchange == null) {
      return handleCpaViolation("Could not retrieve DocExchange for DeliveryChannel " + channel.getChannelId(), "//SOAPHeader/ds:Signature");
    }

    //Retrieve the receiver digital envelope from ebxml reciver binding
    EbxmlReceiverBinding receiverBinding = docExchange.getReceiverBinding();
    // receiverBinding is not null-checked here; validateMessageSecurity has already rejected a
    // missing binding before calling this method.
    ReceiverDigitalEnvelope rde = receiverBinding.getReceiverDigitalEnvelope();
    if (rde == null) {
      return handleCpaViolation("Could not retrieve ebXML Reciever Digital Envelope for DeliveryChannel "
				+ channel.getChannelId(), "//SOAPHeader/ds:Signature");
    }
    
    // Determine the encryption Algorithm and if it is xmlenc...
    EncryptionType encryptionType = EncryptionType.getEncryptionType(rde.getProtocol());
    // getEncryptionType maps the CPA protocol string to a type; only the XMLENC type enters the
    // algorithm and strength checks.
    if (encryptionType.equals(EncryptionType.XMLENC)) {
      // Check algorithm / key length if xmlenc
      EncryptionAlgorithm ea = (EncryptionAlgorithm)rde.getEncryptionAlgorithms().iterator().next();
      // Determine the algorithm used in the message
      // Retrieve the encryption algorithm
      XmlencEncryptionAlgorithms algo =
        XmlencEncryptionAlgorithms.getXmlencEncryptonAlgorithm(ebxmlMessage.getEncryptionAlgorithm());
      // Compares the CPA algorithm string with the value of the algorithm enum derived from the
      // message's own algorithm.
      if (! ea.getAlgorithm().equals(algo.getValue())) {
        return handleCpaViolation("Reciever Digital Envelope Algorithm for DeliveryChannel " + channel.getChannelId() + "required algorithm \"" + ea.getAlgorithm() + "\" but ebXML used \"" + ebxmlMessage.getEncryptionAlgorithm().getName() + "\" algorithm." , "");
      }
      // Fails only when the CPA minimum exceeds the key length used: minimum 256 with a 128-bit
      // key fails, while 128 with 128 passes. These errors carry an empty location.
      if (ea.getMinimumStrength() > ebxmlMessage.getEncryptionKeyLength()) {
        return handleCpaViolation("Reciever Digital Envelope Encryption Algorithm minimum strength for DeliveryChannel " + channel.getChannelId() + " required minimum Strength of " + ea.getMinimumStrength() +  ".  But the ebXML used a minimum strength of " + ebxmlMessage.getEncryptionKeyLength(), "");
      }
    }
    return null;
  }

  /**
   * Mirrors the regular signature checks, except that protocol mismatches are only warnings unless
   * strict checking is on. A certificate mismatch always fails, and no encryption check is made
   * for signals.
   */
  private com.elronor.collaboration.Message validateMshSignalSecurity(DeliveryChannel channel, DeliveryChannel remoteChannel) throws UnrecoverableReceiveException {
    // Validate ackSignature
    if (ebxmlMessage.getAcknowledgment() != null) {
      // An acknowledgment skips everything below, including the DocExchange lookups, because
      // validateAckSecurity applies the ack-signature rules instead.
      return validateAckSecurity(channel, remoteChannel);
    }
    // Validate signed and/or encrypted message required/sent as defined by CPA

    // Retrieve DocExchange from Delivery Channel
    DocExchange docExchange = channel.getDocExchange();
    if (docExchange == null) {
      return handleCpaViolation("Could not retrieve DocExchange for DeliveryChannel " + channel.getChannelId(), "//SOAPHeader/ds:Signature");
    }
    // Retrieve the ebxml Reciever binding
    EbxmlReceiverBinding binding = docExchange.getReceiverBinding();
    if (binding == null) {
      return handleCpaViolation("Could not retrieve ReceiveCharacteristics for DocExchange " + docExchange.getDocExchangeId(), "//SOAPHeader/ds:Signature");
    }
    // Retrieve Non-Repudiation information from EbxmlReceiverBinding
    ReceiverNonRepudiation rnr = binding.getReceiverNonRepudiation();
    // With strict checking off, a signed signal under a CPA with no protocol is logged and still
    // goes on to the certificate check below.
    if (ebxmlMessage.wasSigned() && (rnr == null || StringUtil.isNullEmptyOrBlank(rnr.getProtocol()))) {
      String errorMsg = "Received ebXML Message was signed, yet DocExchange " + docExchange.getDocExchangeId() + " does not specifiy a NonRepudiationProtocol";
      if (strictChecking) {
        return handleCpaViolation(errorMsg, "//SOAPHeader/ds:Signature");
      } else {
        // Don't fail... just log
        logger.warn(errorMsg);
      }
    } else
      if (!ebxmlMessage.wasSigned() && rnr != null && !StringUtil.isNullEmptyOrBlank(rnr.getProtocol())) {
        String errorMsg = "Received ebXML Message was not signed, yet DocExchange " + docExchange.getDocExchangeId() + " specifies a NonRepudiationProtocol of " + rnr.getProtocol();
        if (strictChecking) {
          return handleCpaViolation(errorMsg, "//SOAPHeader/ds:Signature");
        } else {
          // Don't fail... just log
          logger.warn(errorMsg);
        }
      }

    // Check that the certificate used by the remote sender matches the signing certificate in the CPA
    // Only do this if message was signed
    if (ebxmlMessage.wasSigned()) {
      com.elronor.collaboration.Message result = checkUsedSigningCertificateAgainstCertificateSpecificedInCpa(remoteChannel);
      if (result != null) { return result; }
    }
    return null;
  }

  /**
   * Walks the remote channel's DocExchange, sender binding, sender non-repudiation, signing
   * certificate reference and certificate id, reporting the first missing link. It then requires
   * the message's signing certificate id to equal the CPA's.
   */
  private com.elronor.collaboration.Message checkUsedSigningCertificateAgainstCertificateSpecificedInCpa(DeliveryChannel remoteChannel) throws UnrecoverableReceiveException {

    boolean isSignal = CPPAUtil.isMshSignal(ebxmlMessage);
    // The label only changes the description text; the checks are identical for signals and
    // messages.
    String messageType = isSignal ? "MSH Signal" : "ebXML Message";
		
    // Get Remote DocExchange element from DeliveryChannel
    DocExchange remoteExchange = remoteChannel.getDocExchange();
    if (remoteExchange == null) {
      return handleCpaViolation("Could not retrieve remote DocExchange for DeliveryChannel " + remoteChannel.getChannelId(), "//SOAPHeader/ds:Signature");
    }
    // Get the Remote Sender ebXML Binding
    EbxmlSenderBinding remoteSenderBinding = remoteExchange.getSenderBinding();
    if (remoteSenderBinding == null) {
      return handleCpaViolation("Could not retrieve remote SenderBinding for DeliveryChannel " + remoteChannel.getChannelId(), "//SOAPHeader/ds:Signature");
    }
    // Get the Remote SenderNonRepudation element from the ebxml Sender Binding
    SenderNonRepudiation remoteNonRepudiation = remoteSenderBinding.getSenderNonRepudiation();
    if (remoteNonRepudiation == null) {
      return handleCpaViolation("Could not retrieve remote SenderNonRepudiation for DeliveryChannel " + remoteChannel.getChannelId(), "//SOAPHeader/ds:Signature");
    }
    // Get the Certificate element from the SenderNonRepudiation element
    Certificate remoteSigningCertRef = remoteNonRepudiation.getSigningCertificateRef();
    if (remoteSigningCertRef == null) {
      return handleCpaViolation("Could not retrieve remote SigningCertificateReference for DeliveryChannel " + remoteChannel.getChannelId(), "//SOAPHeader/ds:Signature");
    }
    // Get the SigningCertificate from the CPA
    CertificateId remoteCertId = remoteSigningCertRef.getCertificateId();
    if (remoteCertId == null) {
      return handleCpaViolation("Could not retrieve the remote Certificate Id for DeliveryChannel" + remoteChannel.getChannelId(), "//SOAPHeader/ds:Signature");
    }
    // Does the message certificate match the CPA's signing certificate?
    if (!ebxmlMessage.getSigningCertificateId().equals(remoteCertId)) {
      return handleCpaViolation(messageType + " was signed with a certficate other than the one defined in the remote SenderNonRepudiation for DeliveryChannel " + remoteChannel.getChannelId(), "//SOAPHeader/ds:Signature");
    }
    // Everything good... return null.
    return null;
	}

  /**
   * Signed acknowledgment rules: ALWAYS requires a signature and checks its certificate; NEVER
   * turns a signature into a warning, or a violation when strict; any other CPA value accepts
   * either.
   */
  private com.elronor.collaboration.Message validateAckSecurity(DeliveryChannel channel, DeliveryChannel remote) throws UnrecoverableReceiveException {
    if (ebxmlMessage.getAcknowledgment() == null) {
      return null;
    }
    com.elronor.collaboration.Message error = null;
    // Get the AckSignatureRequested parameter from the CPA
    MessagingCharacteristicsType ackReq = channel.getAckSignatureRequested();
    if (MessagingCharacteristicsType.ALWAYS.equals(ackReq)) {
      // An unsigned acknowledgment produces an error here; the following wasSigned branch is then
      // skipped, so that error is what returns.
      if (ebxmlMessage.wasSigned() == false) {
        error = handleCpaViolation("DeliveryChannel " + channel.getChannelId() + " ackSignatureRequest = " + MessagingCharacteristicsType.ALWAYS + " and received ebXML Acknowledgment signed = false", "//SOAPHeader/eb:Acknowledgment");
      } 
      if (ebxmlMessage.wasSigned()) {
        error = checkUsedSigningCertificateAgainstCertificateSpecificedInCpa(remote);
        if (error != null) {
          return error;
        }
      }
    } else if (MessagingCharacteristicsType.NEVER.equals(ackReq)) {
      // Under NEVER a signed acknowledgment is tolerated by default, and its certificate is not
      // checked.
      if (ebxmlMessage.wasSigned() == true) {
        String errorMsg = "Warning: DeliveryChannel " + channel.getChannelId() + " ackSignatureRequest = " + MessagingCharacteristicsType.NEVER + " and received ebXML Acknowledgment signed = true";
        if (strictChecking) {
          error = handleCpaViolation(errorMsg, "//SOAPHeader/eb:Acknowledgment");
        } else {
          logger.warn(errorMsg);
        }
      }
    }
    return error;
  }

  /**
   * Logs the violation, rejects the received message with a validation-failure event, then builds
   * an ebXML error with code INCONSISTENT and severity ERROR at the given location. The rejection
   * happens before the error is built, so it stands even when building fails.
   */
  private com.elronor.collaboration.Message handleCpaViolation(String description, String location) throws UnrecoverableReceiveException {
    logger.error("Cpa violation encountered for LocalParty " +
                        receivedMessage.getReceiverPartyId().toString() + " and CPAId: " + ebxmlMessage.getCPAId() +
                        " Description: " + description);
    receivedMessage.reject(EventType.Messaging_Message_ValidationFailure, 
      new ExtendedEventContent("Error", description));
    try {
      // Any exception while building the error, checked or not, falls back to a SOAP fault via
      // processUnrecoverableFailure.
      return createErrorMessage(receivedMessage, location, ErrorCodeType.INCONSISTENT, SeverityType.ERROR, "Cpa violation encountered: " + description);
    } catch (Exception e) {
      return processUnrecoverableFailure(receivedMessage, e, "handleCpaViolation encountered and unrecoverable error creating a SOAP Fault");
    }
  }
	
  /**
   * Like handleCpaViolation, but logs the exception with its stack trace and reports
   * VALUE_NOT_RECOGNIZED at the CPAId header, since the CPA or channel could not be resolved.
   */
  private com.elronor.collaboration.Message handleCpaException(CpaException exception) throws UnrecoverableReceiveException  {
    logger.error("CpaException encountered retrieving Cpa for LocalParty " +
                        receivedMessage.getReceiverPartyId().toString() + " and CPAId: " + ebxmlMessage.getCPAId(), exception);
    receivedMessage.reject(EventType.Messaging_Message_ValidationFailure,
      new ExtendedEventContent("Error", exception.getMessage()));
    try {
      return createErrorMessage(receivedMessage, "//SOAPHeader/eb:MessageHeader/eb:CPAId", ErrorCodeType.VALUE_NOT_RECOGNIZED, SeverityType.ERROR, "CpaException encountered: " + exception.getMessage());
    } catch (Exception e) {
      return processUnrecoverableFailure(receivedMessage, e, "handleCpaException encountered and unrecoverable error creating a SOAP Fault");
    }
  }

  /**
   * Tries a SOAP fault built from the causing exception. Only if that also fails does it log
   * fatally, mark the transport response as an internal error, close the connection and throw.
   */
  private com.elronor.collaboration.Message processUnrecoverableFailure(com.elronor.collaboration.Message receivedMessage, Exception exception,
                                                                                String description) throws UnrecoverableReceiveException {
    try {
      return createSOAPFault(receivedMessage, exception);
    } catch (Exception ex) {
      // Logs the original exception, not the one from building the fault, so the root cause is
      // kept.
      logger.fatal(description, exception);
      // Set before disconnect so that getResponseCode closes the connection with the
      // internal-error code instead of the default OK.
      receivedMessage.setMetadata("TransportResponseCode", HttpResponseCode.INTERNAL_ERROR.toString());
      disconnect(receivedMessage);
      throw new UnrecoverableReceiveException(description, exception);
    }
  }

  /**
   * Builds the ebXML error reply from the received message and its parsed form, then copies
   * ConnectionId so the reply carries the same connection id as the received message.
   */
  private com.elronor.collaboration.Message createErrorMessage(com.elronor.collaboration.Message receivedMessage, String location,
                                                                       ErrorCodeType errorCode,
                                                                       SeverityType severity, String description)
    throws SOAPException, IOException {
    EbxmlErrorMsg errorMsg = new EbxmlErrorMsg(receivedMessage, ebxmlMessage);
    com.elronor.collaboration.Message error = errorMsg.getErrorMessage(location, errorCode, severity, description);
    error.setMetadata("ConnectionId", receivedMessage.getMetadata("ConnectionId"));
    return error;
  }


  /**
   * Disconnects a connection.
   *
   * @param message a <code>Message</code> with the connection to disconnect
   */
  protected void disconnect(com.elronor.collaboration.Message message) {
    // Without a ConnectionId there is nothing to close, and the method does nothing.
    final String connectionId = message.getMetadata("ConnectionId");
    if (!StringUtil.isNullEmptyOrBlank(connectionId)) {
      final Connection connection = ConnectionCache.getInstance().find(connectionId);
      if (connection != null) {
        connection.close(getResponseCode(message));
      } else {
        // A missing cached connection is only logged; the id is still cleared below.
        logger.warn("Connection: " + connectionId + " could not be found.");
      }
      // Null-out connectionId in metadata so that we don't close twice
      message.setMetadata("ConnectionId", null);
    }
  }

  /**
   * Gets the transport response code.
   *
   * @param message a <code>Message</code> with associated metadata
   * with the response code.
   * @return the response code if one has been set; otherwise <code>200 OK</code>
   */
  private ResponseCode getResponseCode(com.elronor.collaboration.Message message) {
    // Without a stored code the connection closes with OK. After processUnrecoverableFailure
    // stores INTERNAL_ERROR.toString(), build turns that text back into the internal-error code
    // used for close.
    return (message.getMetadata("TransportResponseCode") == null) ? HttpResponseCode.OK :
    HttpResponseCode.build(message.getMetadata("TransportResponseCode"));
  }


  /**
   * Wraps the exception in a SOAP fault tagged with the unexpected-processing-error event;
   * exceptions while building propagate to processUnrecoverableFailure.
   */
  protected com.elronor.collaboration.Message createSOAPFault(com.elronor.collaboration.Message receivedMessage, Exception e) throws SOAPException, IOException {
		
    SOAPFaultMsg fault = new SOAPFaultMsg(receivedMessage, ebxmlMessage);
    return fault.getSOAPFault(e, EventType.Messaging_Message_UnexpectedProcessingError);
  }
	
}
