/*
 * Defines a fixed tree of event kinds. Each kind is a long number whose bytes, read from the top,
 * pick a category, then a subcategory, then deeper levels, and each carries an optional
 * EventLevel. Class initialization creates the constants in source order. The static block then
 * names each constant from its field name through generateEventNames, gathers the built-in array
 * plus any plugin additions through getAllEventTypes, and indexes the result in one map by name
 * and one by number. getType and readResolve read those maps, and isOneOf compares numbers under a
 * byte mask that getMask computes once per instance. Equality is identity only, so lookups and
 * deserialization must hand back the registered instances.
 */
package com.elronor.events2.event;

import com.dalrolia.common.plugin.PluginManager;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Defines an identifier for a kind of event that can occur.
 */
public class EventType implements Serializable
{
  /**
   * Category name passed, together with the live list of types, to PluginManager the first time
   * getAllEventTypes fills that list. The static block makes that first call, so the hand-off
   * happens during class initialization, before the name and number maps are built from the list.
   */
  public static final String EVENT_TYPE_PLUGIN_NAME = "EventTypePlugin";
  /**
   * Top-level group: only the top byte is non-zero, so getMask gives 0xFF000000 and any number of
   * the form 0x01xxxxxx isOneOf this type. Its null level makes isConcrete false and
   * isConcreteType reject it. generateEventNames later sets its name to "Messaging", the key
   * nameMap stores it under.
   */
  public static final EventType Messaging = new EventType(0x01000000L, null);
  /**
   * Second-level group with mask 0xFFFF0000. Messaging_Message_MessageReceived (0x01010100)
   * isOneOf it because 0x01010100 & 0xFFFF0000 = 0x01010000. Messaging_Transport (0x01020000) is
   * not, because the same AND leaves 0x01020000, which differs from this number.
   */
  public static final EventType Messaging_Message = new EventType(0x01010000L, null);
  /**
   * Leaf with three non-zero bytes, so its mask is 0xFFFFFF00. Its registered name is
   * "Messaging.Message.MessageReceived", the dotted form that getType(String) and readResolve look
   * up. The underscore field name "Messaging_Message_MessageReceived" matches nothing in nameMap.
   */
  public static final EventType Messaging_Message_MessageReceived = new EventType(0x01010100L, EventLevel.HIGH);
  public static final EventType Messaging_Message_MessageSent = new EventType(0x01010200L, EventLevel.HIGH);
  public static final EventType Messaging_Message_ResponseReceived = new EventType(0x01010300L, EventLevel.HIGH);
  public static final EventType Messaging_Message_ResponseSent = new EventType(0x01010400L, EventLevel.HIGH);
  /**
   * Third-level entry that has both its own level and children below it. The children differ only
   * in the fourth byte, 0x01 to 0x03. Each child passes its own level to the constructor; nothing
   * is inherited from this entry.
   */
  public static final EventType Messaging_Message_MessageUnpackaged = new EventType(0x01010500L, EventLevel.LOW);
  /**
   * All four bytes are non-zero, so the mask is 0xFFFFFFFF and only this exact number isOneOf it.
   * Going the other way, 0x01010501 & 0xFFFFFF00 = 0x01010500, which makes this type one of
   * Messaging_Message_MessageUnpackaged and, through the wider masks, one of Messaging_Message and
   * Messaging.
   */
  public static final EventType Messaging_Message_MessageUnpackaged_Request = new EventType(0x01010501L, EventLevel.LOW);
  public static final EventType Messaging_Message_MessageUnpackaged_Response = new EventType(0x01010502L, EventLevel.LOW);
  /**
   * Levels can differ inside one group. This child is ERROR while its parent and its two siblings
   * are LOW, so selecting types by getLevel and selecting them by isOneOf against the parent give
   * different sets.
   */
  public static final EventType Messaging_Message_MessageUnpackaged_Error = new EventType(0x01010503L, EventLevel.ERROR);
  public static final EventType Messaging_Message_MessagePackaged = new EventType(0x01010600L, EventLevel.LOW);
  public static final EventType Messaging_Message_MessagePackaged_Request = new EventType(0x01010601L, EventLevel.LOW);
  public static final EventType Messaging_Message_MessagePackaged_Response = new EventType(0x01010602L, EventLevel.LOW);
  public static final EventType Messaging_Message_MessagePackaged_Error = new EventType(0x01010603L, EventLevel.ERROR);
  /**
   * Group entry that is also concrete (HIGH). Its two children below use fourth bytes 0x01 and
   * 0x02, so each of them isOneOf this type: for example 0x01010702 & 0xFFFFFF00 = 0x01010700.
   */
  public static final EventType Messaging_Message_PayloadReceived = new EventType(0x01010700L, EventLevel.HIGH);
  /**
   * The constructor call spans two lines but runs once, like every constant here, during class
   * initialization. It must stay above ALL_INTERCHANGE_EVENT_TYPES, because static fields
   * initialize in source order and the array reads this field's value at that point.
   */
  public static final EventType Messaging_Message_PayloadReceived_WebFormPost = new EventType(0x01010701L,
      EventLevel.HIGH);
  public static final EventType Messaging_Message_PayloadReceived_EdiintCemMessage = new EventType(0x01010702L,
      EventLevel.HIGH);
  /**
   * Parent of the four PayloadDelivered children, which use fourth bytes 0x01 to 0x04. In
   * ALL_INTERCHANGE_EVENT_TYPES those children are listed much further down than this entry, and
   * that order is the order getAllEventTypes returns.
   */
  public static final EventType Messaging_Message_PayloadDelivered = new EventType(0x01010800L, EventLevel.HIGH);
  /**
   * 0x01010801 & 0xFFFFFF00 = 0x01010800, so this type isOneOf Messaging_Message_PayloadDelivered.
   * Its own mask is 0xFFFFFFFF, so nothing but itself isOneOf it.
   */
  public static final EventType Messaging_Message_PayloadDelivered_Downloading = new EventType(0x01010801L,
      EventLevel.LOW);
  public static final EventType Messaging_Message_PayloadDelivered_Downloaded = new EventType(0x01010802L,
      EventLevel.LOW);
  public static final EventType Messaging_Message_PayloadDelivered_DownloadInterrupted = new EventType(0x01010803L,
      EventLevel.WARNING);
  public static final EventType Messaging_Message_PayloadDelivered_Deleted = new EventType(0x01010804L, EventLevel.LOW);
  public static final EventType Messaging_Message_ResponseDelivered = new EventType(0x01010900L, EventLevel.HIGH);
  /**
   * The third byte is read in hex, so 0x0A comes right after the 0x09 of
   * Messaging_Message_ResponseDelivered. getNumberAsHexString returns "1010A00" for it, without
   * the leading zero of the eight-digit form.
   */
  public static final EventType Messaging_Message_ResendInitiated = new EventType(0x01010A00L, EventLevel.HIGH);
  public static final EventType Messaging_Message_QueuedProduction = new EventType(0x01010B00L, EventLevel.HIGH);
  public static final EventType Messaging_Message_ResendCancelled = new EventType(0x01010C00L, EventLevel.LOW);
  /**
   * Concrete entry with no children of its own; its mask 0xFFFFFF00 means only numbers 0x010100D00
   * to 0x01010DFF with a non-zero match...
   */
  public static final EventType Messaging_Message_InvalidPartner = new EventType(0x01010D00L, EventLevel.ERROR);
  public static final EventType Messaging_Message_InvalidSignature = new EventType(0x01010E00L, EventLevel.ERROR);
  public static final EventType Messaging_Message_InvalidSignature_InvalidHash = new EventType(0x01010E01L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_InvalidSignature_UnassociatedCertificate = new EventType(0x01010E02L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_InvalidSignature_UntrustedCertificate = new EventType(0x01010E03L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_InvalidPayload = new EventType(0x01010F00L, EventLevel.ERROR);
  public static final EventType Messaging_Message_InvalidPayload_XmlParsingFailure = new EventType(0x01010F01L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_InvalidPayload_EdiParsingFailure = new EventType(0x01010F02L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_InvalidCertificate = new EventType(0x01011000L, EventLevel.ERROR);
  public static final EventType Messaging_Message_InvalidCertificate_InvalidSigningCertificate = new EventType(0x01011001L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_InvalidCertificate_InvalidEncryptionCertificate = new EventType(0x01011002L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse = new EventType(0x01011100L, EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_UnmatchedResponse = new EventType(0x01011101L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_MicMismatch = new EventType(0x01011102L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_AuthenticationFailed = new EventType(0x01011103L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_DecompressionFailed = new EventType(0x01011104L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_DecryptionFailed = new EventType(0x01011105L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_InsufficientMessageSecurity = new EventType(0x01011106L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_IntegrityCheckFailed = new EventType(0x01011107L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_UnexpectedProcessingError = new EventType(0x01011108L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_DuplicateRequest = new EventType(0x01011109L,
      EventLevel.WARNING);
  public static final EventType Messaging_Message_UnexpectedResponse_UnsupportedFormat = new EventType(0x0101110AL,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_UnsupportedMicAlgorithms = new EventType(0x0101110BL,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_NoPartner = new EventType(0x0101110CL,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_SenderEqualsReceiver = new EventType(0x0101110DL,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_DuplicateResponse = new EventType(0x0101110EL,
      EventLevel.WARNING);
  public static final EventType Messaging_Message_UnexpectedResponse_UnknownWarning = new EventType(0x0101110FL,
      EventLevel.WARNING);
  public static final EventType Messaging_Message_UnexpectedResponse_UnknownError = new EventType(0x01011110L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_UnknownFailure = new EventType(0x01011111L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedResponse_OriginalRejected = new EventType(0x01011112L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_ValidationFailure = new EventType(0x01011200L, EventLevel.ERROR);
  public static final EventType Messaging_Message_ValidationFailure_NotSigned = new EventType(0x01011201L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_ValidationFailure_NotEncrypted = new EventType(0x01011202L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_ValidationFailure_NotUsernameToken = new EventType(0x01011203L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_ValidationFailure_NotUsernameTokenDigest = new EventType(0x01011204L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_ResendsExhausted = new EventType(0x01011300L, EventLevel.ERROR);
  public static final EventType Messaging_Message_MessageRejected = new EventType(0x01011400L, EventLevel.ERROR);
  public static final EventType Messaging_Message_DecompressionFailure = new EventType(0x01011500L, EventLevel.ERROR);
  public static final EventType Messaging_Message_DecryptionFailure = new EventType(0x01011600L, EventLevel.ERROR);
  public static final EventType Messaging_Message_InvalidResponseRequest = new EventType(0x01011700L, EventLevel.ERROR);
  public static final EventType Messaging_Message_InvalidResponseRequest_UnsupportedMicAlgorithms = new EventType(0x01011701L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_InvalidResponseRequest_UnsupportedFormat = new EventType(0x01011702L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_UnexpectedProcessingError = new EventType(0x01011800L, EventLevel.ERROR);
  public static final EventType Messaging_Message_Duplicate = new EventType(0x01011900L, EventLevel.WARNING);
  public static final EventType Messaging_Message_Duplicate_Message = new EventType(0x01011901L, EventLevel.WARNING);
  public static final EventType Messaging_Message_Duplicate_Payload = new EventType(0x01011902L, EventLevel.ERROR);
  public static final EventType Messaging_Message_UnknownSender = new EventType(0x01011A00L, EventLevel.ERROR);
  public static final EventType Messaging_Message_UnknownReceiver = new EventType(0x01011B00L, EventLevel.ERROR);
  public static final EventType Messaging_Message_Resubmit = new EventType(0x01011C00L, EventLevel.HIGH);
  public static final EventType Messaging_Message_Resubmit_Initiated = new EventType(0x01011C01L, EventLevel.HIGH);
  public static final EventType Messaging_Message_Resubmit_Failed = new EventType(0x01011C02L, EventLevel.ERROR);
  public static final EventType Messaging_Message_Resubmit_OriginalResubmitted = new EventType(0x01011C03L,
      EventLevel.HIGH);
  public static final EventType Messaging_Message_MessageIgnored = new EventType(0x01011D00L, EventLevel.HIGH);
  public static final EventType Messaging_Message_RequiredHeaderNotFound = new EventType(0x01011E00L, EventLevel.ERROR);
  public static final EventType Messaging_Message_User = new EventType(0x01011F00L, EventLevel.LOW);
  public static final EventType Messaging_Message_User_Notification = new EventType(0x01011F01L, EventLevel.HIGH);
  public static final EventType Messaging_Message_User_Alert = new EventType(0x01011F02L, EventLevel.ERROR);
  public static final EventType Messaging_Message_ActionTreeExecuted = new EventType(0x01012000L, EventLevel.LOW);
  public static final EventType Messaging_Message_Collaboration = new EventType(0x01012100L, null);
  public static final EventType Messaging_Message_Collaboration_ErrorBuildingCollaboration = new EventType(0x01012101L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_Collaboration_ErrorExecutingActionTree = new EventType(0x01012102L,
      EventLevel.ERROR);
  public static final EventType Messaging_Message_MessageJoined = new EventType(0x01012200L, EventLevel.HIGH);
  public static final EventType Messaging_Message_InlineProcessing = new EventType(0x01012300L, null);
  public static final EventType Messaging_Message_InlineProcessing_Performed = new EventType(0x01012301L, EventLevel.LOW);
  public static final EventType Messaging_Message_InlineProcessing_Error = new EventType(0x01012302L, EventLevel.ERROR);
  public static final EventType Messaging_Message_InlineProcessing_Initiated = new EventType(0x01012303L, EventLevel.LOW);
  public static final EventType Messaging_Message_PayloadSplit = new EventType(0x01012400L, EventLevel.HIGH);
  public static final EventType Messaging_Message_PayloadSplit_Error = new EventType(0x01012401L, EventLevel.ERROR);
  public static final EventType Messaging_Message_Delete = new EventType(0x01012500L, EventLevel.HIGH);
  public static final EventType Messaging_Message_Rerouted = new EventType(0x01012600L, EventLevel.LOW);
  public static final EventType Messaging_Message_ParentState = new EventType(0x01012700L, EventLevel.LOW);
  public static final EventType Messaging_Message_MessageTooLarge = new EventType(0x01012800L, EventLevel.HIGH);
  public static final EventType Messaging_Message_Producing = new EventType(0x01012900L, EventLevel.HIGH);
  public static final EventType Messaging_Message_Consuming = new EventType(0x01013000L, EventLevel.HIGH);
  public static final EventType Messaging_Message_Interrupted = new EventType(0x01013100L, EventLevel.HIGH);
  public static final EventType Messaging_Message_Metadata = new EventType(0x01013200L, EventLevel.LOW);
  public static final EventType Messaging_Message_Metadata_MetadataTemplate = new EventType(0x01013201L, EventLevel.LOW);
  public static final EventType Messaging_Message_MessageWait = new EventType(0x01013300L, EventLevel.LOW);
  public static final EventType Messaging_Message_PostDatedOrder = new EventType(0x01013400L, EventLevel.ERROR);
  public static final EventType Messaging_Message_HeldForPickup = new EventType(0x01013500L, EventLevel.HIGH);
  public static final EventType Messaging_Message_MessageWaitProcessing = new EventType(0x01013600L, EventLevel.LOW);
  public static final EventType Messaging_Message_MessagePullWaitProcessing = new EventType(0x01013700L, EventLevel.LOW);
  public static final EventType Messaging_Message_MessagePullProcessing = new EventType(0x01013800L, EventLevel.LOW);
  public static final EventType Messaging_Transport = new EventType(0x01020000L, null);
  public static final EventType Messaging_Transport_ConnectionReceived = new EventType(0x01020100L, EventLevel.LOW);
  public static final EventType Messaging_Transport_InputTransferInitiated = new EventType(0x01020200L, EventLevel.LOW);
  public static final EventType Messaging_Transport_InputTransferCompleted = new EventType(0x01020300L, EventLevel.LOW);
  public static final EventType Messaging_Transport_ConnectionClosed = new EventType(0x01020400L, EventLevel.LOW);
  public static final EventType Messaging_Transport_ConnectionInitiated = new EventType(0x01020500L, EventLevel.LOW);
  public static final EventType Messaging_Transport_ConnectionEstablished = new EventType(0x01020600L, EventLevel.LOW);
  public static final EventType Messaging_Transport_OutputTransferInitiated = new EventType(0x01020700L, EventLevel.LOW);
  public static final EventType Messaging_Transport_OutputTransferCompleted = new EventType(0x01020800L, EventLevel.LOW);
  public static final EventType Messaging_Transport_RetryScheduled = new EventType(0x01020900L, EventLevel.LOW);
  public static final EventType Messaging_Transport_SendFailure = new EventType(0x01020B00L, EventLevel.ERROR);
  public static final EventType Messaging_Transport_SendFailure_OutputConnectionFailure = new EventType(0x01020B01L,
      EventLevel.ERROR);
  public static final EventType Messaging_Transport_SendFailure_OutputConnectionLost = new EventType(0x01020B02L,
      EventLevel.ERROR);
  public static final EventType Messaging_Transport_SendFailure_OutputTermination = new EventType(0x01020B03L,
      EventLevel.ERROR);
  public static final EventType Messaging_Transport_ReceiveFailure = new EventType(0x01020C00L, EventLevel.ERROR);
  public static final EventType Messaging_Transport_ReceiveFailure_InputConnectionFailure = new EventType(0x01020C01L,
      EventLevel.ERROR);
  public static final EventType Messaging_Transport_ReceiveFailure_InputConnectionLost = new EventType(0x01020C02L,
      EventLevel.ERROR);
  public static final EventType Messaging_Transport_ReceiveFailure_InputTermination = new EventType(0x01020C03L,
      EventLevel.ERROR);
  public static final EventType Messaging_Transport_RetryFailure = new EventType(0x01020D00L, EventLevel.ERROR);
  public static final EventType Messaging_Transport_RetryFailure_RetriesExhausted = new EventType(0x01020D01L,
      EventLevel.ERROR);
  public static final EventType Messaging_Transport_RetryFailure_RetryCancelled = new EventType(0x01020D02L,
      EventLevel.ERROR);
  public static final EventType Messaging_Transport_ExchangePointStopped = new EventType(0x01020E00L, EventLevel.ERROR);
  public static final EventType Messaging_Transport_PostProcessing = new EventType(0x01020F00L, EventLevel.LOW);
  public static final EventType Messaging_Transport_PostProcessing_Initiated = new EventType(0x01020F01L, EventLevel.HIGH);
  public static final EventType Messaging_Transport_PostProcessing_Completed = new EventType(0x01020F02L, EventLevel.HIGH);
  public static final EventType Messaging_Transport_PostProcessing_Failure = new EventType(0x01020F03L, EventLevel.ERROR);
  public static final EventType Messaging_Packaging = new EventType(0x01030000L, null);
  public static final EventType Messaging_Packaging_UnpackageInitiated = new EventType(0x01030100L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_UnpackageCompleted = new EventType(0x01030200L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_PackageInitiated = new EventType(0x01030300L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_PackageCompleted = new EventType(0x01030400L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_PartPackaged = new EventType(0x01030500L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_PartUnpackaged = new EventType(0x01030600L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_PayloadPackaged = new EventType(0x01030700L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_PayloadUnpackaged = new EventType(0x01030800L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_AttachmentPackaged = new EventType(0x01030900L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_AttachmentUnpackaged = new EventType(0x01030A00L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_CompressionInitiated = new EventType(0x01030B00L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_CompressionCompleted = new EventType(0x01030C00L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_DecompressionInitiated = new EventType(0x01030D00L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_DecompressionCompleted = new EventType(0x01030E00L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_EncryptionInitiated = new EventType(0x01030F00L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_EncryptionCompleted = new EventType(0x01031000L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_DecryptionInitiated = new EventType(0x01031100L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_DecryptionCompleted = new EventType(0x01031200L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_SignatureInitiated = new EventType(0x01031300L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_SignatureCompleted = new EventType(0x01031400L, EventLevel.LOW);
  public static final EventType Messaging_Packaging_SignatureVerificationInitiated = new EventType(0x01031500L,
      EventLevel.LOW);
  public static final EventType Messaging_Packaging_SignatureVerificationCompleted = new EventType(0x01031600L,
      EventLevel.LOW);
  public static final EventType Messaging_Packaging_CertificateValidationInitiated = new EventType(0x01031700L,
      EventLevel.LOW);
  public static final EventType Messaging_Packaging_CertificateValidationCompleted = new EventType(0x01031800L,
      EventLevel.LOW);
  public static final EventType Messaging_Packaging_DecryptionFailure = new EventType(0x01031900L, EventLevel.ERROR);
  public static final EventType Messaging_Packaging_SignatureVerificationFailure = new EventType(0x01031A00L,
      EventLevel.ERROR);
  public static final EventType Messaging_Packaging_CertificateValidationFailure = new EventType(0x01031B00L,
      EventLevel.ERROR);
  public static final EventType Messaging_Packaging_DecompressionFailure = new EventType(0x01031C00L, EventLevel.ERROR);
  public static final EventType Messaging_PeerNetwork = new EventType(0x01040000L, null);
  public static final EventType Messaging_PeerNetwork_ReceiveFailed = new EventType(0x01040200L, EventLevel.ERROR);
  public static final EventType Messaging_PeerNetwork_NotPeer = new EventType(0x01040300L, EventLevel.ERROR);
  public static final EventType Messaging_Sequencing = new EventType(0x01050000L, EventLevel.ERROR);
  public static final EventType Messaging_Sequencing_Timeout = new EventType(0x01050100L, EventLevel.ERROR);
  public static final EventType Messaging_Sequencing_OutOfSequence = new EventType(0x01050200L, EventLevel.WARNING);
  public static final EventType Administration = new EventType(0x02000000L, null);
  public static final EventType Administration_Configuration = new EventType(0x02010000L, null);
  public static final EventType Administration_Configuration_Party = new EventType(0x02010100L, null);
  public static final EventType Administration_Configuration_Party_CommunityAdded = new EventType(0x02010101L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Party_CommunityUpdated = new EventType(0x02010102L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Party_CommunityRemoved = new EventType(0x02010103L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Party_PartnerAdded = new EventType(0x02010104L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Party_PartnerUpdated = new EventType(0x02010105L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Party_PartnerRemoved = new EventType(0x02010106L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Party_CommunityImported = new EventType(0x02010107L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Party_PartnerImported = new EventType(0x02010108L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Party_ImportFailed = new EventType(0x02010109L,
      EventLevel.ERROR);
  public static final EventType Administration_Configuration_Party_PartnerSelfRegistered = new EventType(0x0201010AL,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Party_IntegrationDeliveriesCloned = new EventType(0x0201010BL,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Party_CloningIntegrationDeliveriesFailed = new EventType(0x0201010CL,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Party_CommunityExchangesCloned = new EventType(0x0201010DL,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Party_CloningCommunityExchangesFailed = new EventType(0x0201010EL,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Node = new EventType(0x02010200L, null);
  public static final EventType Administration_Configuration_Node_Added = new EventType(0x02010201L, EventLevel.HIGH);
  public static final EventType Administration_Configuration_Node_Removed = new EventType(0x02010202L, EventLevel.HIGH);
  public static final EventType Administration_Configuration_EmbeddedServer = new EventType(0x02010300L, null);
  public static final EventType Administration_Configuration_EmbeddedServer_Added = new EventType(0x02010301L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_EmbeddedServer_Updated = new EventType(0x02010302L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_EmbeddedServer_Removed = new EventType(0x02010303L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_ExchangePoint = new EventType(0x02010400L, null);
  public static final EventType Administration_Configuration_ExchangePoint_Added = new EventType(0x02010401L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_ExchangePoint_Updated = new EventType(0x02010402L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_ExchangePoint_Removed = new EventType(0x02010403L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement = new EventType(0x02010500L, null);
  public static final EventType Administration_Configuration_CertificateManagement_PersonalCertificateAdded = new EventType(0x02010501L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_PersonalCertificateRemoved = new EventType(0x02010502L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_TrustedCertificateAdded = new EventType(0x02010503L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_TrustedCertificateRemoved = new EventType(0x02010504L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_PsePolicyUpdated = new EventType(0x02010505L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_PersonalCertificateAboutToExpire = new EventType(0x02010506L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_TrustedCertificateAboutToExpire = new EventType(0x02010507L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_SslCertificateAboutToExpire = new EventType(0x02010508L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_PersonalCertificateExpired = new EventType(0x02010509L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_TrustedCertificateExpired = new EventType(0x0201050AL,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_SslCertificateExpired = new EventType(0x0201050BL,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_PersonalCertificateNotYetValid = new EventType(0x0201050CL,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_TrustedCertificateNotYetValid = new EventType(0x0201050DL,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_SslCertificateNotYetValid = new EventType(0x0201050EL,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_PersonalCertificateRevoked = new EventType(0x0201050FL,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_TrustedCertificateRevoked = new EventType(0x02010510L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_SslCertificateRevoked = new EventType(0x02010511L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_PersonalCertificateNotOperational = new EventType(0x02010512L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_TrustedCertificateNotOperational = new EventType(0x02010513L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_SslCertificateNotOperational = new EventType(0x02010514L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_UserCertificateAboutToExpire = new EventType(0x02010515L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_UserCertificateExpired = new EventType(0x02010516L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_UserCertificateNotYetValid = new EventType(0x02010517L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_UserCertificateRevoked = new EventType(0x02010518L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_UserCertificateNotOperational = new EventType(0x02010519L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_CertificateMetadataModified = new EventType(0x02010520L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_CertificateValidation = new EventType(0x02010521L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_CertificateValidationCheck = new EventType(0x02010522L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CertificateManagement_CertificateDeleted = new EventType(0x02010523L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Collaboration = new EventType(0x02010600L, null);
  public static final EventType Administration_Configuration_Collaboration_BuildingBlockAdded = new EventType(0x02010601L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Collaboration_BuildingBlockRemoved = new EventType(0x02010602L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_Collaboration_AllBuildingBlocksRemoved = new EventType(0x02010603L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CrlManagement = new EventType(0x02010700L, null);
  public static final EventType Administration_Configuration_CrlManagement_UpdateInitiated = new EventType(0x02010701L,
      EventLevel.LOW);
  public static final EventType Administration_Configuration_CrlManagement_UpdateCompleted = new EventType(0x02010702L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_CrlManagement_UpdateFailed = new EventType(0x02010703L,
      EventLevel.ERROR);
  public static final EventType Administration_Configuration_CpaManagement = new EventType(0x02010800L, null);
  public static final EventType Administration_Configuration_CpaManagement_CpaExpired = new EventType(0x02010801L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_DMZNode = new EventType(0x02010900L, EventLevel.HIGH);
  public static final EventType Administration_Configuration_DMZNode_Add = new EventType(0x02010901L, EventLevel.HIGH);
  public static final EventType Administration_Configuration_DMZNode_Delete = new EventType(0x02010902L, EventLevel.HIGH);
  public static final EventType Administration_Configuration_Subsystem = new EventType(0x02010A00L, null);
  public static final EventType Administration_Configuration_Subsystem_Added = new EventType(0x02010A01L, EventLevel.HIGH);
  public static final EventType Administration_Configuration_Subsystem_Updated = new EventType(0x02010A02L, EventLevel.HIGH);
  public static final EventType Administration_Configuration_Subsystem_Removed = new EventType(0x02010A03L, EventLevel.HIGH);
  public static final EventType Administration_Configuration_IntegrationPickup = new EventType(0x02010B00L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_IntegrationPickup_Cloned = new EventType(0x02010B01L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_IntegrationPickup_CloneFailed = new EventType(0x02010B02L,
      EventLevel.ERROR);
  public static final EventType Administration_Configuration_TslManagement = new EventType(0x02010C00L, null);
  public static final EventType Administration_Configuration_TslManagement_UpdateInitiated = new EventType(0x02010C01L,
      EventLevel.LOW);
  public static final EventType Administration_Configuration_TslManagement_UpdateCompleted = new EventType(0x02010C02L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_TslManagement_UpdateAborted = new EventType(0x02010C03L,
      EventLevel.LOW);
  public static final EventType Administration_Configuration_TslManagement_UpdateFailed = new EventType(0x02010C04L,
      EventLevel.ERROR);
  public static final EventType Administration_Configuration_KeyManagement = new EventType(0x02010D00L, null);
  public static final EventType Administration_Configuration_KeyManagement_KeyAdded = new EventType(0x02010D01L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_KeyManagement_KeyDeleted = new EventType(0x02010D02L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_IntegrationDelivery = new EventType(0x02010E00L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_IntegrationDelivery_Cloned = new EventType(0x02010E01L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_IntegrationDelivery_CloneFailed = new EventType(0x02010E02L,
      EventLevel.ERROR);
  public static final EventType Administration_Configuration_PgpCertManagement = new EventType(0x02010F00L, null);
  public static final EventType Administration_Configuration_PgpCertManagement_PersonalCertAdded = new EventType(0x02010F01L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_PgpCertManagement_PersonalCertDeleted = new EventType(0x02010F02L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_PgpCertManagement_CertificateAboutToExpire = new EventType(0x02010F03L,
      EventLevel.HIGH);
  public static final EventType Administration_Configuration_PgpCertManagement_CertificateExpired = new EventType(0x02010F04L,
      EventLevel.HIGH);
  public static final EventType Administration_System = new EventType(0x02020000L, null);
  public static final EventType Administration_System_StartupInitiated = new EventType(0x02020100L, EventLevel.HIGH);
  public static final EventType Administration_System_StartupCompleted = new EventType(0x02020200L, EventLevel.HIGH);
  public static final EventType Administration_System_ShutdownInitiated = new EventType(0x02020300L, EventLevel.HIGH);
  public static final EventType Administration_System_ShutdownCompleted = new EventType(0x02020400L, EventLevel.HIGH);
  public static final EventType Administration_System_Node = new EventType(0x02020500L, null);
  public static final EventType Administration_System_Node_StartupInitiated = new EventType(0x02020501L, EventLevel.HIGH);
  public static final EventType Administration_System_Node_StartupCompleted = new EventType(0x02020502L, EventLevel.HIGH);
  public static final EventType Administration_System_Node_ShutdownInitiated = new EventType(0x02020503L, EventLevel.HIGH);
  public static final EventType Administration_System_Node_ShutdownCompleted = new EventType(0x02020504L, EventLevel.HIGH);
  public static final EventType Administration_System_Node_StartupFailure = new EventType(0x02020505L, EventLevel.ERROR);
  public static final EventType Administration_System_SystemLoadExceeded = new EventType(0x02020600L, EventLevel.WARNING);
  public static final EventType Administration_System_ClusterBus = new EventType(0x02020700L, null);
  public static final EventType Administration_System_ClusterBus_WarningEvent = new EventType(0x02020701L,
      EventLevel.WARNING);
  public static final EventType Administration_System_ClusterBus_ErrorEvent = new EventType(0x02020702L, EventLevel.ERROR);
  public static final EventType Administration_System_ClusterBus_FatalEvent = new EventType(0x02020703L, EventLevel.ERROR);
  public static final EventType Administration_System_CrlPurgeInitiated = new EventType(0x02020800L, EventLevel.HIGH);
  public static final EventType Administration_System_CrlPurgeCompleted = new EventType(0x02020900L, EventLevel.HIGH);
  public static final EventType Administration_Licensing = new EventType(0x02030000L, null);
  public static final EventType Administration_Licensing_LicenseInstalled = new EventType(0x02030100L, EventLevel.HIGH);
  public static final EventType Administration_Licensing_LicenseAccepted = new EventType(0x02030200L, EventLevel.HIGH);
  public static final EventType Administration_Licensing_LicenseExpired = new EventType(0x02030300L, EventLevel.ERROR);
  public static final EventType Administration_Licensing_LicensePremature = new EventType(0x02030400L, EventLevel.ERROR);
  public static final EventType Administration_Licensing_LicenseInvalid = new EventType(0x02030500L, EventLevel.ERROR);
  public static final EventType Administration_Licensing_ResourceUnlicensed = new EventType(0x02030600L,
      EventLevel.WARNING);
  public static final EventType Administration_Persistence = new EventType(0x02040000L, null);
  public static final EventType Administration_Persistence_MessagesPurged = new EventType(0x02040100L, EventLevel.HIGH);
  public static final EventType Administration_Alert = new EventType(0x02050000L, EventLevel.HIGH);
  public static final EventType Administration_Alert_CertificateValidationCheck = new EventType(0x02051000L,
      EventLevel.HIGH);
  public static final EventType Administration_Alert_CertificateValidationFault = new EventType(0x02052000L,
      EventLevel.HIGH);
  public static final EventType Security = new EventType(0x03000000L, null);
  public static final EventType Security_User = new EventType(0x03010000L, null);
  public static final EventType Security_User_UserAdded = new EventType(0x03010100L, EventLevel.HIGH);
  public static final EventType Security_User_UserUpdated = new EventType(0x03010200L, EventLevel.HIGH);
  public static final EventType Security_User_UserRemoved = new EventType(0x03010300L, EventLevel.HIGH);
  public static final EventType Security_User_PasswordUpdated = new EventType(0x03010400L, EventLevel.HIGH);
  public static final EventType Security_User_LockedOut = new EventType(0x03010500L, EventLevel.HIGH);
  public static final EventType Security_User_LockOutRemoved = new EventType(0x03010600L, EventLevel.HIGH);
  public static final EventType Security_User_UserUpdatedInternal = new EventType(0x03010700L, EventLevel.LOW);
  public static final EventType Security_Group = new EventType(0x03020000L, null);
  public static final EventType Security_Group_GroupAdded = new EventType(0x03020100L, EventLevel.HIGH);
  public static final EventType Security_Group_GroupRemoved = new EventType(0x03020200L, EventLevel.HIGH);
  public static final EventType Security_Group_UserAddedToGroup = new EventType(0x03020300L, EventLevel.HIGH);
  public static final EventType Security_Group_GroupUpdated = new EventType(0x03020400L, EventLevel.HIGH);
  public static final EventType Security_Group_UserRemovedFromGroup = new EventType(0x03020500L, EventLevel.HIGH);
  public static final EventType Security_Authentication = new EventType(0x03030000L, null);
  public static final EventType Security_Authentication_AuthenticationSuccess = new EventType(0x03030100L,
      EventLevel.HIGH);
  public static final EventType Security_Authentication_AuthenticationFailure = new EventType(0x03030200L,
      EventLevel.HIGH);
  public static final EventType Security_Authentication_UserLoggedOut = new EventType(0x03030300L, EventLevel.HIGH);
  public static final EventType Security_Authentication_LockedOutUserAttempt = new EventType(0x03030400L, EventLevel.HIGH);
  public static final EventType Security_Authentication_MaxAttemptsExceeded = new EventType(0x03030500L, EventLevel.HIGH);
  public static final EventType Security_Authorization = new EventType(0x03040000L, null);
  public static final EventType Security_Authorization_AuthorizationGranted = new EventType(0x03040100L,
      EventLevel.LOW);
  public static final EventType Security_Authorization_AuthorizationDenied = new EventType(0x03040200L, EventLevel.LOW);
  public static final EventType Security_Configuration = new EventType(0x03060000L, null);
  public static final EventType Security_Configuration_ItemChanged = new EventType(0x03060100L, EventLevel.HIGH);
  public static final EventType Security_Configuration_PasswordCreationFailure = new EventType(0x03060200L,
      EventLevel.ERROR);
  public static final EventType Security_Configuration_Failure = new EventType(0x03060300L, EventLevel.ERROR);
  public static final EventType TX = new EventType(0x04000000L, null);
  public static final EventType TX_Document = new EventType(0x04010000L, null);
  public static final EventType TX_Document_Store = new EventType(0x04010100L, EventLevel.LOW);
  public static final EventType TX_Document_Store_Failure = new EventType(0x04010101L, EventLevel.ERROR);
  public static final EventType TX_Document_Modify = new EventType(0x04010200L, EventLevel.HIGH);
  public static final EventType TX_Document_Modify_Failure = new EventType(0x04010201L, EventLevel.ERROR);
  public static final EventType TX_Document_Delete = new EventType(0x04010300L, EventLevel.HIGH);
  public static final EventType TX_Document_Delete_Failure = new EventType(0x04010301L, EventLevel.ERROR);
  public static final EventType TX_Document_Restore = new EventType(0x04010400L, EventLevel.HIGH);
  public static final EventType TX_Document_Restore_Failure = new EventType(0x04010401L, EventLevel.ERROR);
  public static final EventType TX_Document_Purge = new EventType(0x04010500L, EventLevel.HIGH);
  public static final EventType TX_Document_Purge_Failure = new EventType(0x04010501L, EventLevel.ERROR);
  public static final EventType TX_Document_PayloadView = new EventType(0x04010600L, EventLevel.LOW);
  public static final EventType TX_Document_AttachmentView = new EventType(0x04010700L, EventLevel.LOW);
  public static final EventType TX_Document_Uploaded = new EventType(0x04010800L, EventLevel.LOW);
  public static final EventType TX_Document_Uploaded_Failure = new EventType(0x04010801L, EventLevel.ERROR);
  public static final EventType TX_Document_Enqueue = new EventType(0x04010900L, EventLevel.LOW);
  public static final EventType TX_Document_DocTypeUnknown = new EventType(0x04011000L, EventLevel.HIGH);
  public static final EventType TX_Document_DocTypeUnknown_Exception = new EventType(0x04011001L, EventLevel.ERROR);
  public static final EventType TX_Document_RetrieveFailure = new EventType(0x04011200L, EventLevel.ERROR);
  public static final EventType TX_ReportDefinition = new EventType(0x04020000L, null);
  public static final EventType TX_ReportDefinition_Add = new EventType(0x04020100L, EventLevel.LOW);
  public static final EventType TX_ReportDefinition_Add_Failure = new EventType(0x04020101L, EventLevel.ERROR);
  public static final EventType TX_ReportDefinition_Modify = new EventType(0x04020200L, EventLevel.LOW);
  public static final EventType TX_ReportDefinition_Modify_Failure = new EventType(0x04020201L, EventLevel.ERROR);
  public static final EventType TX_ReportDefinition_Delete = new EventType(0x04020300L, EventLevel.LOW);
  public static final EventType TX_ReportDefinition_Delete_Failure = new EventType(0x04020301L, EventLevel.ERROR);
  public static final EventType TX_ReportDefinition_Executed = new EventType(0x04020400L, EventLevel.LOW);
  public static final EventType TX_ReportDefinition_AssociateMailRecipient = new EventType(0x04020500L, EventLevel.LOW);
  public static final EventType TX_ReportDefinition_AssociateMailRecipient_Failure = new EventType(0x04020501L,
      EventLevel.ERROR);
  public static final EventType TX_Report = new EventType(0x04030000L, null);
  public static final EventType TX_Report_Save = new EventType(0x04030100L, EventLevel.LOW);
  public static final EventType TX_Report_Save_Failure = new EventType(0x04030101L, EventLevel.ERROR);
  public static final EventType TX_Report_Delete = new EventType(0x04030200L, EventLevel.LOW);
  public static final EventType TX_Report_View = new EventType(0x04030300L, EventLevel.LOW);
  public static final EventType TX_Report_View_Failure = new EventType(0x04030301L, EventLevel.ERROR);
  public static final EventType TX_Report_Download = new EventType(0x04030400L, EventLevel.LOW);
  public static final EventType TX_Filter = new EventType(0x04040000L, null);
  public static final EventType TX_Filter_Add = new EventType(0x04040100L, EventLevel.LOW);
  public static final EventType TX_Filter_Modify = new EventType(0x04040200L, EventLevel.LOW);
  public static final EventType TX_Filter_Deleted = new EventType(0x04040300L, EventLevel.LOW);
  public static final EventType TX_Filter_Execute = new EventType(0x04040400L, EventLevel.LOW);
  public static final EventType TX_SavedQuery = new EventType(0x04050000L, null);
  public static final EventType TX_SavedQuery_Add = new EventType(0x04050100L, EventLevel.LOW);
  public static final EventType TX_SavedQuery_Add_Failure = new EventType(0x04050101L, EventLevel.ERROR);
  public static final EventType TX_SavedQuery_Modify = new EventType(0x04050200L, EventLevel.LOW);
  public static final EventType TX_SavedQuery_Modify_Failure = new EventType(0x04050201L, EventLevel.ERROR);
  public static final EventType TX_SavedQuery_Delete = new EventType(0x04050300L, EventLevel.LOW);
  public static final EventType TX_SavedQuery_Delete_Failure = new EventType(0x04050301L, EventLevel.ERROR);
  public static final EventType TX_SavedQuery_Execute = new EventType(0x04050400L, EventLevel.LOW);
  public static final EventType TX_SavedQuery_Execute_Failure = new EventType(0x04050401L, EventLevel.ERROR);
  public static final EventType TX_Event = new EventType(0x04060000L, null);
  public static final EventType TX_Event_Add = new EventType(0x04060100L, EventLevel.LOW);
  public static final EventType TX_Event_Add_Failure = new EventType(0x04060101L, EventLevel.ERROR);
  public static final EventType TX_Event_Modify = new EventType(0x04060200L, EventLevel.LOW);
  public static final EventType TX_Event_Modify_Failure = new EventType(0x04060201L, EventLevel.ERROR);
  public static final EventType TX_Event_Delete = new EventType(0x04060300L, EventLevel.LOW);
  public static final EventType TX_Event_Delete_Failure = new EventType(0x04060301L, EventLevel.ERROR);
  public static final EventType TX_SearchBy = new EventType(0x04070000L, null);
  public static final EventType TX_SearchBy_Criteria = new EventType(0x04070100L, EventLevel.LOW);
  public static final EventType TX_SearchBy_Criteria_Failure = new EventType(0x04070101L, EventLevel.ERROR);
  public static final EventType TX_SearchBy_ConfirmationId = new EventType(0x04070200L, EventLevel.LOW);
  public static final EventType TX_SearchBy_DocumentId = new EventType(0x04070300L, EventLevel.LOW);
  public static final EventType TX_RejectedDocument = new EventType(0x04080000L, EventLevel.HIGH);
  public static final EventType TX_RejectedDocument_View = new EventType(0x04080100L, EventLevel.LOW);
  public static final EventType TX_RejectedDocument_Resubmit = new EventType(0x04080200L, EventLevel.HIGH);
  public static final EventType TX_RejectedDocument_Resubmit_Failure = new EventType(0x04080201L, EventLevel.ERROR);
  public static final EventType TX_RejectedDocument_ResubmitAll = new EventType(0x04080300L, EventLevel.LOW);
  public static final EventType TX_RejectedDocument_Delete = new EventType(0x04080400L, EventLevel.LOW);
  public static final EventType TX_RejectedDocument_Delete_Failure = new EventType(0x04080401L, EventLevel.ERROR);
  public static final EventType TX_RejectedDocument_DeleteAll = new EventType(0x04080500L, EventLevel.LOW);
  public static final EventType TX_RejectedDocument_Exception = new EventType(0x04080600L, EventLevel.HIGH);
  public static final EventType TX_RejectedDocument_ViewAxml = new EventType(0x04080700L, EventLevel.LOW);
  public static final EventType TX_RecycleBin = new EventType(0x04090000L, null);
  public static final EventType TX_RecycleBin_RestoreDocument = new EventType(0x04090100L, EventLevel.LOW);
  public static final EventType TX_RecycleBin_DeleteDocument = new EventType(0x04090200L, EventLevel.LOW);
  public static final EventType TX_RecycleBin_RestoreAllDocument = new EventType(0x04090300L, EventLevel.LOW);
  public static final EventType TX_RecycleBin_DeleteAllDocument = new EventType(0x04090400L, EventLevel.LOW);
  public static final EventType TX_Attribute = new EventType(0x04100000L, null);
  public static final EventType TX_Attribute_Add = new EventType(0x04100100L, EventLevel.HIGH);
  public static final EventType TX_Attribute_Add_Failure = new EventType(0x04100101L, EventLevel.ERROR);
  public static final EventType TX_Attribute_Modify = new EventType(0x04100200L, EventLevel.HIGH);
  public static final EventType TX_Attribute_Modify_Failure = new EventType(0x04100201L, EventLevel.ERROR);
  public static final EventType TX_Attribute_Delete = new EventType(0x04100300L, EventLevel.HIGH);
  public static final EventType TX_Attribute_Delete_Failure = new EventType(0x04100301L, EventLevel.ERROR);
  public static final EventType TX_DocType = new EventType(0x04110000L, null);
  public static final EventType TX_DocType_Add = new EventType(0x04110100L, EventLevel.HIGH);
  public static final EventType TX_DocType_Add_Failure = new EventType(0x04110101L, EventLevel.ERROR);
  public static final EventType TX_DocType_Modify = new EventType(0x04110200L, EventLevel.HIGH);
  public static final EventType TX_DocType_Modify_Failure = new EventType(0x04110201L, EventLevel.ERROR);
  public static final EventType TX_DocType_Delete = new EventType(0x04110300L, EventLevel.HIGH);
  public static final EventType TX_DocType_Delete_Failure = new EventType(0x04110301L, EventLevel.ERROR);
  public static final EventType TX_DocType_AssociateAttribute = new EventType(0x04110400L, EventLevel.LOW);
  public static final EventType TX_AttributeListValue = new EventType(0x04120000L, null);
  public static final EventType TX_AttributeListValue_Add = new EventType(0x04120100L, EventLevel.HIGH);
  public static final EventType TX_AttributeListValue_Modify = new EventType(0x04120200L, EventLevel.HIGH);
  public static final EventType TX_AttributeListValue_Delete = new EventType(0x04120300L, EventLevel.HIGH);
  public static final EventType TX_UserActivityLog = new EventType(0x04130000L, null);
  public static final EventType TX_UserActivityLog_View = new EventType(0x04130100L, EventLevel.LOW);
  public static final EventType TX_UserActivityLog_Search = new EventType(0x04130200L, EventLevel.LOW);
  public static final EventType TX_Alert = new EventType(0x04140000L, null);
  public static final EventType TX_Alert_Dispatch = new EventType(0x04141100L, EventLevel.HIGH);
  public static final EventType TX_Alert_Dispatch_Failure = new EventType(0x04141101L, EventLevel.ERROR);
  public static final EventType TX_Alert_NonConform = new EventType(0x04141200L, EventLevel.LOW);
  public static final EventType TX_Alert_CertificateValidationCheck = new EventType(0x04141300L, EventLevel.HIGH);
  public static final EventType TX_Alert_CertificateValidationFault = new EventType(0x04141400L, EventLevel.HIGH);
  public static final EventType TX_Configuration = new EventType(0x04150000L, null);
  public static final EventType TX_Configuration_Error = new EventType(0x04150100L, EventLevel.ERROR);
  public static final EventType TX_Configuration_AuditLogError = new EventType(0x04150200L, EventLevel.ERROR);
  public static final EventType TX_Agent = new EventType(0x04160000L, null);
  public static final EventType TX_Agent_SignIn = new EventType(0x04161000L, null);
  public static final EventType TX_Agent_SignIn_Success = new EventType(0x04161002L, EventLevel.LOW);
  public static final EventType TX_Agent_SignIn_Failure = new EventType(0x04161003L, EventLevel.ERROR);
  public static final EventType TX_Agent_SignOut = new EventType(0x04160200L, null);
  public static final EventType TX_Agent_SignOut_Success = new EventType(0x04160201L, EventLevel.LOW);
  public static final EventType TX_Agent_SignOut_Failure = new EventType(0x04160202L, EventLevel.WARNING);
  public static final EventType TX_Agent_Verification = new EventType(0x04163000L, null);
  public static final EventType TX_Agent_Verification_Success = new EventType(0x04163001L, EventLevel.LOW);
  public static final EventType TX_Agent_Verification_Failure = new EventType(0x04163002L, EventLevel.ERROR);
  public static final EventType TX_Alerts = new EventType(0x04170000L, null);
  public static final EventType TX_Alerts_Document_Store = new EventType(0x04170101L, EventLevel.HIGH);
  
  public static final EventType TX_ParsingDef = new EventType(0x04180000L, null);
  public static final EventType TX_ParsingDef_XmlAdded = new EventType(0x04180100L, EventLevel.HIGH);
  public static final EventType TX_ParsingDef_XmlModified = new EventType(0x04180200L, EventLevel.HIGH);
  public static final EventType TX_ParsingDef_XmlDeleted = new EventType(0x04180300L, EventLevel.HIGH);
  public static final EventType TX_ParsingDef_EdiAdded = new EventType(0x04180400L, EventLevel.HIGH);
  public static final EventType TX_ParsingDef_EdiModified = new EventType(0x04180500L, EventLevel.HIGH);
  public static final EventType TX_ParsingDef_EdiDeleted = new EventType(0x04180600L, EventLevel.HIGH);
  
  public static final EventType CSOS = new EventType(0x05000000L, null);
  public static final EventType CSOS_Messaging = new EventType(0x05010000L, null);
  public static final EventType CSOS_Messaging_QueuedForApproval = new EventType(0x05010100L, EventLevel.HIGH);
  public static final EventType CSOS_Messaging_Approval = new EventType(0x05010200L, EventLevel.HIGH);
  public static final EventType CSOS_Messaging_Approval_Rejected = new EventType(0x05010201L, EventLevel.HIGH);
  public static final EventType CSOS_Messaging_Verification = new EventType(0x05010300L, EventLevel.LOW);
  public static final EventType CSOS_Messaging_Verification_Failed = new EventType(0x05010301L, EventLevel.ERROR);
  public static final EventType CSOS_Messaging_Verification_2 = new EventType(0x05010302L, EventLevel.LOW);
  
  public static final EventType DMZNode = new EventType(0x06000000L, EventLevel.HIGH);
  public static final EventType DMZNode_Connection = new EventType(0x06010000L, EventLevel.HIGH);
  public static final EventType DMZNode_Disconnection = new EventType(0x06020000L, EventLevel.HIGH);
  
  public static final EventType CertExchange = new EventType(0x08000000L, null);
  public static final EventType CertExchange_Request = new EventType(0x08010000L, null);
  public static final EventType CertExchange_Request_Invalid = new EventType(0x08010100L, EventLevel.ERROR);
  public static final EventType CertExchange_Request_Failed = new EventType(0x08010200L, EventLevel.ERROR);
  public static final EventType CertExchange_Request_Accepted = new EventType(0x08010300L, EventLevel.LOW);
  public static final EventType CertExchange_Request_Accepted_Failed = new EventType(0x08010301L, EventLevel.ERROR);
  public static final EventType CertExchange_Request_Rejected = new EventType(0x08010400L, EventLevel.HIGH);
  public static final EventType CertExchange_Request_Rejected_Failed = new EventType(0x08010401L, EventLevel.ERROR);
  public static final EventType CertExchange_Request_Received = new EventType(0x08010500L, EventLevel.LOW);
  public static final EventType CertExchange_Request_Sent = new EventType(0x08010600L, EventLevel.LOW);
  public static final EventType CertExchange_Response = new EventType(0x08020000L, null);
  public static final EventType CertExchange_Response_Received = new EventType(0x08020100L, EventLevel.LOW);
  public static final EventType CertExchange_Response_Sent = new EventType(0x08020200L, EventLevel.LOW);
  public static final EventType CertExchange_Response_Ignored = new EventType(0x08020300L, EventLevel.LOW);
  public static final EventType CertExchange_Response_Accepted = new EventType(0x08020400L, EventLevel.LOW);
  public static final EventType CertExchange_Response_Rejected = new EventType(0x08020500L, EventLevel.HIGH);
  public static final EventType CertExchange_Response_Failed = new EventType(0x08020600L, EventLevel.ERROR);
  public static final EventType CertExchange_Message = new EventType(0x08030000L, null);
  public static final EventType CertExchange_Message_Invalid = new EventType(0x08030100L, EventLevel.ERROR);
  public static final EventType CertExchange_Message_Failed = new EventType(0x08030200L, EventLevel.ERROR);
  public static final EventType CertExchange_CertificateInstall = new EventType(0x08040000L, null);
  public static final EventType CertExchange_CertificateInstall_Success = new EventType(0x08040100L, EventLevel.LOW);
  public static final EventType CertExchange_CertificateInstall_Failure = new EventType(0x08040200L, EventLevel.ERROR);
  
  public static final EventType WebTrader = new EventType(0x09000000L, null);
  public static final EventType WebTrader_Document = new EventType(0x09010000L, null);
  public static final EventType WebTrader_Document_Downloaded = new EventType(0x09010100L, EventLevel.LOW);
  public static final EventType WebTrader_Document_Downloaded_Viewed = new EventType(0x09010101L, EventLevel.LOW);
  public static final EventType WebTrader_Document_Removed = new EventType(0x09010200L, EventLevel.LOW);
  public static final EventType WebTrader_Document_Purged = new EventType(0x09010300L, EventLevel.LOW);
  public static final EventType WebTrader_Document_Supplied = new EventType(0x09010400L, EventLevel.LOW);
  public static final EventType WebTrader_Document_Delivered = new EventType(0x09010500L, EventLevel.LOW);
  public static final EventType WebTrader_Document_DocumentMoved = new EventType(0x09010600L, EventLevel.LOW);
  public static final EventType WebTrader_Document_Renamed = new EventType(0x09010700L, EventLevel.LOW);
  public static final EventType WebTrader_Folder = new EventType(0x09020000L, null);
  public static final EventType WebTrader_Folder_FolderCreated = new EventType(0x09020100L, EventLevel.LOW);
  public static final EventType WebTrader_Folder_FolderRemoved = new EventType(0x09020200L, EventLevel.LOW);
  
  public static final EventType B2Bi = new EventType(0xA000000L, null);
  public static final EventType B2Bi_MapProxy = new EventType(0xA010000L, null);
  public static final EventType B2Bi_MapProxy_Container = new EventType(0xA010100L, null);
  public static final EventType B2Bi_MapProxy_Container_DeployReceived = new EventType(0xA010101L, EventLevel.LOW);
  public static final EventType B2Bi_MapProxy_Container_RemoveReceived = new EventType(0xA010102L, EventLevel.LOW);
  public static final EventType B2Bi_MapProxy_Container_Rejected = new EventType(0xA010103L, EventLevel.WARNING);
  public static final EventType B2Bi_MapProxy_Container_AddedToCache = new EventType(0xA010104L, EventLevel.HIGH);
  public static final EventType B2Bi_MapProxy_Container_RemovedFromCache = new EventType(0xA010105L, EventLevel.HIGH);
  public static final EventType B2Bi_MapProxy_ContainerDeployment= new EventType(0xA010200L, null);
  public static final EventType B2Bi_MapProxy_ContainerDeployment_Succeeded = new EventType(0xA010201L, EventLevel.HIGH);
  public static final EventType B2Bi_MapProxy_ContainerDeployment_Failed = new EventType(0xA010202L, EventLevel.WARNING);
  public static final EventType B2Bi_MapProxy_ContainerDeploymentForRecovery= new EventType(0xA010300L, null);
  public static final EventType B2Bi_MapProxy_ContainerDeploymentForRecovery_Failed = new EventType(0xA010301L, EventLevel.ERROR);
  public static final EventType B2Bi_MapProxy_ContainerRemoval = new EventType(0xA010400L, null);
  public static final EventType B2Bi_MapProxy_ContainerRemoval_Succeeded = new EventType(0xA010401L, EventLevel.HIGH);
  public static final EventType B2Bi_MapProxy_ContainerRemoval_Failed = new EventType(0xA010402L, EventLevel.WARNING);
  public static final EventType B2Bi_MapProxy_ContainerRemovalForRecovery= new EventType(0xA010500L, null);
  public static final EventType B2Bi_MapProxy_ContainerRemovalForRecovery_Failed = new EventType(0xA010501L, EventLevel.ERROR);
  public static final EventType B2Bi_MapProxy_Integrator = new EventType(0xA010600L, null);
  public static final EventType B2Bi_MapProxy_Integrator_Started = new EventType(0xA010601L, EventLevel.LOW);
  public static final EventType B2Bi_MapProxy_Integrator_SyncSucceeded = new EventType(0xA010602L, EventLevel.LOW);
  public static final EventType B2Bi_MapProxy_Integrator_SyncFailed = new EventType(0xA010603L, EventLevel.WARNING);
  public static final EventType B2Bi_MapProxy_ContainerAutoDeploy = new EventType(0xA010700L, null);
  public static final EventType B2Bi_MapProxy_ContainerAutoDeploy_Succeeded = new EventType(0xA010701L, EventLevel.HIGH);
  public static final EventType B2Bi_MapProxy_ContainerAutoDeploy_Failed = new EventType(0xA010702L, EventLevel.WARNING);
  public static final EventType B2Bi_MapProxy_Security = new EventType(0xA010800L, null);
  public static final EventType B2Bi_MapProxy_Security_AuthenticationSuccess = new EventType(0xA010801L, EventLevel.HIGH);
  public static final EventType B2Bi_MapProxy_Security_AuthenticationFailure = new EventType(0xA010802L, EventLevel.WARNING);
  public static final EventType B2Bi_MapProxy_Security_AuthorizationGranted = new EventType(0xA010803L, EventLevel.HIGH);
  public static final EventType B2Bi_MapProxy_Security_AuthorizationDenied = new EventType(0xA010804L, EventLevel.WARNING);
  public static final EventType B2Bi_MapProxy_Security_CredentialsChanged = new EventType(0xA010805L, EventLevel.HIGH);
  public static final EventType B2Bi_MapProxy_ContainerList= new EventType(0xA010900L, null);
  public static final EventType B2Bi_MapProxy_ContainerList_Succeeded = new EventType(0xA010901L, EventLevel.LOW);
  public static final EventType B2Bi_MapProxy_ContainerList_Failed = new EventType(0xA010902L, EventLevel.WARNING);
  public static final EventType B2Bi_MapProxy_IntegratorList = new EventType(0xA010A00L, null);
  public static final EventType B2Bi_MapProxy_IntegratorList_Succeeded = new EventType(0xA010A01L, EventLevel.LOW);
  public static final EventType B2Bi_MapProxy_IntegratorList_Failed = new EventType(0xA010A02L, EventLevel.WARNING);
  public static final EventType B2Bi_MapProxy_ContainerCache= new EventType(0xA010B00L, null);
  public static final EventType B2Bi_MapProxy_ContainerCache_Succeeded = new EventType(0xA010B01L, EventLevel.LOW);
  public static final EventType B2Bi_MapProxy_ContainerCache_Failed = new EventType(0xA010B02L, EventLevel.WARNING);


  

  private static final EventType[] ALL_INTERCHANGE_EVENT_TYPES = new EventType[] {
      Messaging, Messaging_Message, Messaging_Message_MessageReceived, Messaging_Message_MessageSent,
      Messaging_Message_ResponseReceived, Messaging_Message_ResponseSent, Messaging_Message_QueuedProduction,
      Messaging_Message_MessageUnpackaged, Messaging_Message_MessageUnpackaged_Request,
      Messaging_Message_MessageUnpackaged_Response, Messaging_Message_MessageUnpackaged_Error,
      Messaging_Message_MessagePackaged, Messaging_Message_MessagePackaged_Request,
      Messaging_Message_MessagePackaged_Response, Messaging_Message_MessagePackaged_Error,
      Messaging_Message_PayloadReceived, Messaging_Message_PayloadReceived_WebFormPost,
      Messaging_Message_PayloadReceived_EdiintCemMessage, Messaging_Message_PayloadDelivered,
      Messaging_Message_ResponseDelivered, Messaging_Message_ResendInitiated, Messaging_Message_ResendCancelled,
      Messaging_Message_InvalidPartner, Messaging_Message_InvalidSignature,
      Messaging_Message_InvalidSignature_InvalidHash, Messaging_Message_InvalidSignature_UnassociatedCertificate,
      Messaging_Message_InvalidSignature_UntrustedCertificate,
      Messaging_Message_InvalidPayload, Messaging_Message_InvalidPayload_XmlParsingFailure,
      Messaging_Message_InvalidPayload_EdiParsingFailure, 
      Messaging_Message_InvalidCertificate, Messaging_Message_InvalidCertificate_InvalidSigningCertificate,
      Messaging_Message_InvalidCertificate_InvalidEncryptionCertificate, Messaging_Message_UnexpectedResponse,
      Messaging_Message_UnexpectedResponse_UnmatchedResponse, Messaging_Message_UnexpectedResponse_MicMismatch,
      Messaging_Message_UnexpectedResponse_AuthenticationFailed,
      Messaging_Message_UnexpectedResponse_DecompressionFailed,
      Messaging_Message_UnexpectedResponse_DecryptionFailed,
      Messaging_Message_UnexpectedResponse_InsufficientMessageSecurity,
      Messaging_Message_UnexpectedResponse_IntegrityCheckFailed,
      Messaging_Message_UnexpectedResponse_UnexpectedProcessingError,
      Messaging_Message_UnexpectedResponse_DuplicateRequest,
      Messaging_Message_UnexpectedResponse_UnsupportedFormat,
      Messaging_Message_UnexpectedResponse_UnsupportedMicAlgorithms,
      Messaging_Message_UnexpectedResponse_NoPartner,
      Messaging_Message_UnexpectedResponse_SenderEqualsReceiver,
      Messaging_Message_UnexpectedResponse_DuplicateResponse,
      Messaging_Message_UnexpectedResponse_UnknownWarning,
      Messaging_Message_UnexpectedResponse_UnknownError,
      Messaging_Message_UnexpectedResponse_UnknownFailure,
      Messaging_Message_UnexpectedResponse_OriginalRejected,
      Messaging_Message_ValidationFailure, Messaging_Message_ValidationFailure_NotSigned,
      Messaging_Message_ValidationFailure_NotEncrypted, Messaging_Message_ValidationFailure_NotUsernameToken,
      Messaging_Message_ValidationFailure_NotUsernameTokenDigest,
      Messaging_Message_ResendsExhausted, Messaging_Message_MessageRejected,
      Messaging_Message_DecompressionFailure, Messaging_Message_DecryptionFailure,
      Messaging_Message_InvalidResponseRequest,
      Messaging_Message_InvalidResponseRequest_UnsupportedMicAlgorithms,
      Messaging_Message_InvalidResponseRequest_UnsupportedFormat, Messaging_Message_UnexpectedProcessingError,
      Messaging_Message_Duplicate, Messaging_Message_Duplicate_Message, Messaging_Message_Duplicate_Payload,
      Messaging_Message_UnknownSender, Messaging_Message_UnknownReceiver,
      Messaging_Message_Resubmit, Messaging_Message_Resubmit_Initiated, Messaging_Message_Resubmit_Failed, 
      Messaging_Message_Resubmit_OriginalResubmitted,
      Messaging_Message_MessageIgnored, Messaging_Message_RequiredHeaderNotFound,
      Messaging_Message_User, Messaging_Message_User_Notification, Messaging_Message_User_Alert,
      Messaging_Message_ActionTreeExecuted, Messaging_Message_Collaboration,
      Messaging_Message_Collaboration_ErrorBuildingCollaboration, Messaging_Message_Collaboration_ErrorExecutingActionTree, Messaging_Message_MessageJoined,
      Messaging_Message_InlineProcessing, Messaging_Message_InlineProcessing_Performed,
      Messaging_Message_InlineProcessing_Error, Messaging_Message_InlineProcessing_Initiated,
      Messaging_Message_PayloadSplit, Messaging_Message_PayloadSplit_Error,
      Messaging_Message_Delete, Messaging_Message_Rerouted, Messaging_Message_ParentState,
      Messaging_Message_MessageTooLarge, Messaging_Message_Producing, Messaging_Message_Consuming,
      Messaging_Message_Interrupted, Messaging_Message_Metadata, Messaging_Message_Metadata_MetadataTemplate,
      Messaging_Message_MessageWait, Messaging_Message_MessageWaitProcessing,
      Messaging_Message_MessagePullWaitProcessing, Messaging_Message_MessagePullProcessing,
      Messaging_Message_PostDatedOrder, Messaging_Message_HeldForPickup, 
      Messaging_Message_PayloadDelivered_Downloading, Messaging_Message_PayloadDelivered_Downloaded,
      Messaging_Message_PayloadDelivered_DownloadInterrupted, Messaging_Message_PayloadDelivered_Deleted,
      Messaging_Sequencing, Messaging_Sequencing_OutOfSequence, Messaging_Sequencing_Timeout,
      Messaging_PeerNetwork, Messaging_PeerNetwork_ReceiveFailed, Messaging_PeerNetwork_NotPeer,
      Messaging_Transport, Messaging_Transport_ConnectionReceived, Messaging_Transport_InputTransferInitiated,
      Messaging_Transport_InputTransferCompleted, Messaging_Transport_ConnectionClosed,
      Messaging_Transport_ConnectionInitiated, Messaging_Transport_ConnectionEstablished,
      Messaging_Transport_OutputTransferInitiated, Messaging_Transport_OutputTransferCompleted,
      Messaging_Transport_RetryScheduled,
      Messaging_Transport_SendFailure, Messaging_Transport_SendFailure_OutputConnectionFailure,
      Messaging_Transport_SendFailure_OutputConnectionLost, Messaging_Transport_SendFailure_OutputTermination,
      Messaging_Transport_ReceiveFailure, Messaging_Transport_ReceiveFailure_InputConnectionFailure,
      Messaging_Transport_ReceiveFailure_InputConnectionLost, Messaging_Transport_ReceiveFailure_InputTermination,
      Messaging_Transport_RetryFailure, Messaging_Transport_RetryFailure_RetriesExhausted,
      Messaging_Transport_RetryFailure_RetryCancelled, Messaging_Transport_ExchangePointStopped,
      Messaging_Transport_PostProcessing, Messaging_Transport_PostProcessing_Initiated,
      Messaging_Transport_PostProcessing_Completed, Messaging_Transport_PostProcessing_Failure,
      Messaging_Packaging,
      Messaging_Packaging_UnpackageInitiated, Messaging_Packaging_UnpackageCompleted,
      Messaging_Packaging_PackageInitiated, Messaging_Packaging_PackageCompleted,
      Messaging_Packaging_PartPackaged, Messaging_Packaging_PartUnpackaged,
      Messaging_Packaging_PayloadPackaged, Messaging_Packaging_PayloadUnpackaged,
      Messaging_Packaging_AttachmentPackaged, Messaging_Packaging_AttachmentUnpackaged,
      Messaging_Packaging_CompressionInitiated, Messaging_Packaging_CompressionCompleted,
      Messaging_Packaging_DecompressionInitiated, Messaging_Packaging_DecompressionCompleted,
      Messaging_Packaging_EncryptionInitiated, Messaging_Packaging_EncryptionCompleted,
      Messaging_Packaging_DecryptionInitiated, Messaging_Packaging_DecryptionCompleted,
      Messaging_Packaging_SignatureInitiated, Messaging_Packaging_SignatureCompleted,
      Messaging_Packaging_SignatureVerificationInitiated, Messaging_Packaging_SignatureVerificationCompleted,
      Messaging_Packaging_CertificateValidationInitiated, Messaging_Packaging_CertificateValidationCompleted,
      Messaging_Packaging_DecryptionFailure, Messaging_Packaging_SignatureVerificationFailure,
      Messaging_Packaging_CertificateValidationFailure, Messaging_Packaging_DecompressionFailure,
      Administration,
      Administration_Configuration, Administration_Configuration_Party,
      Administration_Configuration_Party_CommunityAdded, Administration_Configuration_Party_CommunityUpdated,
      Administration_Configuration_Party_CommunityRemoved, Administration_Configuration_Party_PartnerAdded,
      Administration_Configuration_Party_PartnerUpdated, Administration_Configuration_Party_PartnerRemoved,
      Administration_Configuration_Party_CommunityImported, Administration_Configuration_Party_PartnerImported,
      Administration_Configuration_Party_ImportFailed, 
      Administration_Configuration_Party_PartnerSelfRegistered,
      Administration_Configuration_Party_IntegrationDeliveriesCloned,
      Administration_Configuration_Party_CloningIntegrationDeliveriesFailed,
      Administration_Configuration_Party_CommunityExchangesCloned,
      Administration_Configuration_Party_CloningCommunityExchangesFailed,
      Administration_Configuration_Node, Administration_Configuration_Node_Added,
      Administration_Configuration_Node_Removed, Administration_Configuration_EmbeddedServer,
      Administration_Configuration_EmbeddedServer_Added, Administration_Configuration_EmbeddedServer_Updated,
      Administration_Configuration_EmbeddedServer_Removed,
      Administration_Configuration_ExchangePoint, Administration_Configuration_ExchangePoint_Added,
      Administration_Configuration_ExchangePoint_Updated, Administration_Configuration_ExchangePoint_Removed,
      Administration_Configuration_CertificateManagement,
      Administration_Configuration_CertificateManagement_PersonalCertificateAdded,
      Administration_Configuration_CertificateManagement_PersonalCertificateRemoved,
      Administration_Configuration_CertificateManagement_TrustedCertificateAdded,
      Administration_Configuration_CertificateManagement_TrustedCertificateRemoved,
      Administration_Configuration_CertificateManagement_PsePolicyUpdated,
      Administration_Configuration_CertificateManagement_PersonalCertificateAboutToExpire,
      Administration_Configuration_CertificateManagement_TrustedCertificateAboutToExpire,
      Administration_Configuration_CertificateManagement_SslCertificateAboutToExpire,
      Administration_Configuration_CertificateManagement_PersonalCertificateExpired,
      Administration_Configuration_CertificateManagement_TrustedCertificateExpired,
      Administration_Configuration_CertificateManagement_SslCertificateExpired,
      Administration_Configuration_CertificateManagement_PersonalCertificateNotYetValid,
      Administration_Configuration_CertificateManagement_TrustedCertificateNotYetValid,
      Administration_Configuration_CertificateManagement_SslCertificateNotYetValid,
      Administration_Configuration_CertificateManagement_PersonalCertificateRevoked,
      Administration_Configuration_CertificateManagement_TrustedCertificateRevoked,
      Administration_Configuration_CertificateManagement_SslCertificateRevoked,
      Administration_Configuration_CertificateManagement_PersonalCertificateNotOperational,
      Administration_Configuration_CertificateManagement_TrustedCertificateNotOperational,
      Administration_Configuration_CertificateManagement_SslCertificateNotOperational,
      Administration_Configuration_CertificateManagement_UserCertificateAboutToExpire,
      Administration_Configuration_CertificateManagement_UserCertificateExpired,
      Administration_Configuration_CertificateManagement_UserCertificateNotYetValid,
      Administration_Configuration_CertificateManagement_UserCertificateRevoked,
      Administration_Configuration_CertificateManagement_UserCertificateNotOperational,
      Administration_Configuration_CertificateManagement_CertificateMetadataModified,
      Administration_Configuration_CertificateManagement_CertificateValidation,
      Administration_Configuration_CertificateManagement_CertificateValidationCheck,
      Administration_Configuration_CertificateManagement_CertificateDeleted,
      Administration_Configuration_Collaboration,
      Administration_Configuration_Collaboration_BuildingBlockAdded,
      Administration_Configuration_Collaboration_BuildingBlockRemoved,
      Administration_Configuration_Collaboration_AllBuildingBlocksRemoved,
      Administration_Configuration_CrlManagement,
      Administration_Configuration_CrlManagement_UpdateInitiated,
      Administration_Configuration_CrlManagement_UpdateCompleted,
      Administration_Configuration_CrlManagement_UpdateFailed,
      Administration_Configuration_CpaManagement, Administration_Configuration_CpaManagement_CpaExpired,
      Administration_Configuration_DMZNode, Administration_Configuration_DMZNode_Add,
      Administration_Configuration_DMZNode_Delete,
      Administration_Configuration_Subsystem, Administration_Configuration_Subsystem_Added,
      Administration_Configuration_Subsystem_Removed, Administration_Configuration_Subsystem_Updated,
      Administration_Configuration_IntegrationPickup,
      Administration_Configuration_IntegrationPickup_Cloned,
      Administration_Configuration_IntegrationPickup_CloneFailed,
      Administration_Configuration_IntegrationDelivery,
      Administration_Configuration_IntegrationDelivery_Cloned,
      Administration_Configuration_IntegrationDelivery_CloneFailed,
      Administration_Configuration_TslManagement, Administration_Configuration_TslManagement_UpdateInitiated,
      Administration_Configuration_TslManagement_UpdateCompleted, Administration_Configuration_TslManagement_UpdateAborted,
      Administration_Configuration_TslManagement_UpdateFailed,
      Administration_Configuration_KeyManagement,
      Administration_Configuration_KeyManagement_KeyAdded,
      Administration_Configuration_KeyManagement_KeyDeleted,
      Administration_Configuration_PgpCertManagement,
      Administration_Configuration_PgpCertManagement_PersonalCertAdded,
      Administration_Configuration_PgpCertManagement_PersonalCertDeleted,
      Administration_Configuration_PgpCertManagement_CertificateAboutToExpire,
      Administration_Configuration_PgpCertManagement_CertificateExpired,
      Administration_System, Administration_System_StartupInitiated,
      Administration_System_StartupCompleted, Administration_System_ShutdownInitiated,
      Administration_System_ShutdownCompleted, Administration_System_Node,
      Administration_System_Node_StartupInitiated, Administration_System_Node_StartupCompleted,
      Administration_System_Node_ShutdownInitiated, Administration_System_Node_ShutdownCompleted,
      Administration_System_Node_StartupFailure,
      Administration_System_SystemLoadExceeded,
      Administration_System_CrlPurgeInitiated, Administration_System_CrlPurgeCompleted,
      Administration_System_ClusterBus, Administration_System_ClusterBus_WarningEvent,
      Administration_System_ClusterBus_ErrorEvent, Administration_System_ClusterBus_FatalEvent,
      Administration_Licensing, Administration_Licensing_LicenseInstalled, Administration_Licensing_LicenseAccepted,
      Administration_Licensing_LicenseExpired, Administration_Licensing_LicensePremature,
      Administration_Licensing_LicenseInvalid, Administration_Licensing_ResourceUnlicensed,
      Administration_Persistence,
      Administration_Persistence_MessagesPurged,
      Administration_Alert, Administration_Alert_CertificateValidationCheck,
      Administration_Alert_CertificateValidationFault,
      Security,
      Security_User,
      Security_User_UserAdded, Security_User_UserUpdated, Security_User_UserRemoved,
      Security_User_PasswordUpdated, Security_User_LockedOut, Security_User_LockOutRemoved,
      Security_User_UserUpdatedInternal,
      Security_Group,
      Security_Group_GroupAdded, Security_Group_GroupRemoved,
      Security_Group_UserAddedToGroup, Security_Group_UserRemovedFromGroup,
      Security_Group_GroupUpdated,
      Security_Authentication,
      Security_Authentication_AuthenticationSuccess, Security_Authentication_AuthenticationFailure,
      Security_Authentication_UserLoggedOut, Security_Authentication_LockedOutUserAttempt,
      Security_Authentication_MaxAttemptsExceeded,
      Security_Authorization, Security_Authorization_AuthorizationGranted, Security_Authorization_AuthorizationDenied,
      Security_Configuration, Security_Configuration_ItemChanged,
      Security_Configuration_PasswordCreationFailure, Security_Configuration_Failure, TX,
      TX_Document,
      TX_Document_Store, TX_Document_Store_Failure,
      TX_Document_Modify, TX_Document_Modify_Failure,
      TX_Document_Delete, TX_Document_Delete_Failure,
      TX_Document_Restore, TX_Document_Restore_Failure,
      TX_Document_Purge, TX_Document_Purge_Failure,
      TX_Document_PayloadView,
      TX_Document_AttachmentView,
      TX_Document_Uploaded, TX_Document_Uploaded_Failure,
      TX_Document_Enqueue,
      TX_Document_DocTypeUnknown, TX_Document_DocTypeUnknown_Exception,
      TX_Document_RetrieveFailure,
      TX_ReportDefinition,
      TX_ReportDefinition_Add, TX_ReportDefinition_Add_Failure,
      TX_ReportDefinition_Modify, TX_ReportDefinition_Modify_Failure,
      TX_ReportDefinition_Delete, TX_ReportDefinition_Delete_Failure,
      TX_ReportDefinition_Executed,
      TX_ReportDefinition_AssociateMailRecipient, TX_ReportDefinition_AssociateMailRecipient_Failure,
      TX_Report,
      TX_Report_Save, TX_Report_Save_Failure,
      TX_Report_Delete,
      TX_Report_View, TX_Report_View_Failure, TX_Report_Download,
      TX_Filter,
      TX_Filter_Add, TX_Filter_Modify, TX_Filter_Deleted,
      TX_Filter_Execute,
      TX_SavedQuery,
      TX_SavedQuery_Add, TX_SavedQuery_Add_Failure,
      TX_SavedQuery_Modify, TX_SavedQuery_Modify_Failure,
      TX_SavedQuery_Delete, TX_SavedQuery_Delete_Failure,
      TX_SavedQuery_Execute, TX_SavedQuery_Execute_Failure,
      TX_Event,
      TX_Event_Add, TX_Event_Add_Failure,
      TX_Event_Modify, TX_Event_Modify_Failure,
      TX_Event_Delete, TX_Event_Delete_Failure,
      TX_SearchBy,TX_SearchBy_Criteria, TX_SearchBy_Criteria_Failure, TX_SearchBy_ConfirmationId, 
      TX_SearchBy_DocumentId,
      TX_RejectedDocument,
      TX_RejectedDocument_View, 
      TX_RejectedDocument_Resubmit, TX_RejectedDocument_Resubmit_Failure,
      TX_RejectedDocument_ResubmitAll,
      TX_RejectedDocument_Delete, TX_RejectedDocument_Delete_Failure,
      TX_RejectedDocument_DeleteAll,
      TX_RejectedDocument_Exception,
      TX_RejectedDocument_ViewAxml,
      TX_RecycleBin, 
      TX_RecycleBin_RestoreDocument,
      TX_RecycleBin_DeleteDocument,
      TX_RecycleBin_RestoreAllDocument,
      TX_RecycleBin_DeleteAllDocument,
      TX_Attribute,
      TX_Attribute_Add, TX_Attribute_Add_Failure,
      TX_Attribute_Modify, TX_Attribute_Modify_Failure,
      TX_Attribute_Delete, TX_Attribute_Delete_Failure,
      TX_DocType,
      TX_DocType_Add, TX_DocType_Add_Failure,
      TX_DocType_Modify, TX_DocType_Modify_Failure,
      TX_DocType_Delete, TX_DocType_Delete_Failure,
      TX_DocType_AssociateAttribute,
      TX_AttributeListValue,
      TX_AttributeListValue_Add,
      TX_AttributeListValue_Modify,
      TX_AttributeListValue_Delete,
      TX_UserActivityLog,
      TX_UserActivityLog_View,
      TX_UserActivityLog_Search,
      TX_Alert,
      TX_Alert_Dispatch, TX_Alert_NonConform,
      TX_Alert_Dispatch_Failure, TX_Alert_CertificateValidationCheck, TX_Alert_CertificateValidationFault,
      TX_Configuration,
      TX_Configuration_Error, 
      TX_Configuration_AuditLogError,
      TX_ParsingDef,
      TX_ParsingDef_XmlAdded, TX_ParsingDef_XmlModified, TX_ParsingDef_XmlDeleted,
      TX_ParsingDef_EdiAdded, TX_ParsingDef_EdiModified, TX_ParsingDef_EdiDeleted,
      TX_Agent,
      TX_Agent_SignIn, TX_Agent_SignIn_Success, TX_Agent_SignIn_Failure,
      TX_Agent_SignOut, TX_Agent_SignOut_Success, TX_Agent_SignOut_Failure,
      TX_Agent_Verification, TX_Agent_Verification_Success, TX_Agent_Verification_Failure,
      TX_Alerts, TX_Alerts_Document_Store,
      CSOS, CSOS_Messaging, CSOS_Messaging_QueuedForApproval, CSOS_Messaging_Approval,
      CSOS_Messaging_Approval_Rejected, CSOS_Messaging_Verification, CSOS_Messaging_Verification_Failed, CSOS_Messaging_Verification_2,
      DMZNode, DMZNode_Connection, DMZNode_Disconnection,
      CertExchange, CertExchange_Request, CertExchange_Request_Invalid, CertExchange_Request_Failed, CertExchange_Request_Accepted,
      CertExchange_Request_Accepted_Failed, CertExchange_Request_Rejected, CertExchange_Request_Rejected_Failed,
      CertExchange_Request_Received, CertExchange_Request_Sent, CertExchange_Response, CertExchange_Response_Received,
      CertExchange_Response_Sent, CertExchange_Response_Ignored, CertExchange_Response_Accepted, CertExchange_Response_Rejected,
      CertExchange_Response_Failed, CertExchange_Message, CertExchange_Message_Invalid, CertExchange_Message_Failed,
      CertExchange_CertificateInstall, CertExchange_CertificateInstall_Success, CertExchange_CertificateInstall_Failure,
      WebTrader, WebTrader_Document, WebTrader_Document_Downloaded, WebTrader_Document_Downloaded_Viewed, WebTrader_Document_Removed,
      WebTrader_Document_Purged, WebTrader_Document_Supplied, WebTrader_Document_Delivered, WebTrader_Document_DocumentMoved,
      WebTrader_Document_Renamed, WebTrader_Folder, WebTrader_Folder_FolderCreated, WebTrader_Folder_FolderRemoved,

      B2Bi, B2Bi_MapProxy, B2Bi_MapProxy_Container,B2Bi_MapProxy_Container_DeployReceived,B2Bi_MapProxy_Container_RemoveReceived,
      B2Bi_MapProxy_Container_Rejected,B2Bi_MapProxy_Container_AddedToCache,B2Bi_MapProxy_Container_RemovedFromCache,

      B2Bi_MapProxy_ContainerDeployment, B2Bi_MapProxy_ContainerDeployment_Succeeded, B2Bi_MapProxy_ContainerDeployment_Failed,
      B2Bi_MapProxy_ContainerDeploymentForRecovery, B2Bi_MapProxy_ContainerDeploymentForRecovery_Failed,
      B2Bi_MapProxy_ContainerRemoval, B2Bi_MapProxy_ContainerRemoval_Succeeded, B2Bi_MapProxy_ContainerRemoval_Failed,B2Bi_MapProxy_ContainerRemovalForRecovery,B2Bi_MapProxy_ContainerRemovalForRecovery_Failed,
      B2Bi_MapProxy_Integrator, B2Bi_MapProxy_Integrator_Started, B2Bi_MapProxy_Integrator_SyncSucceeded, B2Bi_MapProxy_Integrator_SyncFailed,
      B2Bi_MapProxy_ContainerAutoDeploy,B2Bi_MapProxy_ContainerAutoDeploy_Succeeded, B2Bi_MapProxy_ContainerAutoDeploy_Failed,

      B2Bi_MapProxy_Security
    , B2Bi_MapProxy_Security_AuthenticationSuccess
    , B2Bi_MapProxy_Security_AuthenticationFailure
    , B2Bi_MapProxy_Security_AuthorizationGranted
    , B2Bi_MapProxy_Security_AuthorizationDenied
    , B2Bi_MapProxy_Security_CredentialsChanged

    , B2Bi_MapProxy_ContainerList, B2Bi_MapProxy_ContainerList_Succeeded, B2Bi_MapProxy_ContainerList_Failed,B2Bi_MapProxy_IntegratorList, B2Bi_MapProxy_IntegratorList_Succeeded, B2Bi_MapProxy_IntegratorList_Failed

      ,B2Bi_MapProxy_ContainerCache,B2Bi_MapProxy_ContainerCache_Succeeded,B2Bi_MapProxy_ContainerCache_Failed

};

  private static ArrayList<EventType> allEventTypes = new ArrayList<EventType>();

  private long number;
  private String name;
  private EventLevel level;
  private long mask;

  private static Map<Long, EventType> numberMap;
  private static Map<String, EventType> nameMap;
  
  private static final Logger logger = Logger.getLogger(EventType.class.getName());
  
  static
  {
    generateEventNames(EventType.class);
    nameMap = new HashMap<String, EventType>();
    numberMap = new HashMap<Long, EventType>();
    EventType et;
    for (EventType eventType : getAllEventTypes())
    {
      et = eventType;
      nameMap.put(et.name, et);
      numberMap.put(et.number, et);
    }
  }
  
  //================================================================================
  //
  // Methods
  //
  //================================================================================
  
  /**
   * Uses reflection on the specified class to fill in the names of all the EventType fields that it has.
   * The name of each EventType is derived from the name of its field, with the underscores all replaced
   * by periods.  Thus, the field "Messaging_Message" would give "Messaging.Message".
   * EventTypes that already have a name are left unchanged.
   * 
   * @param eventTypeClass The class from which to pull all of the EventTypes.
   */
  public static void generateEventNames(Class eventTypeClass)
  {
    Field[] fields = eventTypeClass.getFields();
    for (Field field : fields)
    {
      if (Modifier.isStatic(field.getModifiers()) && field.getType().equals(EventType.class))
      {
        String fieldName = field.getName();
        try
        {
          EventType et = (EventType)field.get(null);
          String typeName = et.getName();
          if (typeName == null)
            et.setName(fieldName.replace('_','.'));
        }
        catch (IllegalAccessException e)
        {
          logger.error("Unable to get EventType field named \"" + fieldName + '"', e);
        }
      }
    }
  }  
  
  /**
   * Retrieves an array holding the EventTypes available in the current system.
   * On first use, the built-in EventTypes are collected and the "EventTypePlugin"
   * plugins are given the chance to add more.
   * 
   * @return An array containing all of the EventTypes that can be found.
   */
  public static EventType[] getAllEventTypes()
  {
    if (allEventTypes.size() == 0)
    {
      allEventTypes.addAll(Arrays.asList(ALL_INTERCHANGE_EVENT_TYPES));
      PluginManager.getInstance().initializePlugins(EVENT_TYPE_PLUGIN_NAME, allEventTypes);
    }
    return allEventTypes.toArray(new EventType[allEventTypes.size()]);
  }
  
  /**
   * Constructs a new EventType.
   * 
   * @param number the number for the set of events indicated by this type.
   * @param level the level to use for all of the members of the created event type.  If
   *    this value is null, then the event type is a general name specifying a set of
   *    multiple event types.
   * @param name the name to be used for this event type.
   */
  private EventType(long number, EventLevel level, String name)
  {
    this.number = number;
    this.level = level;
    this.name = name;
    this.mask = getMask(number);
  }

  /**
   * Constructs a new EventType.  The name is set to null.
   * 
   * @param number the number for the set of events indicated by this type.
   * @param level the level to use for all of the members of the created event type.  If
   *    this value is null, then the event type is a general name specifying a set of
   *    multiple event types.
   */
  private EventType(long number, EventLevel level)
  {
    this(number, level, null);
  }
  
  /**
   * Constructs a new EventType with the specified number and level.
   * 
   * @param number the number for the set of events indicated by this type.
   * @param level the level to use for all of the members of the created event
   *        type. If this value is null, then the event type is a general name
   *        specifying a set of multiple event types.
   * @return an event type with the specified event number and level.
   */
  public static EventType createCustomEventType(long number, EventLevel level)
  {
    return new EventType(number, level);
  }

  /**
   * Gets the EventType with the specified number.
   * 
   * @param number the EventType number to match.
   * @return the EventType with the given number, or null if there isn't one.
   */
  public static EventType getType(long number)
  {
    return numberMap.get(number);
  }

  /**
   * Gets the EventType with the specified name.
   * 
   * @param name the EventType name to match.
   * @return the EventType with the given name, or null if there isn't one.
   */
  public static EventType getType(String name)
  {
    return nameMap.get(name);
  }

  /**
   * Gets the EventType with the specified name.
   * 
   * @param name the EventType name to match.
   * @return the EventType with the given name, or null if there isn't one.
   */
  public static EventType getTypeFromString(String name)
  {
    return nameMap.get(name);
  }

  /**
   * Indicates whether the given EventType is a real concrete type, i.e. not <code>null</code>
   * and has a level.
   * 
   * @param eventType the EventType to check, may be <code>null</code>.
   * @return <code>true</code> if the given EventType is non-null and concrete.
   */
  public static boolean isConcreteType(EventType eventType)
  {
    return ((eventType != null) && (eventType.isConcrete()));
  }

  /**
   * Gets the number corresponding to this EventType.
   * 
   * @return the event type number.
   */
  public long getNumber()
  {
    return number;
  }
  
  /**
   * Gets the number corresponding to this EventType as a hexadecimal string.  The returned string
   * will be all upper-case.
   * 
   * @return the event type number as a hex string.
   */
  public String getNumberAsHexString()
  {
    return Long.toHexString(number).toUpperCase();
  }

  /**
   * Gets the name corresponding to this EventType.
   * 
   * @return the event type name.
   */
  public String getName()
  {
    return name;
  }

  private void setName(String name)
  {
    this.name = name;
  }

  /**
   * Gets the level corresponding to this EventType, or null if it is
   * an amalgamation of multiple event types.
   * 
   * @return the level corresponding to this EventType, or null.
   */
  public EventLevel getLevel()
  {
    return level;
  }

  /**
   * Indicates whether this event type is included in the given event type.
   * 
   * @param other the EventType against which this EventType is being matched.
   * @return <code>true</code> if this event type is in the given event type.
   */
  public boolean isOneOf(EventType other)
  {
    return ((this.number & other.mask) == other.number);
  }

  
  /**
   * Indicates whether this EventType is a "concrete" type, i.e. does it have a level,
   * and hence is not an aggregating type.
   * 
   * @return <code>true</code> if this is a concrete type.
   */
  public boolean isConcrete()
  {
    return level != null;
  }
  
  /**
   * Indicates whether this EventType is equivalent to the given object.
   * The method tests the object's immediate reference, so if they were created
   * with the same number and name, but they are different instances, then
   * this method will return false.
   * 
   * @param obj the Object to compare this EventType to.
   * @return <code>true</code> if the given object is equivalent to this
   *    EventType.
   */
  @Override
  public boolean equals(Object obj)
  {
    return (this == obj);
  }
  
  /**
   * Gets the name of this EventType.
   * 
   * @return the name of this EventType.
   */
  @Override
  public String toString()
  {
    return "EventType(" + name + ")";
  }
  
  /**
   * Calculates the bit-mask covering every non-zero byte of the given number.
   * Each non-zero byte contributes 0xFF to the mask, each zero byte 0x00.
   * 
   * @param value the event type number.
   * @return the mask for the given number.
   */
  private long getMask(long value)
  {
    // Collect one mask part per byte, starting from the lowest byte.
    int bitsPerMaskPart = Byte.SIZE;
    int maskPart = (1 << bitsPerMaskPart) - 1;
    int[] maskParts = new int[bitsPerMaskPart]; // one entry per byte of a long
    int count = 0;
    while (value != 0)
    {
      maskParts[count++] = (value & 0xFF) == 0 ? 0 : maskPart;
      value = value >>> bitsPerMaskPart;
    }
    
    // Reassemble the mask parts from the highest byte down.
    long result = 0;
    for (int i = count-1; i >= 0; --i)
    {
      result = (result << bitsPerMaskPart);
      result |= maskParts[i];
    }
    return result;
  }
  
  /**
   * Replaces a deserialized instance with the canonical EventType of the same name.
   * 
   * @return the registered EventType with this instance's name, or null if there isn't one.
   * @throws ObjectStreamException
   */
  protected Object readResolve() throws ObjectStreamException
  {
    return EventType.getType(getName());
  }
}
