package com.elronor.businessprotocols.oftp2.scx.actions;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateStatus;
import com.elronor.businessprotocols.oftp2.scx.OftpScxResponse;
import com.elronor.businessprotocols.oftp2.scx.OftpScxTrustResponse;
import com.elronor.businessprotocols.oftp2.scx.processing.ReceivedOftpScxResponse;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ActionException;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;

import java.math.BigInteger;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * <code>ProcessInboundOftpScxResponseAction</code> is used in a DeliveryRule
 * action chain to process an OFTP SCX response received inbound.
 * 
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class ProcessInboundOftpScxResponseAction extends Action {
    private static final Logger logger = Logger.getLogger(ProcessInboundOftpScxResponseAction.class);

    /**
     * {@inheritDoc}
     */
    protected MessageContext[] doAction(MessageContext context) throws ActionException {
        // Returning an empty array passes nothing on to later actions in the chain. Returning the
        // incoming context means the message was not consumed.
        Message message = context.getMessage();

        //ignore rejected messages
        if (message.isRejected()) return new MessageContext[0];
        
        if (logger.isDebugEnabled()) logger.debug(
            "Processing inbound OFTP SCX response for message with coreId=" + message.getCoreId() +
            ", messageId=" + message.getCurrentMessageId() +
            ", documentClass=" + message.getDocumentClass());

        //construct ReceivedOftpScxResponse
        OftpScxResponse response = getResponse(message);
        ReceivedOftpScxResponse receivedResponse = new ReceivedOftpScxResponse(message, response);

        //fire response received event
        Event.publish(EventType.CertExchange_Response_Received, response.getExtendedEventContent());

        //If the OFTP SCX response was recieved in response to a DELIVER sent in response
        //to REQUEST, we'll want to stop processing, as well as letting the delivery rule
        //know that we didn't consume it.
        String virtualFileTime = message.getMetadata("oftp.virtualfile.time");
        if (virtualFileTime != null && virtualFileTime.endsWith("9")) {
            if (logger.isDebugEnabled()) logger.debug(
                "Not processing OFTP SCX response received in response to a DELIVER sent in" +
                " response to a REQUEST, received " + response);
            // Processing and delivery marking are skipped, and the unchanged context lets later
            // actions handle the message.
            return new MessageContext[] { context };
        }

        //process response
        receivedResponse.process();

        //mark message delivered
        message.persist();
        try {
            setMessageDelivered(message);
        }
        catch (IllegalStateTransitionException e) {
            // The failure is only logged, so the response stays processed and the message still
            // counts as consumed.
            logger.error("ProcessInboundOftpScxResponseAction doAction caught IllegalStateTransitionException: " + e.getMessage());
        }

        return new MessageContext[0];
    }

    /**
     * Sets a message's state to delivered.
     * @param message The message to mark as delivered.
     * @throws IllegalStateTransitionException If there is a problem.
     */
    void setMessageDelivered(Message message) throws IllegalStateTransitionException {
        Message.setDeliveredState(
                        message.getIdentity(),
                        message.getCoreId(),
                        EventType.Messaging_Message_PayloadDelivered,
                        false);
    }


    /**
     * {@inheritDoc}
     */
    public Object copy() {
        Object theCopy = new ProcessInboundOftpScxResponseAction();
        // The class adds no fields of its own, so copying the base state is all a copy needs.
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * {@inheritDoc}
     */
    public void copyInto(Object destination) {
        // A null destination is ignored without error.
        if (destination == null) return;
        super.copyInto(destination);
    }



    /**
     * Gets the proper response to the SCX request
     */
    protected OftpScxResponse getResponse(Message message) throws ActionException {
        //Create a text ID for the request being responded to
        String requestId = message.getConsumptionFilename() + ":" +
            message.getMetadata("oftp.virtualfile.date") + ":" +
            message.getMetadata("oftp.virtualfile.time");

        // Issuer and serial are fixed values, not read from the message; only status and rejection
        // reason vary.
        OftpScxTrustResponse trustResponse = new OftpScxTrustResponse();
        trustResponse.setCertificateIssuerName("unknown");
        trustResponse.setCertificateSerialNumber(BigInteger.ZERO);

        //MACK can be positive or negative
        if (Boolean.TRUE.toString().equals(message.getMetadata("oftp2.mdn.NegativeReceipt"))) {
            trustResponse.setCertificateStatus(CertExchangeCertificateStatus.REJECTED);
            trustResponse.setReasonForRejection(message.getMetadata("oftp2.mdn.FailureText"));
        }
        else {
            // Any value other than exactly "true" is treated as a positive receipt, including
            // missing metadata.
            trustResponse.setCertificateStatus(CertExchangeCertificateStatus.ACCEPTED);
        }

        // The id joins filename, date and time with colons, e.g. "F:D:T"; a missing part shows up
        // as "null".
        OftpScxResponse response = new OftpScxResponse(requestId, trustResponse);
        if (logger.isDebugEnabled()) logger.debug("Created OFTP SCX response: " + response);

        return response;
    }  
}
