/*
 * Reads a RosettaNet 2.0 message on top of the generic S/MIME unpackager. Header parsing records
 * whether an asynchronous response is requested, and multipart/related bodies are walked part by
 * part, with each part handed back to the generic unpackage step. RosettaNet2Message creates this
 * object and later copies getResponseType, so parseHeaders must have run for that value to mean
 * anything. Receipts and receipt requests are not built here; both factory methods return null.
 */
package com.elronor.rosettanet.packaging;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.mime.MessageDispositionNotification;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.smimemsg.SmimeMessageUnpackager;
import com.elronor.smimemsg.SmimeReceipt;
import com.elronor.smimemsg.SmimeReceiptRequest;
import com.elronor.smimemsg.exception.SmimeMessageDecompressionException;
import com.elronor.smimemsg.exception.SmimeMessageDecryptionException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.smimemsg.exception.SmimeMessageSecurityException;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;

/**
 * Unpackages a <code>RosettaNet2Message</code> according to the ROSETTANET 2 specification. This class handles all the stage processing
 * involved in unpackaging a ROSETTANET 2 message.
 */
public class RosettaNet2Unpackager extends SmimeMessageUnpackager {
	/**
	 * Uses the same codes as RosettaNet2Message: 0 for an async response and -1 for no signal. It
	 * stays 0 until parseHeaders sets it.
	 */
	private int responseType;

	public RosettaNet2Unpackager(final InputStream in, final MetadataEventContent parentEvent) throws SmimeMessageGeneralException {
		super(in, parentEvent);
	}

	public int getResponseType() {
		return responseType;
	}

	/**
	 * @param responseType
	 *            the responseType to set
	 */
	public void setResponseType(final int responseType) {
		this.responseType = responseType;
	}

	protected void parseHeaders() throws SmimeMessageGeneralException {
		super.parseHeaders();

		final String responseHeader = getHeader("x-RN-Response-Type");
		// The match ignores case, so "ASYNC" also counts; a missing header or any other value
		// means no signal is requested.
		if(responseHeader != null && responseHeader.equalsIgnoreCase("async")) {
			responseType = 0;
		} else {
			responseType = -1;
		}
	}

	/**
	 * Unpackages a <code>MimeMultipartRelated</code> object containing an S/MIME message one level deep.
	 * 
	 * @param multipart
	 *            multipart to unpackage
	 * @throws SmimeMessageGeneralException
	 *             if an error occurs during unpackaging
	 */
	protected void unpackage(final MimeMultipartRelated multipart) throws SmimeMessageGeneralException {
		try {
			for(int i = 0; i < multipart.getCount(); i++) {
				final BodyPart bodyPart = multipart.getBodyPart(i);
				final MimeContent content = getMimeContent(bodyPart.getContent());
				content.setPartInfo(bodyPart);
				// Parts are unpacked in order, and the first failure ends the loop, so the
				// remaining parts are not processed.
				unpackage(content);
			}
		} catch(final MessagingException e) {
			// All five checked failure types are wrapped in SmimeMessageGeneralException with the
			// same text, so callers deal with a single exception type.
			throw new SmimeMessageGeneralException("Error unpackaging MimeMultipartRelated", e);
		} catch(final SmimeMessageSecurityException e) {
			throw new SmimeMessageGeneralException("Error unpackaging MimeMultipartRelated", e);
		} catch(final IOException e) {
			throw new SmimeMessageGeneralException("Error unpackaging MimeMultipartRelated", e);
		} catch(final SmimeMessageDecryptionException e) {
			throw new SmimeMessageGeneralException("Error unpackaging MimeMultipartRelated", e);
		} catch(final SmimeMessageDecompressionException e) {
			throw new SmimeMessageGeneralException("Error unpackaging MimeMultipartRelated", e);
		}
	}

	protected SmimeReceiptRequest createSmimeReceiptRequest() {
		return null;
	}

	protected AlgorithmIdentifier getMicAlgorithm() {
		return AlgorithmIdentifier.sha1;
	}

	protected SmimeReceipt createReceipt(final String micValue, final MessageDispositionNotification mdn) {
		return null;
	}

	protected String getProtocol() {
		return "RosettaNet 2.0";
	}

	protected boolean areMultiplePayloadsAllowed() {
		return true;
	}

}
