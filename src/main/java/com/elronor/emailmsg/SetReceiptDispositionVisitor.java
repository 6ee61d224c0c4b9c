/*
 * Sets the MDN error keyword and description on one EmailReceipt, chosen by the kind of S/MIME
 * exception that visits it. EmailReceipt's constructor creates this visitor for itself and hands
 * it to the message disposition's accept call, which picks the matching visit method. Each method
 * calls setError with a fixed keyword, then passes the exception's own description to
 * appendDescription. The three certificate validation kinds share "authentication-failed". General
 * and security exceptions share "unexpected-processing-error".
 */
package com.elronor.emailmsg;

import com.elronor.smimemsg.exception.SmimeMessageDecompressionException;
import com.elronor.smimemsg.exception.SmimeMessageDecryptionException;
import com.elronor.smimemsg.exception.SmimeMessageEncryptionCertificateValidationException;
import com.elronor.smimemsg.exception.SmimeMessageExceptionVisitor;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.smimemsg.exception.SmimeMessageSecurityException;
import com.elronor.smimemsg.exception.SmimeMessageSignatureVerificationException;
import com.elronor.smimemsg.exception.SmimeMessageSigningCertificateValidationException;
import com.elronor.smimemsg.exception.SmimeMessageVerificationCertificateValidationException;

/**
 * This visitor class is used to set the appropriate MDN disposition/error
 * on a receipt, given an S/MIME message exception.
 */
public class SetReceiptDispositionVisitor implements SmimeMessageExceptionVisitor {
	
	/**
	 * The receipt every visit method writes to. It is set once in the constructor and is never
	 * null.
	 */
	private EmailReceipt receipt;

	public SetReceiptDispositionVisitor(EmailReceipt receipt) {

		// Rejecting null here means no visit method can later fail on the receipt.
		if(receipt==null) {
			throw new IllegalArgumentException("EmailReceipt cannot be null.");
		}

		this.receipt = receipt;
	}

	public void visitVerificationCertificateValidationException(SmimeMessageVerificationCertificateValidationException exception) {
		receipt.setError("authentication-failed");
		receipt.appendDescription(exception.getDescription());
	}	
	
	public void visitEncryptionCertificateValidationException(SmimeMessageEncryptionCertificateValidationException exception) {
		receipt.setError("authentication-failed");
		receipt.appendDescription(exception.getDescription());
	}

	public void visitSigningCertificateValidationException(SmimeMessageSigningCertificateValidationException exception) {
		receipt.setError("authentication-failed");
		receipt.appendDescription(exception.getDescription());
	}
	
	public void visitDecompressionException(SmimeMessageDecompressionException exception) {
		receipt.setError("decompression-failed");
		receipt.appendDescription(exception.getDescription());
	}
	
	public void visitDecryptionException(SmimeMessageDecryptionException exception) {
		receipt.setError("decryption-failed");
		receipt.appendDescription(exception.getDescription());
	}
	
	/**
	 * Unlike the decompression, decryption and signature cases, this has no specific keyword, so
	 * it gets the catch-all error.
	 */
	public void visitGeneralException(SmimeMessageGeneralException exception) {
		receipt.setError("unexpected-processing-error");
		receipt.appendDescription(exception.getDescription());
	}
	
	public void visitSecurityException(SmimeMessageSecurityException exception) {
		receipt.setError("unexpected-processing-error");
		receipt.appendDescription(exception.getDescription());
	}

	/**
	 * A failed signature check is reported as an integrity failure, not an authentication failure.
	 */
	public void visitSignatureValidationException(SmimeMessageSignatureVerificationException exception) {
		receipt.setError("integrity-check-failed");
		receipt.appendDescription(exception.getDescription());
	}
}
