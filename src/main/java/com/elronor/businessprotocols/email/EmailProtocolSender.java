package com.elronor.businessprotocols.email;

import com.elronor.collaboration.Email;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.genericdocument.GenericMetadataDocumentRecognizer;
import com.elronor.collaboration.genericdocument.GenericMetadataProtocolSender;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.Policy;
import com.elronor.emailmsg.EmailMessage;
import com.elronor.emailmsg.EmailReceipt;
import com.elronor.emailmsg.EmailReceiptRequest;
import com.elronor.packager.PackagerException;
import com.elronor.packager.mime.CycloneInternetAddress;
import com.elronor.packager.mime.MessageDispositionNotification;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.tradingengine.messaging.handler.PackagingException;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;
import com.elronor.tradingengine.messaging.handler.SignatureCertificateException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;

import java.util.LinkedList;
import java.util.List;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
* EmailProtocolSender extends GenericMetadataProtocolSender to override the packageMessage Method.
* Handles the packaging of Messages according to the EMAIL standard.
*
*/
public class EmailProtocolSender extends GenericMetadataProtocolSender
{
	private static final Logger logger = Logger.getLogger(EmailProtocolSender.class);
	/**
	 * State of the message currently being packaged. packageMessage creates it before any helper
	 * runs, and setReceiptRequest and setMessageSecurity write into it, so those helpers only work
	 * inside a packageMessage call on this instance.
	 */
	private PackagedMessageState packagedState;
  
    /**************************** public methods ************************************************/

	/**
	 * Starting point for protocol sender.  Designed to be called after doing a message recognition
	 *
	 * @param messageToSend a Message with state information that it is about to be packaged.  This method
	 * initalizes the packagedState and packages the message according the EMAIL standard
	 * (MIME, S/MIME). If there are errors during this process, the message.reject() is called
	 */
	@Override
	public void send(Message messageToSend)
	{
		// Null arguments are thrown straight to the caller. Only packaging failures inside the try
		// block are turned into a reject.
		if(messageToSend == null)
		{
			throw new IllegalArgumentException("mesage cannot be null");
		}
		if(messageToSend.getBinaryCollaboration() == null)
		{
			throw new IllegalArgumentException("Message's binary collaboration cannot be null");
		}
			
		// Packaging failures are logged and passed to messageToSend.reject with their event type
		// and content, so send itself returns normally for them.
		try
		{                    
			// Set Aggregate State
			setAggregateState(messageToSend);
  
			// Packaging
			packageMessage(messageToSend);
		}
		catch(SmimeMessageException e)
		{
			logger.error("Error packaging Message", e);
			messageToSend.reject(e.getEventType(), e.getExtendedEventContent());
		}
		catch(ProtocolHandlerException e)
		{
			logger.error("Error packaging Message", e);
			messageToSend.reject(e.getEventType(), e.getExtendedEventContent());
		}
	}//send(Message)

	/**
	 *  In this EMAIL implementation, after packaging the message the packagedState state data
	 * is modified in Message.
	 *
	 * @param message the message to package.
	 */
	protected void packageMessage(Message message)
	throws SmimeMessageException, ProtocolHandlerException
	{
		// The S/MIME, packager and javax.mail failures below are rethrown as PackagingException,
		// keeping the original as the cause.
		try
		{
			// Set packagedState state
			packagedState = PackagedMessageState.createInstance(message.isReceipt());
			packagedState.setMessagingProtocol("Email", "1.0");
			
	
			// Create packagedContent
			if(logger.isDebugEnabled())
			{
				logger.debug("Constructing document packagedContent for message");
			}
  
			EmailMessage packagingMessage;
			// A message with no content takes the receipt path. Which builder getEmailMessage uses
			// still depends on message.getType(), not on the content.
			if(message.getContent() == null)
			{
				packagingMessage = buildPackagingMessageMDN(message);
			}
			else if(isMMD(message))
			{
				packagingMessage = buildPackagingMessageFromMMD(message);
			}
			else
			{
				packagingMessage = buildPackagingMessage(message);
			}
  
			VirtualData packagedContent = new VirtualData();
			
			// The message id and MIC are read from packagingMessage only after it has been written
			// out.
			packagingMessage.writeTo(new VirtualDataOutputStream(packagedContent));
	  
			// update packagedState state data
			packagedState.setMessageId(packagingMessage.getMessageId());
			// Assumes getMicAlgorithm() is non-null once the message has been written.
			packagedState.setContentMic(packagingMessage.getMicAlgorithm().toString(), packagingMessage.getMic());
	
			// send packagedState data and content to message
			message.setPackagedState(packagedState, packagedContent);
		}
		catch (SmimeMessageGeneralException e)
		{  
			logger.error("Packaging Exception", e);
			throw new PackagingException(e.getDescription(), e);
		}
		catch (PackagerException e)
		{
			logger.error("Packaging Exception", e);
			throw new PackagingException(e.getMessage(), e);
		}
		catch (MessagingException e)
		{
			logger.error("Packaging Exception", e);
			throw new PackagingException(e.getMessage(), e);
		}
	}//packageMessage(Message)
  
