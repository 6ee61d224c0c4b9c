package com.elronor.businessprotocols.oftp2;

import com.dalrolia.cmsmsg.exception.CmsMessageException;
import com.elronor.businessprotocols.oftp2.packaging.Oftp2Message;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.OFTP;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.RecordFileMetadataHelper;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.genericdocument.GenericMetadataDocumentRecognizer;
import com.elronor.collaboration.genericdocument.GenericMetadataProtocolSender;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.packager.content.VirtualDataContent;
import com.elronor.persistence.util.Counter;
import com.elronor.tradingengine.messaging.handler.PackagingException;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;
import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandUtil;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.file.FileUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * OFTP2 handling during message sending.  This object should extend {@link GenericMetadataProtocolSender}
 * to perform common handling and place OFTP specific handling here.
 * 
 */
public abstract class OftpProtocolSender extends GenericMetadataProtocolSender {
	// A logger for logging lifecycle status, messages, and errors
	private static final Logger logger = Logger.getLogger("com.elronor.businessprotocols.oftp2.OftpProtocolSender");

    /**
     * Each packageMessage call replaces this field at its start. setCompression,
     * setMessageSecurityEncryption and setMessageId write into whichever state it holds, so they
     * must run after that point within the same call.
     */
    protected PackagedMessageState packagedState;

    protected enum ProtocolType {
         OFTP_1_3
        ,OFTP_1_4
        ,OFTP_2_0
    }

    /**
     * Takes the message passed in and prepares it for OFTP packaging and consumption.
     *
     * @param messageToSend the message to be processed
     */
    protected void send(Message messageToSend, ProtocolType protocolType) {
        // These checks throw rather than reject, because they come before the try block.
        if (messageToSend == null) {
             throw new IllegalArgumentException("message cannot be null");
        }

        if (messageToSend.getBinaryCollaboration() == null) {
            throw new IllegalArgumentException("Message's binary collaboration cannot be null");
        }

        try {
            // Backend receipt generation runs before the filename handling, so the name check and
            // conversion apply to the filename it sets. Its IllegalArgumentExceptions are not
            // caught below.
            handleBackEndMdn(messageToSend, protocolType);

    		//Truncating oftp file name per protocol
    		String prodFileName = FileUtil.checkFilenameLength(messageToSend.getProductionFilename()
                , 26, "OftpFileName");

        	//if the scx message type is not set, convert the illegal characters.
        	if (messageToSend.getMetadata("oftp.scx.MessageType") == null) {
        		// Conversion happens only when no SCX message type is set, and after the filename
        		// has been limited to 26 characters.
        		prodFileName = OftpCommandUtil.convertIllegalCharacters(prodFileName);
        	}

        	messageToSend.setProductionFilename(prodFileName);
            
            setAggregateState(messageToSend);
            packageMessage(messageToSend, protocolType);

        } catch (CmsMessageException cms) {
            logger.error("Error Packaging Message", cms);
            messageToSend.reject(cms.getMessage());
        } catch (ProtocolHandlerException phe) {
            logger.error("Error packaging Message", phe);
            messageToSend.reject(phe.getEventType(), phe.getExtendedEventContent());
        } catch (IOException ioe) {
            logger.error("Error packaging Message", ioe);
            messageToSend.reject(ioe.getMessage());
        }
    }

