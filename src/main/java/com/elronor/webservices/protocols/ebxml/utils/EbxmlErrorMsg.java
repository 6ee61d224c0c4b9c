package com.elronor.webservices.protocols.ebxml.utils;

import com.elronor.collaboration.Message;
import com.elronor.webservices.protocols.ebxml.Description;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;
import com.elronor.webservices.protocols.ebxml.ErrorCodeType;
import com.elronor.webservices.protocols.ebxml.ErrorList;
import com.elronor.webservices.protocols.ebxml.SeverityType;

import java.io.IOException;

import javax.xml.soap.SOAPException;

/**
 * Creates an ebXML 2.0 MessageError
 */
public class EbxmlErrorMsg extends AbstractSignalMsg
{

    /**
     * Builds MessageError signals replying to the given received message.
     */
    public EbxmlErrorMsg(Message receivedMessage, Ebxml2Message receivedEbxmlMessage)
    {
        super(receivedMessage, receivedEbxmlMessage);
    }

    /**
     * Creates a MessageError based on the input parameters and the received ebXML message.
     *
     * @param location Location of the error.  Typically an XPath expression to the location in the SOAP message
     * @param errorCode The error code for the Message being sent back.
     * @param severity Severity of the error.  Null if one is not applicable.
     * @param description Description of the error.  If unknown, enter null.
     *
     * @return <code>Message</code> containing the MessageError.
     * @throws  SOAPException If a problem occured building the MessageError SOAP structures
     * @throws IOException If a problem occured building the MessageError payload.
     */
    public Message getErrorMessage(String location, ErrorCodeType errorCode, SeverityType severity, String description) throws SOAPException, IOException
    {
        return createErrorMessage(location, errorCode, severity, description);
    }


    /**
     * Create an EbxmlMessage and write it out to the Message passed in based on the parameter passed in
     *
     * @param location Location of the error.  Typically an XPath expression to the location in the SOAP message
     * @param errorCode The error code for the Message being sent back.
     * @param severity Severity of the error.  Null if one is not applicable.
     * @param description Description of the error.  If unknown, enter null.
     * @return a Message to be sent back
     * @throws SOAPException If a problem occured building the MessageError SOAP structures
     * @throws IOException If a problem occured building the MessageError payload.
     */
    private Message createErrorMessage(String location, ErrorCodeType errorCode, SeverityType severity, String description) throws SOAPException, IOException
    {
        // The error list is filled in before the message is serialized in writeSignalMessage.
        Ebxml2Message errorMsg = EbxmlMessageBuilder.createErrorMessage(receivedEbxmlMessage);
        errorMsg.setIncludeKeyInfo(includeKeyInfo);
        createErrorList(errorMsg, location, errorCode, severity, description);

        // We'll build the regular GenericDocument next.
        Message message = new Message(null);
        message.setMetadata("DocumentType", "MessageError");
        initializeSignalMessage(message);
        setSignalMessageMetadata(message, errorMsg);

        // Sender and receiver ids are swapped so the error goes back to the received message's
        // sender.
        message.setType(2);
        message.setContentMimeType("text/xml");
        message.setSenderPartyId(receivedMessage.getReceiverPartyId());
        message.setReceiverPartyId(receivedMessage.getSenderPartyId());
        message.setSenderRoutingId(receivedMessage.getReceiverRoutingId());
        message.setReceiverRoutingId(receivedMessage.getSenderRoutingId());
        message.setRefToMessage(receivedMessage);
        message.setMetadata("ebXML.SignalType", "ebXML.Error");
        message.setMetadata("ebXML.MshSignalType", "ebXML.AsyncMshSignal");
        message.setMetadata("Service", "urn:oasis:names:tc:ebxml-msg:service");
        message.setMetadata("Action", "MessageError");
        message.setMetadata("MessageId", errorMsg.getMessageId());
        message.setMetadata("ebXML.ReceiveAction", receivedEbxmlMessage.getAction());
        setSyncReplyMetadata(message);
        // Written last, after the error list, headers and all metadata are in place.
        writeSignalMessage(message, errorMsg);
        return message;
    }

    /**
     * Creates the ebXML Error List with the required Error element.
     *
     * @param errorMsg Ebxml2Message for this error
     * @param location Location of the error.  Typically an XPath expression to the location in the SOAP message
     * @param errorCode The error code for the Message being sent back.
     * @param severity Severity of the error.  Null if one is not applicable.
     * @param description Description of the error.  If unknown, enter null.
     * @throws SOAPException Thrown if the SOAP parts of the Ebxml2Message cannot be created.
     */
    private void createErrorList(Ebxml2Message errorMsg, String location, ErrorCodeType errorCode, SeverityType severity, String description) throws SOAPException
    {
        ErrorList errorList = errorMsg.getErrorList();
        // The highest severity is taken from this error's severity. A null severity is passed
        // through as is.
        errorList.setHigestSeverity(severity);
        com.elronor.webservices.protocols.ebxml.Error error = new com.elronor.webservices.protocols.ebxml.Error();
        error.setCodeContext("urn:oasis:names:tc:ebxml-msg:service:errors");
        error.setErrorCode(errorCode);
        error.setSeverity(severity);
        error.setLocation(location);
        // The language is always "en-US". A null description is passed through unchanged.
        Description desc = new Description("en-US", description);
        error.setDescription(desc);
        errorList.addError(error);
        // Extra headers are added only after the error list is complete.
        addAdditionalHeaders(errorMsg);
    }
}
