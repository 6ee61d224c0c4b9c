package com.elronor.tradingengine.transport.x400;

import com.dalrolia.util.StringUtil;
import com.dalrolia.x420api.AuthenticateRequest;
import com.dalrolia.x420api.AuthenticateResult;
import com.dalrolia.x420api.Commit;
import com.dalrolia.x420api.InboundDeliveryNotification;
import com.dalrolia.x420api.InboundMsg;
import com.dalrolia.x420api.InboundNonDeliveryNotification;
import com.dalrolia.x420api.InboundNonReceiptNotification;
import com.dalrolia.x420api.InboundReceiptNotification;
import com.dalrolia.x420api.OutboundMsgRequest;
import com.dalrolia.x420api.OutboundMsgResult;
import com.dalrolia.x420api.OutboundNonReceiptNotificationRequest;
import com.dalrolia.x420api.OutboundNonReceiptNotificationResult;
import com.dalrolia.x420api.OutboundReceiptNotificationRequest;
import com.dalrolia.x420api.OutboundReceiptNotificationResult;
import com.dalrolia.x420api.PollRequest;
import com.dalrolia.x420api.PollResult;
import com.dalrolia.x420api.SentEvent;
import com.dalrolia.x420api.X400Attributes;
import com.dalrolia.x420api.X420Api;
import com.dalrolia.x420api.X420ApiException;
import com.elronor.businessprotocols.x400.X400MetadataDictionary;
import com.elronor.collaboration.Message;
import com.elronor.tradingengine.transport.FatalUnableToProduceException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.x400.helper.X420ApiHelper;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * This class manages the connection with an XMail X420 subsystem.
 */
public class X420Client extends X400Client implements X400MetadataDictionary {

 // Shared class level variables
 private static Logger logger = Logger.getLogger(X420Client.class.getName());

 // Client level connection objects and parameters
 private Socket x420APISocket;

 /**
  * Constructor for the X420Client class.
  *
  * @param settings the X400ClientSettings object that contains the
  * connection settings to talk to the xmail subsystem.
  */
 public X420Client(X400ClientSettings settings)
   throws TransportException {
  super(settings);
 }

 /**
  * Attempt to build the socket connection with the
  * running Xmail subsystem.
  *
  * @throws UnableToConnectException
  */
 public void connect()
   throws UnableToConnectException {
  try {
   // Constructing the Socket opens the connection immediately. An unknown host, a refused
   // connection or a timeout all surface as UnableToConnectException.
   x420APISocket = new Socket(getSettings().getHost(),
     getSettings().getPort());
  } catch (Exception e1) {
   throw new UnableToConnectException(
     "Failed to connect to X420 subsystem "
       + getFriendlySubsystemInfo(), e1);
  }
 }

 /**
  * Perform the authentication with the x420 subsystem API using the password
  * set for this client.
  *
  * @throws UnableToAuthenticateException
  */
 public void authenticate()
   throws UnableToAuthenticateException {
  AuthenticateRequest authRequest;
  AuthenticateResult result;

  // Every request to the API takes a fresh id from getNextRequestId, including polls, sends and
  // commits.
  authRequest = new AuthenticateRequest(getNextRequestId(),
    getApiPassword());

  try {
   result = X420Api.SendAuthenticateRequest(x420APISocket, authRequest);

   // Zero is the only result accepted as a successful authentication.
   if (result.getResult() != 0) {
    throw new UnableToAuthenticateException(
      "Unable to authenticate with the X420 subsystem API");
   }
  } catch (Exception e) {
   throw new UnableToAuthenticateException(
     "Unexpected error during x420 subsystem API authentication", e);
  }
 }

 /**
  * Poll the remote x420 subsystem for data.
  * 
  * If data is returned, it is converted into an X420Message carrying the
  * received metadata and, for inbound messages, the payload.
  * 
  * @return the received X420Message, or null if nothing was available
  * @throws UnableToConsumeException
  */
 public X420Message receive()
   throws UnableToConsumeException {
  // Null is returned when nothing was available or the result code was not recognised.
  X420Message receivedMessage = null;
  try {
   PollRequest pollRequest = new PollRequest(getNextRequestId());
   PollResult pollResult = X420Api.SendPollRequest(x420APISocket, pollRequest);
   receivedMessage = processReceiveResult(pollResult);
  } catch (Exception e) {
   // Any failure in polling or building the message is wrapped here, including an
   // UnableToConsumeException thrown by the helpers. Callers therefore see one exception type with
   // the original as its cause.
   throw new UnableToConsumeException(
     "Error while trying to consume a message from the X420 subsystem API", e);
  }
  return receivedMessage;
 }

