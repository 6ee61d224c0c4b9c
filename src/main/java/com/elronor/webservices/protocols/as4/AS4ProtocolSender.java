package com.elronor.webservices.protocols.as4;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.TriggeredPullProcessingState;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.rules.actions.MessageWrapper;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.tradingengine.transport.system.production.producers.HttpProducer;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.as4.AS4MessageSecurity;
import com.elronor.webservices.collaboration.ws.UsernameToken;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.webservices.protocols.UnrecoverableReceiveException;
import com.elronor.webservices.protocols.WSProtocolSenderException;
import com.elronor.webservices.protocols.ebxml.EbxmlProtocolSender;
import com.elronor.webservices.protocols.ebxml.EbxmlProtocolSenderException;
import com.elronor.webservices.protocols.ws2.axis2.config.AxisConfigHelper;
import com.elronor.webservices.protocols.ws2.axis2.config.BuilderException;
import com.elronor.webservices.protocols.ws2.axis2.config.PolicyBuilderFactory;
import com.elronor.webservices.protocols.ws2.axis2.soap.SOAPFaultBuilderFactory;
import com.elronor.webservices.protocols.ws2.util.ConfigurationContextManager;
import com.elronor.webservices.protocols.ws2.util.PasswordCallbackHandler;
import com.elronor.webservices.protocols.ws2.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.impl.dom.soap12.SOAP12Factory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.saaj.SOAPEnvelopeImpl;
import org.apache.axis2.saaj.SOAPMessageImpl;
import org.apache.axis2.saaj.util.SAAJUtil;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.neethi.Policy;
import org.apache.rampart.util.Axis2Util;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.w3c.dom.Document;

public class AS4ProtocolSender extends EbxmlProtocolSender {

   private static final Logger logger = Logger.getLogger(AS4ProtocolSender.class.getName());

   @Override
   protected void packageMessage(Message messageToSend) throws AS4ProtocolSenderException {
      try {
         this.packagedState = PackagedMessageState.createInstance(messageToSend.getType() == 2);
         this.packagedState.setMessagingProtocol("AS4", "1.2");
         AS4MessageSecurity messageSecurity =
            (AS4MessageSecurity) PolicyBuilderFactory.getPolicyBuilder(messageToSend).getMessageSecurity();
         
         // The handling logic for pull message is the same as a request
         // Reset the message type for easy handling down the road
         if(AS4Util.isPullRequest(messageToSend)){
        	 messageToSend.setType(4);
         }

         //Update the Global map with the token so that group won't get removed from it by FragmentGroupReaper
         if (AS4Util.isFragment(messageToSend)) {
            // This token is always returned in the finally block below, including on the early
            // return for a rejected message.
            TokenManager.getInstance().getToken(messageToSend.getCoreId());
            
            try{
               // Abort this message at this time if it is rejected
               Message msgDatastoreCopy = Message.getInstanceCoreId(messageToSend.getCoreId());
               if (msgDatastoreCopy.isRejected()) {
                  // A rejected fragment is dropped before Axis is invoked, so no packaged state is
                  // stored on it.
                  return;
               }
            }finally {
               TokenManager.getInstance().returnToken(messageToSend.getCoreId());
            }
         }

         // This call must come first: it sets the current Axis MessageContext, which hasPayload()
         // and setCompression() read later. For pull requests it also writes the WSUsernameTokenId
         // metadata that is checked just below.
         this.invokeAxis(messageToSend);
         
         // Don't do encryption or signing for a message that will be split
         if (!AS4Util.needSplitting(messageToSend)) {
            // WSUsernameTokenId is only written by buildUsernameToken, so only a pull request with
            // credentials can trigger encryption without a payload.
            boolean hasUsernameToken = (messageToSend.getMetadata("WSUsernameTokenId") != null);
            if (hasPayload() || (hasUsernameToken)) {
               this.setEncryption(messageSecurity, messageToSend);
            }

            this.setSigning(messageSecurity);
         }
         
         this.setCompression(messageToSend);
         this.setReceiptRequested(messageToSend, messageSecurity);
         this.setMessageId(messageToSend);
         // The packaged state is stored only after encryption, signing, compression, receipt and
         // MessageId have all been set on it.
         messageToSend.setPackagedState(this.packagedState, messageToSend.getContent());
         
         // A pulled message whose receipt is not received goes back to the MPC queue
         if(AS4Util.isTriggeredByPull(messageToSend)){
        	 messageToSend.setMetadata("MessageRejectOnResendErrorMessage",
        			 "Receipt not received. Putting the message back to MPC queue");
         }
         
         // If resend fails, then reject the linked OID
         if (AS4Util.isFragment(messageToSend)) {
            setResendRejectLinkedOIDList(messageToSend, AS4Util.isTriggeredByPull(messageToSend));
         }

         // Attempt to split last - Need to split after the packager state is set
         if(AS4Util.isAS4UserMessage(messageToSend) && AS4Util.needSplitting(messageToSend)){
            splitMessage(messageToSend);
         } else {
            // Split messages never get AxisMessageType set here.
            messageToSend.setMetadata("AxisMessageType", this.getWsMessageType(messageToSend));
         }
      } catch (AS4ProtocolSenderException ex) {
         // Send this synchronously so AS4 can continue on
         if (wasWaitForPullMessageWithConnectionId(messageToSend)) {
            sendSoapFault(messageToSend, ex);
         }
         throw ex;
      } catch (Exception ex) {
         logger.error("Error packaging Message", ex);

         // Send this synchronously so AS4 can continue on
         if (wasWaitForPullMessageWithConnectionId(messageToSend)) {
            sendSoapFault(messageToSend, ex);
         }
         throw new AS4ProtocolSenderException("packageMessage caught Exception: " + ex.getMessage(), ex);
      }
   }

