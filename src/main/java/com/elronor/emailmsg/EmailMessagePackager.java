package com.elronor.emailmsg;

import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartAlternative;
import com.elronor.packager.mime.MimeMultipartMixed;
import com.elronor.packager.mime.StreamingMimeBodyPart;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.content.TextXmlContent;
import com.elronor.packager.mime.content.XmlContent;
import com.elronor.smimemsg.SmimeMessagePackager;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * The EmailMessagePackager performs packaging functionality specific to
 * EMAIL Protocol. The packager builds the message headers and packages the
 * message content.
 */
public class EmailMessagePackager extends SmimeMessagePackager {
    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(EmailMessagePackager.class);

    /**
     * The message to package.
     */
    private EmailMessage emailMessage = null;

    /**
     * Constructor.
     * 
     * @param emailMessage the {@link EmailMessage} to package.
     */
    public EmailMessagePackager(EmailMessage emailMessage) {
        super(emailMessage);
        this.emailMessage = emailMessage;
    }

    /**
     * Gets a typed reference to the message provided to the constructor
     * 
     * @return a typed reference to the {@link EmailMessage}
     */
    protected EmailMessage getEmailMessage() {
        return emailMessage;
    }

    /**
     * Returns whether or not to base64 encode the content body.
     * 
     * @param payload the DocumentContent body to set on the mime message
     * @return <code>true</code> if the {@link DocumentContent}'s transfer
     *         encoding is to be set to base64. Only {@link XmlContent} or
     *         {@link TextXmlContent} documents are base64 encoded.
     */
    protected boolean shouldBase64Encode(DocumentContent payload) {
        // Only XML content is switched to base64; other documents keep the encoding they already
        // have. Called here only from buildBaseContentFromBody.
        return payload instanceof XmlContent || payload instanceof TextXmlContent;
    }

    /**
     * Builds all headers needed for the {@link EmailMessage}. Adds the
     * Subject header.
     */
    protected void buildHeaders() {
        // Superclass headers are built first, and Subject is added after them.
        super.buildHeaders();
        buildSubjectHeader();
    }

    protected void buildSubjectHeader() {
        // Subject is always added with an empty value.
        buildHeader("Subject", "");
    }

    /**
     * @see SmimeMessagePackager#getBaseContent()
     */
    protected MimeContent getBaseContent() throws SmimeMessageGeneralException, MessagingException {
        MimeContent mimeContent;

        // Order matters: the single-body test must come before the any-body test, which also
        // matches one body. For example, 0 bodies and 3 payloads give multipart content from the
        // payloads, and 0 bodies and 1 payload give that payload alone. 1 body and 0 payloads give
        // the body alone. 2 bodies and 0 payloads, or 1 body and 2 payloads, give multipart mixed.
        // A receipt with nothing else gives receipt content.
        if (shouldBuildMultipartContentFromPayload()) {
            mimeContent = buildMultipartContentFromPayload();
        } else if (shouldBuildBaseContentFromPayload()) {
            mimeContent = buildBaseContentFromPayload();
        } else if (shouldBuildBaseContentFromBody()) {
            mimeContent = buildBaseContentFromBody();
        } else if (shouldBuildMultipartContentFromBodyAndPayload()) {
            mimeContent = buildMultipartContentFromBodiesAndPayload();
        } else if (getReceipt() != null) {
            mimeContent = buildBaseContentFromReceipt();
        } else {
            throw new SmimeMessageGeneralException(
                    "There is no payload or receipt from which to build the base message content");
        }
        return mimeContent;
    }

    /**
     * The base message content is built from the only payload if there
     * are no bodies and one content payload. The base message content is
     * the content payload.
     */
    protected boolean shouldBuildBaseContentFromPayload() {
        DocumentContent[] bodies = getEmailMessage().getBodies();
        DocumentContent[] payloads = getPayloads();
        // A null or empty bodies array counts as no bodies, and null payloads count as none.
        return ((bodies == null || bodies.length <= 0) && payloads != null && payloads.length == 1);
    }

    /**
     * The base message content is built from the payloads if there are no
     * bodies and more than one content payload.
     */
    protected boolean shouldBuildMultipartContentFromPayload() {
        DocumentContent[] bodies = getEmailMessage().getBodies();
        DocumentContent[] payloads = getPayloads();
        return ((bodies == null || bodies.length <= 0) && payloads != null && payloads.length > 1);
    }

    /**
     * The base message content is built from the only body if there is one
     * body and no content payloads.
     */
    protected boolean shouldBuildBaseContentFromBody() {
        DocumentContent[] bodies = getEmailMessage().getBodies();
        DocumentContent[] payloads = getPayloads();
        return (bodies != null && bodies.length == 1 && payloads != null && payloads.length == 0);
    }

    /**
     * The base message content is built from the bodies and payloads if there
     * is any body.
     */
    protected boolean shouldBuildMultipartContentFromBodyAndPayload() {
        DocumentContent[] bodies = getEmailMessage().getBodies();
        // True for any number of bodies; getBaseContent reaches it only after the one-body,
        // no-payload case is ruled out.
        return (bodies != null && bodies.length > 0);
    }

    protected MimeContent buildBaseContentFromBody() {
        logger.debug("Building message with single content.");
        // Callers reach this only with exactly one body, so index 0 exists.
        DocumentContent baseContent = getEmailMessage().getBodies()[0];

        // Content disposition is disabled for bodies only; payloads added to the mixed content
        // keep it.
        baseContent.setDisableContentDisposition(true);

        if (shouldBase64Encode(baseContent)) {
            baseContent.setContentTransferEncoding("base64");
        }
        return baseContent;
    }

    protected MimeContent buildMultipartContentFromBodiesAndPayload() throws MessagingException {
        // build a multipart/mixed with a multipart/alternative for the bodies
        // and the attachments
        logger.debug("Building message with body and contents.");
        MimeMultipartMixed mixedContent = new MimeMultipartMixed();

        DocumentContent[] bodies = getEmailMessage().getBodies();
        StreamingMimeBodyPart multiPartAlternativeBodyPart;

        // Two or more bodies become alternatives of one another inside a single part; one body
        // goes straight into the mixed content.
        if (bodies.length > 1) {
            // make the bodies content a multipart/alternative and put this in a part
            MimeMultipartAlternative mpAlt = new MimeMultipartAlternative();

            for (DocumentContent body : bodies) {
                StreamingMimeBodyPart bodyPart = new StreamingMimeBodyPart();
                body.setDisableContentDisposition(true);
                body.setAsContent(bodyPart);
                mpAlt.addBodyPart(bodyPart);
            }

            multiPartAlternativeBodyPart = new StreamingMimeBodyPart();
            multiPartAlternativeBodyPart.setContent(mpAlt);
            mixedContent.addBodyPart(multiPartAlternativeBodyPart);
        } else {
            // put the single body straight into the mixed content
            StreamingMimeBodyPart bodyPart = new StreamingMimeBodyPart();
            bodies[0].setDisableContentDisposition(true);
            bodies[0].setAsContent(bodyPart);

            mixedContent.addBodyPart(bodyPart);
        }

        // add the attachments
        DocumentContent[] payloads = getPayloads();
        // Payloads are added after the body part, so the bodies always come first in the mixed
        // content.
        for (DocumentContent payload : payloads) {
            StreamingMimeBodyPart bodyPart = new StreamingMimeBodyPart();
            payload.setAsContent(bodyPart);
            mixedContent.addBodyPart(bodyPart);
        }

        StreamingMimeMessage mm = new StreamingMimeMessage();
        mixedContent.setAsContent(mm);

        return mixedContent;
    }
}