 /**
  * Handle the response from a x420 subsystem receive message request.
  * 
  * This method will determine the type of inbound message received and call
  * the proper helper method to create the X420Message to push into the x400
  * engine.
  * 
  * @param pollResult The result of the x420 subsystem receive request.
  * @return X420Message The created X420Message containing any new data or
  *         metadata obtained from the x420 subsystem, null if none was found.
  * @throws UnableToConsumeException
  */
 private X420Message processReceiveResult(PollResult pollResult)
   throws UnableToConsumeException {
  InboundMsg inbound420Msg = null;
  InboundDeliveryNotification inboundDeliveryNotification = null;
  InboundNonDeliveryNotification inboundNonDeliveryNotification = null;
  InboundReceiptNotification inboundReceiptNotification = null;
  InboundNonReceiptNotification inboundNonReceiptNotification = null;
  X420Message receivedMessage = null;

  // Determine the type of data received
  switch (pollResult.getResult()) {
  case 2:
   // Inbound X420 message obtained.
   inbound420Msg = pollResult.getInboundMsg();
   receivedMessage = createInbound420Msg(inbound420Msg);
   break;
  case 3:
   // Inbound delivery notification obtained.
   inboundDeliveryNotification = pollResult.getInboundDeliveryNotification();
   receivedMessage = createInboundDN(inboundDeliveryNotification);
   break;
  case 4:
   // Inbound non-delivery notification obtained.
   inboundNonDeliveryNotification = pollResult.getInboundNonDeliveryNotification();
   receivedMessage = createInboundNDN(inboundNonDeliveryNotification);
   break;
  case 5:
   // Inbound receipt notification obtained.
   inboundReceiptNotification = pollResult.getInboundReceiptNotification();
   receivedMessage = createInboundRN(inboundReceiptNotification);
   break;
  case 6:
   // Inbound non-receipt notification obtained.
   inboundNonReceiptNotification = pollResult.getInboundNonReceiptNotification();
   receivedMessage = createInboundNRN(inboundNonReceiptNotification);
   break;
  case 0:
   // No messages available in the subsystem, nothing to return.
   logger.debug("No messages available on subsystem");
   break;
  case 1:
   // sent event message
   receivedMessage = createSentEventMsg(pollResult.getSentEvent());
   break;
  // An unknown code returns null, so the caller sees the same result as an empty poll.
  default:
   // Unknown result code, it can't be handled, log it and continue
   logger.warn("Unexpected poll result from x400 API, result code: "
     + pollResult.getResult());
   break;
  }

  // Only codes 1 to 6 reach this block, because code 0 and unknown codes leave receivedMessage
  // null. The descriptions table is indexed directly by that code, so it needs an entry for each
  // of 1 to 6.
  if (receivedMessage != null) {
   receivedMessage.setMetadata("X400.InboundMessageType",
     String.valueOf(pollResult.getResult()));
   receivedMessage.setMetadata(
     "X400.InboundMessageTypeDesc",
     X400Constants.pollResultDescriptions[pollResult.getResult()]);
   receivedMessage.setMessageType(pollResult.getResult());
  }
  return receivedMessage;
 }

 /**
  * Obtain the recipient alias name, if none was returned using the x400 subsystem
  * sdk then get it using our helper methods.
  * @param msg X420 Message
  * @return Recipient Alias name of the message
  */
 private String getRecipientAlias(InboundMsg msg) {
  String recipientAlias = null;
  // The subsystem's alias is used unless it is null, empty or blank. Otherwise the helper derives
  // one from the configured subsystem name.
  if (!StringUtil.isNullEmptyOrBlank(msg.getRecipientAlias())) {
    recipientAlias = msg.getRecipientAlias();
  } else {
    recipientAlias = X420ApiHelper.getAliasName(getSettings().getSubsystemName());
  }
  return recipientAlias;
 }

