/*
 * Sets the disposition of one EDIINT receipt from the kind of exception raised while unpacking a
 * message. Each visit method picks a fixed disposition value for its exception type, writes it to
 * the receipt, and appends that exception's description. The receipt is bound at construction and
 * shared by every visit call, so one visitor instance only ever updates that one receipt.
 */
package com.elronor.ediintmsg;

import com.elronor.smimemsg.exception.SmimeMessageDecompressionException;
import com.elronor.smimemsg.exception.SmimeMessageDecryptionException;
import com.elronor.smimemsg.exception.SmimeMessageEncryptionCertificateValidationException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.smimemsg.exception.SmimeMessageSecurityException;
import com.elronor.smimemsg.exception.SmimeMessageSignatureVerificationException;
import com.elronor.smimemsg.exception.SmimeMessageSigningCertificateValidationException;
import com.elronor.smimemsg.exception.SmimeMessageVerificationCertificateValidationException;

/**
 * Visitor to set the disposition field of an EDIINT receipt. This takes a receipt and sets
 * the proper value for the disposition field based on what type of exception happened when
 * unpacking the message.
 */
public class SetReceiptDispositionVisitor implements EdiintMessageExceptionVisitor {

	/**
	 * The receipt to set the disposition on.
	 */
	private EdiintReceipt receipt;

	/**
	 * Standard constructor.
	 */
	public SetReceiptDispositionVisitor(EdiintReceipt aReceipt) {
		super();
		// Rejecting null here is what lets every visit method use the receipt field without its
		// own null check.
		if (aReceipt == null) {
			throw new IllegalArgumentException("EdiintReceipt cannot be null.");
		}
		receipt = aReceipt;
	}

	/**
	 * {@inheritDoc}
	 */
	public void visitVerificationCertificateValidationException(SmimeMessageVerificationCertificateValidationException anException) {
		// Verification, encryption and signing certificate validation failures all set the same
		// error value, so the error alone cannot tell them apart; only the appended description
		// carries the detail.
		receipt.setError("authentication-failed");
		receipt.appendDescription(anException.getDescription());
	}
	/**
	 * {@inheritDoc}
	 */
	public void visitEncryptionCertificateValidationException(SmimeMessageEncryptionCertificateValidationException anException) {
		receipt.setError("authentication-failed");
		receipt.appendDescription(anException.getDescription());
	}
	/**
	 * {@inheritDoc}
	 */
	public void visitSigningCertificateValidationException(SmimeMessageSigningCertificateValidationException anException) {
		receipt.setError("authentication-failed");
		receipt.appendDescription(anException.getDescription());
	}
	/**
	 * {@inheritDoc}
	 */
	public void visitDecompressionException(SmimeMessageDecompressionException anException) {
		// Decompression and decryption failures each get their own distinct error value.
		receipt.setError("decompression-failed");
		receipt.appendDescription(anException.getDescription());
	}
	/**
	 * {@inheritDoc}
	 */
	public void visitDecryptionException(SmimeMessageDecryptionException anException) {
		receipt.setError("decryption-failed");
		receipt.appendDescription(anException.getDescription());
	}
	/**
	 * {@inheritDoc}
	 */
	public void visitGeneralException(SmimeMessageGeneralException anException) {
		// General and security exceptions share one catch-all error value, so the description is
		// the only thing that separates them on the receipt.
		receipt.setError("unexpected-processing-error");
		receipt.appendDescription(anException.getDescription());
	}
	/**
	 * {@inheritDoc}
	 */
	public void visitSecurityException(SmimeMessageSecurityException anException) {
		receipt.setError("unexpected-processing-error");
		receipt.appendDescription(anException.getDescription());
	}
	/**
	 * {@inheritDoc}
	 */
	public void visitSignatureValidationException(SmimeMessageSignatureVerificationException anException) {
		// A failed signature verification is reported as an integrity failure, not as an
		// authentication failure like the certificate cases above.
		receipt.setError("integrity-check-failed");
		receipt.appendDescription(anException.getDescription());
	}
	/**
	 * {@inheritDoc}
	 */
	public void visitUnsupportedMicAlgorithmException(EdiintMessageUnsupportedMicAlgorithmException anException) {
		// Unlike every other visit method, the two unsupported-feature cases record a failure
		// through setFailure rather than an error through setError.
		receipt.setFailure("unsupported MIC-algorithms");
		receipt.appendDescription(anException.getDescription());
	}
	/**
	 * {@inheritDoc}
	 */
	public void visitUnsupportedSignatureProtocolException(EdiintMessageUnsupportedSignatureProtocolException anException) {
		receipt.setFailure("unsupported format");
		receipt.appendDescription(anException.getDescription());
	}

}
