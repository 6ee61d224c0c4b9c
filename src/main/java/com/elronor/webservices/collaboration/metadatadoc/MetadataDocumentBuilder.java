package com.elronor.webservices.collaboration.metadatadoc;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.genericdocument.LocationType;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.genericdocument.Payload;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.tradingengine.transport.TransportClientUtil;
import com.elronor.util.file.FileUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;

/**
 * This class can be used to construct a
 * {@link MessageMetadataDocument MessageMetadataDocument}
 * or a subclass of that from a
 * {@link com.elronor.collaboration.Message Message}
 */
public abstract class MetadataDocumentBuilder
{
    /** Find the Log4J logger by the name of my class. */
    private static final Logger logger = 
                        Logger.getLogger(MetadataDocumentBuilder.class.getName());
    /**
     * No null check is done. addPayloads dereferences this message directly.
     */
    private Message message;
    
    /**
     * Constructor that takes the message as an argument. This constructor
     * must be invoked by any sub classes.
     * 
     * @param message the Message to create a document for.
     */
    public MetadataDocumentBuilder(Message message)
    {
        this.message = message;
    }
    
    /**
     * From the configured {@link Message Message} build a
     * {@link MessageMetadataDocument MessageMetadataDocument}
     * that includes the message's payloads.
     * 
     * @return a valid {@link MessageMetadataDocument MessageMetadataDocument}
     * @throws MessageMetadataDocumentException if any issues encountered creating
     * or build the document. 
     */
    public MessageMetadataDocument buildMetadataDocument()
        throws MessageMetadataDocumentException
    {
        MessageMetadataDocument mdoc = createRootContext();
        if (mdoc == null)
        {
            throw new MessageMetadataDocumentException("createRootContext cannot " +
                    "return a null metadata document");
        }
        addPayloads(mdoc);
        return mdoc;
    }

    /**
     * Must not return null; buildMetadataDocument rejects a null result.
     */
    public abstract MessageMetadataDocument createRootContext() throws MessageMetadataDocumentException;

    /**
     * @return the associated Message object.
     */
    public Message getMessage()
    {
        return message;
    }
    
    private void addPayloads(MessageMetadataDocument msgDoc)
        throws MessageMetadataDocumentException
    {
        // If the Message has any child payloads, then add them as well.
        String payloadCount = message.getMetadata("PayloadCount");
        // If PayloadCount is absent, no payload is added at all, not even the message's own. A
        // non-numeric value throws NumberFormatException, which is not wrapped.
        if (payloadCount != null)
        {
            int pc = Integer.parseInt(payloadCount);
            // PayloadCount = 0 means no payloads are added
            // PayloadCount = 1 means single payload
            // PayloadCount > 1 means multi-part payload
            if (pc == 0)
            {
                return;
            }
            
            Collection payloads = Collections.EMPTY_LIST;
            
            // Only counts above 1 look up children, and exactly pc-1 are required. For example,
            // PayloadCount 3 needs 2 children. A count of 1 or a negative count adds only the
            // message's own payload.
            if (pc > 1)
            {
                payloads = getPayloadMessages(message);
                
                // Check that the child count is consistent with the payload count.
                if (payloads.size() != pc-1)
                {
                    throw new MessageMetadataDocumentException("Expected child Message count = " 
                            + (pc-1) + ", Message query returned " + payloads.size() 
                            + " child Message(s) of Message CoreId " + message.getCoreId());
                }
            }
            
            addPayloads(msgDoc, payloads);
        }
    }
    
    
    private void addPayloads(MessageMetadataDocument msgDoc, Collection payloads)
            throws MessageMetadataDocumentException{
                BinaryCollaboration collaboration = message.getBinaryCollaboration();
                ExchangePoint ep = collaboration.getBusinessProtocol().getExchangePoint();
                if(ep instanceof FileSystemExchangePoint){
                    // Validate FSEP setting
                    if (((FileSystemExchangePoint) ep).preserveFilename() &&
                             !((FileSystemExchangePoint) ep).overwriteIfDuplicate())
                     {
                         throw new MessageMetadataDocumentException("preserveFilename and " +
                                 "overwriteIfDuplicate must both be true " +
                                 "OR preserveFilename must be false" +
                                 "to produce an MessageMetadataDocument");
                     }
                    
                    // Set production filename and enable preserve filename for Message and
                    // all child payloads.
                    if (!((FileSystemExchangePoint) ep).preserveFilename())
                    {
                        message.setProductionFilename(TransportClientUtil.getOutputFilename(
                                        FileUtil.getExtension(
                                                message.getProductionFilename())));
                        ((FileSystemExchangePoint) 
                                message.getBinaryCollaboration().getBusinessProtocol().
                                        getExchangePoint()).setPreserveFilename(true);
                        Iterator childPayloadIterator = payloads.iterator();
                        while (childPayloadIterator.hasNext())
                        {
                            Message payload = (Message) childPayloadIterator.next();
                            payload.setProductionFilename(TransportClientUtil.getOutputFilename(
                                    FileUtil.getExtension(
                                            payload.getProductionFilename())));
                        }
                    }
                }
                // The parent's embed flag is copied onto every child, replacing the child's own
                // value, so all payloads are written the same way. The parent's payload is added
                // first, then the children in iteration order.
                String embedPayload = message.getMetadata("MmdEmbedPayload");
                // Add the Message's payload.
                msgDoc.addPayload(createPayloadElement(ep, message));
                
                // Add any child payloads.
                Iterator childPayloadIterator = payloads.iterator();
                while (childPayloadIterator.hasNext())
                {
                    Message payload = (Message) childPayloadIterator.next();
                    payload.setMetadata("MmdEmbedPayload", embedPayload);
                    msgDoc.addPayload(createPayloadElement(ep, payload));
                }
            }
    