    /**
     * OFTP2 specific processing of a message to be sent. Sets the packaged content and then calls setPackagedState.
     *
     * @param message the Message object to package.
     * @param protocolType the protocolType.
     */
    protected void packageMessage(Message message, ProtocolType protocolType)
    throws ProtocolHandlerException, CmsMessageException {
        try {
        	// A fresh packaged state per send, marked as a receipt or not from the message.
        	packagedState = PackagedMessageState.createInstance(message.isReceipt());
        	packagedState.setMessagingProtocol(getMessagingProtocolType(), getMessagingProtocolVersion());

        	// Create the OFTP2Message packaging object.
        	Oftp2Message packagingMessage = getOftp2Message(message);

            // A message without content is still packaged, just with no payload.
            if (message.hasContent()) {
            	// For generic metadata and "xml/mmd-ebxml" documents, the payload is the first
            	// child of the Parent state. With no children no payload is set, and a message
            	// without a Parent state fails the cast.
            	if (message.getContentMimeType() != null
            		&& (message.getContentMimeType().equals(new GenericMetadataDocumentRecognizer().getMimeType())
            		|| message.getContentMimeType().equals("xml/mmd-ebxml"))) {
            		ParentMessageState parentState = (ParentMessageState) message.getState("Parent");
            		if (parentState.getChildren().size() > 0) {
                    	if(logger.isDebugEnabled()){
                    		logger.debug("Constructing document packagedContent for message, from Metadata");
                    	}
            			Message child = parentState.getChildren().get(0);
            			VirtualDataContent vdContent = new VirtualDataContent(child.getContent());
            			packagingMessage.setPayload(vdContent);
            		}
            	} else {
                	if(logger.isDebugEnabled()){
                		logger.debug("Constructing document packagedContent for message");
                	}
            		VirtualDataContent vdContent = new VirtualDataContent(message.getContent());
                	packagingMessage.setPayload(vdContent);
            	}
            }

            VirtualData packagedContent = new VirtualData();
            // The message id, MDN codes and MIC are set after writeTo, and the packaged state is
            // attached last, once all of them are in place.
            packagingMessage.writeTo(new VirtualDataOutputStream(packagedContent));
 
            setMessageId(message);
            setMdnErrorCodes(message);

            // Set the packaged content mic and the packaged state.
            if(protocolType == ProtocolType.OFTP_2_0) {
            	// Only OFTP 2.0 records a content MIC. For 1.3 and 1.4 it is left unset.
            	packagedState.setContentMic(packagingMessage.getDigestAlgorithm().toString(), packagingMessage.getMic());
            }
            
            message.setPackagedState(packagedState, packagedContent);
        } catch (CmsMessageException cmsEx) {
            throw cmsEx;
        } catch (ProtocolHandlerException phEx) {
            throw phEx;
        } catch (Exception ex) {
            logger.error("Packaging Exception", ex);
            throw new PackagingException(ex.getMessage(), ex);
        }
    }

    protected Oftp2Message getOftp2Message(Message message) throws ProtocolHandlerException {
    	// Type 1 is an ordinary message. Every other type is packaged as an MDN.
    	Oftp2Message oftp2Message = (message.getType() == 1)
    								? getPackagingMessage(message) : getPackagingMessage_Mdn(message);

    	oftp2Message.setMetadataEventContent(message);

    	return oftp2Message;
    }

	protected void setMdnErrorCodes(Message message) {
		if (message.getType() == 1) {
			return;
		}

		Message originalMessage = message.getRefToMessage();

		// An explicit negative-receipt setting is never overwritten. Only when it is absent does a
		// rejected original produce UNSPECIFIED_REASON with the rejection reason. Non-type-1
		// messages need a referenced original.
		if (originalMessage.isRejected() && message.getMetadata("oftp2.mdn.NegativeReceipt") == null) {
			message.setMetadata("oftp2.mdn.NegativeReceipt", Boolean.TRUE.toString());
			message.setMetadata("oftp.mdn.FailureCode", Integer.toString(Oftp2ErrorCodes.UNSPECIFIED_REASON.getValue()));
			message.setMetadata("oftp2.mdn.FailureText", originalMessage.getRejectedReason());
		}
	}

    protected abstract Oftp2Message getPackagingMessage(Message messageToSend) throws ProtocolHandlerException;

    protected abstract Oftp2Message getPackagingMessage_Mdn(Message mdn) throws ProtocolHandlerException;

    protected abstract String getMessagingProtocolType();

    protected abstract String getMessagingProtocolVersion();

	protected void setCompression(Oftp2Message oftp2Message, CompressionType compressionType) {
		oftp2Message.setCompressionType(compressionType);
		// Compression is recorded both on the packaging object and on the packaged state.
		packagedState.setCompressionType(compressionType);
	}