 /**
  * Create a X420Message containing any metadata/data received from a
  * inbound x420 message received from the x420 subsystem.
  * @param msg X420 Message
  * @return the created X420Message
  */
 private X420Message createInbound420Msg(InboundMsg msg)
   throws UnableToConsumeException {
  X420Message receivedMessage;
  // The raw inbound fields are logged through the helper before any metadata is copied.
  X420ApiHelper.debugInbound420Msg(msg);

  receivedMessage = new X420Message();

  receivedMessage.setMetadata("X400.OriginatorAlias",
    msg.getOriginatorAlias());

  // The alias is resolved once and stored as both X400.RecipientAlias and ReceiverRoutingId, so
  // the two keys always hold the same value.
  String recipientAlias = getRecipientAlias(msg);
  receivedMessage.setMetadata("X400.RecipientAlias",
    recipientAlias);

  receivedMessage.setMetadata("X400.UserAgentRNID",
    msg.getUaRNId());
  receivedMessage.setMetadata("X400.P1.Originator",
    msg.getP1Originator());
  receivedMessage.setMetadata("X400.P1.Recipient",
    msg.getP1Recipient());
  receivedMessage.setMetadata("X400.P1.ContentId",
    msg.getP1ContentId());
  receivedMessage.setMetadata("X400.P1.MtsId", msg
    .getP1MtsId());
  // Metadata values are strings, so numeric and boolean fields are converted with String.valueOf.
  receivedMessage.setMetadata("X400.P1.Priority",
    String.valueOf(msg.getP1Priority()));
  receivedMessage
    .setMetadata("X420.P2.SubmissionTime",
      X420ApiHelper.getPrintableDateTime(msg.getP2SubmissionTime()));
  receivedMessage.setMetadata(
    "X420.P2.IpmIdentifier", X420ApiHelper
      .getPrintableIpmId(msg.getP2IpmIdentifier()));
  receivedMessage.setMetadata(
    "X420.P2.BodyContentFileName", msg
      .getP2BodyContentFileName());
  receivedMessage.setMetadata(
    "X420.P2.BodyPartType", String.valueOf(msg
      .getP2BodyPartType()));
  receivedMessage.setMetadata("X420.P2.Subject",
    msg.getP2Subject());
  receivedMessage
    .setMetadata("X420.P2.Originator",
      X420ApiHelper.getPrintableORDecsr(msg.getP2Originator()));
  receivedMessage.setMetadata(
    "X420.P2.PrimaryRecipient", X420ApiHelper
      .getPrintableORDecsr(msg.getP2PrimaryRecipient()));
  receivedMessage.setMetadata(
    "X420.P2.NotificationRequest", String
      .valueOf(msg.getP2NotificationRequest()));
  receivedMessage.setMetadata("X420.P2.ReplyRequest",
    String.valueOf(msg.getP2ReplyRequest()));
  receivedMessage.setMetadata(
    "X420.P2.RepliedToIpmId", X420ApiHelper
      .getPrintableIpmId(msg.getP2RepliedToIpmId()));
  receivedMessage.setMetadata(
    "X420.P2.ExpireDateTime", X420ApiHelper
      .getPrintableDateTime(msg.getP2ExpireDateTime()));
  receivedMessage
    .setMetadata("X420.P2.ReplyDateTime",
      X420ApiHelper.getPrintableDateTime(msg.getP2ReplyDateTime()));
  receivedMessage.setMetadata("X420.P2.Importance",
    String.valueOf(msg.getP2Importance()));
  receivedMessage.setMetadata("X420.P2.Sensitivity",
    String.valueOf(msg.getP2Sensitivity()));
  receivedMessage.setMetadata(
    "X420.P2.AutoForwarded", String.valueOf(msg
      .getP2AutoForwarded()));

  // SenderRoutingId always mirrors X400.OriginatorAlias for inbound messages.
  receivedMessage.setMetadata("SenderRoutingId",
    msg.getOriginatorAlias());

  
  receivedMessage.setMetadata("ReceiverRoutingId", recipientAlias);

  // Load the payload of the message
  try {
   // The payload is read from the file name the subsystem reports, and the same value is stored in
   // X420.P2.BodyContentFileName above. An IOException becomes UnableToConsumeException, which
   // receive() then wraps once more.
   receivedMessage
     .setData(new VirtualData(new File(msg.getP2BodyContentFileName()),
       false, true));
  } catch (IOException e) {
   throw new UnableToConsumeException(
     "Error reading file from X420 subsystem", e);
  }
  return receivedMessage;
 }

 /**
  * Create a X420Message containing any metadata/data received from a
  * inbound delivery notification received from the x420 subsystem.
  * @param inboundDeliveryNotification Inbound delivery notification object.
  * @return the created X420Message
  */
 private X420Message createInboundDN(
   InboundDeliveryNotification inboundDeliveryNotification) {
  X420Message receivedMessage;
  X420ApiHelper.debugInboundDN(inboundDeliveryNotification);
  receivedMessage = new X420Message();
  // The subject MTS id is stored under X400.P1.MtsId, the same key the inbound message and sent
  // event paths use for their own MTS id.
  receivedMessage.setMetadata("X400.P1.ContentId",
    inboundDeliveryNotification.getP1ContentId());
  receivedMessage.setMetadata("X400.P1.MtsId",
    inboundDeliveryNotification.getP1SubjectMtsId());
  return receivedMessage;
 }