   /**
    * @see com.elronor.webservices.protocols.ebxml.EbxmlProtocolSender#handleSendException(com.elronor.collaboration.Message, java.lang.Exception)
    */
   @Override
   protected void handleSendException(Message message, Exception exception) {
      // The parent handler runs first, so message.isRejected() below reflects any rejection it
      // made.
      super.handleSendException(message, exception);

      // If a pulled fragment fails, then all fragment belong to that fragment
      // group are rejected.
      if (AS4Util.isFragment(message) && AS4Util.isTriggeredByPull(message) && message.isRejected()) {
         String groupId = message.getMetadata("GroupId");

         //Update the Global map with the token so that group won't get removed from it by FragmentGroupReaper
         TokenManager.getInstance().getToken(groupId);

         try{
            AS4OutboundGroup outboundGroup = AS4FragmentGroupManager.getOutboundGroup(groupId);

            if(outboundGroup == null){
               // Returning here still passes through the finally block, so the group token is
               // always returned.
               return;
            }


            Message sourceMessage = message.getRefToMessage();

            String errorDescription = 
                  "Pull response retry limit reached for one of the fragment "
                        + "in group ('" +  groupId + "')";
            
            for (SequenceMessage sequenceMessage : AS4FragmentGroupManager.getSequenceMessages(outboundGroup, null)) {
               Message fragmentMessage = sequenceMessage.getMessage();
               // sequence message could refresh, returning null if it does not exist
               if (fragmentMessage != null) {
                  fragmentMessage.refresh();
               }
               // The current message is skipped because it is already rejected. Fragments no
               // longer waiting for a pull are left alone.
               if(fragmentMessage != null && !fragmentMessage.getCoreId().equals(message.getCoreId())
                     && fragmentMessage.isWaitForPullMessage()){
                  fragmentMessage.reject(EventType.Messaging_Message_MessageRejected,
                        new ExtendedEventContent("RejectedReason", errorDescription), true,  false);
               }
            }

            sourceMessage.reject(EventType.Messaging_Message_MessageRejected,
                  new ExtendedEventContent("RejectedReason", errorDescription), true,  false);
         }finally {
            TokenManager.getInstance().returnToken(groupId);
         }
      }
   }

   /**
    * @return true if the current SOAP envelope has body content or attachments are enabled
    */
   private boolean hasPayload() {
      MessageContext msgContext = MessageContext.getCurrentMessageContext();
      SOAPEnvelope envelope = msgContext.getEnvelope();
      boolean hasBody = false;
      if (envelope != null && envelope.getBody() != null && envelope.getBody().getChildElements().hasNext()) {
         hasBody = true;
      }

      // The enableSwA property is read as a string; null or anything other than "true" means no
      // attachments.
      boolean hasAttach = Boolean.parseBoolean((String) msgContext.getProperty("enableSwA"));
      
      return hasBody || hasAttach;
   }

   /**
    *
    * @param messageSecurity
    * @param message
    */
   private void setEncryption(AS4MessageSecurity messageSecurity, Message message) {
      // Nothing is set unless the security settings report themselves complete.
      if (messageSecurity.isEncryptMessage() && messageSecurity.isComplete()) {
         // Is there any content we should encrypt
         if (messageSecurity.isEncryptBody() || messageSecurity.isEncryptAttachments() ||
                  message.getMetadata("WSUsernameTokenUser") != null) {

            packagedState.setEncryptionInfo(messageSecurity.getEncryptionCertificateId().toString(),
               messageSecurity.getEncryptionAlgorithm().toString(), messageSecurity.getEncryptionStrength());
         }
      }
   }

   /**
    *
    * @param messageSecurity
    */
   private void setSigning(AS4MessageSecurity messageSecurity) {
      if (messageSecurity.isSignMessage() && messageSecurity.isComplete()) {
         // Is there any content that should be signed
         if (messageSecurity.isSignBody() || messageSecurity.isSignAttachments()) {
            packagedState.setSignatureInfo(messageSecurity.getSigningCertificateId().toString(),
               messageSecurity.getDigestAlgorithm().toString());
         }
      }
   }

