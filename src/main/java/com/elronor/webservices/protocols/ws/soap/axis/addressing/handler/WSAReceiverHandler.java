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

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.log4j.Logger;

/**
 * Axis handler that reads the WS-Addressing headers of a received message.
 *
 */
public class WSAReceiverHandler extends BasicHandler
{
    private static final Logger logger = Logger.getLogger(
            "com.elronor.webservices.protocols.ws.soap.axis.addressing.handler.WSAReceiverHandler");

    /**
     * Called when then handler is invoked to process an incoming message.
     * @param msgContext the message context related to the message
     * @throws AxisFault if there is no collaboration message or the headers cannot be read.
     */
    public void invoke(MessageContext msgContext) throws AxisFault
    {

        // The collaboration message must already be in the context under "ci.message". Without it
        // there is nothing to record the addressing on, so the handler faults.
        Message ciMsg = (Message) msgContext.getProperty("ci.message");

        if(ciMsg == null)
        {
            throw AxisFault.makeFault(
                    new SecureSOAPMessageException(
                            "Cannot Address SOAP message without Collaboration Message"));
        }
        // The MessageId metadata is set first, then the sender, then the receiver. Any exception
        // becomes an AxisFault, and values set before it stay set.
        try
        {
            SOAPHeader header = msgContext.getMessage().getSOAPHeader();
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
     * @throws SOAPException on error
     * @return the String message id
     */
    protected String getMessageID(SOAPHeader header)
            throws SOAPException
    {
    	// Reads the 2004/08 namespace. next() is called without hasNext(), so with no MessageID
    	// header the iterator throws and invoke reports an AxisFault.
    	Iterator it = header.getChildElements(WSSName.create(WSAConstants.WSA_MESSAGE_ID, WSAConstants.WSA_NAMESPACE));
    	return ((SOAPHeaderElement) it.next()).getValue();
    }

    /**
     * Return the from party
     * @param header SOAPHeader
     * @return sender PartyId
     * @throws SOAPException on errors
     */
    protected PartyId getFrom(SOAPHeader header) throws SOAPException
    {
        SOAPName soapName = WSSName.create(WSAConstants.WSA_FROM, WSAConstants.WSA_NAMESPACE);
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
        return getPartyId(header, WSSName.create(WSAConstants.WSA_TO, WSAConstants.WSA_NAMESPACE));
    }

    /**
     * Lookup the party id based on the fragment
     * @param header SOAPHeader
     * @param soapName SOAPName to lookup
     * @return PartyId
     */
    protected PartyId getPartyId(SOAPHeader header, SOAPName soapName)
    {
        // Only the first matching header is used, and its own text is taken as a routing id. A
        // missing header, empty or blank text, or a PartyManagerException gives null instead of a
        // fault.
        Iterator it = header.getChildElements(soapName);
        // TODO: doesn't handle SOAP endpoint references with Address elements,
        //       assumes anyURI
        if(it != null && it.hasNext())
        {
            String text = ((SOAPHeaderElement) it.next()).getValue();
            if(StringUtil.isNullEmptyOrBlank(text))
            {
                return null;
            }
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