    /**
     * Create a <code>Payload element</code> from a
     * <code>com.elronor.collaboration.Message object</code>
     */
    protected Payload createPayloadElement(ExchangePoint ep, Message payload)
        throws MessageMetadataDocumentException
    {
        // For all payloads that do have a PayloadId, use it.
        String payloadId = payload.getMetadata("PayloadId");
        
        Payload payloadElem = createPayload(payloadId);

        String contentId = payload.getMetadata("PayloadMimeContentId");
        String contentType = payload.getMetadata("PayloadMimeContentType");
        boolean embedPayload = StringUtil.isTrue(payload.getMetadata("MmdEmbedPayload"));
        
        if (! embedPayload)
        {
            String filename = payload.getProductionFilename();
            
            // A file-path location needs a production filename. An empty refToCoreId in the
            // message means the payload has no parent.
            if (StringUtil.isNullEmptyOrBlank(filename))
            {
                String refToCoreId = (payload.getRefToMessage() != null) ?
                        payload.getRefToMessage().getCoreId() : "";
                throw new MessageMetadataDocumentException(
                        "production filename for payload Message with coreId "
                        +  payload.getCoreId() + " and parent refToCoreId " 
                        +  refToCoreId + " cannot be null");
            }
            
            // The location is the exchange point URL, a slash, and the filename. For example,
            // "/out" and "a.xml" give "/out/a.xml".
            StringBuffer path = new StringBuffer(ep.getUrl());
            path.append("/");
            path.append(filename);
            
            if (logger.isDebugEnabled())
            {
                String refToCoreId = (payload.getRefToMessage() != null) ?
                        payload.getRefToMessage().getCoreId() : "";
                logger.debug("Setting location " + path.toString() + " for payload Message with coreId " + 
                        payload.getCoreId() + " and parent refToCoreId " + refToCoreId);
            }
            payloadElem.setLocation(path.toString());
            payloadElem.setLocationType(LocationType.FILE_PATH_TYPE);
        }
        else
        {
            // Embedded payloads carry their content in the document instead of a file location.
            payloadElem.setLocationType(LocationType.BASE64_BINARY_TYPE);
            payloadElem.setPayload(payload.getContent());
        }
        setContentId(payload, payloadElem, contentId);
        setContentType(payload, payloadElem, contentType);
            
        return payloadElem;
    }
    
    
    /**
     * Create a {@link Payload Payload}
     * for the given payload id.
     * 
     * @param payloadId The PayloadId that corresponds to the Payload.
     * @return a payload object.
     */
    protected Payload createPayload(String payloadId)
    {
        return new Payload(payloadId);
    }
    
    private void setContentId(Message payload, Payload payloadElem, String contentId)
    {
        // Add the MIME content id, if specified.
        if (!StringUtil.isNullEmptyOrBlank(contentId))
        {
            if (logger.isDebugEnabled())
            {
                String refToCoreId = (payload.getRefToMessage() != null) ?
                        payload.getRefToMessage().getCoreId() : "";
                logger.debug("Setting contentId " + contentId + " for payload Message with coreId " + 
                        payload.getCoreId() + " and parent refToCoreId " + refToCoreId);
            }
            payloadElem.setMimeContentId(contentId);
        }
    }
    
    private void setContentType(Message payload, Payload payloadElem, String contentType)
    {
        // Add the Content Type, if specified.
        if (!StringUtil.isNullEmptyOrBlank(contentType))
        {
            // Strip off parameters like charset="ISO-8859" so that
            // contentType will always look like "text/plain".
            try
            {
                // Parameters are dropped, so "text/plain; charset=ISO-8859-1" becomes
                // "text/plain". If parsing fails, the raw value is logged and still set unchanged.
                ContentType ct = new ContentType(contentType);
                contentType = ct.getPrimaryType() + '/' + ct.getSubType();
                if (logger.isDebugEnabled())
                {
                    String refToCoreId = (payload.getRefToMessage() != null) ?
                            payload.getRefToMessage().getCoreId() : "";
                    logger.debug("Setting contentType " + contentType + " for payload Message with coreId "
                            + payload.getCoreId() + " and parent refToCoreId " + refToCoreId);
                }
            }
            catch (ParseException e)
            {
                logger.error("Content-Type " + contentType
                        + " could not be parsed: " + e.getMessage());
            }
            
            payloadElem.setMimeContentType(contentType);
        }
    }
    
    /**
     * Returns the payload <code>Message</code>s of the specified <code>Message</code>
     * 
     * @param messageToSend The <code>Message</code> object in the
     * consumption state to send.
     * @return Java <code>Collection</code> object that contains <code>Message</code>
     * objects.
     * @exception MessageMetadataDocumentException if parentState can't be found.
     */
    private Collection getPayloadMessages(Message messageToSend) 
                throws MessageMetadataDocumentException
    {
        // A state stored under "Parent" that is not a ParentMessageState throws
        // ClassCastException.
        ParentMessageState parentState = (ParentMessageState) messageToSend.getState("Parent");
        if (parentState == null)
        {
            throw new MessageMetadataDocumentException("No parent message state found for " +
                        "message with core id " + messageToSend.getCoreId());
        }
        
        return parentState.getChildren();
    }
}