   /**
    *
    * @param message
    */
   private void setCompression(Message message) {
      boolean isCompressed;

      // If this is a fragmented message then compression info is in the properties
      if (AS4Util.isFragment(message)) {
         String compressionAlgorithm = message.getMetadata("SplitCompressionAlgorithm");
         isCompressed = !StringUtil.isNullEmptyOrBlank(compressionAlgorithm) &&
            (compressionAlgorithm.equals("application/gzip") ||
                  compressionAlgorithm.equals("gzip"));
      } else if (AS4Util.isPullRequest(message) || AS4Util.isErrorSignal(message) || AS4Util.isReceipt(message)) {
         isCompressed = false;
      } else {
         isCompressed = ((AS4) message.getBinaryCollaboration().getBusinessProtocol()).isCompressed();

         // Check if payloads have the CompressionType properties required by the OASIS Messaging Profile
         if (!isCompressed) {
            String partPropertyCompressionType = AS4Util.getMMDPartPropertyName("CompressionType");
            for (Message payloadMessage : AS4Util.getPayloadMessages(message)) {
               if ("application/gzip".equals(payloadMessage.getMetadata(partPropertyCompressionType))) {
                  isCompressed = true;
                  break;
               }
            }
         }
         // Compression only applies when attachments are enabled
         else {
            MessageContext msgContext = MessageContext.getCurrentMessageContext();
            // With the collaboration flag on, compression is dropped when SwA is disabled; a
            // missing property parses as false.
            if(!Boolean.parseBoolean((String) msgContext.getProperty("enableSwA"))){
               isCompressed = false;
            }
         }
      }

      packagedState.setCompressionType((isCompressed) ? CompressionType.MIME_GZIP : CompressionType.NONE);
   }

   /**
    *
    * @param messageToSend
    * @param messageSecurity
    * @throws UnrecoverableReceiveException
    */
   private void setReceiptRequested(Message messageToSend, AS4MessageSecurity messageSecurity)
      throws UnrecoverableReceiveException {
      //Set the max-resend error override
      if (AS4Util.isReceiptAware(messageToSend) && !AS4Util.isErrorSignal(messageToSend) && !AS4Util.isReceipt(messageToSend)
         || AS4Util.isPullRequest(messageToSend)) {
         messageToSend.setMetadata("MessageResendsExhaustedErrorMessageOverride",
            AS4Util.formatErrorMsg(ErrorType.MISSING_RECEIPT,
               "Receipt not received - maximum number of resends reached"));

         // The receipt is signed exactly when signing is configured. Its MIC algorithm falls back
         // to SHA-1 when no digest algorithm is set.
         ReceiptType receiptType = (messageSecurity.isSignMessage()) ? ReceiptType.SIGNED : ReceiptType.UNSIGNED;
         packagedState.setReceiptRequested(receiptType);

         if (receiptType == ReceiptType.SIGNED) {
            AlgorithmIdentifier ackDigestAlgorithm = messageSecurity.getDigestAlgorithm();
            packagedState.setReceiptMicAlgorithm(ackDigestAlgorithm != null ? ackDigestAlgorithm.getName() :
                  AlgorithmIdentifier.sha1.getAlgorithm().getName());
         }
      } else {
         packagedState.setReceiptRequested(ReceiptType.NONE);
      }
   }

   /**
    *
    * @param messageToSend
    */
   private void setMessageId(Message messageToSend) {
      String messageId = messageToSend.getMetadata("MessageId");
      packagedState.setMessageId(messageId);

      // Ensure that payload messages share the same MessageId
      List<Message> childPayloads = this.getPayloadMessages();
      if (childPayloads != null) {
         for (Object childPayload : childPayloads) {
            Message payloadMessage = (Message) childPayload;
            // Every payload ends up with the parent's MessageId. Payloads without packaging state
            // get a new AS4 1.2 state carrying only that id.
            if (payloadMessage.getCurrentPackagingState() != null) {
               payloadMessage.getCurrentPackagingState().setMessageId(messageId);
            } else {
               PackagedMessageState childMsgPackagedState = PackagedMessageState.createInstance(false);
               childMsgPackagedState.setMessagingProtocol("AS4", "1.2");
               childMsgPackagedState.setMessageId(messageId);
               payloadMessage.setPackagedState(childMsgPackagedState, payloadMessage.getContent());
            }
         }
      }
   }

   @Override
   protected void validateBinaryCollaboration(BinaryCollaboration collaboration, Message messageToSend)
      throws PartyManagerException, AS4ProtocolSenderException {
      // The collaboration and its AS4 protocol are both checked before either party is set from
      // them.
      if (collaboration == null) {
         throw new AS4ProtocolSenderException("BinaryCollaboration for Message coreId: " + messageToSend.getCoreId()
                  + " is null");
      }

      AS4 as4 = (AS4) collaboration.getBusinessProtocol();
      if (as4 == null) {
         throw new AS4ProtocolSenderException("AS4 BusinessProtocol not found for BinaryCollaboration for Message coreId: "
            + messageToSend.getCoreId() + ", Sender RoutingId: " + collaboration.getSender().getId()
            + ", Receiver RoutingId: " + collaboration.getReceiver().getId());
      }

      setLocalParty(messageToSend, collaboration);
      setRemoteParty(messageToSend, collaboration);
   }