 /**
  * Create a X420Message containing any metadata/data received from a
  * inbound non-delivery notification received from the x420 subsystem.
  * @param inboundNonDeliveryNotification The inbound non-delivery notification object.
  * @return the created X420Message
  */
 private X420Message createInboundNDN(
   InboundNonDeliveryNotification inboundNonDeliveryNotification) {
  X420Message receivedMessage;
  X420ApiHelper.debugInboundNDN(inboundNonDeliveryNotification);
  receivedMessage = new X420Message();
  receivedMessage.setMetadata("X400.P1.ContentId",
    inboundNonDeliveryNotification.getP1ContentId());
  receivedMessage.setMetadata("X400.P1.MtsId",
    inboundNonDeliveryNotification.getP1SubjectMtsId());
  return receivedMessage;
 }

 /**
  * Create a X420Message containing any metadata/data received from a
  * inbound receipt notification received from the x420 subsystem.
  * @param inboundReceiptNotification The inbound receipt notification object.
  * @return the created X420Message
  */
 private X420Message createInboundRN(
   InboundReceiptNotification inboundReceiptNotification) {
  X420Message receivedMessage;
  X420ApiHelper.debugInboundRN(inboundReceiptNotification);
  receivedMessage = new X420Message();
  receivedMessage
    .setMetadata("X420.P2.SubmissionTime",
      X420ApiHelper.getPrintableDateTime(inboundReceiptNotification
        .getP2SubmissionTime()));
  // The user-relative IPM id is stored as the API returns it. The inbound message path stores its
  // IPM id through getPrintableIpmId instead.
  receivedMessage.setMetadata(
    "X420.P2.IpmIdentifier",
    inboundReceiptNotification.getP2UserRelativeIpmId());
  return receivedMessage;
 }

 /**
  * Create a X420Message containing any metadata/data received from a
  * inbound non-receipt notification received from the x420 subsystem.
  * 
  * @param inboundNonReceiptNotification
  *          The inbound non-receipt notification object.
  * @return the created X420Message
  */
 private X420Message createInboundNRN(
   InboundNonReceiptNotification inboundNonReceiptNotification) {
  X420Message receivedMessage;
  X420ApiHelper.debugInboundNRN(inboundNonReceiptNotification);
  receivedMessage = new X420Message();
  receivedMessage.setMetadata(
    "X420.P2.SubmissionTime", X420ApiHelper
      .getPrintableDateTime(inboundNonReceiptNotification
        .getP2SubmissionTime()));
  receivedMessage.setMetadata(
    "X420.P2.IpmIdentifier",
    inboundNonReceiptNotification.getP2UserRelativeIpmId());
  return receivedMessage;
 }

 /**
  * Create a X420Message containing the transfer details of a sent event
  * received from the x420 subsystem.
  * @param inboundSentEvent The sent event object.
  * @return the created X420Message
  */
 private X420Message createSentEventMsg(SentEvent inboundSentEvent) {
  X420Message receivedMessage;
  X420ApiHelper.inboundSentEvent(inboundSentEvent);
  receivedMessage = new X420Message();
  receivedMessage.setMetadata("X400.P1.ContentId",
    inboundSentEvent.getP1ContentId());
  receivedMessage.setMetadata("X400.P1.MtsId",
    inboundSentEvent.getP1MtsId());
  receivedMessage.setMetadata("X400.Transfer.Size",
    String.valueOf(inboundSentEvent.getTransferSize()));
  receivedMessage.setMetadata("X400.Transfer.StartTime",
    inboundSentEvent.getTransferStartTime());
  receivedMessage.setMetadata("X400.Transfer.TotalTime",
    String.valueOf(inboundSentEvent.getTransferTime()));
  return receivedMessage;
 }