    /**
    * Builds the EmailMessage for a single document, placed either in the body
    * or as an attachment depending on the packaging location metadata.
    *
    * @param message the message to package
    */
    private EmailMessage buildPackagingMessage(Message message)
    throws SmimeMessageGeneralException, ProtocolHandlerException, PackagerException
    {
        EmailMessage packagingMessage = getEmailMessage(message);
        // Without "Body" packagingLocation metadata, the single document goes out as an
        // attachment.
        if (placeWithinBody(message))
        {
            packagingMessage.setBodies(new DocumentContent[]{buildDocumentContentBody(message)});
        }
        else
        {
            packagingMessage.setPayloads(new DocumentContent[]{buildDocumentContentAttachment(message)});
        }
        return packagingMessage;
    }

    private EmailMessage buildPackagingMessageMDN(Message message)
    throws SmimeMessageGeneralException, ProtocolHandlerException, PackagerException
    {
        return getEmailMessage(message);
    }

    private EmailMessage buildPackagingMessageFromMMD(Message message)
    throws SmimeMessageGeneralException, ProtocolHandlerException, PackagerException, MessagingException
    {
        // Children are split by their own packagingLocation metadata. Each child lands in exactly
        // one of the two arrays, in the parent's child order.
        Message[] children = getBodies(message);
        Message[] attachments = getAttachments(message);
        EmailMessage packagingMessage = getEmailMessage(message);
        DocumentContent[] bodyContents = new DocumentContent[children.length];
        for (int i = 0; i < children.length; i++)
        {
            bodyContents[i] = buildDocumentContentBody(children[i]);
        }
        
        packagingMessage.setBodies(bodyContents);
        DocumentContent[] attachmentContents = new DocumentContent[attachments.length];
        for(int i = 0; i < attachments.length; i++)
        {
            attachmentContents[i] = buildDocumentContentAttachment(attachments[i]);
        }

        packagingMessage.setPayloads(attachmentContents);
        return packagingMessage;
    }

    private boolean isMMD(Message message)
    {
        // The null check comes first so that a message with no MIME type is never treated as MMD.
        // Matches either the recognizer's MIME type or "xml/mmd-ebxml".
        return (message.getContentMimeType() != null && (message.getContentMimeType().equals(new GenericMetadataDocumentRecognizer().getMimeType()) ||
                                                         message.getContentMimeType().equals("xml/mmd-ebxml")));

    }

    private boolean placeWithinBody(Message message)
    {
        // Case-insensitive match on "Body". Missing metadata gives false, so the default location
        // is attachment.
        return "Body".equalsIgnoreCase(message.getMetadata("packagingLocation"));
    }

    /**
     * Body parts carry no file name. Only attachments get the production filename.
     */
    private DocumentContent buildDocumentContentBody(Message child)
    throws PackagerException
    {
        DocumentContent documentContent = DocumentContent.getInstance(child.getContentMimeType());
        documentContent.setContent(child.getContent());
        return documentContent;
    }

    private DocumentContent buildDocumentContentAttachment(Message child)
    throws PackagerException
    {
        DocumentContent documentContent = DocumentContent.getInstance(child.getContentMimeType());
        documentContent.setContent(child.getContent());
        documentContent.setFileName(child.getProductionFilename());
        return documentContent;
    }