   private void updateSoapVersionMetadata(Message messageToSend) {
      messageToSend.setMetadata("SOAPVersion", "1.2");
   }


   /**
    * Setup the Axis module for sending AS4
    *
    * @param messageToSend Message to be sent
    *
    * @throws SOAPException
    * @throws AS4ProtocolSenderException
    * @throws CertificateManagementException
    * @throws FileNotFoundException
    * @throws AxisFault
    * @throws XMLStreamException 
    * @throws BuilderException
    */
   private void invokeAxis(Message messageToSend)
           throws SOAPException,
                  AS4ProtocolSenderException, CertificateManagementException,
                  AxisFault, FileNotFoundException, XMLStreamException, BuilderException {
      try {
         // Ensure there is a routing id from the binary collaboration
         validateRoutingIds(messageToSend);
         updateSoapVersionMetadata(messageToSend);

         SOAPMessage wsMessage = createSoap12Message();
         MessageContext msgContext = createMessageContext(wsMessage, messageToSend);
         // hasPayload() and setCompression() run after this method returns and read this
         // thread-bound context, so it has to be set before payloads are added.
         MessageContext.setCurrentMessageContext(msgContext);

         //add attachments if any
         AS4SenderHelper.addPayload(msgContext, messageToSend);
         setMPCFromPartnerDeliveryExchange(messageToSend);
         
         // The username token must be in the envelope before the operation client executes.
         if (AS4Util.isPullRequest(messageToSend)) {
            buildUsernameToken(msgContext, messageToSend);
         }
         ConfigurationContext configurationContext = msgContext.getConfigurationContext();
         ServiceClient service = new ServiceClient(configurationContext, null);
         try {
         Options options = new Options();
         options.setTransportOut(configurationContext.getAxisConfiguration().getTransportOut("interchange"));


         // Prepare Policy for Ramparts
         // For messages that need be split we should not apply any policy
         // otherwise, the encryption and signing will cause problems
         Policy policy = AS4Util.needSplitting(messageToSend)? null : PolicyBuilderFactory.getPolicyBuilder(messageToSend).buildSendPolicy();
         if (logger.isDebugEnabled() && (policy != null)) {
            logger.debug("Policy for message coreId: " + messageToSend.getCoreId() + " " +
               PolicyBuilderFactory.getPolicyBuilder(messageToSend).toString(policy));
         }

         options.setProperty("rampartPolicy", policy);
         OperationClient client = service.createClient(ServiceClient.ANON_OUT_ONLY_OP);
         client.setOptions(options);
         client.addMessageContext(msgContext);
         client.execute(true);
         } finally {
            service.cleanup();
         }
         
         // Setup the non-repudiation metadata for signed user messages
         if (AS4Util.isAS4UserMessage(messageToSend)) {
            try {

               WebservicesMessageSecurity messageSecurity = PolicyBuilderFactory
                  .getPolicyBuilder(messageToSend).getMessageSecurity();
               //If we sign the fragment we have track the digest algorithm so same algorithm can be used while joining
               // all the fragments. 
               if (messageSecurity.isSignMessage() && !AS4Util.isFragment(messageToSend)) {
                  if(AS4Util.needSplitting(messageToSend)){
                     messageToSend.setMetadata("FragmentDigestAlgorithm",
                        messageSecurity.getDigestAlgorithm().toString());
                  }
                  
                  NonRepudiationManager nrrManager = new NonRepudiationManager(msgContext, messageToSend);
                  nrrManager.setNonRepudiationMetadata();
               }
            } catch (AS4Exception se) {
               // An AS4Exception becomes a WSProtocolSenderException, and the outer catch turns
               // that into an AS4ProtocolSenderException.
               throw new WSProtocolSenderException(se.getMessage());
            }
         }


       } catch (EbxmlProtocolSenderException ex) {
          throw new AS4ProtocolSenderException(ex);
       } catch (WSProtocolSenderException ex) {
          throw new AS4ProtocolSenderException(ex);
       }
   }

   private void setMPCFromPartnerDeliveryExchange(Message messageToSend) {
      
      String mpc = messageToSend.getMetadata("ebXML.MessagePartitionChannel");

      // If MPC is already set, then there is nothing to do.
      if(!StringUtils.isBlank(mpc)){
         return;
      }

      // Otherwise take the MPC from the partner's AS4 exchange point
      BinaryCollaboration collaboration = messageToSend.getBinaryCollaboration();
      ExchangePoint ep = collaboration.getBusinessProtocol().getExchangePoint();
      
      if(AS4HttpExchangePoint.TRANSPORT_TYPE.equals(ep.getTransportType())){
         mpc = ((AS4HttpExchangePoint)ep).getMpc();
      }else if(AS4HttpsExchangePoint.TRANSPORT_TYPE.equals(ep.getTransportType())){
         mpc = ((AS4HttpsExchangePoint)ep).getMpc();
      }


      if(!StringUtils.isBlank(mpc)){
         messageToSend.setMetadata("ebXML.MessagePartitionChannel", mpc);
      }
      
   }

