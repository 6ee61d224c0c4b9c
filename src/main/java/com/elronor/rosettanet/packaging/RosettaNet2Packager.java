/*
 * Turns a RosettaNet2Message's payload array into a RosettaNet 2.0 MIME body. buildMimeContent
 * takes the base content, encrypts it if needed, signs it if needed, then wraps the result in a
 * multipart/related transport wrapper. The message's encryption type picks the payload index where
 * encryption starts: parts before it stay in clear and the rest go through encryption. Compression
 * only touches index 3 onward. The message's base64 flag sets the transfer encoding of the parts
 * built here, and its response type decides the receipt request header.
 */
package com.elronor.rosettanet.packaging;

import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.packager.mime.StreamingMimeBodyPart;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.smimemsg.SmimeMessage;
import com.elronor.smimemsg.SmimeMessagePackager;
import com.elronor.smimemsg.exception.SmimeMessageEncryptionCertificateValidationException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.smimemsg.exception.SmimeMessageSigningCertificateValidationException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Packages a <code>SmimeMessage</code> according to the RosettaNet 2.0 specification. This class handles all the stage processing involved in packaging
 * a RosettaNet 2.0 message.
 */
public class RosettaNet2Packager extends SmimeMessagePackager {
	private static final Logger logger = Logger.getLogger(RosettaNet2Packager.class.getName());

	public RosettaNet2Packager(final SmimeMessage message) {
		super(message);
	}

	public boolean shouldEncrypt() {
		// Only -1 turns encryption off; 0 and 1 turn it on and pick the start index in
		// getEncryptStartIndex.
		return getRosettaNetMessage().getEncryptionType() != -1;
	}

	public MimeContent encryptContent(final MimeContent content) throws CertificateManagementException,
			SmimeMessageEncryptionCertificateValidationException, IOException, MessagingException {

		final MimeContent pkcs7Part = super.encryptContent(content);
		pkcs7Part.setContentTransferEncoding(getContentTransferEncoding());

		// The clear parts from index 0 up to the encryption start index are built here, and the
		// encrypted PKCS#7 part is appended after them. With type 0 (start 3) the result is
		// preamble, delivery header, service header, then the encrypted part; with type 1 (start
		// 2) the service header sits inside the encrypted part.
		final MimeMultipartRelated multipart = buildMultipartRelated(0, getEncryptStartIndex());

		final StreamingMimeBodyPart pkcs7BodyPart = new StreamingMimeBodyPart();
		pkcs7Part.setAsContent(pkcs7BodyPart);
		multipart.addBodyPart(pkcs7BodyPart);
		return multipart;
	}

	public MimeContent signContent(final MimeContent content) throws MessagingException, CertificateManagementException, NoSuchAlgorithmException,
			CrossworksMessageException, SmimeMessageSigningCertificateValidationException {

		final MimeContent pkcs7Part = super.signContent(content);
		// The signed part gets the same base64-or-binary encoding as the encrypted part, taken
		// from the message flag.
		pkcs7Part.setContentTransferEncoding(getContentTransferEncoding());
		return pkcs7Part;
	}

	protected MimeContent buildMimeContent() throws SmimeMessageGeneralException, MessagingException, IOException, CertificateManagementException,
			NoSuchAlgorithmException, SmimeMessageEncryptionCertificateValidationException, SmimeMessageSigningCertificateValidationException,
			CrossworksMessageException {

		if(logger.isDebugEnabled()) {
			logger.debug("Building MIME content");
		}
		MimeContent content = getBaseContent();

		// Encrypt the message, if necessary

		if(shouldEncrypt()) {
			if(logger.isDebugEnabled()) {
				logger.debug("Set encoding to binary for encrypted content: " + content.getClass().getName());
			}
			// Encryption runs before signing, so when both apply the signature covers the
			// encrypted multipart.
			content = encryptContent(content);
		}

		// Sign the message, if necessary

		if(shouldSign()) {
			content = signContent(content);
			setMicProvider(content);
		}
		setMicProviderDefault(content);

		// Set the root content encoding to binary if it is not being encoded

		if(doNotEncodeMessage()) {
			if(logger.isDebugEnabled()) {
				logger.debug("Set encoding to binary for root message content: " + content.getClass());
			}
			// This binary setting is applied before wrapping; buildTransportWrapper then sets the
			// transfer encoding of this content again from the base64 flag.
			content.setContentTransferEncoding("binary");
		}

		content = buildTransportWrapper(content);
		if(logger.isDebugEnabled()) {
			logger.debug("Built MIME content: " + content.getClass().getName());
		}
		return content;
	}