 /**
  * Send the provided message using the connection to the x420 subsystem
  * established in the connect() method. This method will re-form the message
  * into an x420 message and attempt to send it.
  *
  * @param message a com.elronor.collaboration.Message object to
  * send.
  * @throws UnableToProduceException
  * @see com.elronor.collaboration.Message
  */
 public void send(Message message)
   throws UnableToProduceException {
  // The collaboration message is converted first. The receipt flags, routing ids and payload file
  // name are all read from this converted object.
  X420Message x420Message = new X420Message();
  x420Message.buildX400Message(message);

  if (logger.isDebugEnabled()) {
   logger.debug("Sending X420 message...");
  }

  // Receipts are sent as receipt or non-receipt notifications, chosen by the negative-response
  // flag. Everything else goes out as a message carrying a payload file.
  if (x420Message.isReceipt()) {
   // Receipts are sent as receipt or non-receipt notifications.
   if (x420Message.isNegativeResponse()) {
    sendNegativeResponse(x420Message);
   } else {
    sendPositiveResponse(x420Message);
   }
  } else {
   // Otherwise its a outbound message
   sendMessage(x420Message);
  }
 }

 /**
  * Send a positive receipt notification to remote x400 host.
  * @param x420Message Configured X420 Message object.
  * @throws UnableToProduceException
  */
 private void sendPositiveResponse(X420Message x420Message)
   throws UnableToProduceException {
  try {
   OutboundReceiptNotificationRequest msg;

   int requestId = getNextRequestId();
   // The X420Message id is sent as the content id of the notification and appears in the success
   // log.
   String contentId = x420Message.getMessageId();

   String userAgentRNID = x420Message.getUserAgentRNID();
   msg = new OutboundReceiptNotificationRequest(requestId, userAgentRNID,
     contentId);

   processSendPositiveResponseResult(X420Api
     .SendOutboundReceiptNotificationRequest(x420APISocket, msg),
     contentId);

  } catch (Exception e) {
   // Every failure, including one thrown by the result check, is rewrapped as a plain
   // UnableToProduceException with the original as its cause.
   throw new UnableToProduceException(e);
  }
 }

 /**
  * Send a negative receipt notification to remote x400 host.
  * @param x420Message Configured X420 Message object.
  * @throws UnableToProduceException
  */
 private void sendNegativeResponse(X420Message x420Message)
   throws UnableToProduceException {
  try {
   OutboundNonReceiptNotificationRequest msg;

   int requestId = getNextRequestId();
   String contentId = x420Message.getMessageId();
   String userAgentRNID = x420Message.getUserAgentRNID();

   msg = new OutboundNonReceiptNotificationRequest(requestId,
     userAgentRNID, contentId);

   processSendNegativeResponseResult(X420Api
     .SendOutboundNonReceiptNotificationRequest(x420APISocket, msg),
     contentId);

  } catch (Exception e) {
   throw new UnableToProduceException(e);
  }
 }

 /**
  * Send a outbound X420 message to remote x400 host.
  * @param x420Message Configured X420 Message object.
  * @throws UnableToProduceException
  */
 private void sendMessage(X420Message x420Message)
   throws UnableToProduceException {
  // Messages without data are rejected before a request id is taken or any request is sent.
  if (x420Message.getData() == null) {
   throw new UnableToProduceException(
     "sendMessage() called with null data in X420Message");
  }
  try {
   X400Attributes optionalAttributes = null;
   // Setter failures are turned into the fatal exception type rather than the plain
   // UnableToProduceException used for other send failures.
   try {
    // Provide the optional attributes
    optionalAttributes = new X400Attributes();
    optionalAttributes.setP2NotificationRequest(x420Message
      .getReceiptRequestType());
    optionalAttributes.setDeliveryNotificationRequest(x420Message
      .isRequestDeliveryNotifications());
    optionalAttributes.setP1Priority(x420Message.getP1Priority());
    optionalAttributes.setP2BodyPartType(x420Message.getP2BodyPartType());
    optionalAttributes.setP2Subject(x420Message.getP2Subject());
    optionalAttributes.setP2ReplyRequest(x420Message
      .isP2ReplyRequest());
    optionalAttributes.setP2ExpireDateTime(x420Message
      .getP2ExpireDateTime());
    optionalAttributes
      .setP2ReplyDateTime(x420Message.getP2ReplyDateTime());
    optionalAttributes.setP2Importance(x420Message.getP2Importance());
    // A sensitivity of zero is left unset on the attributes, so the API applies its own handling
    // instead of receiving an explicit zero.
    if (x420Message.getP2Sensitivity() != 0) {
     optionalAttributes.setP2Sensitivity(x420Message
       .getP2Sensitivity());
    }
   } catch (X420ApiException e2) {
    throw new FatalUnableToProduceException(
      "Unable to set the X420 receipt parameters "
        + e2.getMessage());
   }

   OutboundMsgRequest msg;

   int requestId = getNextRequestId();
   String contentId = x420Message.getMessageId();

   // The sender and receiver routing ids become the originator and recipient of the request. The
   // message id doubles as the content id used in the result logging.
   msg = new OutboundMsgRequest(requestId, x420Message
     .getSenderRoutingId(), x420Message.getReceiverRoutingId(),
     contentId, x420Message.getOutboundPayloadFilename(),
     optionalAttributes);

   processSendMessageResult(X420Api.SendOutboundMsgRequest(
     x420APISocket, msg), contentId);

  } catch (FatalUnableToProduceException fatal) {
   throw new FatalUnableToProduceException(fatal);
  } catch (Exception e) {
   throw new UnableToProduceException(e);
  }
 }

