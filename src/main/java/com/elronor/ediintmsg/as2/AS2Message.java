package com.elronor.ediintmsg.as2;

import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintMessageUnpackager;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.smimemsg.SmimeMessagePackager;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.InputStream;

/**
 * This is an {@linkplain com.elronor.ediintmsg.EdiintMessage EdiintMessage} implementation
 * of the AS2 protocol.
 * <p>
 * An AS2 message may have multiple payloads.
 *
 * @see com.elronor.ediintmsg.EdiintMessage
 */
public class AS2Message extends EdiintMessage {

	/**
	 * Bound {@link com.elronor.ediintmsg.EdiintMessageUnpackager EdiintMessageUnpackager} used in {@link
	 * #createEdiintUnpackager(java.io.InputStream, com.elronor.events2.metadata.MetadataEventContent)
	 * createEdiintUnpackager} to allow access to an AS2-specific {@linkplain
	 * com.elronor.ediintmsg.as2.AS2ReceiptRequest AS2ReceiptRequest} specified on the original message.
	 */
	private AS2MessageUnpackager unpackager;

	/**
	 * Request by the sender that the receiver of the current message send an AS2-specific
	 * receipt to the sender.
	 */
	private AS2ReceiptRequest receiptRequest;

	/**
	 * Constructor setting no defaults.
	 */
	public AS2Message() {
		super();
	}

	/**
	 * Constructor which sets up an {@code AS2Message} to be a copy of the given one.
	 *
	 * @param anAS2Message An {@code EdiintMessage} to use as the master for a copy.
	 * @throws SmimeMessageGeneralException if something goes wrong.
	 */
	public AS2Message(EdiintMessage anAS2Message)
			throws SmimeMessageGeneralException {
		// Only the parent copy runs. The typed receiptRequest and unpackager fields of this class
		// are not set here.
		super(anAS2Message);
	}

	/**
	 * Returns the AS2-specific receiver of the message:  the value
	 * of the {@code AS2-To} header.
	 * @return the receiver of this message
	 */
	public String getReceiver() { return getAS2To(); }

	/**
	 * Returns the AS2-specific sender of the message:  the value
	 * of the {@code AS2-From} header.
	 * @return the sender of this message
	 */
	public String getSender() { return getAS2From(); }

	/**
	 *  Sets the AS2-specific sender of the message:  the value
	 *  of the {@code AS2-From} header.
	 *  @param senderId the sender of this message
	 */
	public void setAS2From(String senderId) {
		// The id is quoted when written and unquoted by getAS2From when read, so callers see the
		// id as they passed it. Writing the header through setHeader directly skips the quoting.
		setHeader("AS2-From", MimeUtility.quoteHeaderValue(senderId));
	}

	/**
	 * Returns the AS2-specific sender of the message:  the value
	 * of the {@code AS2-From} header.
	 * @return the sender of this message
	 */
	public String getAS2From() {
		return MimeUtility.unquoteHeaderValue(getHeader("AS2-From"));
	}

	/**
	 *  Sets the AS2-specific receiver of the message:  the value
	 *  of the {@code AS2-To} header.
	 *  @param receiverId the receiver of this message
	 */
	public void setAS2To(String receiverId) {
		// Writes use the same quoting as AS2-From, and getAS2To undoes it.
		setHeader("AS2-To", MimeUtility.quoteHeaderValue(receiverId));
	}

	/**
	 * Returns the AS2-specific receiver of the message:  the value
	 * of the {@code AS2-To} header.
	 * @return the receiver of this message
	 */
	public String getAS2To() {
		return MimeUtility.unquoteHeaderValue(getHeader("AS2-To"));
	}

	/**
	 * {@inheritDoc}
	 */
	public String getEdiintSenderId() { return getAS2From(); }

	/**
	 * {@inheritDoc}
	 */
	public String getEdiintReceiverId() { return getAS2To(); }

	/**
	 * Returns the protocol version of the message:  the value
	 * of the {@code AS2-Version} header.
	 * @return the AS2 protocol version of this message
	 */
	public String getAS2Version() { return getHeader("AS2-Version"); }

	/**
	 * Sets the {@code Connection} header.
	 * @param connection the value of the HTTP client's Connection setting
	 */
	public void setConnection(String connection) { setHeader("Connection", connection); }

