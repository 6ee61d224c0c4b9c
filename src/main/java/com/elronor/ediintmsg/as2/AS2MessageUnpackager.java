package com.elronor.ediintmsg.as2;

import com.elronor.ediintmsg.EdiintMessageUnpackager;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.InputStream;

import javax.mail.internet.AddressException;

import org.apache.log4j.Logger;

/**
 * This {@linkplain com.elronor.ediintmsg.EdiintMessageUnpackager EdiintMessageUnpackager} implementation
 * unpacks AS2-compliant EDIINT messages.
 *
 * @see com.elronor.packager.mime.MimeMultipartRelated
 * @see com.elronor.ediintmsg.as2.AS2Message
 */
public class AS2MessageUnpackager extends EdiintMessageUnpackager {

	private static final Logger logger = Logger.getLogger("com.elronor.ediintmsg.as2.AS2MessageUnpackager");
	private AS2ReceiptRequest receiptRequest;

	/**
	 * Constructor reading from the given source.
	 *
	 * @param messageSource The data source for this MIME structure.
	 * @param metadataEventContent The MetadataEventContent for our message.
	 * @throws SmimeMessageGeneralException when something bad happens.
	 */
	public AS2MessageUnpackager(InputStream messageSource, MetadataEventContent metadataEventContent)
			throws SmimeMessageGeneralException {
		super(messageSource, metadataEventContent);
	}

	/**
	 * Gets our receipt request.
	 *
	 * @return the receipt request from this message, may be <code>null</code>
	 */
	public AS2ReceiptRequest getReceiptRequest() {
		return this.receiptRequest;
	}

	/**
	 * @see EdiintMessageUnpackager#createEdiintReceiptRequest()
	 */
	protected EdiintReceiptRequest createEdiintReceiptRequest() {
		// The request is stored so that getReceiptRequest returns the same object the parent
		// fills.
		receiptRequest = new AS2ReceiptRequest();
		return receiptRequest;
	}

	/**
	 * If an <code>AS2ReceiptRequest</code> is present, additionally parse the AS2-specific
	 * <code>Receipt-Delivery-Option</code> header into it.
	 * @see EdiintMessageUnpackager#parseReceiptRequestHeaders()
	 */
	protected void parseReceiptRequestHeaders() throws AddressException {
		// receiptRequest is set only through createEdiintReceiptRequest. If it is still null after
		// the parent's parsing, no request exists and Receipt-Delivery-Option is ignored.
		super.parseReceiptRequestHeaders();

		if (receiptRequest == null) {
			return;
		}

		if(logger.isDebugEnabled()) {
			logger.debug("Parsing AS2 receipt request headers");
		}

		String url = getHeader("Receipt-Delivery-Option");

		// The header is logged only when it is present.
		if(url != null && logger.isDebugEnabled()) {
			logger.debug("Parsing \"Receipt-Delivery-Option: "+url+"\"");
		}

		// A missing header sets null, so isAsynchronous returns false and the request counts as
		// synchronous.
		receiptRequest.setAsynchronousUrl(url);

		if(logger.isDebugEnabled()) {
			logger.debug("Parsed AS2 receipt request headers");
		}
	}

	/**
	 * @see EdiintMessageUnpackager#shouldParseDispositionNotificationToValue()
	 */
	protected boolean shouldParseDispositionNotificationToValue() {
		// Returning false makes the parent skip parsing this value for AS2.
		return false;
	}

	/**
	 * @see EdiintMessageUnpackager#getProtocol()
	 */
	protected String getProtocol() {
		return "AS2";
	}

	/**
	 * Flags certificate exchange messages before unpackaging.
	 *
	 * @see com.elronor.ediintmsg.EdiintMessageUnpackager#unpackage(com.elronor.packager.mime.MimeMultipartRelated)
	 */
	protected void unpackage(MimeMultipartRelated multipartRelated) throws SmimeMessageGeneralException {

		// Check to see if this is a certificate exchange message
		if ("application/ediint-cert-exchange+xml".equalsIgnoreCase(multipartRelated.getRootType())) {

			// Flag the message as being an EDIINT certificate exchange message
			setEdiintCemMessage(true);
		}

		// Unpackage
		primUnpackage(multipartRelated);
	}

    /**
     * {@inheritDoc}
     * <p>
     * AS2 supports multi-attachment.
     * </p>
	 */
    protected boolean areMultiplePayloadsAllowed() {
        // Returning true lets an AS2 multipart/related message carry more than one payload.
        return true;
    }
}