	protected void setMessageSecurityEncryption(Oftp2Message oftp2Message, MessageSecurity messageSecurity) {
    	//Handle encryption
        if (messageSecurity.isEncryptMessage()) {
    		oftp2Message.encryptMessage(messageSecurity.getEncryptionAlgorithm()
                                        , messageSecurity.getEncryptionStrength()
                                        , messageSecurity.getEncryptionCertificateId()
                                        , messageSecurity.getPSEId());

        	// Encryption info is recorded only when encryption is on, and then the certificate id
        	// and algorithm must be non-null.
        	packagedState.setEncryptionInfo(messageSecurity.getEncryptionCertificateId().toString()
                                          , messageSecurity.getEncryptionAlgorithm().toString()
                                          , messageSecurity.getEncryptionStrength());
        }
    }

    protected abstract void setMessageSecurityMdn(Oftp2Message oftp2Message, OFTP ppOftp, Message message) throws ProtocolHandlerException;

    protected abstract String getOftpDateField(Date date);

    protected abstract String getOftpTimeField(Date date);

    protected void setMessageId(Message message) {
    	if (message.getType() == 1) {
	    	// The date and time are generated only once. Values already present are reused, so the
	    	// id built below does not change on repackaging.
	    	if (message.getMetadata("oftp.virtualfile.date") == null) {
	    		long originationTime = 0;

	    		// The origination time comes from the consumed message when there is one,
	    		// otherwise from this message.
	    		if (message.getConsumedState(true) == null) {
	    			originationTime = message.getOriginationTime();
	    		} else {
	    			originationTime = message.getConsumedState(true).getMessage().getOriginationTime();
	    		}

	    		Date time = new Date(originationTime);
	    		String oftpDate = getOftpDateField(time);
	    		String oftpTime = getOftpTimeField(time);

	    		message.setMetadata("oftp.virtualfile.date", oftpDate);
	    		message.setMetadata("oftp.virtualfile.time", oftpTime);
	    	}

	    	// The id is built from the filename, virtual file date and time, and the sender and
	    	// receiver routing ids. MDNs reuse their current message id instead.
	    	packagedState.setMessageId(
	    			OftpMessageIdBuilder.buildMessageId(
					message.getProductionFilename()
				    ,message.getMetadata("oftp.virtualfile.date")
				    ,message.getMetadata("oftp.virtualfile.time")
				    ,message.getSenderRoutingId().getId()
				    ,message.getReceiverRoutingId().getId()
				    , false));
    	} else {
    		packagedState.setMessageId(message.getCurrentMessageId());
    	}
    }

    protected static final String OFTP_TIME_COUNTER = "OFTPTIMECOUNTER";

    /**
     * Formats a time to OFTP specification - 6 digit time followed by a 4 digit incremental counter.
     * This method will automatically increment the <code>OFTPTIMECOUNTER</code> counter.
     *
     * @param date the date object representing the time to be formatted.
     * @return the formatted time string.
     */
    public static String formatTimeWithCounter(Date date) {
        // A new formatter on each call means no formatter instance is shared between callers. It
        // uses the default time zone.
        String hour = new SimpleDateFormat("HHmmss").format(date);

        Counter counter = Counter.getCounter(OFTP_TIME_COUNTER);

        // The counter wraps at 10000. A value of 10007 gives 7, padded to "0007", so 14:05:09
        // becomes "1405090007".
        String counterString = Long.toString(counter.getNext() % 10000L);

        StringBuilder sb = new StringBuilder(hour);
        for (int i = 0; i < 4 - counterString.length(); i++) {
            sb.append('0');
        }

        sb.append(counterString);

        return sb.toString();
    }

    /**
     * Formats a time including milliseconds, with an appended character.
     *
     * @param date the date object representing the time to be formatted.
     * @return the formatted date string.
     */
    public static String formatTime(Date date) {
        // Nine digits plus the appended "0" gives ten characters, the same length as
        // formatTimeWithCounter. 14:05:09.123 gives "1405091230".
        return new SimpleDateFormat("HHmmssSSS").format(date) + "0";
    }