	private Message[] getBodies(Message message)
	{
        // Returns null rather than an empty array when the message has no "Parent" state.
        ParentMessageState parentState = (ParentMessageState)message.getState("Parent");
		if(parentState == null)
		{
			return null;
		}

        LinkedList<Message> bodies = new LinkedList<Message>();
        List<Message> payloads = parentState.getChildren();
        for(Message payload:payloads)
        {
            if(placeWithinBody(payload))
            {
                bodies.add(payload);
            }
        }
        return bodies.toArray(new Message[0]);
	}

    private Message[] getAttachments(Message message)
	{
        ParentMessageState parentState = (ParentMessageState)message.getState("Parent");
		if(parentState == null)
		{
			return null;
		}

        // Uses the same predicate as getBodies, negated, so bodies and attachments never overlap.
        LinkedList<Message> bodies = new LinkedList<Message>();
        List<Message> payloads = parentState.getChildren();
        for(Message payload:payloads)
        {
            if(!placeWithinBody(payload))
            {
                bodies.add(payload);
            }
        }
        return bodies.toArray(new Message[0]);
	}

    /**
     * Create the EmailMessage instance.
     *
     *
     * @param message message with information needed to create packagingMessage
     */
    protected EmailMessage getEmailMessage (Message message)
    throws SmimeMessageGeneralException, ProtocolHandlerException
    {
        // type 1 is a regular message, anything else is packaged as an MDN
        EmailMessage emailMessage = (message.getType() == 1) ? getPackagingMessage (message) : getPackagingMessage_Mdn(message);
        emailMessage.setMetadataEventContent(message);
        return emailMessage;
    }//getEmailMessage(Message)

    /**
     * Create the EmailMessage carrying an MDN receipt.
     *
     * @param mdnMessage a Message with state information that it is about to be packaged.
     * @return EmailMessage
     */
    protected EmailMessage getPackagingMessage_Mdn (Message mdnMessage) throws ProtocolHandlerException
    {
        // A receipt never carries a receipt request. Only signing and encryption from the business
        // protocol apply.
        EmailMessage emailMessage = new EmailMessage();

        emailMessage.setReceipt(buildEmailReceipt(mdnMessage));
        // Addresses come from the message's production exchange point, which must be an
        // SmtpExchangePoint or the cast fails.
        emailMessage.setTo (((SmtpExchangePoint) mdnMessage.getProductionExchangePoint()).getMailTo()) ;
        emailMessage.setFrom(((SmtpExchangePoint) mdnMessage.getProductionExchangePoint()).getMailFrom());

        setMessageSecurity(emailMessage, (Email)mdnMessage.getBinaryCollaboration().getBusinessProtocol());

        if (shouldSetSubjectHeaderFromMetadata(mdnMessage))
        {
            emailMessage.setSubject(mdnMessage.getMetadata("SubjectHeader"));
        }
        return (emailMessage);
    }

    /**
     * Create the EmailMessage.
     *
     * @param message a Message with state information that it is about to be packaged.
     * @return EmailMessage
     */
    protected EmailMessage getPackagingMessage (Message message)
    throws SmimeMessageGeneralException, ProtocolHandlerException
    {
        EmailMessage emailMessage = new EmailMessage();
        Email email = (Email) message.getBinaryCollaboration().getBusinessProtocol();

        emailMessage.setTo(buildToValue(email, message));
        // From is set before setReceiptRequest runs, because the receipt request is addressed to
        // getFrom().
        emailMessage.setFrom(((SmtpExchangePoint) email.getExchangePointIfEnabled()).getMailFrom());

        // Cc is set only when the Cc metadata is non-blank. Otherwise the header is left unset.
        if (shouldSetCcHeaderFromMetadata(message))
        {
            emailMessage.setCc(buildCcValue(message));
        }

        // Set receipt request if requested
        setReceiptRequest(emailMessage, email);

        // Set message security
        setMessageSecurity(emailMessage, email);

        if (shouldSetSubjectHeaderFromMetadata(message))
        {
            emailMessage.setSubject(message.getMetadata("SubjectHeader"));
        }

        return (emailMessage);
    }//getPackagingMessage(Message)

