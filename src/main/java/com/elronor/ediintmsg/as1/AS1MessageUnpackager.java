package com.elronor.ediintmsg.as1;

import com.elronor.ediintmsg.EdiintMessageUnpackager;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.InputStream;

/**
 * This {@linkplain com.elronor.ediintmsg.EdiintMessageUnpackager EdiintMessageUnpackager} implementation
 * unpacks AS1-compliant EDIINT messages.
 *
 * @see com.elronor.ediintmsg.as1.AS1Message
 */
public class AS1MessageUnpackager extends EdiintMessageUnpackager {
	private AS1ReceiptRequest receiptRequest;

	/**
	 * Constructor reading from the given source.
	 *
	 * @param messageSource The data source for this MIME structure.
	 * @param metadataEventContent The MetadataEventContent for our message.
	 * @throws SmimeMessageGeneralException when something bad happens.
	 */
	public AS1MessageUnpackager(InputStream messageSource, MetadataEventContent metadataEventContent)
			throws SmimeMessageGeneralException {
		super(messageSource, metadataEventContent);
	}

	/**
	 * Gets our receipt request.
	 *
	 * @return the receipt request from this message, may be <code>null</code>
	 */
	public AS1ReceiptRequest getReceiptRequest() {
		return receiptRequest;
	}

	/**
	 * @see EdiintMessageUnpackager#createEdiintReceiptRequest()
	 */
	protected EdiintReceiptRequest createEdiintReceiptRequest() {
		// The request is stored before it is returned so that getReceiptRequest can hand it back.
		// Until the parent calls this factory, getReceiptRequest returns null.
		receiptRequest = new AS1ReceiptRequest();
		return receiptRequest;
	}

	/**
	 * @see EdiintMessageUnpackager#getProtocol()
	 */
	protected String getProtocol() {
		// This value matches AS1Message.getProtocol.
		return "AS1";
	}
}
