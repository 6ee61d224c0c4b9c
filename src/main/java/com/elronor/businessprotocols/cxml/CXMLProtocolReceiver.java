package com.elronor.businessprotocols.cxml;

import com.dalrolia.haboob.util.StreamUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageValidationConfig;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.packager.mime.content.TextXmlContent;
import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolReceiver;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.io.IoUtil;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Protocol Receiver implementation for processing cXML messages
 */
public class CXMLProtocolReceiver
extends AbstractProtocolReceiver {

    private static final Logger LOG = Logger
            .getLogger("com.elronor.businessprotocols.cxml.CXMLProtocolReceiver"); //$NON-NLS-1$

    /**
     * Exchange unpackager for cXML
     */
    private CXMLUnpackager cXmlUnpackager;

    /**
     * Received message
     */
    private Message receivedMessage;

    /**
     *  Content source for the Virtual Data stream from payload to be closed
     */
    private VirtualDataInputStream contentSource;

    /**
     * Map of CIDs to cXML payloads
     */
    private HashMap<String, Message> attachments = new HashMap<String, Message>();

    /**
     * Method that processes the received message
     * @param message Received Message from the Receiver
     * @return Array of Messages to be processed next
     */
    @Override
    public Message[] receive( Message message ) {
        LOG.debug("CXMLProtocolReceiver starting Message receive for " + message.getCoreId());
        /*
         * Store the message in the instance variable
         */
        receivedMessage = message;

        /*
         * Create array list to hold the modified original message and the cXML responses
         */
        ArrayList<Message> results = new ArrayList<Message>();

        /*
         * Add the original received cXML message to the list
         */
        results.add( message );//default is original received message

        try {

            /*
             * Create an Unpackaged cXML message
             */
            VirtualData vd = createUnpackagingMessage( results );

            /*
             * Set the Unpackaged data stream to the original message
             */
            if ( vd != null ) {
                /*
                 * Set the unpackaged state on each attachment
                 */
                if ( attachments != null && ! attachments.isEmpty() ) {
                    Iterator<Message> messages = attachments.values().iterator();
                    while ( messages.hasNext() ) {
                        Message cXMLPayload = messages.next();
                        // Each attachment gets its own state instance over its own content, not
                        // the body data.
                        cXMLPayload.setUnpackagedState( buildUnpackagedState(), cXMLPayload.getContent() );
                    }
                }
                // vd is null whenever unpackaging was rejected or the signature check failed. In
                // those cases neither the message nor its attachments get an unpackaged state.
                message.setUnpackagedState( buildUnpackagedState(), vd );
            }

        } catch (IOException e) {
            LOG.error("Failed to unpackage the received cXML message " + receivedMessage.getCoreId(), e);
            receivedMessage.reject("Failed to unpackage the received cXML message " + receivedMessage.getCoreId()); //$NON-NLS-1$
        } finally {
        	// Runs on every path, including rejections and early null returns, before the
        	// connection is closed or kept open.
        	StreamUtil.ensureClosed(contentSource);
        	if ( isRejectedWithNoResponse(results) ) {
                if ( LOG.isDebugEnabled() ) {
                    LOG.debug("Received cXML Message was rejected, closing connection: " + receivedMessage.getMetadata( "ConnectionId" ));
                }
                closeConnection( HttpResponseCode.INTERNAL_ERROR );
            } else if ( (cXmlUnpackager != null) && cXmlUnpackager.isOneWayMessage() ) {
                closeConnection( HttpResponseCode.OK_NO_CONTENT );
            }
        }

        return results.toArray(new Message[results.size()]);
    }

    /**
     * Determine if the list contains a rejected message with no response
     * @param results - list of processed messages
     * @return boolean - true if the received message was rejected with no response messages
     */
    private boolean isRejectedWithNoResponse(ArrayList results) {
        // Index 0 is always the received message, since receive adds it first. A size of 1 means
        // nothing else was added: no payload copies and no cXML response. Only that case closes
        // the connection with an error.
        boolean isRejectedWithNoResponse = ( ((Message) results.get(0)).isRejected() && results.size() == 1 );
        if ( LOG.isDebugEnabled() ) {
            LOG.debug("isRejectedWithNoResponse: " + isRejectedWithNoResponse + " CoreId: " + receivedMessage.getCoreId() );
        }
        return ( isRejectedWithNoResponse );
    }

    /**
     * Create an Unpackaged cXML message
     * @param results - List of Messages to be processed
     * @return VirtualData - Unpackaged data
     * @throws IOException
     */
    private VirtualData createUnpackagingMessage( ArrayList<Message> results ) throws IOException {
        /*
         * Instantiate exchange unpackager for cXML
         */
        cXmlUnpackager = new CXMLUnpackager( receivedMessage );
        try {
            /*
             * Create Mime message from received cXML message
             */
            contentSource = new VirtualDataInputStream( receivedMessage.getContent() );
            // Every catch below rejects the received message and returns null, so receive sets no
            // unpackaged state.
            cXmlUnpackager.parseMimeMessage( new StreamingMimeMessage(contentSource), receivedMessage.getContent() );

            /*
             * Parse the headers received with the cXML message
             */
            cXmlUnpackager.parseHeaders();

            if( LOG.isDebugEnabled() )
         	   LOG.debug("Parsed the Mime message and the headers for cXML message " + receivedMessage.getCoreId());

            /*
             * Set the PSE
             */
            setPSE();

            /*
             * Handle all attachments: validate ids and headers, create individual messages for the attachments and associate parent message
             * state with each of the attachments
             */
            processPayloads( cXmlUnpackager.getReceivedAttachments(), results );

            /*
             * Perform validation of the signature of the incoming cXML message
             */
            if ( ! isSecure(results) )
            	return null;

            /*
             * Parse the cXML Body xml document into VirtualData object
             */
            cXmlUnpackager.parseCXMLBodyContent();

            /*
             * Return the Unpackaged VirtualData after extracting the payload
             */
            return cXmlUnpackager.getCXMLBodyData();

        } catch (MessagingException me) {
            LOG.error("Unable to parse Mime message out of the given payload for the message " + receivedMessage.getCoreId(), me);
            receivedMessage.reject("Failed to unpackage the received cXML message " + receivedMessage.getCoreId()
                    + "Error while parsing MIME message" );
            return null;
        } catch (ParserConfigurationException e) {
            LOG.error("Unable to parse the cXML payload for the message " + receivedMessage.getCoreId(), e);
            receivedMessage.reject("Unable to parse the cXML payload for the message " + receivedMessage.getCoreId()
                    + "Error while getting the cXML document");
            return null;
        } catch (PartyManagerException e) {
            LOG.error("Could not parse received cXML message Party information, " + receivedMessage.getCoreId(), e);
            receivedMessage.reject("Could not parse received cXML message Party information " + receivedMessage.getCoreId());
            return null;
        } catch (CertificateManagementException e) {
            LOG.error("Could not set PSE for the local party, " + receivedMessage.getCoreId(), e);
            receivedMessage.reject("Could not set PSE for the local party " + receivedMessage.getCoreId());
            return null;
        } catch (CXMLProtocolReceiverException e) {
            // The exception carries a cXML error response. processResponse adds it to results, so
            // the partner gets that response instead of an INTERNAL_ERROR close.
            LOG.error("Error parsing the received cXML message: " + receivedMessage.getCoreId());
            processResponse(e.getResponseMessage(), results);
            return null;
        }
    }

    /**
     * Create a Message for each payload in the cXML message
     * @param payloads Iterator of payload BodyParts
     * @param results List of response messages
     * @throws IOException
     * @throws javax.mail.MessagingException
     * @throws CXMLProtocolReceiverException
     */
    private void processPayloads( Iterator<BodyPart> payloads, ArrayList<Message> results )
    throws IOException, MessagingException, CXMLProtocolReceiverException {

    	/*
         * Add any payloads to the receive file and check for multiple BodyParts
         */
        if ( payloads.hasNext() ) {
            ArrayList<Message> children = new ArrayList<Message>();
            while ( payloads.hasNext() ) {
                // add the payload as a child message
                BodyPart payload = payloads.next();
                // If populateMessage throws, payloads added earlier stay in results and
                // setParentMessageState is not reached.
                Message message = receivedMessage.copy(false);
                populateMessage( message, payload, results );
                children.add( message );
                results.add( message );
            }
            if ( children.size() > 0 ) {
                receivedMessage.setParentMessageState( children );
            }
        }
        // Counts every entry in results, including the received message itself. For example, two
        // attachments give "3" and no attachments gives "1".
        receivedMessage.setMetadata("PayloadCount", Integer.toString(results.size()));
    }

    /**
     * Populates a message with data and metadata for the payload
     * @param payload payload Message to be processed
     * @param part BodyPart representing the payload
     * @throws IOException
     * @throws MessagingException
     * @throws CXMLProtocolReceiverException
     */
    private void populateMessage( Message payload, BodyPart part, ArrayList<Message> results )
    throws IOException, MessagingException, CXMLProtocolReceiverException {

        // set the type to data
        payload.setType( 1 );

        InputStream in = null;
        try {
            // set the payload data
            in = part.getInputStream();
            VirtualData vd = new VirtualData(in);
            VirtualDataInputStream contentStream = new VirtualDataInputStream(vd);

            if ( part.getContent() instanceof TextXmlContent ) {
                /*
                 * Inspect document for Sentinel alerts
                 */
                try {
                    // Parse failures only leave CxmlTransactionType unset. An IOException still
                    // propagates.
                    Document cXMLDoc = XMLDomDocumentFactory.getInstance().getXmlDocument(contentStream);
                    payload.setMetadata("CxmlTransactionType", AbstractCXMLHandler.getCxmlTransactionType(cXMLDoc));
                } catch (ParserConfigurationException pce) {
                    LOG.warn("Error parsing the cXML payload in the message " + payload.getCoreId() + " for Sentinel alerts");
                } catch (SAXException e) {
                    LOG.warn("Error parsing the cXML payload in the message " + payload.getCoreId() + " for Sentinel alerts");
                }
            }

            // Parsing the XML above reads from the same VirtualData, so the read position is reset
            // to 0. Without this the stored content would start where parsing stopped.
            vd.setReadPosMarker(0L);
            payload.setContent(vd);

            // set the filenames
            String name = getConsumptionFilename( part, payload );
            // Consumption and production filenames are always the same.
            payload.setConsumptionFilename(name);
            payload.setProductionFilename(name);

            // set the content-type
            String contentMimeType = cXmlUnpackager.getContentType(part.getContentType());
            payload.setContentMimeType(contentMimeType);

            /*
             * Accept the payload if it has ContentId header
             */
            String[] contentId = part.getHeader( "Content-ID" );
            // A payload without Content-ID is rejected and ends all processing with a 406 cXML
            // response. Its content and filenames are already set by then.
            if ( contentId == null || contentId.length == 0 ) {
                /*
                 * Reject the payload and stop processing if it does not have a ContentId header
                 */
               LOG.error("Failed to unpackage the received cXML message. Could not find ContentId for the attachment " + payload.getCoreId());
               payload.reject("Failed to unpackage the received attachment in the cXML message " + receivedMessage.getCoreId()); //$NON-NLS-1$
               throw new CXMLProtocolReceiverException( cXmlUnpackager.cXMLResponseMessage("406", "Not Acceptable", "ContentId missing for the attachment"),
                       "ContentId missing for the attachment" );
            }
            payload.setMetadata("PayloadMimeContentId", contentId[0]);
            // The key is "cid:" plus the Content-ID without angle brackets, so "<a1>" is stored as
            // "cid:a1". A duplicate Content-ID replaces the earlier map entry, but both payloads
            // stay in results.
            attachments.put( "cid:" + MimeUtility.stripEnclosingAngleBrackets(contentId[0]), payload );

        } finally {
            IoUtil.close(in);
        }
    }

    private String getConsumptionFilename( BodyPart part, Message payload ) {
        String filename = null;
        try {
            filename = part.getFileName();
        } catch ( MessagingException e ) {
            // If we hit an error while getting the filename, log the error and allow the generateFilename() to find one.
            LOG.warn("Could not parse the file name from the message, generating one.", e);
        }
        if ( StringUtils.isBlank(filename) ) {
            // A blank name, or a failure to read it, gives a generated name.
            filename = generateFilename(payload, "CXMLProtocolReceiver", null); //$NON-NLS-1$
            if ( LOG.isDebugEnabled() ) {
                LOG.debug("Generated consumption filename: " + filename);
            }
        }
        return filename;
    }

    /*
     * Get the local party for the received message and set PSE
     */
    private void setPSE() throws PartyManagerException, CertificateManagementException {
        LocalParty receiver = (LocalParty) receivedMessage.getReceiverParty();
        if (receiver == null) {
            // Falls back to a lookup by party ID when the message carries no receiver party.
            receiver = (LocalParty) PartyManagerFactory.getPartyManager().getPartyById( receivedMessage.getReceiverPartyId() );
        }
        // A missing local party surfaces as PartyManagerException, which rejects the message.
        if ( receiver == null ) {
            throw new PartyManagerException("LocalParty " + receivedMessage.getReceiverRoutingId() + " does not exist");
        }
        cXmlUnpackager.setPSE(PSE.getInstance(receiver.getPseId()));
    }

    /*
     * Is signature required and the signature is valid
     */
    private boolean isSecure( ArrayList<Message> results ) throws CXMLProtocolReceiverException {
        /*
         * Verify that Signature is required & valid
         */
        String partyId = null;
        // With no business protocol for the consumption exchange point, or no action tree, no
        // signature check is done and the message counts as secure.
        if (receivedMessage.getConsumptionExchangePoint() != null
                && BusinessProtocol.getInstance( receivedMessage.getConsumptionExchangePoint() ) != null) {
            partyId = BusinessProtocol.getInstance( receivedMessage.getConsumptionExchangePoint() )
            .getOwningParty().getId().toString();
        }

        if (partyId != null && ActionManager.getInstance().getActionTree() != null) {
            MessageValidationConfig mvc = MessageValidationConfig.create( partyId );
            // Without a validation config for the owning party, signing is not enforced.
            if (mvc == null) {
                return true;
            }

            /*
             * Perform Signature Verification if signature required
             */
            if ( mvc.getSigningCheck().shouldPerformCheckSigning(receivedMessage) ) {
                // This call is outside the try, so its CXMLProtocolReceiverException reaches
                // createUnpackagingMessage and is answered there.
                cXmlUnpackager.validateCXMLSignature();
                try {
                    // Uses the attachment map built by processPayloads, which is why payloads are
                    // processed before this check.
                    cXmlUnpackager.verifySignature( attachments );
                } catch ( CertificateManagementException cme ) {
                    LOG.error("Failed to unpackage the received cXML message. Could not find PSE for the message " + receivedMessage.getCoreId(), cme);
                    receivedMessage.reject("Failed to unpackage the received cXML message " + receivedMessage.getCoreId()); //$NON-NLS-1$
                    // A certificate failure adds a 476 cXML response, so the connection is not
                    // closed with INTERNAL_ERROR. Any other exception below rejects without a
                    // response.
                    results.add(cXmlUnpackager.cXMLResponseMessage("476", "Signature Verification Failed",
                            "Unable to validate the signature "));
                    return false;
                } catch ( Exception e ) {
                    LOG.error("Failed to unpackage the received cXML message. Could not find PSE for the message " + receivedMessage.getCoreId(), e);
                    receivedMessage.reject("Failed to unpackage the received cXML message " + receivedMessage.getCoreId()); //$NON-NLS-1$
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Create the Unpackaged message state object
     * @return UnpackagedMessageState Unpackaged message object state
     */
    private UnpackagedMessageState buildUnpackagedState() {
        UnpackagedMessageState state = UnpackagedMessageState.createInstance(false);//Unpackaged message

        /*
         * Set protocol information
         */
        state.setMessagingProtocol("cXML", "1.0" );

        /*
         * Set signature information if any
         */
        if ( cXmlUnpackager.getCertificateId() != null ) {
            state.setSignatureInfo( cXmlUnpackager.getCertificateId().toString(), getDigestAlg( cXmlUnpackager.getSignatureAlgo() ) );
        }

        /*
         * Set the MessageId of the message
         */
        state.setMessageId( cXmlUnpackager.getMessageId() );
        return state;
    }

    /**
     * Get signature algorithm
     * @param signatureAlgo Algorithm Identifier string representing the algorithm used to generate the signature for the message
     * @return String  associated token for DigestAlg enumeration
     */
    private String getDigestAlg( String signatureAlgo ) {
        // Only RSA-SHA1 and DSA-SHA1 map to sha1. Any other value, including null, yields null.
        if ( "http://www.w3.org/2000/09/xmldsig#rsa-sha1".equalsIgnoreCase( signatureAlgo )
             || "http://www.w3.org/2000/09/xmldsig#dsa-sha1".equalsIgnoreCase( signatureAlgo ) ) {
            return AlgorithmIdentifier.sha1.toString();
        }
        return null;
    }

    /**
     * Process any response cXML messages
     * @param responseMessage cXML message response to the received cXML message
     * @param results Messages to be processed before returning
     */
    private void processResponse( Message responseMessage, ArrayList<Message> results ) {
        // set the response on the results queue
        if( responseMessage != null )
            results.add( responseMessage );
        // The reject is skipped if the received message was already rejected. populateMessage
        // rejects only the payload copy.
        if( !receivedMessage.isRejected() )
            receivedMessage.reject("Failed to unpackage the received cXML message" + receivedMessage.getCoreId()); //$NON-NLS-1$
    }

    private void closeConnection( HttpResponseCode httpResponseCode ) {
        if ( LOG.isDebugEnabled() ) {
            LOG.debug("Closing connection with response code: " + httpResponseCode);
        }
        // The response code is recorded even when the connection is already gone.
        receivedMessage.setMetadata("TransportResponseCode", httpResponseCode.toString());
        if ( connectionExists(receivedMessage) ) {
            ConnectionUtil.closeConnection(receivedMessage);
        } else {
            LOG.debug("Connection already closed");
        }
    }

    /*
     * Check for a connection ID and that the connection isn't already closed.
     */
    private boolean connectionExists(Message message) {
        String connId = message.getMetadata("ConnectionId");
        // A blank ID or an ID not found in the cache is treated as already closed.
        return !StringUtils.isBlank(connId) && ConnectionCache.getInstance().find(connId) != null;
    }
} // public class CXMLProtocolReceiver extends AbstractProtocolReceiver
