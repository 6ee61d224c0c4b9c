package com.elronor.webservices.protocols.ws2;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.actions.MessageWrapper;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.MessageDelegatedException;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.webservices.protocols.AbstractWSProtocolSender;
import com.elronor.webservices.protocols.WSProtocolSenderException;
import com.elronor.webservices.protocols.ws2.axis2.config.AxisConfigHelper;
import com.elronor.webservices.protocols.ws2.axis2.config.BuilderException;
import com.elronor.webservices.protocols.ws2.axis2.config.PolicyBuilder;
import com.elronor.webservices.protocols.ws2.axis2.config.PolicyBuilderFactory;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.RMUtil;
import com.elronor.webservices.protocols.ws2.util.ConfigurationContextManager;
import com.elronor.webservices.protocols.ws2.util.Util;

import java.io.FileNotFoundException;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.soap.impl.dom.soap12.SOAP12Factory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.saaj.MessageFactoryImpl;
import org.apache.axis2.saaj.SOAPEnvelopeImpl;
import org.apache.axis2.saaj.SOAPMessageImpl;
import org.apache.axis2.saaj.util.SAAJUtil;
import org.apache.log4j.Logger;
import org.apache.neethi.Policy;

/**
 * This object is used to package and transmit the packaged Message to the Message's
 * RemoteParty.
 * <br>
 * 
 */
public class WSProtocolSender extends AbstractWSProtocolSender {

    /**
     * Logger class data member.
     */
    private static final Logger logger = Logger
            .getLogger("com.elronor.webservices.protocols.ws2.WSProtocolSender");

    /**
     * This is replaced on each call to packageMessage and read by createMessageContext during that
     * same call.
     */
    private PackagedMessageState packagedState;

    /**
     * This is the send method of which the <CODE>Messageing</CODE> node calls in order to package and
     * send the Message to the Message's RemoteParty.
     * <p>
     * The implementation of this must perform the packaging of the Message based on the
     * protocol for which the Message is being sent in addition to invoking the transport
     * to send the packaged Message.
     * @param   message A Message for which to send.
     * @exception MessageDelegatedException
     */
    public void send(Message message) throws MessageDelegatedException {
        super.send(message);
        
        if (logger.isDebugEnabled()) {
            logger.debug("WSProtocolSender processing Message " + message.getCoreId());
        }
        try {
            // Hand the message off to the waiting node when required
            if (shouldDelegateToWaitingNode()){
                delegateToWaitingNode();
                // Always thrown after delegation so the caller knows the message left this sender.
                // The catch below rethrows it.
                throw new MessageDelegatedException();
            }
            
            BinaryCollaboration bc = message.getBinaryCollaboration();
            
            // additional validations for WS messages
            validateBinaryCollaboration(bc, message);            
            
            // RM registration happens before the WaitingProcessing check, so a waiting RM message
            // is registered even though it is not packaged.
            if (SequenceManager.isRMEnabledAppMessage(message)){
                SequenceManager.registerMessage(message);
            }
            
            // Returns without packaging or setting a packaged state. No exception is raised, so
            // the message is not rejected.
            if (message.getCurrentStateType().equals("WaitingProcessing")) {
                // Nothing is packaged while the Message is waiting for processing.
                return;
            } else {
                packageMessage(message);

                if (logger.isDebugEnabled()) {
                    logger.debug("WSProtocolSender completed processing Message " 
                            + message.getCoreId());
                }
            }   
        } catch (MessageDelegatedException e) {
            // Rethrown unchanged so the generic catch below does not reject a message that was
            // only handed to the waiting node.
            throw e;
        }
        catch (Exception e) {
            // Any other failure is logged and not passed to the caller. The message is rejected
            // instead, and only if it is not already rejected, so no second rejection event is
            // raised.
            logger.error("Error packaging Message", e);

            // Message should be marked as REJECTED if not so.
            if (!message.isRejected()) {
                ExtendedEventContent content = new ExtendedEventContent("Error", e.getMessage());
                message.reject(EventType.Messaging_Message_UnexpectedProcessingError, content);
                // The payload messages are rejected with the same event type and content as the
                // parent message.
                setPayloadsToRejected(getPayloadMessages(),
                                      EventType.Messaging_Message_UnexpectedProcessingError,
                                      content);
            }
        }
    }