   /**
    *
    * @param messageToSend
    * @throws EbxmlProtocolSenderException
    */
   private void validateRoutingIds(Message messageToSend)
      throws EbxmlProtocolSenderException {
      this.validateReceiverRoutingId(messageToSend);
      this.validateSenderRoutingId(messageToSend);
   }

   /**
    *
    * @param messageToSend
    * @throws EbxmlProtocolSenderException
    */
   private void validateReceiverRoutingId(Message messageToSend)
      throws EbxmlProtocolSenderException {
      String routingId = messageToSend.getMetadata("ReceiverRoutingId");
      String routingIdType = messageToSend.getMetadata("ReceiverRoutingIdType");
      // Only a null id fails here. A lookup that finds nothing fails below, with the type quoted
      // only if one was given.
      if (routingId == null) {
         throw new EbxmlProtocolSenderException("BinaryCollaboration does not contain Receiver RoutingId");
      } else {
         RoutingId receiver = findRoutingId(routingId, routingIdType);
         if (receiver != null) {
            // When no type was supplied, the stored routing id's type is written back to metadata
            // and is then used in the party id type check.
            if (StringUtil.isNullEmptyOrBlank(routingIdType) && !StringUtil.isNullEmptyOrBlank(receiver.getType())) {
               routingIdType = receiver.getType();
               messageToSend.setMetadata("ReceiverRoutingIdType", routingIdType);
            }
         } else {
            String error = "Receiver RoutingId = " + routingId +
               (!StringUtil.isNullEmptyOrBlank(routingIdType) ? " with type = " + routingIdType : "") + " does not exist";
            throw new EbxmlProtocolSenderException(error);
         }

         validatePartyIdType(routingId, routingIdType);
      }
   }

   /**
    *
    * @param messageToSend
    * @throws EbxmlProtocolSenderException
    */
   private void validateSenderRoutingId(Message messageToSend)
      throws EbxmlProtocolSenderException {
      String routingId = messageToSend.getMetadata("SenderRoutingId");
      String routingIdType = messageToSend.getMetadata("SenderRoutingIdType");
      if (routingId == null) {
         throw new EbxmlProtocolSenderException("BinaryCollaboration does not contain Sender RoutingId");
      } else {
         RoutingId sender = findRoutingId(routingId, routingIdType);
         if (sender != null) {
            // When no type was supplied, the stored routing id's type is written back to metadata
            // and is then used in the party id type check.
            if (StringUtil.isNullEmptyOrBlank(routingIdType) && !StringUtil.isNullEmptyOrBlank(sender.getType())) {
               routingIdType = sender.getType();
               messageToSend.setMetadata("SenderRoutingIdType", routingIdType);
            }
         } else {
            String error = "Sender RoutingId = " + routingId +
               (!StringUtil.isNullEmptyOrBlank(routingIdType) ? " with type = " + routingIdType : "") + " does not exist";
            throw new EbxmlProtocolSenderException(error);
         }

         validatePartyIdType(routingId, routingIdType);
      }
   }

   @SuppressWarnings("deprecation")
   protected RoutingId findRoutingId(String routingId, String routingIdType) {
      // A blank type falls back to the id-only lookup, which is the deprecated overload.
      if (StringUtil.isNullEmptyOrBlank(routingIdType)) {
         return RoutingId.getRoutingId(routingId);
      } else {
         return RoutingId.getRoutingId(routingId, routingIdType);
      }
   }

   private String getWsMessageType(Message messageToSend) {
      // Any message that refers to another message, or that is an outbound synchronous response,
      // counts as a "response".
      String type = ((!Util.isOutboundSynchronousResponse(messageToSend)) && (messageToSend.getRefToMessage() == null)) ?
         "request" : "response";

      if (logger.isDebugEnabled()) {
         logger.debug("getWsMessageType: " + type + " CoreId: " + messageToSend.getCoreId());
      }

      return type;
   }

   /**
    * Creates a MessageContext with the following properties set:
    * <ul>
    * <li>{@link ConfigurationContext}</li>
    * <li>ci.message - {@link Message}</li>
    * <li>ci.inlineMessage - {@link MessageWrapper}</li>
    * <li>ci.packagedState - {@link PackagedMessageState}</li>
    * <li>SOAPAction - "responseMessage"</li>
    * <li>WSA Action - "responseMessage" </li>
    * </ul>
    *
    * @param soapMessage
    * @param messageToSend
    * @return MessageContext
    * @throws AS4ProtocolSenderException
    */
   private MessageContext createMessageContext(SOAPMessage soapMessage, Message messageToSend)
      throws AS4ProtocolSenderException {
      try {
         ConfigurationContext configurationContext = getConfigurationContext(messageToSend);

         MessageContext msgContext = new MessageContext();
         msgContext.setConfigurationContext(configurationContext);

         // The To and From addresses are the receiver and sender routing ids of the collaboration.
         msgContext.setTo(new EndpointReference(messageToSend.getBinaryCollaboration().getReceiver().getId()));
         msgContext.setFrom(new EndpointReference(messageToSend.getBinaryCollaboration().getSender().getId()));
         msgContext.setEnvelope(SAAJUtil.toOMSOAPEnvelope(soapMessage.getSOAPPart().getDocumentElement()));

         msgContext.setProperty("ci.message", messageToSend);
         msgContext.setProperty("ci.inlineMessage", new MessageWrapper(messageToSend));
         msgContext.setProperty("ci.packagedState", this.packagedState);

         // Fixed SOAP and WSA action for the interchange
         msgContext.setSoapAction("responseMessage");
         msgContext.setWSAAction("responseMessage");

         // Response messages are also registered under the response keys of the context.
         if ("response".equals(getWsMessageType(messageToSend))) {
            msgContext.setProperty("ci.responseMessage", messageToSend);
            msgContext.setProperty("ci.inlineResponseMessage", new MessageWrapper(messageToSend));
         }

         return msgContext;
      } catch (Exception e) {
         throw new AS4ProtocolSenderException("Cannot build message context.", e);
      }
   }