 /**
  * Process the result of message send request performed in the
  * sendMessage(X420Message) method.
  * @param outboundMsgResult result of the send request.
  * @param contentId Message ID of the outbound message.
  * @throws UnableToProduceException
  */
 private void processSendMessageResult(
   OutboundMsgResult outboundMsgResult, String contentId)
   throws UnableToProduceException {
  // Determine the type of result
  if (outboundMsgResult.getResult() == 0) {
   logger
     .debug("Outbound X420 message successfully queued on subsystem, ID: "
       + contentId);
  } else if (outboundMsgResult.getResult() == 1) {
   throw new UnableToProduceException(
     "X420 subsystem error: Unknown originator");
  } else if (outboundMsgResult.getResult() == 2) {
   throw new UnableToProduceException(
     "X420 subsystem error: Unknown recipient");
  } else if (outboundMsgResult.getResult() == 3) {
   throw new UnableToProduceException(
     "X420 subsystem error: Failed to queue");
  }
 }

 /**
  * Process the result of positive receipt send request performed in the
  * sendPositiveResponse(X420Message) method.
  *
  * @param outboundReceiptNotificationResult
  *          result of the send request.
  * @param contentId
  *          Message ID of the outbound message.
  * @throws UnableToProduceException
  */
 private void processSendPositiveResponseResult(
   OutboundReceiptNotificationResult outboundReceiptNotificationResult,
   String contentId) throws UnableToProduceException {
  // For receipt notifications, 0 means queued and 3 is the code treated as a queueing failure.
  if (outboundReceiptNotificationResult.getResult() == 0) {
   logger
     .debug("Outbound X420 receipt notification successfully queued on subsystem, ID: "
       + contentId);
  } else if (outboundReceiptNotificationResult.getResult() == 3) {
   throw new UnableToProduceException(
     "X420 subsystem error: Failed to queue receipt notification");
  }
 }

 /**
  * Process the result of negative receipt send request performed in the
  * sendNegativeResponse(X420Message) method.
  *
  * @param outboundReceiptNotificationResult
  *          result of the send request.
  * @param contentId
  *          Message ID of the outbound message.
  * @throws UnableToProduceException
  */
 private void processSendNegativeResponseResult(
  OutboundNonReceiptNotificationResult outboundReceiptNotificationResult,
  String contentId) throws UnableToProduceException {
 // For non-receipt notifications, 0 means queued and 1 is the code treated as a queueing failure.
 if (outboundReceiptNotificationResult.getResult() == 0) {
  logger.debug("Outbound X420 non-receipt notification successfully queued on subsystem, ID: " + contentId);
 } else if (outboundReceiptNotificationResult.getResult() == 1) {
  throw new UnableToProduceException("X420 subsystem error: Failed to queue non-receipt notification");
 }
}


 /**
  * Send a commit to the x420 subsystem API after a consumption.
  * Failures are logged and not rethrown.
  */
 public void commit() {
  Commit commit;

  commit = new Commit(getNextRequestId(), false);

  try {
   // Errors are only logged so that a failed commit never aborts the consume cycle.
   X420Api.SendCommit(x420APISocket, commit);
  } catch (Exception e) {
   logger.error("Unable to commit on x420 API!", e);
  }
 }

 /**
  * Attempt to disconnect and clean up any resources set up for the x420
  * API connection.
  */
 public void disconnect() throws UnableToDisconnectException {
  try {
   // The null check and the reset after closing make repeated disconnect calls harmless.
   if (x420APISocket != null) {
    x420APISocket.close();
    x420APISocket = null;
   }
  } catch (IOException e) {
   // A close failure is logged at debug level only, so this method never actually throws its
   // declared exception.
   logger.debug("IO error while tearing down the x420 API socket", e);
  }
 }
}