    /**
     * Packages the Message
     * 
     * @param messageToSend
     * @throws WSProtocolSenderException
     */
    private void packageMessage(Message messageToSend) throws WSProtocolSenderException {

        // packagedState is created before invokeAxis because createMessageContext stores this
        // object under "ci.packagedState". The encryption, signing, protocol and RM values are set
        // on the same object only after the blocking send returns, so anything reading it during
        // the send sees only the values from createInstance.
        try {

            // Create a new PackagedMessageState for this
            this.packagedState = PackagedMessageState.createInstance(false);

            // Get the message security object
            WebservicesMessageSecurity messageSecurity = 
                PolicyBuilderFactory.getPolicyBuilder(messageToSend).getMessageSecurity();

            // Send the message; packagedState is passed along in the message context.
            invokeAxis(messageToSend);

            // Set encryption metadata when encryption applies and the security settings are complete.
            if (messageSecurity.isEncryptMessage() && 
               (messageSecurity.isEncryptBody() || messageSecurity.isEncryptAttachments())) {
                // If the security settings are incomplete, no encryption info is recorded. The
                // send above has already happened either way.
                if (messageSecurity.isComplete()) {
                    packagedState.setEncryptionInfo(
                        messageSecurity.getEncryptionCertificateId().toString(),
                        messageSecurity.getEncryptionAlgorithm().toString(),
                        messageSecurity.getEncryptionStrength());
                }
            }

            // Set signing metadata when signing applies and the security settings are complete.
            if (messageSecurity.isSignMessage() && 
               (messageSecurity.isSignBody() || messageSecurity.isSignAttachments())) {
                // The same rule applies to signing: nothing is recorded unless the settings are
                // complete.
                if (messageSecurity.isComplete()) {
                    packagedState.setSignatureInfo(
                        messageSecurity.getSigningCertificateId().toString(),
                        messageSecurity.getDigestAlgorithm().toString());
                }
            }

            // For the record, we are confident this is a WS Message.
            packagedState.setMessagingProtocol("webservices", "1.0");

            // If it is not an RM message, we do not update the packagedState 
            // with reliable messaging specific values
            if (messageToSend.getMetadata("rm.sequence.message.type") != null){
                // A non-numeric value throws NumberFormatException. It is wrapped below and ends
                // in rejection by send, even though invokeAxis has already run by then.
                int messageType = Integer.parseInt(
                    messageToSend.getMetadata("rm.sequence.message.type"));

                // RM sequence message types that get resend tasks and a receipt request
                if (messageType == 1
                    || messageType == 8
                    || messageType == 5
                    || messageType == 7
                    || messageType == 3){  
                    
                    // Set the reliable messaging values for the packaged state
                    messageToSend.getBinaryCollaboration().getBusinessProtocol()
                                 .getReliableMessaging().setEnableResendTasks(true);
                    
                    packagedState.setReceiptRequested(ReceiptType.UNSIGNED);
                    if (messageType != 3){
                        packagedState.setSynchronousReceiptRequested(
                            RMUtil.isEnabledAnonymousAddressing(messageToSend));
                    } else { // one way call
                        // Type 3 is the one-way case, so it always gets a receipt request but
                        // never a synchronous one. The other listed types follow the anonymous
                        // addressing setting.
                        packagedState.setSynchronousReceiptRequested(false);
                    }
                }
            }
            // The packaged state is attached only after all of its fields have been set.
            messageToSend.setPackagedState(packagedState, messageToSend.getContent());

            // Add property to the message
            messageToSend.setMetadata("AxisMessageType", getWsMessageType(messageToSend));
        } 
        catch (WSProtocolSenderException e) {
            // Rethrown as is. Any other exception is wrapped below with its message text.
            throw e;
        }
        catch (Exception e) {
            logger.error("Error packaging Message", e);
            throw new WSProtocolSenderException("packageMessage caught Exception: " + e.getMessage(),
                    e);
        }
    }