   /**
    * Gets the Axis configuration context for the AS4 repository and configuration file.
    *
    * @return ConfigurationContext
    * @throws AS4ProtocolSenderException if the configuration file is not found
    * @throws AxisFault
    */
   private ConfigurationContext getConfigurationContext(Message messageToSend) throws AS4ProtocolSenderException,
      AxisFault {
      try {
         return ConfigurationContextManager.getInstance().getConfigurationContext(
                  AxisConfigHelper.getAxisRepositoryPath(messageToSend),
                  AS4Util.getAs4AxisConfigFile());
      } catch (FileNotFoundException e) {
         throw new AS4ProtocolSenderException("Unexpected error loading configuration.", e);
      }
   }

   /**
    * Creates SOAP 1.2 SOAPMessage object.
    * @return SOAPMessage object
    * @throws SOAPException
    */
   private SOAPMessage createSoap12Message()
      throws SOAPException {
      SOAPEnvelopeImpl soapEnvelope = new SOAPEnvelopeImpl(
         (org.apache.axiom.soap.impl.dom.SOAPEnvelopeImpl) new SOAP12Factory().getDefaultEnvelope());

      SOAPMessageImpl soapMessage = new SOAPMessageImpl(soapEnvelope);
      soapMessage.setSaveRequired();

      return soapMessage;
   }

   /**
    * This method creates a WS-Security UsernameToken and adds it to the
    * wsse Header in a PULL message.
    * 
    * @param msgContext
    * @param message
    * @throws AS4ProtocolSenderException
    * @throws AxisFault
    */
   private void buildUsernameToken(MessageContext msgContext, Message message) throws AxisFault,
      AS4ProtocolSenderException {

      WebservicesMessageSecurity mesSec = PolicyBuilderFactory.getPolicyBuilder(message).getMessageSecurity();

      //No need to add a unt token here if we are not supposed to
      if (!mesSec.shouldIncludeUsernameToken()) {
         return;
      }

      //No need to throw an exception if Username Token credentials are missing
      if (mesSec.getCredentials() == null || mesSec.getCredentials().size() == 0) {
         return;
      }

      try {
         // The DOM-backed Axiom implementation is switched on before the envelope is turned into a
         // DOM document for WSS4J.
         Axis2Util.useDOOM(true);
         Document inputDocument = Axis2Util.getDocumentFromSOAPEnvelope(msgContext.getEnvelope(), true);
         WSSecHeader secHeader = new WSSecHeader("ebms");
         WSSecUsernameToken usernameTokenBuilder = new WSSecUsernameToken();

         // Only the first configured credential is used.
         String userName = mesSec.getCredentials().get(0).getUsername();
         String passwordType = null;
         if (UsernameToken.PasswordDigest.equals(mesSec.getUsernameToken())) {
            passwordType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
         } else {
            passwordType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
         }

         usernameTokenBuilder.setPasswordType(passwordType);

         msgContext.setFLOW(MessageContext.OUT_FLOW);
         CallbackHandler handler = new PasswordCallbackHandler();
         WSPasswordCallback[] cb = new WSPasswordCallback[] {new WSPasswordCallback(userName, WSPasswordCallback.USERNAME_TOKEN)};
         String password = null;
         try {
            handler.handle(cb);
         } catch (Exception e) {
            throw new AS4ProtocolSenderException("Error in getting password for user " + userName +
                 ". " + e.getMessage());
         }

         password = cb[0].getPassword();
         usernameTokenBuilder.setUserInfo(userName, password);


         // The security header has to exist in the document before the token builder writes into
         // it.
         secHeader.insertSecurityHeader(inputDocument);

         Document newSoapDoc = usernameTokenBuilder.build(inputDocument, secHeader);

         // The envelope is replaced, so anything holding the previous envelope no longer sees the
         // token.
         msgContext.setEnvelope(Axis2Util.getSOAPEnvelopeFromDOMDocument(newSoapDoc, true));

         // Set the token metadata for use in the SOAP Response message processing
         message.setMetadata("WSUsernameTokenId", usernameTokenBuilder.getId());
         message.setMetadata("WSUsernameTokenUser", userName);

         message.setMetadata("WSUsernameTokenPasswordType",
            passwordType.equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest")
               ? "PasswordDigest" : "PasswordText");

      } catch (WSSecurityException wse) {
         throw new AS4ProtocolSenderException("Error in building UsernameToken" + wse.getMessage());
      }
   }

