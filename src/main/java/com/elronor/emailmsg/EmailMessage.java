package com.elronor.emailmsg;

import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.smimemsg.SmimeMessage;
import com.elronor.smimemsg.SmimeMessagePackager;
import com.elronor.smimemsg.SmimeMessageUnpackager;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.InputStream;

/**
 * An EmailMessage represents a message being sent or received using Email
 * Protocol. This message can be constructed and sent / received by a client
 * using the API.
 * <p>
 * Plaintext or XML documents can be set as the message bodies. This message
 * can also contain a receipt, which can be requested by setting the
 * {@link #setReceiptRequest} method.
 */
public class EmailMessage extends SmimeMessage {

    private EmailReceiptRequest receiptRequest;

    private EmailReceipt receipt;

    /**
     * Null until createUnpackager runs; getUnpackagedReceiptRequest, getUnpackagedReceipt and
     * unpackage all dereference it.
     */
    EmailMessageUnpackager unpackager;

    /**
     * Starts as an empty array; setBodies refuses null.
     */
    private DocumentContent[] bodies = new DocumentContent[0];

    /**
     * Creates an empty {@link EmailMessage email message}.
     */
    public EmailMessage() {
    }

    /**
     * Creates an {@link EmailMessage email message} sending the receipt of
     * the {@link EmailMessage} that is passed in.
     * 
     * @param originalMessage The {@link EmailMessage} to send the receipt of
     */
    public EmailMessage(EmailMessage originalMessage) throws SmimeMessageGeneralException {
        // This local shadows the receipt field; setReceipt stores it in both the superclass and
        // the field.
        EmailReceipt receipt = new EmailReceipt(originalMessage);
        setReceipt(receipt);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP", justification = "Only accessed by trusted code")
    public DocumentContent[] getBodies() {
        // Returns the stored array itself, so changes made by the caller show up in this message.
        return (this.bodies);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP2", justification = "Only accessed by trusted code")
    public void setBodies(DocumentContent[] bodies) {
        if (bodies == null) {
            throw new IllegalArgumentException("Setting null bodies is not allowed");
        }
        // The caller's array is kept without copying.
        this.bodies = bodies;
    }

    /**
     * Set the payloads to be sent with this message. An
     * {@link IllegalArgumentException} is thrown if <code>null</code> is
     * passed in.
     * 
     * @param payloads the documents to send with this message
     */
    public void setPayloads(DocumentContent[] payloads) {
        if (payloads == null) {
            throw new IllegalArgumentException("Setting null payloads is not allowed");
        }
        // Null is rejected before the superclass sees it.
        super.setPayloads(payloads);
    }

    /**
     * Gets the {@link DocumentContent documents} that are being sent or
     * received.
     * 
     * @return the {@link DocumentContent documents} of this message
     */
    public DocumentContent[] getPayloads() {
        return super.getPayloads();
    }

    /**
     * Sets the {@link EmailReceipt receipt} that was received during
     * confirmation of or by the sending and request of a receipt.
     * 
     * @param receipt The {@link EmailReceipt} that was sent or received.
     */
    public void setReceipt(EmailReceipt receipt) {
        super.setReceipt(receipt);
        // Kept here as well as in the superclass, so getReceipt returns it as an EmailReceipt.
        this.receipt = receipt;
    }

    /**
     * Gets the {@link EmailReceipt}
     * 
     * @return The {@link EmailReceipt}
     */
    public EmailReceipt getReceipt() {
        return (receipt);
    }

    /**
     * Compression is not supported by this protocol; passing
     * <code>true</code> throws an {@link IllegalArgumentException}.
     * 
     * @param shouldCompress must be <code>false</code>
     */
    public void setShouldCompress(boolean shouldCompress) {
        // False is accepted and ignored; nothing is stored either way.
        if (shouldCompress)
            throw new IllegalArgumentException((getProtocol() + " does not support compression"));
    }

    /**
     * Get a string representation of this object. This is a helpful method
     * for use in debugging, logging and error handling.
     * 
     * @return Will return a string in the format:<br>
     *         <br>
     *         <code>anEmailMessage<...></code>
     */
    public String toString() {
        return (new StringBuffer().append("anEmailMessage<").append(super.toString()).append(">").toString());
    }

    protected SmimeMessagePackager createPackager() {
        return new EmailMessagePackager(this);
    }

    protected SmimeMessageUnpackager createUnpackager(InputStream messageSource,
            MetadataEventContent metadataEventContent)
            throws SmimeMessageGeneralException {
        // Kept so the receipt, the receipt request and the bodies can later be taken from the same
        // unpackager.
        unpackager = new EmailMessageUnpackager(messageSource, metadataEventContent);
        return unpackager;
    }

    /**
     * Sets the {@link EmailReceiptRequest}
     */
    public void setReceiptRequest(EmailReceiptRequest emailReceiptRequest) {
        super.setReceiptRequest(emailReceiptRequest);
        // Stored here as well as in the superclass, so getReceiptRequest returns it as an
        // EmailReceiptRequest.
        receiptRequest = emailReceiptRequest;
    }

    /**
     * Returns the {@link EmailReceiptRequest}
     * 
     * @return the {@link EmailReceiptRequest}
     */
    public EmailReceiptRequest getReceiptRequest() {
        return (receiptRequest);
    }

    /**
     * Returns the name of the protocol (ie 'Email').
     */
    public String getProtocol() {
        return "Email";
    }

    /**
     * Gets the unpackaged receipt request from the unpackager instance and
     * sets it in this message.
     */
    protected void getUnpackagedReceiptRequest() {
        // Fails if createUnpackager has not run yet, since unpackager is still null.
        setReceiptRequest(unpackager.getReceiptRequest());
    }

    /**
     * Gets the unpackaged receipt from the unpackager instance and sets it in
     * this message.
     */
    protected void getUnpackagedReceipt() {
        setReceipt(unpackager.getReceipt());
    }

    /**
     * @see SmimeMessage#unpackage(PSEId)
     */
    public void unpackage(PSEId pseId) {
        super.unpackage(pseId);
        // Bodies are replaced only after super.unpackage returns, and are taken from the
        // unpackager kept by createUnpackager.
        bodies = unpackager.getBodies();
    }
}