    /**
     * Builds the receipt to be sent.
     *
     * @param mdnMessage the Message receipt that is being sent
     * @return EmailReceipt the receipt to be sent,extracted from message
     */
    protected EmailReceipt buildEmailReceipt(Message mdnMessage)
    {
        Message originalUnpackagedMessage = mdnMessage.getRefToMessage();
        // An explicit disposition modifier in metadata takes precedence over the original
        // message's rejection. With neither, the receipt keeps its default disposition.
        EmailReceipt emailReceipt = new EmailReceipt(buildMdnDescription(mdnMessage), buildMessageDispositionNotification(mdnMessage));
        if (!StringUtils.isBlank(mdnMessage.getMetadata("ediint.mdn.Disposition.Modifier")))
        {
            emailReceipt.setDisposition(mdnMessage.getMetadata("ediint.mdn.Disposition.Modifier"),
                                        mdnMessage.getMetadata("ediint.mdn.Disposition.Modifier.Description"),
                                        mdnMessage.getMetadata("ediint.mdn.Disposition.Description"));
        }
        else if (originalUnpackagedMessage.isRejected())
        {
            emailReceipt.setError(originalUnpackagedMessage.getRejectedReason());
        }
        return (emailReceipt);
    }

    /**
     * Builds the receipt request to be sent.
     *
     * @param emailMessage the email mesage to set the receipt request
     * @param businessProtocol the email business protocol of the message
     */
    protected void setReceiptRequest (EmailMessage emailMessage, Email businessProtocol)
    	throws SmimeMessageGeneralException
    {
        if (businessProtocol.isAckRequested())
        {
            // The receipt is requested back to this message's own From address. The packaged state
            // records the request as UNSIGNED.
            emailMessage.setReceiptRequest(new EmailReceiptRequest(emailMessage.getFrom()));
            packagedState.setReceiptRequested(ReceiptType.UNSIGNED);
        }
    }

    /**
     * Sets the encrypting and signing info of the message.
     *
     * @param emailMessage the email message to set the msgSecurity
     * @param businessProtocol the email business protocol of the message
     */
    protected void setMessageSecurity(EmailMessage emailMessage, Email businessProtocol)
    throws ProtocolHandlerException
    {
        // Set msg security
        MessageSecurity messageSecurity = businessProtocol.getMessageSecurity();
        if (messageSecurity.isSignMessage())
        {
            // sign the message with the configured PSE and certificate
            emailMessage.signMessage(messageSecurity.getPSEId(), messageSecurity.getSigningCertificateId(),
                                     messageSecurity.getDigestAlgorithm());
            try
            {
                packagedState.setSignatureInfo(getSigningCertificateId(messageSecurity), messageSecurity.getDigestAlgorithm().toString());
            }
            catch (CertificateManagementException e)
            {
                // Certificate lookup failures are wrapped as SignatureCertificateException, so
                // they propagate as a protocol handler failure rather than a raw certificate
                // error.
                throw new SignatureCertificateException(e.getMessage(), e);
                
            }
        }
        if (messageSecurity.isEncryptMessage())
        {
            emailMessage.encryptMessage(messageSecurity.getEncryptionAlgorithm(), messageSecurity.getEncryptionStrength(), messageSecurity.getEncryptionCertificateId(), messageSecurity.getPSEId());
            // Assumes an encryption certificate id is configured whenever encryption is on.
            packagedState.setEncryptionInfo(messageSecurity.getEncryptionCertificateId().toString(), messageSecurity.getEncryptionAlgorithm().toString(), messageSecurity.getEncryptionStrength());
        }
    }
    
    /**
     * @param messageSecurity
     * @return string representation of its signing certificate id
     * @throws CertificateManagementException 
     */
    private String getSigningCertificateId(MessageSecurity messageSecurity)
    throws CertificateManagementException
    {
    	// Returns the configured id when present. Otherwise it falls back to the PSE policy's
    	// preferred signing certificate and fails if that is also absent.
    	if(messageSecurity.getSigningCertificateId() != null)
    	{
    		return messageSecurity.getSigningCertificateId().toString();
    	}
    	else
    	{
    		// get default certificate id
    		PSE pse = PSE.getInstance(messageSecurity.getPSEId());
    		Policy policy = pse.getPolicy();
    		CertificateId certId = policy.getPreferredSigningCertificateId();
    		
    		if(certId == null)
    		{
    			throw new CertificateManagementException("No preferred signing certificate found");
    		}
    		
    		return certId.toString();
    	}
    }