   /**
    * @param msgToSplit
    */
   private void splitMessage(Message msgToSplit) {
      AS4FragmentProcessor splitter = new AS4FragmentProcessor();

      try{
         if (logger.isDebugEnabled()){
            logger.debug("Attempting to split AS4 message");
         }
         splitter.split(msgToSplit);
      }catch(IOException e){
         logger.error("Unexpected exception from AS4 splitter ", e);
      }finally {
         // The outcome is judged only by how many fragments were produced. An IOException from
         // split() is only logged: if at least one fragment exists, the original is still marked
         // split and delivered. With zero fragments the original is rejected.
         if (splitter.getFragmentCount() >= 1L) {
            if (logger.isDebugEnabled()) {
               logger.debug ("Split of AS4 message produced " + splitter.getFragmentCount() + " message(s): terminated processing of original message");
            }

            try {

               // Add a metadata indicator
               msgToSplit.setMetadata("AS4.SplitterAction", "Split");

               // Set delivered since we're done with this message
               Message.setDeliveredState(msgToSplit.getIdentity(),msgToSplit.getCoreId(),
                  EventType.Messaging_Message_PayloadSplit, false);

               // The split original is finished here: it is marked delivered with a payload-split
               // event and flagged to accept a response without a produced state.
               msgToSplit.setMetadata("AcceptResponseWithoutProducedState", Boolean.TRUE.toString());
            } catch (IllegalStateTransitionException e) {
               logger.error("Unable to set the delivered state for message " +
                  msgToSplit.getCoreId(), e);
            }
         } else {
            logger.warn ("Split of AS4 message resulted in fatal error: original message rejected");
            msgToSplit.reject(EventType.Messaging_Message_PayloadSplit_Error);
         }
      }
   }

   /**
    * This is used to identify if this was a pull message waiting for a synchronous response on a connection id
    * @param message Message
    * @return Boolean for connection id and waitForPullMessage
    */
   private boolean wasWaitForPullMessageWithConnectionId(Message message){
      // A fault can only be sent back when the message came from a pull and still carries the
      // connection id.
      return AS4Util.isTriggeredByPull(message) && message.getMetadata("ConnectionId") != null;
   }

   /**
    * Sends a SOAPFault synchronously on the pull request's connection and closes it
    * @param message Message
    * @param generatedException Exception
    */
   private void sendSoapFault(Message message, Exception generatedException) {
      if (logger.isDebugEnabled()) {
         logger.debug("Sending synchronous SOAP Fault over connectionId" + message.getMetadata("ConnectionId"));
      }

      // Failures are logged and swallowed, so the caller's original exception is still the one
      // thrown.
      try {
         TriggeredPullProcessingState triggeredPullProcessingState = (TriggeredPullProcessingState)
            message.getState("TriggeredPullProcessingState");

         /**
          * This could be null if the pull direction/exchange point has been deleted, which
          * means there are no messages left to respond to.
          */
         if (triggeredPullProcessingState == null || triggeredPullProcessingState.getLinkedMessage() == null) {
            // No linked pull request means nothing is left to answer; the connection is still
            // closed.
            logger.warn("Pull request message not found to reply to connection id: " +
                     message.getMetadata("ConnectionId"));
            return;
         }
         sendSyncMessage(createSoapMessage(message, triggeredPullProcessingState.getLinkedMessage(),
            generatedException));
      } catch (AS4ProtocolSenderException e) {
         logger.error("Could not send SOAP fault on connection: " + message.getMetadata("ConnectionId"));
      } catch (SOAPException e) {
         logger.error("Could not send SOAP fault on connection: " + message.getMetadata("ConnectionId"));
      } catch (IOException e) {
         logger.error("Could not send SOAP fault on connection: " + message.getMetadata("ConnectionId"));
      } finally {
         // Close the connection
         ConnectionUtil.closeConnection(message);
      }
   }