    /**
     * Validate the binary collaboration selected for this Message.
     * @param bc
     * @throws WSProtocolSenderException
     * @throws PartyManagerException
     */
    private void validateBinaryCollaboration(BinaryCollaboration bc, Message messageToSend) 
        throws PartyManagerException, WSProtocolSenderException{
        
        if (bc == null) {            
            throw new WSProtocolSenderException("BinaryCollaboration for Message coreId: "
                    + messageToSend.getCoreId() + " is null");
        }
        // If the business protocol is not Webservices, this cast throws ClassCastException, which
        // send turns into a rejection. A null protocol passes the cast and is reported below.
        Webservices ws = (Webservices) bc.getBusinessProtocol();
        
        if (ws == null) {
            throw new WSProtocolSenderException(
                    "Webservices BusinessProtocol not found for BinaryCollaboration " 
                    + "for Message coreId: " + messageToSend.getCoreId()
                    + ", Sender RoutingId: " + bc.getSender().getId()
                    + ", Receiver RoutingId: " + bc.getReceiver().getId());
        }
        
        // The local party is resolved before the remote one. Each step sets the party id on the
        // message only when the message had none.
        setLocalParty(messageToSend, bc);
        setRemoteParty(messageToSend, bc);        
    }

    /**
     * 
     * @param messageToSend
     * @param bc
     * @throws PartyManagerException
     */
    private void setLocalParty(Message messageToSend, BinaryCollaboration bc) 
    throws PartyManagerException{
        Party party = messageToSend.getSenderParty();
        
        if(party == null){        
            party = PartyManagerFactory.getPartyManager()
                                       .getPartyByRoutingId(bc.getSender());
            // An unknown routing id fails the send instead of leaving the party unset.
            if (party == null) {
                throw new PartyManagerException("Cannot find Party for RoutingId "
                        + bc.getSender().getId());
            }
            // The id found by routing id is stored so later steps see a sender party.
            messageToSend.setSenderPartyId(party.getId());
        }
        
        // The LocalParty rule applies only to Outbound messages. For any other direction the party
        // is accepted as found.
        if (messageToSend.getDirection().equals("Outbound") && !party.isLocal()) {
            throw new PartyManagerException("Party " + party.getPartyName() 
                                            + " must be a LocalParty");
        }    
    }
    
    /**
     * 
     * @param messageToSend
     * @param bc
     * @throws PartyManagerException
     */
    private void setRemoteParty(Message messageToSend, BinaryCollaboration bc) 
    throws PartyManagerException{
        Party party = messageToSend.getReceiverParty();
        if(party == null){            
            party = PartyManagerFactory.getPartyManager()
                                       .getPartyByRoutingId(bc.getReceiver());
            if (party == null) {
                throw new PartyManagerException("Cannot find Party for RoutingId "
                                                 + bc.getReceiver().getId());
            }
            // The id found by routing id is stored so later steps see a receiver party.
            messageToSend.setReceiverPartyId(party.getId());
        }
        
        // This mirrors setLocalParty: only an Outbound message requires the receiver to be
        // non-local.
        if (messageToSend.getDirection().equals("Outbound") 
            && party.isLocal()) {
            throw new PartyManagerException("Party " + party.getPartyName() 
                                             + " must be a RemoteParty");
        }            
    }
    /**
    * Takes the SOAPVersion metadata from the inbound parent message when the
    * message has none of its own.
    */
   private void updateSoapVersionMetadata(Message messageToSend){
       String parentMessageCoreId = messageToSend.getMetadata("ChildToMessageCoreId");
       // The parent is consulted only when the message has no SOAPVersion of its own and names a
       // parent core id.
       if(messageToSend.getMetadata("SOAPVersion") == null && 
          parentMessageCoreId != null){
           Message parentMesgage = Message.getInstanceCoreId(parentMessageCoreId);
           String parentMessageSoapVer = null;
           if(parentMesgage != null){
               parentMessageSoapVer = parentMesgage.getMetadata("SOAPVersion");
           }
           // The version is inherited only from an inbound parent, compared case-insensitively. A
           // non-null version implies the parent was found, so parentMesgage is not null here.
           if(parentMessageSoapVer != null && 
              "inbound".equalsIgnoreCase(parentMesgage.getMetadata("Direction"))){
               messageToSend.setMetadata("SOAPVersion", parentMessageSoapVer);
               logger.debug("SOAPVersion metadata not found, using parent message's " + 
                       "SOAPVersion " + parentMessageSoapVer);
           }
       }
   } 
    
