package com.elronor.webservices.protocols.ws.soap.axis.addressing.handler;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.protocols.ebxml.utils.EbxmlUtil;
import com.elronor.webservices.protocols.ws.security.WSSName;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;

import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * Axis handler that adds 2005/08 WS-Addressing headers to an outgoing message.
 *
 */
public class WSASenderHandlerNew extends BasicHandler
{

    /**
     * Called when then handler is invoked to process an outgoing message.
     * @param msgContext the message context related to the message
     * @throws AxisFault if there is no collaboration message or the headers cannot be added.
     */
    public void invoke(MessageContext msgContext) throws AxisFault
    {

        // The collaboration message must already be in the context under "ci.message"; it supplies
        // the id, the parties and the action.
        Message ciMsg = (Message) msgContext.getProperty("ci.message");
        
        if(ciMsg == null)
        {
            throw AxisFault.makeFault(
                    new SecureSOAPMessageException(
                            "Cannot Address SOAP message without Collaboration Message"));
        }

        org.apache.axis.Message soapMsg = msgContext.getCurrentMessage();
        SOAPEnvelope envelope = soapMsg.getSOAPEnvelope();
        
        try
        {
            // Declares the wsa prefix for the 2005/08 namespace on the envelope, matching the
            // headers added below.
            envelope.addNamespaceDeclaration(
            		WSAConstants.WSA_NAMESPACE_PREFIX, WSAConstants.WSA_NAMESPACE_URI_UPDATED);
            SOAPHeader hdr = envelope.getHeader();
            // The headers are added in the order MessageID, From, To, Action. A failure part way
            // leaves the headers already added, and invoke reports an AxisFault.
            hdr.addChildElement(getMessageID(ciMsg));
            hdr.addChildElement(getFrom(ciMsg));
            hdr.addChildElement(getTo(ciMsg));
            hdr.addChildElement(getAction(ciMsg));
        }
        catch (Exception ex)
        {
            throw AxisFault.makeFault(ex);
        }
    }

    /**
     * Get the message id, generating one if the message has none
     * @param ciMsg Message being sent
     * @throws SOAPException on error
     * @return SOAPHeaderElement representing the message id header
     */
    protected SOAPHeaderElement getMessageID(Message ciMsg)
            throws SOAPException
    {
        String messageId = ciMsg.getMetadata("MessageId");
        // A missing or blank id is generated with a "uuid:" prefix and stored back, so the
        // collaboration message keeps the id that was sent.
        if(StringUtil.isNullEmptyOrBlank(messageId))
        {
            messageId = "uuid:" + EbxmlUtil.generateMessageId();
            ciMsg.setMetadata("MessageId", messageId);
        }
        SOAPHeaderElement hdrElem = new SOAPHeaderElement(WSSName.create(WSAConstants.WSA_MESSAGE_ID,
        		WSAConstants.WSA_NAMESPACE_URI_UPDATED));
        hdrElem.addTextNode(messageId);
        return hdrElem;
    }

    /**
     * Return the from party
     * @param ciMsg Message being sent
     * @return SOAPHeaderElement representing the from header
     * @throws SOAPException on error
     */
    protected SOAPHeaderElement getFrom(Message ciMsg)
            throws SOAPException
    {
        SOAPHeaderElement hdrElem = new SOAPHeaderElement(WSSName.create(WSAConstants.WSA_FROM,
        		WSAConstants.WSA_NAMESPACE_URI_UPDATED));
    	// From is written as an endpoint reference: the sender id sits in a wsa:Address child, and
    	// From itself has no text. WSAReceiverHandlerNew falls back to Address for this case.
    	SOAPHeaderElement addrElement = new SOAPHeaderElement(WSSName.create(WSAConstants.WSA_ADDRESS,
        		WSAConstants.WSA_NAMESPACE_URI_UPDATED));
    	addrElement.addTextNode(ciMsg.getBinaryCollaboration().getSender().getId());
    	hdrElem.addChildElement(addrElement);
        return hdrElem;
    }
    
    /**
     * Return the action for this request
     * @param ciMsg Message being sent
     * @return SOAPHeaderElement representing the action header
     * @throws SOAPException on error
     */
    protected SOAPHeaderElement getAction(Message ciMsg)
            throws SOAPException
    {
        SOAPHeaderElement hdrElem = new SOAPHeaderElement(WSSName.create(WSAConstants.WSA_ACTION,
        		WSAConstants.WSA_NAMESPACE_URI_UPDATED));
        // The business protocol must be a Webservices instance; otherwise the cast throws and
        // invoke reports an AxisFault.
        hdrElem.addTextNode(
        		((Webservices)ciMsg.getBinaryCollaboration().getBusinessProtocol()).getSoapAction());
        return hdrElem;
    }

    /**
     * Return the to party
     * @param ciMsg Message being sent
     * @return SOAPHeaderElement representing the to header
     * @throws SOAPException on error
     */
    protected SOAPHeaderElement getTo(Message ciMsg)
            throws SOAPException
    {
        SOAPHeaderElement hdrElem = new SOAPHeaderElement(WSSName.create(WSAConstants.WSA_TO,
        		WSAConstants.WSA_NAMESPACE_URI_UPDATED));
        // To stays plain text, unlike From.
        hdrElem.addTextNode(ciMsg.getBinaryCollaboration().getReceiver().getId());
        return hdrElem;
    }
    
}
