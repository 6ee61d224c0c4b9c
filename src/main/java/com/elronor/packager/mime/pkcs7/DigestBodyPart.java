/*
 * MIME body part whose output can be routed through a Pkcs7Signature. Once setDigestListener has
 * set one, writeTo hands the superclass the stream that the listener builds around the target. An
 * unknown algorithm becomes a MessagingException.
 */
package com.elronor.packager.mime.pkcs7;

import com.elronor.packager.mime.StreamingMimeBodyPart;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;

public class DigestBodyPart extends StreamingMimeBodyPart {

	Pkcs7Signature digestListener = null;

	public DigestBodyPart(DataHandler dh) {
		this.dh = dh;
	}

	public void setDigestListener(Pkcs7Signature digestListener) {
		this.digestListener = digestListener;
	}

	/**
	 * Overridden only to widen access, since MimeBodyPart declares updateHeaders as protected.
	 */
	public void updateHeaders() throws MessagingException {
		super.updateHeaders();
	}

	public void writeTo(OutputStream os) throws MessagingException, IOException {
		try {
			if (digestListener == null) {
				super.writeTo(os);
			} else {
				super.writeTo(digestListener.getOutputStream(os));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new MessagingException(
				"Unable to write content of multipart/signed due to unknown security algorithm",
				e);
		}
	}

}
