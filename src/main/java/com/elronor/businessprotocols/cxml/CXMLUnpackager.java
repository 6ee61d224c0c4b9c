/*
 * Unpacks an incoming cXML message and checks it. parseMimeMessage or parseMimeMultipartRelated
 * parses the MIME content into the shared DOM document cXMLDoc and collects the other body parts
 * as attachments. parseHeaders sets sender and receiver parties, either from the message this one
 * answers or from the cXML From/To headers plus a shared-secret login check. validateCXMLSignature
 * and verifySignature check the structure and cryptographic validity of the enveloped signature,
 * and parseCXMLBodyContent serialises the document after removing that signature, so the signature
 * checks must run before it. Failures throw CXMLProtocolReceiverException carrying the cXML status
 * reply built by cXMLResponseMessage, which may be null.
 */
package com.elronor.businessprotocols.cxml;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CXMLMessageSecurity;
import com.elronor.collaboration.CXMLUser;
import com.elronor.collaboration.CXMLUserManager;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageValidationConfig;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.auth.AuthenticationResult;
import com.elronor.collaboration.transport.auth.AuthenticationResultCode;
import com.elronor.collaboration.transport.auth.TransportCredentials;
import com.elronor.collaboration.transport.auth.impl.TransportAuthenticationService;
import com.elronor.collaboration.transport.auth.impl.TransportCredentialsImpl;
import com.elronor.collaboration.transport.auth.impl.TransportMatchFilterImpl;
import com.elronor.collaboration.transport.auth.impl.TransportUserAdapter;
import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.events2.TransportUserEventGenerator;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.packager.mime.content.TextXmlContent;
import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.xml.util.XMLDomDocumentFactory;
import com.elronor.xml.util.XMLUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper class to un-package a Message containing a cXML payload into separate attachments.
 */
class CXMLUnpackager extends AbstractCXMLHandler {

    private static final Logger logger = Logger.getLogger(CXMLUnpackager.class);

    //input message
    private Message messageToProcess;
    /**
     * Parsed cXML DOM shared by every method after parsing; it must be set by parseMimeMessage or
     * parseMimeMultipartRelated before any header, body or signature method runs, and
     * parseCXMLBodyContent changes it by removing the ds:Signature element.
     */
    private Document cXMLDoc;
    /**
     * Serialised cXML document without its signature, filled only by parseCXMLBodyContent; null
     * until that method has run.
     */
    private VirtualData cXMLBodyData;
    /**
     * Certificate and algorithm picked by the X509KeySelector, recorded by verifySignature right
     * after validation and before the result is checked.
     */
    private CertificateId certificateId;
    private String signatureAlgo;
    /**
     * Set by validateRoutingId as a side effect and read by parseRoutingIds immediately after a
     * successful validation; it holds the last looked-up party, which may be null.
     */
    private Party party;
    /**
     * Key store handed to the X509KeySelector in verifySignature; setPSE has to be called before
     * verifySignature.
     */
    private PSE pse;
    /**
     * The payloadID of the cXML root element; set by validateCXMLSignedInfoObject during signature
     * validation, otherwise by parseCXMLBodyContent when still null.
     */
    private String messageId;

    //output message(s)
    private List<BodyPart> receivedAttachments = new ArrayList<BodyPart>();
    /**
     * Raw copy of a nested multipart cXML attachment, created only when the cXML body contains a
     * cXMLAttachment element and the attachment part is itself multipart; verifySignature then
     * resolves references against it instead of the attachments map.
     */
    private PackagedCXMLAttachment packagedCXMLAttachment;


    /**
     * Constructor for the CXMLUnPackager
     *
     * @param messageToProcess The message to un-package.
     */
    CXMLUnpackager(Message messageToProcess) {
        this.messageToProcess = messageToProcess;
    }

    /**
     * Returns the cXML payload data.
     *
     * @return VirtualData containing the cXML payload.
     */
    VirtualData getCXMLBodyData() {
        return this.cXMLBodyData;
    }

    /**
     * Null until validateCXMLSignature or parseCXMLBodyContent has read the payloadID attribute.
     */
    String getMessageId() {
        return messageId;
    }

    /**
     * Returns an iterator for all the Attachments for a cXML message.
     *
     * @return Iterator containing attachments. Empty if no attachments.
     */
    Iterator<BodyPart> getReceivedAttachments() {
        // Returns an iterator over the live list, so removing through it changes the collected
        // attachments; an empty list yields a fresh iterator of an immutable empty list.
        if (receivedAttachments != null && receivedAttachments.size() != 0) {
            return receivedAttachments.iterator();
        }
        List<BodyPart> list = Collections.emptyList();
        return list.iterator();
    }

    /**
     * Parses the MIME message for the cXML payload and attachments.
     *
     * @param message         The <code>MimeMessage</code> to parse.
     * @param originalContent The original <code>VirtualData</code> of the message.
     * @throws IOException                      When building the source InputStream from the message content.
     * @throws MessagingException               When calling methods on the MimeMessage or a Multipart.
     * @throws ParserConfigurationException     When a new DocumentBuilderFactory cannot be obtained.
     * @throws CXMLProtocolReceiverException
     */
    protected void parseMimeMessage(MimeMessage message, VirtualData originalContent) throws IOException, MessagingException, ParserConfigurationException, CXMLProtocolReceiverException {

        // The MIME content decides the path: a related multipart is scanned for a root cXML part
        // and attachments, a single text/xml part is the cXML document itself, and any other type
        // is rejected with a 406 status reply.
        Object rootPart = message.getContent();
        try {
            if (rootPart instanceof MimeMultipartRelated) {
                parseMimeMultipartRelated((MimeMultipartRelated) rootPart, originalContent);
            } else if (rootPart instanceof TextXmlContent) {
                TextXmlContent textContent = (TextXmlContent) rootPart;
                // For a single-part message the file name and content type come from the message
                // itself, whereas the multipart path takes them from the root body part.
                messageToProcess.setConsumptionFilename(message.getFileName());
                messageToProcess.setProductionFilename(message.getFileName());
                messageToProcess.setContentMimeType(getContentType(textContent.getContentType()));
                cXMLDoc = XMLDomDocumentFactory.getInstance().getXmlDocument(textContent.getInputStream());
            } else {
                // The error reports the content type of the whole message, not of the unrecognised
                // content object.
                String contentType = message.getContentType();
                logger.error("Error parsing the cXML payload in the message "
                        + messageToProcess.getCoreId() + ". Invalid "
                        + "cXML content type " + contentType);
                throw new CXMLProtocolReceiverException(cXMLResponseMessage("406", "Not Acceptable",
                        "The cXML payload has invalid content type:" + contentType),
                        "The cXML payload has invalid content type:" + contentType);
            }
        } catch (SAXException e) {
            // A SAXException from either parse path becomes a 406 reply; IOException,
            // MessagingException and ParserConfigurationException propagate to the caller
            // unchanged.
            logger.error("Error parsing the cXML payload in the message " + messageToProcess.getCoreId());
            throw new CXMLProtocolReceiverException(cXMLResponseMessage("406", "Not Acceptable",
                    "Invalid cXML payload construction"), e);
        }
    }