	/**
	 * @return the value of the HTTP client's Connection setting
	 */
	public String getConnection() { return getHeader("Connection"); }

	/**
	 * Sets the {@code Host} header.
	 * @param host the value of this AS2Message's Host header
	 */
	public void setHost(String host) { setHeader("Host", host); }

	/**
	 * @return the value of this AS2Message's Host header setting
	 */
	public String getHost() { return getHeader("Host"); }

	/**
	 * Function to set this <code>AS2Message</code>'s {@code AS2ReceiptRequest}.
	 * This function should be called to denote when a receipt is expected.
	 * @param aReceiptRequest The <code>AS2ReceiptRequest</code> for this message.
	 */
	public void setReceiptRequest(AS2ReceiptRequest aReceiptRequest){
		// This keeps the parent's request and the typed field in step. getReceiptRequest returns
		// the typed field.
		super.setReceiptRequest(aReceiptRequest);
		this.receiptRequest = aReceiptRequest;
	}

	/**
	 * Get the receipt request for this AS2Message.
	 * @return The <code>AS2ReceiptRequest</code> if one is set, <code>null</code> otherwise.
	 */
	public AS2ReceiptRequest getReceiptRequest() {
		return receiptRequest;
	}

	/**
	 * Returns the payloads of this AS2Message as provided by the parent implementation.
	 *
	 * @return the payloads for this AS2Message
	 *
	 * @see com.elronor.smimemsg.SmimeMessage#getPayloads()
	 */
	public DocumentContent[] getPayloads() {
		// The parent's array is returned as is. An AS2 message may hold several payloads.
		return super.getPayloads();
	}

	/**
	 * Sets the payloads for this AS2Message using the parent implementation.
	 *
	 * @param payloads An array of DocumentContent objects.
	 *
	 * @see com.elronor.smimemsg.SmimeMessage#setPayloads(com.elronor.packager.mime.content.DocumentContent[])
	 */
	public void setPayloads(DocumentContent[] payloads) {
		super.setPayloads(payloads);
	}

	/**
	 * Return an AS2MessagePackager bound to this AS2Message.
	 * @return an AS2MessagePackager bound to this AS2Message
	 */
	@Override
	protected SmimeMessagePackager createPackager() {
		return new AS2MessagePackager(this);
	}

	/**
	 * Return an AS2MessageUnpackager for this AS2Message, allowing access to
	 * an AS2-specific AS2ReceiptRequest which may or may not have been specified.
	 * @return an AS2MessageUnpackager for the given source
	 * @throws SmimeMessageGeneralException if something happens.
	 */
	@Override
	protected EdiintMessageUnpackager createEdiintUnpackager(InputStream messageSource, MetadataEventContent metadataEventContent)
                    throws SmimeMessageGeneralException {
		// The unpackager is kept for getUnpackagedReceiptRequest, which fails if this has not run
		// first.
		unpackager = new AS2MessageUnpackager(messageSource, metadataEventContent);
		return unpackager;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * AS2 header lines are not folded.
	 */
    protected boolean doNotFoldHeaders() {
        // Returning true turns off header folding for this message, so long values such as
        // AS2-From stay on one line.
        return true;
    }

	/**
     * Returns the AS2-specific final recipient, the value of the AS2-To field.
     *
     * @return the final recipient for this message
     */
	public String getReceiptFinalRecipient() { return getAS2To(); }

	/**
     * Returns the AS2-specific original recipient, the value of the AS2-To field.
     *
     * @return the original recipient for this message
     */
	public String getReceiptOriginalRecipient() { return getAS2To(); }

	/**
     * Returns the AS2-specific sender, the value of the AS2-From field.
     *
     * @return the sender of this message
     */
	public String getReceiptFrom() { return getAS2From(); }

	/**
	 * Obtain the AS2ReceiptRequest from the AS2MessageUnpackager, if one has been specified,
	 * and set it in this AS2Message.
	 * @see com.elronor.ediintmsg.EdiintMessage#getUnpackagedReceiptRequest()
	 */
	protected void getUnpackagedReceiptRequest() {
		// A null request from the unpackager replaces any request set earlier.
		setReceiptRequest(unpackager.getReceiptRequest());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getProtocol() {
		return "AS2";
	}
}