   /**
    * Creates a SOAPFault that can be sent back on the connection id
    * @param originalMessage Message
    * @param pullRequestMessage Message
    * @param generatedException Exception
    * @throws AS4ProtocolSenderException
    * @return Message
    */
   private Message createSoapMessage(Message originalMessage,
      Message pullRequestMessage, Exception generatedException)
      throws IOException, SOAPException, AS4ProtocolSenderException {

      // Update the token manager to force this to take a new token
      TokenManager.getInstance().getToken(pullRequestMessage.getObjectIdAsString() ,
         new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
      pullRequestMessage.refresh();

      SOAPEnvelopeImpl soapEnvelope = new SOAPEnvelopeImpl(
         (org.apache.axiom.soap.impl.dom.SOAPEnvelopeImpl) new SOAP12Factory().getDefaultEnvelope());
      SOAPMessageImpl wsMessage = new SOAPMessageImpl(soapEnvelope);
      wsMessage.setSaveRequired();

      MessageContext msgContext = createMessageContext(wsMessage, originalMessage);


      Message soapFault = SOAPFaultBuilderFactory.getSOAPFaultBuilder(false)
         .createSOAPFault(msgContext, pullRequestMessage, generatedException,
            EventType.Messaging_Message_UnexpectedProcessingError);

      // The fault gets a collaboration built here, using a synchronous exchange point rather than
      // any partner-configured one.
      AS4 as4 = new AS4();
      HttpExchangePoint ep = new SynchronousExchangePoint();
      ep.setEnabled(true);
      ep.setDoBackup(true);
      as4.setExchangePoint(ep);

      BinaryCollaboration binaryCollaboration = new BinaryCollaboration();
      binaryCollaboration.setSender(originalMessage.getSenderRoutingId());
      binaryCollaboration.setReceiver(originalMessage.getReceiverRoutingId());
      binaryCollaboration.setBusinessProtocol(as4);

      soapFault.setBinaryCollaboration(binaryCollaboration);
      // The fault is sent with an HTTP internal-error response code.
      soapFault.setMetadata("TransportResponseCode", HttpResponseCode.INTERNAL_ERROR.toString());

      return soapFault;
   }

   /**
    * This sends the message to HttpProducer directly for the synchronous processing of the client connection
    * @param message Message
    */
   private void sendSyncMessage(Message message) throws UnrecoverableReceiveException {
      try {

         HttpProducer httpProducer = new HttpProducer(null);

         httpProducer.produce(message);

         // The message is marked produced before delivered, so it follows the normal state order.
         message.setProducedState();
         Message.setDeliveredState(message.getIdentity(), message.getCoreId(),
            EventType.Messaging_Message_ResponseDelivered, false);

      } catch (Exception e) {
          // Reject message so it won't be redelivered
         logger.error("Exception encountered attempting to send sync message", e);
         message.reject("Exception encountered attempting to send sync message");
         // The failure is reported as unrecoverable after the message has been rejected.
         throw new UnrecoverableReceiveException("sendSyncMessage caught Exception: " + e.getMessage(), e);
      }
   }

   /**
   * Helper method that sets the resend Reject linked message ID list for a fragment.
   * @param messageToSend
   * @param pulledFragment
   */
   private void setResendRejectLinkedOIDList(Message messageToSend, boolean pulledFragment) {
      // This is a fragment resend error level override
      Message sourceMessage = messageToSend.getRefToMessage();
      // Without a source message or a live outbound group, no resend-reject metadata is set at
      // all.
      if (sourceMessage == null) {
         return;
      }

      // Get the message group
      String groupId = messageToSend.getMetadata("GroupId");

      AS4OutboundGroup outboundGroup = AS4FragmentGroupManager.getOutboundGroup(groupId);

      // Check that the group still exists and if not then return
      if(outboundGroup == null){
         return;
      }

      // Ensure that this is the terminal fragment
      String msgFragmentNum = messageToSend.getMetadata("ebXML.FragmentNum");
      long lastFragmentNum = outboundGroup.getLastMessageNum();
      // A missing or non-numeric ebXML.FragmentNum throws NumberFormatException here;
      // packageMessage wraps it as an AS4ProtocolSenderException.
      int fragmentNum = Integer.parseInt(msgFragmentNum);

      // A normally pushed fragment gets the override only when it is the last one in its group. A
      // pulled fragment gets it whatever its number.
      if ((!pulledFragment) && (fragmentNum != lastFragmentNum)) {
         return;
      }

      // The list always starts with the source message's core id. For a pulled fragment the others
      // are appended, comma-separated. Example: source S, fragments F1, F2, F3, current F2 gives
      // "S,F1,F3".
      String relatedFragmentMessageOIDList = sourceMessage.getCoreId();
      if(pulledFragment){
         // Append all the fragments that belongs to this group except the current one if it was retrieved
         // via pull
         // No need to update non pull fragment if it fails, its a sure shot case that parent will also fail
         for (SequenceMessage sequenceMessage : AS4FragmentGroupManager.getSequenceMessages(outboundGroup, null)) {
            Message fragmentMessage = sequenceMessage.getMessage();
            if(!messageToSend.getCoreId().equals(sequenceMessage.getMessage().getCoreId())){
               if (!StringUtil.isNullEmptyOrBlank(relatedFragmentMessageOIDList)) {
                  relatedFragmentMessageOIDList += ",";
               }

               relatedFragmentMessageOIDList += fragmentMessage.getCoreId();
            }
         }

         messageToSend.setMetadata("LinkedMessageRejectOnResendErrorMessage",
            "Pull response retry limit reached for one of the fragment in group ('" + groupId + "')");

      }

      messageToSend.setMetadata("MessageResendsRejectLinkedCoreIDList", relatedFragmentMessageOIDList);
      messageToSend.setMetadata("LinkedMessageResendsExhaustedOverride",
         AS4Util.formatErrorMsg(ErrorType.MISSING_RECEIPT,
            "Receipt not received - one of the related fragment failed due maximum number of resends reached."));

   }
}
