package com.elronor.webservices.protocols.ws.soap.axis.addressing.handler;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.webservices.protocols.ws.security.WSSName;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;

import java.util.Iterator;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.log4j.Logger;

/**
 * Axis handler that reads the 2005/08 WS-Addressing headers of a received message.
 *
 */
public class WSAReceiverHandlerNew extends BasicHandler
{
    private static final Logger logger = Logger.getLogger(
            "com.elronor.webservices.protocols.ws.soap.axis.addressing.handler.WSAReceiverHandlerNew");

    /**
     * Called when then handler is invoked to process an incoming message.
     * @param msgContext the message context related to the message
     * @throws AxisFault if there is no collaboration message or the headers cannot be read.
     */
    public void invoke(MessageContext msgContext) throws AxisFault
    {

        // The collaboration message must already be in the context under "ci.message"; without it
        // the handler faults.
        Message ciMsg = (Message) msgContext.getProperty("ci.message");

        if(ciMsg == null)
        {
            throw AxisFault.makeFault(
                    new SecureSOAPMessageException(
                            "Cannot Address SOAP message without Collaboration Message"));
        }
        try
        {
            SOAPHeader header = msgContext.getMessage().getSOAPHeader();
            // The MessageId is read first, then the sender, then the receiver. Any exception
            // becomes an AxisFault, and values set before it stay set.
            ciMsg.setMetadata("MessageId", getMessageID(header));
            ciMsg.setSenderPartyId(getFrom(header));
            ciMsg.setReceiverPartyId(getTo(header));
        }
        catch (Exception ex)
        {
            throw AxisFault.makeFault(ex);
        }
    }

    /**
     * Extract the message unique ID
     * @param header SOAPHeader
     * @throws SOAPException if the MessageID header is missing
     * @return the String message id
     */
    protected String getMessageID(SOAPHeader header) throws SOAPException
    {
    	// Reads the 2005/08 namespace. A missing MessageID is reported by a SOAPException that
    	// names the header.
    	Iterator it = header.getChildElements(WSSName.create(WSAConstants.WSA_MESSAGE_ID,
    			WSAConstants.WSA_NAMESPACE_URI_UPDATED));
    	if(it.hasNext())
    		return ((SOAPHeaderElement) it.next()).getValue();
    	else
    		throw new SOAPException(
    				"The SOAP message is not constructed with the required Addressing headers.  "
    				+ "The MessageId header is missing");
    }

    /**
     * Return the from party
     * @param header SOAPHeader
     * @return sender PartyId
     * @throws SOAPException on errors
     */
    protected PartyId getFrom(SOAPHeader header) throws SOAPException
    {
        SOAPName soapName =  WSSName.create(
    			WSAConstants.WSA_FROM,  WSAConstants.WSA_NAMESPACE_URI_UPDATED);
        return getPartyId(header, soapName);
    }

    /**
     * Return the to party
     * @param header SOAPHeader
     * @return destination PartyId
     * @throws SOAPException on error
     */
    protected PartyId getTo(SOAPHeader header) throws SOAPException
    {
        return getPartyId(header, WSSName.create(
        		WSAConstants.WSA_TO, WSAConstants.WSA_NAMESPACE_URI_UPDATED));
    }

    /**
     * Lookup the party id based on the header text, or on its Address child element
     * @param header SOAPHeader
     * @param soapName SOAPName to lookup
     * @return PartyId
     */
    protected PartyId getPartyId(SOAPHeader header, SOAPName soapName)
    {
    		Iterator it = header.getChildElements(soapName);
    		if(it != null && it.hasNext())
    		{
    			SOAPHeaderElement headerElement = (SOAPHeaderElement)it.next();
    			String text = headerElement.getValue();
    			// Blank text means the header is an endpoint reference. The routing id is then
    			// read from its wsa:Address child, which is the form WSASenderHandlerNew writes
    			// for From.
    			if(StringUtil.isNullEmptyOrBlank(text))
    			{
    				it = headerElement.getChildElements(WSSName.create(
    						WSAConstants.WSA_ADDRESS, WSAConstants.WSA_NAMESPACE_URI_UPDATED));
    				if (it == null || !it.hasNext())
    					return null;
    				text = ((SOAPElement)it.next()).getValue();
    			}
    			// The Address value may be blank as well, or the header may have no Address child;
    			// both give no party.
    			if(StringUtil.isNullEmptyOrBlank(text))
    			{
    				return null;
    			}
    			// A lookup error is logged and gives null, so the message is still processed
    			// without that party.
    			PartyManager partyManager = PartyManagerFactory.getPartyManager();
    			try
    			{
    				return partyManager.getPartyByRoutingId(text).getId();
    			}
    			catch(PartyManagerException partyException)
    			{
    				// lookup failed; log it and return no party
    				logger.error("Error looking up party: " + text, partyException);
    				return null;
    			}
    		}
    		return null;
    }
    
}