   /**
    *  Use Interchange Engine to send SOAP11 and SOAP12 WS messages.
    * @throws SOAPException 
    * @throws BuilderException 
    * @throws XMLStreamException 
    * @throws FileNotFoundException 
    * @throws AxisFault 
    * @throws CertificateManagementException 
    * @throws WSProtocolSenderException 
     * 
     */
      private void invokeAxis(Message messageToSend) 
          throws SOAPException, WSProtocolSenderException,
      CertificateManagementException, AxisFault, FileNotFoundException, XMLStreamException, 
      BuilderException {
          
        BinaryCollaboration bc = messageToSend.getBinaryCollaboration();
        validateRoutingIds(bc);

        // create service client
        ServiceClient service;

        // create soap message
        SOAPMessage wsMessage = null;
        
        // update SOAPVersion Metadata
        updateSoapVersionMetadata(messageToSend);

        // create the appropriate SOAP message
        if (Util.useSoap12(messageToSend)) {
             // This is chosen after updateSoapVersionMetadata, so a SOAPVersion inherited from an
             // inbound parent affects the version used.
             wsMessage = createSoap12Message();
        } else {
            wsMessage = createSoap11Message();
        }

        // create message context for this message
        MessageContext msgContext = createMessageContext(wsMessage,
                messageToSend);
        
        // Set as the thread's current context before the payload is added. It is not cleared in
        // this method, so it remains current after the method returns.
        MessageContext.setCurrentMessageContext(msgContext);
        
        // Create the payload for the message.
        SenderHelper.addPayload(msgContext, messageToSend);
        
        // get configuration context to create service client during run time
        ConfigurationContext configurationContext = msgContext
                .getConfigurationContext();

        // create new service client to send out message.
        service = new ServiceClient(configurationContext, null);
        try {

        // Send through the interchange transport
        Options options = new Options();
       
        // Outbound messages always use the transport registered as "interchange" in the Axis
        // configuration.
        options.setTransportOut(configurationContext.getAxisConfiguration()
                .getTransportOut("interchange"));

        // build policy
        PolicyBuilder policyBuilder = PolicyBuilderFactory
                .getPolicyBuilder(messageToSend);
        
        Policy policy = policyBuilder.buildSendPolicy();
        
        if (logger.isDebugEnabled()) {
            if (policy != null) {
                logger.debug("Policy for message coreId: "
                        + messageToSend.getCoreId() + " "
                        + policyBuilder.toString(policy));
            }
        }
        // The policy may be null. It is stored regardless, and the debug log above only prints a
        // non-null policy.
        options.setProperty("rampartPolicy", policy);
        
        OperationClient client;
        // This is an anonymous out-only operation, so no response message is read here.
        // execute(true) blocks until the send completes.
        client = service.createClient(org.apache.axis2.client.ServiceClient.ANON_OUT_ONLY_OP);
        client.setOptions(options);
        client.addMessageContext(msgContext);
        client.execute(true);
        } finally {
            service.cleanup();
        }
    }

    /*
     * Check if Message Type is request/response
     */
    private String getWsMessageType(Message messageToSend) {
        
        String type = "request";
        
        //It is a request if it does not have outbound synchronous response
        //and refToMessage ID is null
        if(Util.isOutboundSynchronousResponse(messageToSend) 
            || messageToSend.getRefToMessage() != null) {
            // Either condition is enough to make this a response. Otherwise it stays a request.
            type = "response";
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("getWsMessageType: " + type + " CoreId: " + messageToSend.getCoreId());
        }
        
        return type;
    }