    /**
     * Builds the MDN of the message to be sent.
     *
     * @param mdnMessage the message to build the MessageDispositionNotification
     */
    protected MessageDispositionNotification buildMessageDispositionNotification(Message mdnMessage)
    {
        // Each field comes from ediint.mdn.* metadata on the receipt message.
        MessageDispositionNotification mdn = new MessageDispositionNotification(false);
        mdn.setOriginalMessageId(mdnMessage.getMetadata("ediint.mdn.OriginalMessageId"));
        mdn.setReceivedContentMic(mdnMessage.getMetadata("ediint.mdn.ReceivedContentMic"), mdnMessage.getMetadata("ediint.mdn.ReceivedContentMicAlgorithm"));
        mdn.setOriginalRecipient(CycloneInternetAddress.getInstance(mdnMessage.getMetadata("ediint.mdn.OriginalRecipient")));
        mdn.setFinalRecipient(CycloneInternetAddress.getInstance(mdnMessage.getMetadata("ediint.mdn.FinalRecipient")));

        return (mdn);
    }

    /**
     * Builds the MDN description of the message.
     *
     * @param mdnMessage the message to build the MessageDispositionNotification
     */
    protected String buildMdnDescription(Message mdnMessage)
    {
        StringBuffer mdnDescription = new StringBuffer();
        // Lines end in CRLF as mail text requires. A missing metadata value is appended as the
        // text "null".
        mdnDescription.append("This MDN (Message Disposition Notification) was automatically built on\r\n")
                      .append(EmailMessage.now())
                      .append(" in response to a message with id \r\n")
                      .append(mdnMessage.getMetadata("ediint.mdn.OriginalMessageId"))
                      .append(" received from\r\n")
                      .append(mdnMessage.getMetadata("ediint.mdn.From"))
                      .append(" on ")
                      .append(mdnMessage.getMetadata("ediint.mdn.OriginalProcessedTime"))
                      .append(".\r\n")
                      .append("Unless stated otherwise, the message to which this MDN applies\r\n")
                      .append("was successfully processed.\r\n");
        return(mdnDescription.toString());
    }

   /**
    * Checks whether the subject header metadata parameter is present.
    *
    * @param message
    * @return true if the subject header metadata has a non-blank value
    */
    protected boolean shouldSetSubjectHeaderFromMetadata (Message message)
    {
        return (!StringUtils.isBlank(message.getMetadata("SubjectHeader")));
    }

    /**
     * Returns a string which represents the to value to be set in the EmailMessage. If a metadata parameter
     * exists which contains a non-blank value a comma is concatenated followed by that value to the
     * default value of the original to.  Else return just the original to.
     *
     * @return a String representing the TO: email address.
     */
    private String buildToValue(Email email, Message message)
    {
        String toValue = ((SmtpExchangePoint) email.getExchangePointIfEnabled()).getMailTo() + (StringUtils.isBlank(message.getMetadata("email.EmailToAddressList")) ? "" : ", " + message.getMetadata("email.EmailToAddressList"));
        if(logger.isDebugEnabled())
        {
            logger.debug("To address: " + toValue + " CoreId: " + message.getCoreId());
        }
        return toValue;
    }

    /**
    * Checks whether the Cc address list metadata parameter is present.
    *
    * @param message
    * @return true if the Cc address list metadata has a non-blank value
    */
    private boolean shouldSetCcHeaderFromMetadata (Message message)
    {
        return (!StringUtils.isBlank(message.getMetadata("email.EmailCcAddressList")));
    }

   /**
    * An internal method used to retrieve the metadata Cc overload string.
    *
    * @param message
    * @return a String representing the Cc: email addresses.
    */
    private String buildCcValue(Message message)
    {
        // Repeats the caller's check so that this method never returns a blank Cc list.
        if (!shouldSetCcHeaderFromMetadata(message))
        {
            throw new IllegalArgumentException("Cc header override value cannot be null");
        }
        String ccValue = message.getMetadata("email.EmailCcAddressList");
        if(logger.isDebugEnabled())
        {
            logger.debug("Cc address: " + ccValue + " CoreId: " + message.getCoreId());
        }
        return ccValue;
    }
}