    /**
     * Parses the MimeMultipartRelated content for attachments.
     *
     * @param content         The <code> MimeMultipartRelated</code> content.
     * @param originalContent The original <code>VirtualData</code> of the message.
     * @throws MessagingException           When calling a method on a Multipart or BodyPart object.
     * @throws IOException                  When reading a body part or building the source InputStream
     *                                      from the message content.
     * @throws ParserConfigurationException When a new DocumentBuilderFactory cannot be obtained.
     * @throws CXMLProtocolReceiverException
     */
    @SuppressWarnings("unchecked")
    protected void parseMimeMultipartRelated(MimeMultipartRelated content, VirtualData originalContent) throws MessagingException, IOException, ParserConfigurationException, CXMLProtocolReceiverException {

        if (logger.isDebugEnabled()) {
            logger.debug("Parsing incoming cXML message " + messageToProcess.getCoreId() 
                    + " for attachments");
        }

        // The root part of a multipart/related is the cXML document; it is not necessarily the
        // first body part, which is why later steps compare parts by identity.
        BodyPart rootBodyPart = content.getRootBodyPart();

        // Only a root part whose content parsed as TextXmlContent is accepted; anything else ends
        // with a 406 reply before any message field is changed.
        if (!(rootBodyPart.getContent() instanceof TextXmlContent)) {
            String contentType = rootBodyPart.getContentType();
            logger.error("Error parsing the cXML payload in the message "
                    + messageToProcess.getCoreId());
            throw new CXMLProtocolReceiverException(
                    cXMLResponseMessage("406", "Not Acceptable",
                            "The cXML payload has invalid content type:" + contentType),
                    "The cXML payload has invalid content type:"
                            + contentType);
        }
        // Consumption and production file names are both taken from the root part, so the
        // processed message carries the cXML part's name rather than an attachment's.
        messageToProcess.setConsumptionFilename(rootBodyPart.getFileName());
        messageToProcess.setProductionFilename(rootBodyPart.getFileName());
        messageToProcess.setContentMimeType(getContentType(rootBodyPart.getContentType()));

        try {
            // The DOM is built from the root part's stream; a parse failure becomes a 406 reply
            // with the SAXException as cause.
            cXMLDoc = XMLDomDocumentFactory.getInstance().getXmlDocument(rootBodyPart.getInputStream());
        } catch (SAXException e) {
            logger.error("Error parsing the cXML payload in the message " + messageToProcess.getCoreId());
            throw new CXMLProtocolReceiverException(cXMLResponseMessage("406", "Not Acceptable",
                    "Invalid cXML payload construction"), e);
        }
        // A cXMLAttachment element anywhere in the document switches to the packaged-attachment
        // layout, where exactly one extra body part carries all attachments.
        boolean hasCXMLAttachment = cXMLDoc.getElementsByTagName("cXMLAttachment").getLength() > 0;

        if (hasCXMLAttachment) {
            // In the packaged layout the multipart must hold exactly two parts, the cXML body and
            // the single attachment part; for example three parts are rejected with a 406 reply.
            if (content.getCount() != 2) {
                logger.error("Error parsing the cXML payload in message " + messageToProcess.getCoreId() + ". Expected 2 body parts,"
                        + " one for the cXML body, and one for the cXML attachment,"
                        + " yet " + content.getCount() + " were found.");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage("406", "Not Acceptable", "The cXML payload has invalid body parts"), "The cXML payload has invalid body parts");
            }

            // With exactly two parts the attachment is whichever one is not the root: if the root
            // is part 0 the index is 1, otherwise 0.
            int attachmentBodyPartIndex = (rootBodyPart == content.getBodyPart(0)) ? 1 : 0;

            BodyPart attachmentBodyPart = content.getBodyPart(attachmentBodyPartIndex);

            // A nested multipart/related attachment part is unpacked into its own body parts; a
            // simple part is kept as it is.
            if (attachmentBodyPart.getContent() instanceof MimeMultipartRelated) {
                // The original bytes are parsed a second time into an independent MIME tree, and
                // the body part at the same index is taken from that copy; its content is read
                // whole into PackagedCXMLAttachment for signature reference resolution, while the
                // live tree's inner parts become receivedAttachments.
                StreamingMimeMessage mimeMessageCopy = new StreamingMimeMessage(new VirtualDataInputStream(originalContent));
                MimeMultipartRelated multipartRelatedCopy = (MimeMultipartRelated) mimeMessageCopy.getContent();
                packagedCXMLAttachment = new PackagedCXMLAttachment(multipartRelatedCopy.getBodyPart(attachmentBodyPartIndex));

                // Each inner part of the nested multipart becomes a separate received attachment,
                // in their MIME order.
                MimeMultipartRelated multipartRelatedContent = (MimeMultipartRelated) attachmentBodyPart.getContent();
                for (int i = 0; i < multipartRelatedContent.getCount(); i++) {
                    receivedAttachments.add(multipartRelatedContent.getBodyPart(i));
                }
            } else {
                // A non-multipart attachment part is kept as a single attachment, and no
                // PackagedCXMLAttachment is made, so verifySignature falls back to the attachments
                // map.
                receivedAttachments.add(attachmentBodyPart);
            }
        } else {
            // Without a cXMLAttachment element every body part other than the root, compared by
            // identity, is an attachment, whatever their number.
            for (int i = 0; i < content.getCount(); i++) {
                if (rootBodyPart != content.getBodyPart(i))
                    receivedAttachments.add(content.getBodyPart(i));
            }
        }

    }

    /**
     * Parses the headers for the cXML message being processed.
     *
     * @throws CXMLProtocolReceiverException
     */
    void parseHeaders() throws CXMLProtocolReceiverException {
        // A message that refers back to an earlier message (a reply to something this side sent)
        // takes its parties from that message; only a fresh inbound message is read from its cXML
        // header and checked for a shared secret.
        Message originalMessage = messageToProcess.getRefToMessage();
        if (originalMessage != null) {
            // The roles are swapped: the earlier message's receiver becomes this message's sender,
            // and its sender becomes this message's receiver.
            String routingDomain = originalMessage.getReceiverRoutingId().getType();
            String routingId = originalMessage.getReceiverRoutingId().getId();
            try {
                // Party ids are looked up through the party manager by routing id; the local
                // routingId and routingDomain variables are reused for the second lookup so the
                // error log names whichever pair was last in use.
                messageToProcess.setSenderPartyId(PartyManagerFactory.getPartyManager().getPartyByRoutingId(new RoutingId(routingDomain, routingId)).getId());
                messageToProcess.setSenderRoutingId(new RoutingId(routingDomain, routingId));

                // Id and type are read from the earlier message's sender routing id, now used as
                // this message's receiver.
                routingId = originalMessage.getSenderRoutingId().getId();
                routingDomain = originalMessage.getSenderRoutingId().getType();
                messageToProcess.setReceiverPartyId(PartyManagerFactory.getPartyManager().getPartyByRoutingId(new RoutingId(routingDomain, routingId)).getId());
                messageToProcess.setReceiverRoutingId(new RoutingId(routingDomain, routingId));
            } catch (PartyManagerException e) {
                logger.error("Could not parse received cXML message Party information for the routing id "
                        + "and domain: " + routingId + " " + routingDomain + " found for the message "
                        + messageToProcess.getCoreId(), e);
                // A party lookup failure rejects the message itself and throws without a cXML
                // reply, since no status document is built on this path.
                messageToProcess.reject("Could not parse received cXML message Party information "
                        + messageToProcess.getCoreId());
                throw new CXMLProtocolReceiverException(null, e);
            }
        } else {
            // From must be parsed before To, and both before validateSharedSecret, because
            // checkSharedSecret reads the receiver party id that the To parsing sets.
            parseRoutingIds("/cXML/Header/From", true);
            parseRoutingIds("/cXML/Header/To", false);
            validateSharedSecret();
        }
    }

 /**
  * Authenticates the Sender credential of a fresh inbound request against the configured cXML
  * users; each missing element or failed lookup ends with a 401 reply.
  */
 private void validateSharedSecret() throws CXMLProtocolReceiverException{
        // Skipped when the receiver party's validation config says no shared-secret check applies
        // to this message, or when the document is a Response.
        if (!checkSharedSecret()){
            return;
        }
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            // Only the first Credential element under /cXML/Header/Sender is considered.
            Element credential = (Element) xpath.evaluate("/cXML/Header/Sender/Credential", cXMLDoc,
                    XPathConstants.NODE);
			if (credential == null) {
				logger.error("Error in cXML message " + messageToProcess.getCoreId()
						+ ". Shared secret validation failed, " + "no Credential element found");
				throw new CXMLProtocolReceiverException(cXMLResponseMessage("401", "Unauthorized",
						"Credentials in the Request (the sender element) not recognized by the server. No Credential element found"),
						"No Credential element found");
			}

            // Identity and SharedSecret are searched among all descendants of the Credential, and
            // the first match of each is used.
            NodeList identityNodes = credential.getElementsByTagName("Identity");

            if (identityNodes == null || identityNodes.getLength() == 0) {
                logger.error("Error in cXML message " + messageToProcess.getCoreId()
                        + ". Shared secret validation failed, " + "no Identity element found");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage(
                        "401", "Unauthorized",  "Credentials in the Request (the sender element) not recognized by the server."
                                + " No Identity element found"), "No Identity element found");
            }

            NodeList sharedSecretNodes = credential.getElementsByTagName("SharedSecret");

            if (sharedSecretNodes == null || sharedSecretNodes.getLength() == 0) {
                logger.error("Error in cXML message " + messageToProcess.getCoreId()
                        + ". Shared secret validation failed, " + "no SharedSecret element found");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage(
                        "401", "Unauthorized",  "Credentials in the Request (the sender element) not recognized by the server."
                                + " No SharedSecret element found"), "No SharedSecret element found");
            }
            // A Credential without a domain attribute gives an empty routing id type, so it
            // matches only a user whose routing id type is also empty.
            Attr domain = credential.getAttributeNode("domain");
            String senderRoutingIdType = (domain != null) ? domain.getTextContent() : "";
            // The routing id is built from the domain and the Identity text; for example domain
            // "NetworkId" with Identity "AN01" matches only a user whose RoutingId equals that
            // pair.
            String senderRoutingId = identityNodes.item(0).getTextContent();
            RoutingId tempRoutingId = new RoutingId(senderRoutingIdType, senderRoutingId);

            String sharedSecret = sharedSecretNodes.item(0).getTextContent();

            // getUser throws for an unknown or disabled user, so authenticateSharedSecret always
            // receives an enabled user.
            CXMLUser cXMLUser = getUser(senderRoutingIdType, senderRoutingId, tempRoutingId);
            authenticateSharedSecret(sharedSecret, cXMLUser);
        } catch (XPathExpressionException e) {
            logger.error("The cXML message " + messageToProcess.getCoreId()
                    + " does not have Header in the expected format", e);
            throw new CXMLProtocolReceiverException(
                    cXMLResponseMessage("406", "Not Acceptable",
                            "Invalid cXML header construction"),
                    e);
        }
    }


    /**
     * Both conditions must hold: the receiver party's cXML shared-secret setting approves the
     * check for this message, and the document is not a Response.
     */
    private boolean checkSharedSecret(){
        return MessageValidationConfig.create(messageToProcess.getReceiverPartyId().toString()).getCXMLSharedSecretCheck().shouldPerformCheckCXMLSharedSecret(messageToProcess) && !isResponse(cXMLDoc);
    }

    /**
     * Scans the cXML users configured on the message security of the business protocol for the
     * consumption exchange point, taking the first whose RoutingId equals the sender's;
     * tempRoutingId carries the same type and id as the two string arguments, which serve only for
     * logging.
     */
    private CXMLUser getUser(String senderRoutingIdType, String senderRoutingId, RoutingId tempRoutingId) throws CXMLProtocolReceiverException {
        CXMLUser cXMLUser = null;
        CXMLMessageSecurity msgSecurity = (CXMLMessageSecurity) BusinessProtocol.getInstance(
                messageToProcess.getConsumptionExchangePoint()).getMessageSecurity();
        // The first match wins, so with duplicate routing ids only the first configured user is
        // checked.
        for (CXMLUser user : msgSecurity.getCXMLUsers()) {
            if (tempRoutingId.equals(user.getRoutingId())) {
                cXMLUser = user;
                break;
            }
        }

        //If the user is not found or disabled, fail
        if (cXMLUser == null || !cXMLUser.isEnabled()) {
            // An unknown and a disabled user get the same 401 reply text, but the audit event
            // below tells them apart.
            logger.error("Error in cXML message " + messageToProcess.getCoreId()
                    + ". Shared secret validation failed, "
                    + "no enabled cXML user found with routing id= "
                    + senderRoutingId + ", type= " + senderRoutingIdType);
            // The audit result code is FAILED_USER_UNKNOWN when no user matched and
            // FAILED_USER_DISABLED when the matched user is disabled; the consumption URL is
            // recorded with it.
            new TransportUserEventGenerator("CXML").publishAuditEvent(
                    (cXMLUser == null) ? AuthenticationResultCode.FAILED_USER_UNKNOWN
                            : AuthenticationResultCode.FAILED_USER_DISABLED, messageToProcess.getConsumptionUrl());
            throw new CXMLProtocolReceiverException(cXMLResponseMessage(
                    "401", "Unauthorized",
                    "Credentials in the Request (the sender element) not recognized by the server."),
                    "Credentials in the Request (the sender element) not recognized by the server."); // shared secret failure
        }
        return cXMLUser;
    }
    /**
     * Runs the shared-secret login for an enabled user and keeps its failure count; every
     * rejection uses the same 401 reply so the sender cannot tell a wrong secret from an expired
     * or locked one.
     */
    private void authenticateSharedSecret(String sharedSecret, CXMLUser cXMLUser) throws CXMLProtocolReceiverException {

        // A locked user is disabled through CXMLUserManager and rejected before any password
        // check, so a correct secret no longer helps once the lock is set.
        if (cXMLUser.userLocked()){
            CXMLUserManager.disableUser(cXMLUser, messageToProcess);
            throw new CXMLProtocolReceiverException(cXMLResponseMessage(
                    "401",
                    "Unauthorized",
                    "Credentials in the Request (the sender element) not recognized by the server."),
                    "Credentials in the Request (the sender element) not recognized by the server."); // shared secret failure
        }

        //if the user's failures reach the maximum retries allowed in the system properties, the user is reset
        if (cXMLUser.getNumFailedLogins() >= SystemProperties.getValueAsInteger("cxml.user.maxRetriesBeforeLock", 3)){
            // The limit comes from the system property cxml.user.maxRetriesBeforeLock with default
            // 3; with the default, a user showing 2 failures is not reset, while one showing 3 or
            // more is reset before authenticating.
            CXMLUserManager.resetUser(cXMLUser, messageToProcess);
        }

        TransportUserAdapter userAdapter = new TransportUserAdapter(cXMLUser);
        // The shared secret is checked as the password of the user wrapped as a transport user,
        // using the PASS match filter.
        TransportCredentials cred = new TransportCredentialsImpl().setPassword(sharedSecret);

        // authenticate
        AuthenticationResult authResult = TransportAuthenticationService.getInstance().authenticate(userAdapter, cred, TransportMatchFilterImpl.PASS);

        //if the shared secret doesn't match the right password we increment the failed count
        if (AuthenticationResultCode.FAILED_PASSWORD_MISMATCH.equals(authResult.getCode())){
            // A wrong secret increments the failure count with the flag false and rejects the
            // message with a 401 reply.
            logger.error("Error in cXML message " + messageToProcess.getCoreId()
                    + ". Shared secret validation failed");
            CXMLUserManager.incrementFailedUserLogins(cXMLUser, false, messageToProcess);
            throw new CXMLProtocolReceiverException(cXMLResponseMessage(
                    "401",
                    "Unauthorized",
                    "Credentials in the Request (the sender element) not recognized by the server."),
                    "Credentials in the Request (the sender element) not recognized by the server."); // shared secret failure
        }

        //an expired shared secret is counted as a failed login and rejected
        if (AuthenticationResultCode.FAILED_EXPIRED_LOGIN.equals(authResult.getCode())){
            // An expired secret also counts as a failure, passing true to
            // incrementFailedUserLogins, and is rejected with the same reply.
            logger.error("Error in cXML message " + messageToProcess.getCoreId()
                    + ". Shared secret expired");
            CXMLUserManager.incrementFailedUserLogins(cXMLUser, true, messageToProcess);
            throw new CXMLProtocolReceiverException(cXMLResponseMessage(
                    "401",
                    "Unauthorized",
                    "Credentials in the Request (the sender element) not recognized by the server."),
                    "Credentials in the Request (the sender element) not recognized by the server."); // shared secret failure
        }
        //if the user has failures and passed to here then it needs to be reset
        if (cXMLUser.getNumFailedLogins() > 0){
            // Only the two result codes above end the method with an exception; for any other code
            // the method reaches this step, which resets a user that still shows failures.
            CXMLUserManager.resetUser(cXMLUser, messageToProcess);
        }

    }

    /**
     * Parses the To and From fields of the cXML header element for sender and receiver routing IDs.
     *
     * @param expression The XPath expression to evaluate on the cXML document.
     * @param isSender   Indicator whether "From" or "To" field is being processed.
     * @throws CXMLProtocolReceiverException
     */
    private void parseRoutingIds(String expression, boolean isSender) throws CXMLProtocolReceiverException {
        // Looks for the first Credential child of the From or To header whose domain and Identity
        // resolve to an acceptable party; the matched party and routing id are stored on the
        // message and the method returns.
        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            // A missing From or To element is a 406 header-construction error.
            Node header = (Node) xpath.evaluate(expression, cXMLDoc, XPathConstants.NODE);
            if (header == null) {
                logger.error("The cXML message " + messageToProcess.getCoreId()
                        + " does not have Header in the expected format");
                throw new CXMLProtocolReceiverException(
                        cXMLResponseMessage("406", "Not Acceptable", "Invalid cXML header construction"),
                        "Invalid cXML header construction");
            }
            // Only direct children of the header are examined, in document order; the variable
            // header is reused as the loop element.
            NodeList credentials = header.getChildNodes();
            for (int i = 0; i < credentials.getLength(); i++) {
                header = credentials.item(i);
                // Non-Credential nodes, such as whitespace text nodes, and Credentials without
                // attributes are skipped.
                if (header != null && header.getNodeName().equals("Credential") && header.hasAttributes()) {
                    Attr attr = ((Element) header).getAttributeNode("domain");
                    if (attr != null) {
                        NodeList identity = ((Element) header).getElementsByTagName("Identity");
                        // A Credential that has a domain but no Identity descendant is skipped,
                        // and the loop continues with the next child.
                        if (identity.item(0) != null) {
                            if (isSender) {
                                String routingDomain = attr.getNodeValue();
                                String routingId = identity.item(0).getTextContent();
                                // validateRoutingId also sets the party field, which is read on
                                // the next line.
                                if (validateRoutingId(routingDomain, routingId, true)) {
                                    messageToProcess.setSenderPartyId(party.getId());
                                    messageToProcess.setSenderRoutingId(new RoutingId(routingDomain, routingId));
                                    return;
                                }
                            } else {
                                String routingDomain = attr.getNodeValue();
                                String routingId = identity.item(0).getTextContent();
                                if (validateRoutingId(routingDomain, routingId, false)) {
                                    messageToProcess.setReceiverPartyId(party.getId());
                                    messageToProcess.setReceiverRoutingId(new RoutingId(routingDomain, routingId));
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // When no Credential matched, the reply carries the role-specific text for sender or
            // receiver with a 406 status.
            String credentialRole = (isSender) ? "Invalid sender crdential" : "Invalid receiver crdential";
            logger.error("The cXML message " + messageToProcess.getCoreId() + " has " + credentialRole);
            throw new CXMLProtocolReceiverException(cXMLResponseMessage("406", "Not Acceptable", credentialRole),
                    credentialRole);
        } catch (XPathExpressionException e) {
            logger.error("The cXML message " + messageToProcess.getCoreId()
                    + " does not have Header in the expected format");
            throw new CXMLProtocolReceiverException(
                    cXMLResponseMessage("406", "Not Acceptable", "Invalid cXML header construction"),
                    e);
        }
    }

    /**
     * Validates the routing id for a Party in the party configuration
     *
     * @param routingDomain The routing domain to be validated
     * @param routingId     The routing id to be validated
     * @param isSender      Indicator whether "From" or "To" field is being processed.
     * @return Indicator whether the routing id and routing domain are valid for the party
     */
    boolean validateRoutingId(String routingDomain, String routingId, boolean isSender) {
        try {
            party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(
                    new RoutingId(routingDomain, routingId));
            // A sender must map to an existing non-local party, while a receiver only has to map
            // to an existing party; for example a local party is accepted in To but rejected in
            // From.
            return (isSender) ? (party == null || party.isLocal()) ? false : true : (party == null) ? false : true;
        } catch (PartyManagerException e) {
            logger.error("Could not parse received cXML message Party information for the routing id "
                    + "and domain: " + routingId + " " + routingDomain + " found for the message "
                    + messageToProcess.getCoreId(), e);
            return false;
        }
    }

    /**
     * Parses the cXML payload in the body of the cXML document.
     *
     * @throws IOException When building the source InputStream from the message content
     * @throws CXMLProtocolReceiverException
     */
    void parseCXMLBodyContent() throws IOException, CXMLProtocolReceiverException {
        // Takes messageId from the root payloadID attribute only when signature validation has not
        // already set it.
        Element cXML = cXMLDoc.getDocumentElement();
        if (messageId == null) {
            // The root element must carry a payloadID attribute when this point is reached.
            messageId = cXML.getAttributeNode("payloadID").getValue();
        }
        VirtualDataOutputStream vdos = new VirtualDataOutputStream();

        Element cXMLBody = null;
        // The transaction type is stored as metadata before the body is classified, so it is
        // recorded even when the method later throws.
        messageToProcess.setMetadata("CxmlTransactionType", getCxmlTransactionType(cXMLDoc));
        // The document is tried as Request, then Response, then one-way Message; the first kind
        // found supplies the body element.
        if (isRequest(cXMLDoc)) {
            cXMLBody = getRequest(cXMLDoc);
        } else if (isResponse(cXMLDoc)) {
            cXMLBody = getResponse(cXMLDoc);
            // A Response always sets the message type to 1, the same type given to response
            // messages built by buildMessage.
            messageToProcess.setType(1);
            Message originalMessage = messageToProcess.getRefToMessage();
            // A failed status in a reply to a stored message rejects that stored message, but this
            // reply is still processed and its body extracted.
            if (originalMessage != null && !isValidResponse(cXMLBody)) {
                logger.warn("Failed Response message: " + messageToProcess.getCoreId()
                        + " received for message " + originalMessage.getCoreId()
                        + ". Rejecting the original message");
                originalMessage.reject("Failed response received for message " + originalMessage.getCoreId());
            }
        } else if (isOneWayMessage(cXMLDoc)) {
            cXMLBody = getOneWayMessage(cXMLDoc);
        }
        // A document that is none of the three kinds, or whose body element is missing, is
        // rejected with a 406 reply.
        if (cXMLBody == null) {
            logger.error("The cXML message " + messageToProcess.getCoreId()
                    + " does not have any Request, Response or Message payload");
            throw new CXMLProtocolReceiverException(
                    cXMLResponseMessage("406", "Not Acceptable",
                            "cXML message does not have any body"),
                    "cXML message does not have any body");
        }

        // The signature is found by the literal qualified name ds:Signature, so a signature under
        // another prefix is not matched or removed here.
        NodeList signatureElement = cXML.getElementsByTagName("ds:Signature");

        if (signatureElement.getLength() != 0) {
            // Only the first match is removed, and it must be a direct child of the root element,
            // since DOM removeChild accepts only child nodes; after this the shared document has
            // no signature, so signature validation must already be done.
            cXML.removeChild(signatureElement.item(0));
        }
        XMLUtil.writeTo(cXML, vdos);
        // The stored body data is the whole cXML root element as modified above, not just the
        // Request, Response or Message element.
        cXMLBodyData = vdos.getVirtualData();
    }

    private boolean isValidResponse(Element payload) {
        // Reads the code attribute of the first Status element in the body.
        NodeList status = payload.getElementsByTagName("Status");
        Attr code = ((Element) status.item(0)).getAttributeNode("code");
        // A code starting with "2" counts as success; for example "200" passes while "406" or
        // "500" fail.
        return code.getNodeValue().startsWith("2");
    }

    /**
     * Must be called before verifySignature, which hands this PSE to the X509KeySelector.
     */
    void setPSE(PSE pse) {
        this.pse = pse;
    }

    /**
     * Creates a cXML response message for this incoming message. If the incoming message is itself a
     * response or one-way message referring to another message, both messages are rejected instead
     * and no response is created.
     *
     * @param codeValue The status code of the response
     * @param textValue The status text of the response
     * @param message   The status message of the response
     * @return Message The non-persisted response message which is needed to be sent, or null
     */
    Message cXMLResponseMessage(String codeValue, String textValue, String message) {
        // When the incoming message is a Response or one-way message that refers to a stored
        // message, there is nobody to reply to, so both messages are rejected and null is
        // returned; callers then throw their exception with a null reply.
        if ((isResponse(cXMLDoc) || isOneWayMessage(cXMLDoc)) && messageToProcess.getRefToMessage() != null) {
            messageToProcess.setType(1);
            messageToProcess.reject("The response message is rejected: " + message);
            messageToProcess.getRefToMessage().reject("Rejecting the message because the response to this message was rejected: " + message);
            return null;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Secure processing is enabled on the factory used to create the new document.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document cXMLResponseDoc = db.newDocument();
			// The reply has the fixed shape cXML, Response, Status; for example codeValue 406 and
			// textValue "Not Acceptable" give a Status element with code="406", text="Not
			// Acceptable" and the message as its text content.
			Element cxml = createElement(cXMLResponseDoc, "cXML", null, null);
			Element response = createElement(cXMLResponseDoc, "Response", null, null);
            Element status = createElement(cXMLResponseDoc, "Status", null, null);
            status.setAttribute("code", codeValue);
            status.setAttribute("text", textValue);
            status.setTextContent(message);
            response.appendChild(status);
            cxml.appendChild(response);
            cXMLResponseDoc.appendChild(cxml);

            // buildMessage addresses the reply back to the sender of the incoming message.
            return buildMessage(cXMLResponseDoc);
        } catch (ParserConfigurationException e) {
            logger.error("Unable to build a response message for the message "
                    + messageToProcess.getCoreId(), e);
            messageToProcess.reject("The message is rejected for the reason: " + message
                    + ". Unable to build a response message");
        } catch (IOException e) {
            logger.error("Unable to build a response message for the message "
                    + messageToProcess.getCoreId(), e);
            messageToProcess.reject("The message is rejected for the reason: " + message
                    + ". Unable to build a response message");
        }
        // Reached only after a build failure; the incoming message has already been rejected and
        // no reply is returned.
        return null;
    }

    /**
     * Builds a new Message object out of the document.
     *
     * @param document A DOM document to build the Message object
     * @return A Message object
     * @throws IOException When transforming the document to XML.
     */
    private Message buildMessage(Document document) throws IOException {
        // The new message refers back to the incoming one and swaps its sender and receiver party
        // ids and routing ids.
        Message message = new Message(null);
        message.setRefToMessage(messageToProcess);
        message.setSenderPartyId(messageToProcess.getReceiverPartyId());
        message.setSenderRoutingId(messageToProcess.getReceiverRoutingId());
        message.setReceiverPartyId(messageToProcess.getSenderPartyId());
        message.setReceiverRoutingId(messageToProcess.getSenderRoutingId());
        // Type 1 marks the new message as a response, the same value parseCXMLBodyContent sets for
        // incoming Responses.
        message.setType(1);
        //carry over the connectionId metadata value of the incoming message
        message.setMetadata("ConnectionId", messageToProcess.getMetadata("ConnectionId"));
        VirtualDataOutputStream vdos = new VirtualDataOutputStream();
        XMLUtil.writeTo(document, vdos);
        message.setContent(vdos.getVirtualData());
        return message;
    }

    /**
     * Method which validates the ds:Reference Elements in the cXML Signature.
     *
     * @throws CXMLProtocolReceiverException
     */
    private void validateReferenceElement() throws CXMLProtocolReceiverException {

        // The first three ds:Reference elements in document order must point, in this order, to
        // #cXMLSignedInfo, #cXMLData and #XAdESSignedProps; a document without any ds:Reference
        // passes this check untouched.
        NodeList nodes = cXMLDoc.getElementsByTagName("ds:Reference");
        if (nodes.getLength() != 0) {
            // validateAttributes returns false for a null element, so fewer than three references
            // also end in a 477 reply.
            Element element = (Element) nodes.item(0);
            if (!validateAttributes(element, "URI", "#cXMLSignedInfo")) {
                logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                        + ". Could not find cXMLSignedInfo as the first reference");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "cXMLSignedInfo is not the first reference"), "cXMLSignedInfo is not the first reference");
            }
            // Second reference in document order, which must have URI #cXMLData.
            element = (Element) nodes.item(1);
            if (!validateAttributes(element, "URI", "#cXMLData")) {
                logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                        + ". Could not find cXMLData as the second reference");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "cXMLData is not the second reference"), "cXMLData is not the second reference");
            }
            // Third reference, which must point to the XAdES signed properties; references after
            // the third are not checked.
            element = (Element) nodes.item(2);
            if (!validateAttributes(element, "URI", "#XAdESSignedProps")) {
                logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                        + ". Could not find XAdESSignedProps as the third reference");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "XAdESSignedProps is not the third reference"), "XAdESSignedProps is not the third reference");
            }
        }

    }

    /**
     * Method which validates the CXML Signed info ds:Object in the cXML Signature.
     *
     * @param childNode the NodeList associated with the cXML Signed info
     * @throws CXMLProtocolReceiverException
     */
    @SuppressWarnings("null")
    private void validateCXMLSignedInfoObject(NodeList childNode) throws CXMLProtocolReceiverException {
        // Reads the root cXML attributes that the cXMLSignedInfo element must repeat; the root
        // must carry a payloadID attribute.
        NamedNodeMap map = cXMLDoc.getDocumentElement().getAttributes();
        // payloadId holds the attribute name itself, so the check below compares the
        // cXMLSignedInfo element's payloadID attribute with the root's value.
        String payloadId = map.getNamedItem("payloadID").getNodeName();
        // Sets messageId here, so parseCXMLBodyContent keeps this value instead of reading it
        // again.
        messageId = map.getNamedItem("payloadID").getNodeValue();
        String signatureVersion = "signatureVersion";
        Node signatureVersionNode = map.getNamedItem(signatureVersion);
        // When the root has no signatureVersion the expected value is null, and validateAttributes
        // can never match null, so the signatureVersion check below rejects the message.
        String signatureVersionValue = (signatureVersionNode != null) ? signatureVersionNode.getNodeValue() : null;
        if (childNode != null && childNode.getLength() != 0) {
            // The very first child node of the first ds:Object must be the cXMLSignedInfo element,
            // so a whitespace text node before it also leads to a 477 reply.
            if (!childNode.item(0).getNodeName().equals("cXMLSignedInfo")) {
                logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                        + ". Could not find cXMLSignedInfo as the first ds:Object");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "cXMLSignedInfo is not the first ds:Object"), "cXMLSignedInfo is not the first ds:Object");
            }
            Element element = (Element) childNode.item(0);
            if (!validateAttributes(element, "id", "cXMLSignedInfo")) {
                logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                        + ". Could not find cXMLSignedInfo as the id");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "cXMLSignedInfo should be id for cXMLSignedInfo element"), "cXMLSignedInfo should be id for cXMLSignedInfo element");
            }
            // The payloadID attribute of cXMLSignedInfo must equal the root's payloadID exactly.
            if (!validateAttributes(element, payloadId, this.messageId)) {
                logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                        + ". The payload Id does not match the payload id in the cXML element");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "Mismatch payload Id under cXMLSignedInfo and cXML element"), "Mismatch payload Id under cXMLSignedInfo and cXML element");
            }
            // The signatureVersion attribute of cXMLSignedInfo must equal the root's
            // signatureVersion value.
            if (!validateAttributes(element, signatureVersion, signatureVersionValue)) {
                logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                        + ". The signature version does not match the signature version in the cXML element");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "Mismatch signatureVersion under cXMLSignedInfo and cXML element"), "Mismatch signatureVersion under cXMLSignedInfo and cXML element");
            }

        } else {
            logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                    + ". cXMLSignedInfo not found as the first ds:Object");
            throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "cXMLSignedInfo is not the first ds:Object"), "cXMLSignedInfo is not the first ds:Object");
        }


    }

    /**
     * Method which validates the XAdES ds:Object in the cXML Signature.
     *
     * @param childNode the NodeList associated with the XAdES Signed info
     * @throws CXMLProtocolReceiverException
     */
    private void validateXAdESObject(NodeList childNode) throws CXMLProtocolReceiverException {
        // childNode holds the children of the second ds:Object, or null when there is only one,
        // which ends in the else branch with a 477 reply.
        if (childNode != null && childNode.getLength() != 0) {
            // The first child node must be named xades:QualifyingProperties by its literal prefix;
            // another prefix or a leading whitespace node fails.
            if (!childNode.item(0).getNodeName().equals("xades:QualifyingProperties")) {
                logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                        + ". Could not find QualifyingProperties as the second ds:Object");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "QualifyingProperties is not the second Object"), "QualifyingProperties is not the second Object");
            }
            Element element = (Element) childNode.item(0);
            // QualifyingProperties must target the signature by Target="#cXMLSignature".
            if (!validateAttributes(element, "Target", "#cXMLSignature")) {
                logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                        + ". Could not find cXMLSignature as the Target");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "cXMLSignature should be the Target for QualifyingProperties"), "cXMLSignature should be the Target for QualifyingProperties");
            }

            // Descends one level: the first child of QualifyingProperties must be
            // xades:SignedProperties.
            childNode = childNode.item(0).getChildNodes();
            if (childNode != null && childNode.getLength() != 0) {
                if (!childNode.item(0).getNodeName().equals("xades:SignedProperties")) {
                    logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                            + ". Could not find SignedProperties as the child for QualifyingProperties");
                    throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "SignedProperties should be child of QualifyingProperties"), "SignedProperties should be child of QualifyingProperties");
                }
                element = (Element) childNode.item(0);
                // SignedProperties must carry id="XAdESSignedProps", the value the third reference
                // points to.
                if (!validateAttributes(element, "id", "XAdESSignedProps")) {
                    logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                            + ". Could not find XAdESSignedProps as the id");
                    throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "XAdESSignedProps should be id for SignedProperties"), "XAdESSignedProps should be id for SignedProperties");
                }

            } else {
                logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                        + ". Could not find SignedProperties as the child of QualifyingProperties");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "SignedProperties should be child of QualifyingProperties"), "SignedProperties should be child of QualifyingProperties");
            }

        } else {
            logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                    + ". XAdES properties not found");
            throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "QualifyingProperties is not the second Object"), "QualifyingProperties is not the second Object");
        }

    }

    /**
     * Method which validates the ds:Objects in the cXML Signature.
     *
     * @throws CXMLProtocolReceiverException
     */
    private void validateObjects() throws CXMLProtocolReceiverException {

        // The first ds:Object in document order holds cXMLSignedInfo and the second holds the
        // XAdES properties; any further ds:Object elements are not checked.
        NodeList nodes = cXMLDoc.getElementsByTagName("ds:Object");
        if (nodes.getLength() != 0) {
            // Child nodes of the first ds:Object are checked for the cXMLSignedInfo element.
            NodeList childNode = nodes.item(0).getChildNodes();
            validateCXMLSignedInfoObject(childNode);
            // A single ds:Object passes null here, so validateXAdESObject rejects the message.
            childNode = (nodes.getLength() > 1) ? nodes.item(1).getChildNodes() : null;
            validateXAdESObject(childNode);
        } else {
            logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards" + ". Could not find any ds:Object");
            throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "Could not find any ds:Object"), "Could not find any ds:Object");
        }


    }

    /**
     * Method which validates the structure of the cXML Signature: the Id of the payload,
     * the ds:Signature element, its references and its ds:Objects.
     *
     * @throws CXMLProtocolReceiverException
     */
    void validateCXMLSignature() throws CXMLProtocolReceiverException {
        if (logger.isDebugEnabled()) {
            logger.debug("Validate the structure of the signature element in the cXML message "
                    + messageToProcess.getCoreId());
        }

        // The Request or Response element must carry Id="cXMLData" before the signature element
        // itself is examined.
        if (!validatePayload()) {
            logger.error("The payload in cXML message " + messageToProcess.getCoreId()
                    + " is not signed according to "
                    + "cXML standards. The Id for the Request/Response should be cXMLData");
            throw new CXMLProtocolReceiverException(
                    cXMLResponseMessage("477", "Signature Unacceptable",
                            "The Id for the Request/Response should be cXMLData"),
                    "The Id for the Request/Response should be cXMLData");

        }
        // The checks run in order signature element, references, ds:Objects, each throwing a 477
        // or 475 reply on the first mismatch; verifySignature relies on the ds:Object layout
        // confirmed here when it registers Id attributes.
        validateSignatureElement();
        validateReferenceElement();
        validateObjects();
    }

    /**
     * Method which validates the ds:Signature Element in the cXML Signature. The Signature Element should be cXMLSignature
     *
     * @throws CXMLProtocolReceiverException
     */
    private void validateSignatureElement() throws CXMLProtocolReceiverException {
        // The signature is looked up by the literal qualified name ds:Signature, unlike
        // verifySignature, which looks it up by namespace.
        NodeList nodes = cXMLDoc.getElementsByTagName("ds:Signature");
        Element element = (Element) nodes.item(0);
        if (nodes.getLength() != 0) {
            // The first ds:Signature must carry Id="cXMLSignature", the target named by the XAdES
            // QualifyingProperties.
            if (!validateAttributes(element, "Id", "cXMLSignature")) {
                logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed according to cXML standards"
                        + ". The Id for the Signature Element should be cXMLSignature");
                throw new CXMLProtocolReceiverException(cXMLResponseMessage("477", "Signature Unacceptable", "cXMLSignedInfo is not the first reference"), "cXMLSignedInfo is not the first reference");
            }
        } else {
            logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed");

            // No ds:Signature element at all is reported with status 475 Signature Required rather
            // than 477.
            throw new CXMLProtocolReceiverException(cXMLResponseMessage("475", "Signature Required", "cXML message is not signed"), "cXML message is not signed");
        }
    }

    private boolean validateAttributes(Element element, String nodeName, String nodeValue) {
        // True only when the element exists, has the attribute and its value equals nodeValue
        // exactly; a null nodeValue never matches.
        return element != null && element.getAttributeNode(nodeName) != null &&
                element.getAttributeNode(nodeName).getNodeValue().equals(nodeValue);
    }

    /**
     * Verifies the signature on this cXML Message using the JRE
     * XMLDSigRI library.
     *
     * @param attachments The map of attachments in the incoming MIME Multipart message
     * @throws CertificateManagementException When the incoming X509 certificate is not found in the PSE,
     *                                        or when the incoming X509 certificate is invalid.
     * @throws MarshalException               When the signature element cannot be unmarshalled.
     * @throws XMLSignatureException          When the signature cannot be processed.
     * @throws IOException                    When reading the attachment content.
     * @throws MessagingException             When calling methods on the MimeMessage or a Multipart.
     * @throws CXMLProtocolReceiverException
     */
    void verifySignature(Map<String, Message> attachments) throws CertificateManagementException, MarshalException, XMLSignatureException, IOException, MessagingException, CXMLProtocolReceiverException {
        if (logger.isDebugEnabled()) {
            logger.debug("Verifying the signature used to sign the cXML message "
                    + messageToProcess.getCoreId());
        }
        // Uses the DOM mechanism of the XMLDSigRI provider, instantiated directly rather than
        // chosen from the installed providers.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());
        // Unlike the structure checks, the signature is found by its XML-DSig namespace, so any
        // prefix is accepted here.
        NodeList signatureElements = cXMLDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");

        if (signatureElements.getLength() == 0) {
            logger.error("The cXML message " + messageToProcess.getCoreId() + " is not signed");
            throw new CXMLProtocolReceiverException(cXMLResponseMessage("475", "Signature Required", "cXML message is not signed"), "cXML message is not signed");
        }
        // The key selector picks the verification key using the PSE given in setPSE and records
        // the certificate and algorithm it chose.
        X509KeySelector keySelector = new X509KeySelector(pse);
        DOMValidateContext valContext = new DOMValidateContext
                (keySelector, signatureElements.item(0));

        // Same-document references fall through to the factory's default dereferencer, and
        // attachment URIs are resolved from the content registered below.
        CXMLURIDereferencer cxmlURIDereferencer = new CXMLURIDereferencer();

        cxmlURIDereferencer.setDefaultURIDereferencer(fac.getURIDereferencer());

        // A packaged cXML attachment takes priority over the attachments map; only one of the two
        // sources is ever registered.
        if (null != packagedCXMLAttachment) {
            cxmlURIDereferencer.addAttachment(packagedCXMLAttachment.contentId, new VirtualDataInputStream(packagedCXMLAttachment.content), packagedCXMLAttachment.contentType);
        } else if (null != attachments && !attachments.isEmpty()) {
            // Each map key is registered as the URI of its attachment, with that message's content
            // and content MIME type.
            for (Map.Entry<String, Message> attachmentEntry : attachments.entrySet()) {
                cxmlURIDereferencer.addAttachment(attachmentEntry.getKey(), new VirtualDataInputStream(attachmentEntry.getValue().getContent()), attachmentEntry.getValue().getContentMimeType());
            }
        }

        // The custom dereferencer must be installed before unmarshalling and validation so every
        // reference resolves through it.
        valContext.setURIDereferencer(cxmlURIDereferencer);
        // A document read without a schema has no ID attributes: the Ids that validateCXMLSignature
        // checked (payload, cXMLSignedInfo, XAdES SignedProperties) are registered, so that
        // #cXMLData, #cXMLSignedInfo and #XAdESSignedProps resolve to those very elements.
        NodeList objects = cXMLDoc.getElementsByTagName("ds:Object");
        // The first ds:Object's first child and the second ds:Object's grandchild are taken
        // directly, which holds only for the layout that validateCXMLSignature confirmed
        // beforehand.
        valContext.setIdAttributeNS(getPayload(cXMLDoc), null, "Id");
        valContext.setIdAttributeNS((Element) objects.item(0).getFirstChild(), null, "id");
        valContext.setIdAttributeNS((Element) objects.item(1).getFirstChild().getFirstChild(), null, "id");
        // Enables validation of manifest references as well as the references of SignedInfo.
        valContext.setProperty("org.jcp.xml.dsig.validateManifests", Boolean.TRUE);
        // A malformed signature element raises MarshalException here, which propagates without a
        // cXML reply.
        XMLSignature signature = fac.unmarshalXMLSignature(valContext);
        boolean validate;
        try {
            // An XMLSignatureException during validation becomes a 476 reply, while a false result
            // is handled after the certificate is recorded.
            validate = signature.validate(valContext);
        } catch (XMLSignatureException e) {
            logger.error("The cXML message " + messageToProcess.getCoreId() + " could not be verified");
            throw new CXMLProtocolReceiverException(cXMLResponseMessage("476", "Signature Verification Failed",
                    "Unable to validate the signature "), e);
        }
        // Certificate and algorithm are stored before the result check, so after a failed
        // verification they still show what the key selector chose.
        certificateId = keySelector.getCertificate();
        this.signatureAlgo = keySelector.getSignatureAlgo();
        // A signature that processes but does not verify is rejected with status 476.
        if (!validate) {
            logger.error("The cXML message " + messageToProcess.getCoreId() + " could not be verified");
            throw new CXMLProtocolReceiverException(cXMLResponseMessage("476", "Signature Verification Failed",
                    "Unable to validate the signature "), "Unable to validate the signature ");
        }
    }

    String getSignatureAlgo() {
        return this.signatureAlgo;
    }

    /**
     * Retrieves the certificate used to verify the signature.
     *
     * @return CertificateId The certificate used to verify the signature.
     */
    CertificateId getCertificateId() {
        return certificateId;
    }

    /**
     * True only when the Request or Response element exists and its Id attribute is exactly
     * cXMLData; a missing attribute reads as an empty string and fails.
     */
    private boolean validatePayload() {
        Element payload = getPayload(cXMLDoc);
        return (payload == null) ? false : payload.getAttribute("Id").equals("cXMLData");
    }

    /**
     * Convenience wrapper that applies the inherited one-way check to the parsed document.
     */
    boolean isOneWayMessage() {
        return isOneWayMessage(cXMLDoc);
    }

    /**
     * Holds the raw bytes, content type and cid URI of a nested multipart attachment, so
     * verifySignature can resolve a signature reference to the attachment as a whole.
     */
    private class PackagedCXMLAttachment {
        private String contentId;
        private String contentType;
        private VirtualData content;

        /**
         * The body part must have multipart/related content, which parseMimeMultipartRelated
         * checks on the live part at the same index before creating this.
         */
        PackagedCXMLAttachment(BodyPart bodyPart) throws MessagingException, IOException {
			String[] contentIdHeaders = bodyPart.getHeader("Content-ID");
			if (contentIdHeaders != null && contentIdHeaders.length > 0) {
				// Only the first Content-ID header is used; for example a header value
				// <part1@example> becomes cid:part1@example, and without the header contentId
				// stays null.
				contentId = "cid:" + MimeUtility.stripEnclosingAngleBrackets(contentIdHeaders[0]);
			}

			// The content type is that of the nested multipart, passed through the inherited
			// getContentType.
			MimeMultipartRelated multipartRelatedContent = (MimeMultipartRelated) bodyPart.getContent();
            contentType = getContentType(multipartRelatedContent.getContentType());
            content = new VirtualData();
            // The whole nested multipart stream is read into memory-backed data at construction,
            // so the copy stays usable after the MIME objects are discarded.
            content.readFrom(multipartRelatedContent.getInputStream());
        }

    }

}