    /**
     * Helper method to create new message context for every outbound message.
     * 
     * @param soapMessage
     * @param messageToSend
     * @return MessageContext
     * @throws WSProtocolSenderException
     */
    private MessageContext createMessageContext(SOAPMessage soapMessage, 
            Message messageToSend)
        throws WSProtocolSenderException {
        try {
            // Get the configuration context for this message's repository path
            // and outbound configuration.
            ConfigurationContext configurationContext = getConfigurationContext(messageToSend);

            // create message context for the configuration defined above
            MessageContext msgContext = new MessageContext();
            msgContext.setConfigurationContext(configurationContext);
            
            // set from and to endpoints
            msgContext.setTo(new EndpointReference(messageToSend.getBinaryCollaboration()
                                                                .getReceiver().getId()));
            // Both endpoint references hold routing ids from the collaboration, not transport
            // addresses.
            msgContext.setFrom(new EndpointReference(messageToSend.getBinaryCollaboration()
                                                                  .getSender().getId()));

            // convert soap message to soap envelope
            msgContext.setEnvelope(SAAJUtil.toOMSOAPEnvelope(soapMessage.getSOAPPart()
                                                                        .getDocumentElement()));

            // set the message properties on the message context
            msgContext.setProperty("ci.message", messageToSend);

            msgContext.setProperty("ci.inlineMessage",
                    new MessageWrapper(messageToSend));

            // This must follow the creation of packagedState in packageMessage, otherwise null
            // would be stored here.
            msgContext.setProperty("ci.packagedState", packagedState);


            // set the action header WSA_Action to specify the type of request.
            msgContext.setSoapAction(SenderHelper.getSoapAction(messageToSend));
            // The SOAPAction and the WS-Addressing action carry the same value.
            msgContext.setWSAAction(SenderHelper.getSoapAction(messageToSend));
            
            
            // A response is stored under both the ci.message keys and the ci.responseMessage keys.
            if ("response".equals(getWsMessageType(messageToSend))) {
                msgContext.setProperty("ci.responseMessage",
                                       messageToSend);

                msgContext.setProperty("ci.inlineResponseMessage",
                                       new MessageWrapper(messageToSend));
            }

            return msgContext;
        }
        catch (Exception e) {
            // Every failure here, including runtime exceptions, is reported as a
            // WSProtocolSenderException.
            throw new WSProtocolSenderException("Cannot build message context.", e);
        }
    }

    /**
     * Returns the configuration context
     * 
     * @param messageToSend
     * @return <code>ConfigurationContext</code>
     * @throws WSProtocolSenderException
     *             , AxisFault
     */
    private ConfigurationContext getConfigurationContext(Message messageToSend)
        throws WSProtocolSenderException, AxisFault {

        try {
            return ConfigurationContextManager
                    .getInstance()
                    .getConfigurationContext(AxisConfigHelper.getAxisRepositoryPath(messageToSend),
                                             AxisConfigHelper.getOutboundConfig(messageToSend));

        }
        catch (FileNotFoundException e) {
            // Only FileNotFoundException is wrapped here. An AxisFault propagates as is.
            throw new WSProtocolSenderException("Unexpected error loading configuration.", e);
        }
    }

    /**
     * Helper method to create SOAP 1.1 message
     * 
     * @return SOAP message
     * @throws SOAPException
     */
    private SOAPMessage createSoap11Message() throws SOAPException {

        SOAPMessage soapMessage = null;
        MessageFactory messageFactory = null;
        
        messageFactory = new MessageFactoryImpl();
        soapMessage = messageFactory.createMessage();
        return soapMessage;
    }

    /**
     * Helper method to create SOAP 1.2 message
     * 
     * @return SOAP message
     * @throws SOAPException
     */
    private SOAPMessage createSoap12Message() throws SOAPException {
        
        // The cast requires SOAP12Factory to return the DOM envelope implementation expected by
        // the SAAJ wrapper.
        SOAPEnvelopeImpl soapEnvelope = new SOAPEnvelopeImpl(
                (org.apache.axiom.soap.impl.dom.SOAPEnvelopeImpl)(new SOAP12Factory())
                        .getDefaultEnvelope());
        SOAPMessageImpl soapMessage =  new SOAPMessageImpl(soapEnvelope);
        soapMessage.setSaveRequired();
        return soapMessage;
    }

   
}
