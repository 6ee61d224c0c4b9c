/*
 * Extends the S/MIME exception visitor with callbacks for the two receipt-request failures that
 * the EDIINT unpackager saves while parsing Disposition-Notification-Options.
 */
package com.elronor.ediintmsg;

import com.elronor.smimemsg.exception.SmimeMessageExceptionVisitor;

public interface EdiintMessageExceptionVisitor extends
        SmimeMessageExceptionVisitor {

	public void visitUnsupportedMicAlgorithmException(EdiintMessageUnsupportedMicAlgorithmException exception);
	public void visitUnsupportedSignatureProtocolException(EdiintMessageUnsupportedSignatureProtocolException exception);
}
