package com.elronor.ediintmsg.as1;

import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintMessageUnpackager;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.smimemsg.SmimeMessagePackager;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.InputStream;

/**
 * This is an {@linkplain com.elronor.ediintmsg.EdiintMessage EdiintMessage} implementation
 * of the AS1 protocol.
 *
 * @see com.elronor.ediintmsg.EdiintMessage
 */
public class AS1Message extends EdiintMessage {

	/**
	 * Bound {@link com.elronor.ediintmsg.EdiintMessageUnpackager EdiintMessageUnpackager} used in {@link
	 * #createEdiintUnpackager(java.io.InputStream, com.elronor.events2.metadata.MetadataEventContent)
	 * createEdiintUnpackager} to allow access to an AS1-specific {@linkplain
	 * com.elronor.ediintmsg.as1.AS1ReceiptRequest AS1ReceiptRequest} specified on the original message.
	 */
	private AS1MessageUnpackager unpackager;

	/**
	 * Request by the sender that the receiver of the current message send an AS1-specific
	 * receipt to the sender.
	 */
	private AS1ReceiptRequest receiptRequest;

	/**
	 * Constructor setting no defaults.
	 */
	public AS1Message() {
		super();
	}

	/**
	 * Constructor which sets up an {@code AS1Message} to be a copy of the given one.
	 *
	 * @param anS1Message An {@code EdiintMessage} to use as the master for a copy.
	 * @throws SmimeMessageGeneralException if something goes wrong.
	 */
	public AS1Message(EdiintMessage anS1Message)
			throws SmimeMessageGeneralException {
		super(anS1Message);
	}

	public void setReceiptRequest(AS1ReceiptRequest aReceiptRequest){
		// The parent setter is called as well, so the base class and the typed field hold the same
		// request. getReceiptRequest returns the typed field.
		super.setReceiptRequest(aReceiptRequest);
		this.receiptRequest = aReceiptRequest;
	}

	/**
	 * Get the receipt request for this AS1Message.
	 * @return The <code>AS1ReceiptRequest</code> if one is set, <code>null</code> otherwise.
	 */
	public AS1ReceiptRequest getReceiptRequest() {
		return receiptRequest;
	}

	/**
	 * Return an AS1MessagePackager bound to this AS1Message.
	 * @return an AS1MessagePackager bound to this AS1Message
	 */
	@Override
	protected SmimeMessagePackager createPackager() {
		return new AS1MessagePackager(this);
	}

	/**
	 * Return an AS1MessageUnpackager for this AS1Message, allowing access to
	 * an AS1-specific AS1ReceiptRequest which may or may not have been specified.
	 * @return an AS1MessageUnpackager for the given source
	 * @throws SmimeMessageGeneralException if something happens.
	 */
	@Override
	protected EdiintMessageUnpackager createEdiintUnpackager(InputStream messageSource, MetadataEventContent metadataEventContent)
                    throws SmimeMessageGeneralException {
		// The unpackager is kept because getUnpackagedReceiptRequest reads from it later. That
		// method fails with a NullPointerException if this has not run first.
		unpackager = new AS1MessageUnpackager(messageSource, metadataEventContent);
		return unpackager;
	}

	/**
	 * Obtain the AS1ReceiptRequest from the AS1MessageUnpackager, if one has been specified,
	 * and set it in this AS1Message.
	 * @see com.elronor.ediintmsg.EdiintMessage#getUnpackagedReceiptRequest()
	 */
	protected void getUnpackagedReceiptRequest() {
		// A null request from the unpackager is passed through as is, which replaces any request
		// set earlier with null.
		setReceiptRequest(unpackager.getReceiptRequest());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getProtocol() {
		return "AS1";
	}

    protected String getEdiintFeaturesHeaderName() {
        // AS1 names its features header with the X- prefix.
        return "X-EDIINT-Features";
    }
}