    /**
     * Handles the scenario where the sending party wants to generate its own receipts.  This method checks
     * to see if there is an outbound message which is trying to generate a receipt and takes care
     * of calling into the receiver and generating the receipt.  In this scenario, the out-going
     * MDN messageToSend is used as the initial content to be appended to by the generate create*Mdn
     * methods.
     * 
     * @param messageToSend The MDN message to generate
     * @throws IOException Any errors generating the receipt
     */
    protected void handleBackEndMdn(Message messageToSend, ProtocolType protocolType) throws IOException, PackagingException {
        // parseBoolean ignores case. Any value other than "true", including none at all, means
        // this is not a backend receipt and nothing happens.
        if (!Boolean.parseBoolean(messageToSend.getMetadata("oftp.backend.IsReceipt"))) {
            return;
        }

        String refToMessageId = messageToSend.getMetadata("oftp.backend.RefToMessageId");
        
        if (StringUtils.isBlank(refToMessageId)) {
            throw new IllegalArgumentException("RefToMessageId must be set on backend generated receipts");
        }

        // A missing IsPositive value parses as false, so the receipt is negative. A missing
        // failure code then makes parseInt throw, which is reported as an invalid error code.
        boolean isPositiveReciept = Boolean.parseBoolean(messageToSend.getMetadata("oftp.backend.IsPositive"));

        int failureCode = 0;
        String failureDescription = null;
        if (!isPositiveReciept) {
            try {
                failureCode = Integer.parseInt(messageToSend.getMetadata("oftp.backend.ReceiptFailureCode"));

                failureDescription = messageToSend.getMetadata("oftp.backend.ReceiptFailureDescription");
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Negative receipt error code is not valid", nfe);
            }
        }

        Message recievedMessage = findRefToMessageId(refToMessageId);
        
        if (recievedMessage == null) {
            throw new IllegalArgumentException("Can not find reference message to generate receipt for");
        }

        // OFTP 2.0 builds the receipt with the 2.0 receiver. Both 1.3 and 1.4 use the 1.3
        // receiver.
        messageToSend = protocolType == ProtocolType.OFTP_2_0?
                                (isPositiveReciept ? Oftp2_0ProtocolReceiver.pubCreateMdn(recievedMessage, messageToSend, null, false)
                                        : Oftp2_0ProtocolReceiver.pubCreateNegativeMdn(recievedMessage, messageToSend, null, failureCode, failureDescription))
                                :
                        (isPositiveReciept ? Oftp1_3ProtocolReceiver.pubCreateMdn(recievedMessage, messageToSend)
                        : Oftp1_3ProtocolReceiver.pubCreateNegativeMdn(recievedMessage, messageToSend, failureCode, failureDescription));

        // A null result from the receiver stops the send. On success the production filename is
        // reset to the consumption filename of the generated receipt.
        if (messageToSend == null) {
            throw new PackagingException("A receipt could not be generated");
        }

        // -- now that we have a new file to send, reset the production file name
        messageToSend.setProductionFilename(messageToSend.getConsumptionFilename());
        // The collaboration was built before the message became a receipt; it is built anew for
        // the receipt, as the producer builds it again when it loads the queued message.
        try {
            messageToSend.setBinaryCollaboration(CollaborationManager.getInstance().getBinaryCollaboration(messageToSend));
        } catch (CollaborationManagerException e) {
            throw new PackagingException(e.getMessage(), e);
        }
    }

    private Message findRefToMessageId(String refToMessageId) {
        UnpackagedMessageState state = UnpackagedMessageState.find(  refToMessageId
                                                                   , getMessagingProtocolType()
                                                                   , getMessagingProtocolVersion(), null);

        // An unknown id gives null, which the caller turns into an IllegalArgumentException.
        if (state == null) {
            return null;
        }

        return state.getMessage();
    }

    protected void setCanonicalization(Oftp2Message oftp2Message, Message message) {
        RecordFileAccess.RecordFormat format = RecordFileMetadataHelper.getRecordFormat(message, true); 
        char fileFormat = OftpUtil.convertFromRecordFormat(format);

        // Only the 'T' record format turns canonicalization on. Otherwise the packaging object's
        // setting is left unchanged.
        if (fileFormat == 'T') {
            oftp2Message.setShouldCanonicalize(true);
        }        
    }
}