	protected MimeContent buildMultipartContentFromPayload() throws MessagingException {
		// Covers payload indexes from the encryption start to the end. With encryption type 0 and
		// two attachments (six payloads) this yields indexes 3, 4 and 5; with no encryption the
		// start is 0 and every payload is included.
		return buildMultipartRelated(getEncryptStartIndex(), getPayloads().length);
	}

	protected void buildHeaders() {
		super.buildHeaders();

		// Added on top of the base class headers to mark the RosettaNet version.
		buildHeader("x-RN-Version", "RosettaNet/V02.00"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected void buildReceiptRequestHeaders() {
		// -1 adds no header and 0 adds x-RN-Response-Type async, which RosettaNet2Unpackager reads
		// back; any other value is only logged and no response header is written.
		switch(getRosettaNetMessage().getResponseType()) {
		case -1:
			break;
		case 0:
			buildHeader("x-RN-Response-Type", "async");
			break;
		default:
			logger.error("Unsupported response type: " + getRosettaNetMessage().getResponseType());
		}
	}

	protected boolean shouldBase64Encode(final DocumentContent payload) {
		// The payload argument is ignored: one message-wide flag decides base64 for every part,
		// which is why the helper below passes null.
		return getRosettaNetMessage().getBase64Encode();
	}

	private MimeMultipartRelated buildTransportWrapper(final MimeContent content) throws MessagingException {
		return buildMultipartRelated(content);
	}

	private MimeMultipartRelated buildMultipartRelated(final MimeContent content) throws MessagingException {
		final StreamingMimeBodyPart bodyPart = new StreamingMimeBodyPart();
		setContentTransferEncoding(content);
		content.setAsContent(bodyPart);

		final MimeMultipartRelated multipart = new MimeMultipartRelated();
		multipart.addBodyPart(bodyPart);

		return multipart;
	}

	private MimeMultipartRelated buildMultipartRelated(final int fromIndex, final int toIndex) throws MessagingException {
		final MimeMultipartRelated multipart = new MimeMultipartRelated();

		for(int i = fromIndex; i < toIndex; i++) {
			MimeContent mimeBodyPart = getPayloads()[i];

			// Only the service content and attachments (index 3 onward) are compressed;
			// the preamble, delivery header and service header are left as they are

			final StreamingMimeBodyPart bodyPart = new StreamingMimeBodyPart();
			if(i >= 3 && shouldCompress()) {
				try {
					mimeBodyPart = compressContent(mimeBodyPart);
				} catch(final NoSuchAlgorithmException e) {
					final String error = "Error building multipart: " + e.getMessage();
					logger.error(error, e);
					// Compression failures are rethrown as MessagingException so callers only see
					// the exception type this method declares.
					throw new MessagingException(error, e);
				} catch(final IOException e) {
					final String error = "Error building multipart: " + e.getMessage();
					logger.error(error, e);
					throw new MessagingException(error, e);
				}
			}

			setContentTransferEncoding(mimeBodyPart);
			mimeBodyPart.setAsContent(bodyPart);
			multipart.addBodyPart(bodyPart);
		}

		return multipart;
	}

	private String getContentTransferEncoding() {
		return getRosettaNetMessage().getBase64Encode() ? "base64" : "binary";
	}

	private void setContentTransferEncoding(final MimeContent mimeBodyPart) {
		mimeBodyPart.setContentTransferEncoding(shouldBase64Encode(null) ? "base64" : "binary");
	}

	private int getEncryptStartIndex() {
		// Type 0 starts at 3 (service content and attachments), and type 1 starts at 2 (adds the
		// service header). Any other value leaves 0, so the whole payload array falls in the
		// encrypted range.
		int startIndex = 0; // Default no encryption
		if(getRosettaNetMessage().getEncryptionType() == 0) {
			startIndex = 3;
		} else if(getRosettaNetMessage().getEncryptionType() == 1) {
			startIndex = 2;
		}
		return startIndex;
	}

	private RosettaNet2Message getRosettaNetMessage() {
		// The cast holds when the packager comes from RosettaNet2Message.createPackager, which
		// passes itself; any other SmimeMessage type would throw ClassCastException here.
		return (RosettaNet2Message) getSmimeMessage();
	}
}
