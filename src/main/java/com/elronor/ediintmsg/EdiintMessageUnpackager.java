package com.elronor.ediintmsg;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.mime.DispositionNotificationOptions;
import com.elronor.packager.mime.MessageDispositionNotification;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.packager.util.PackagerUtility;
import com.elronor.smimemsg.SmimeMessageUnpackager;
import com.elronor.smimemsg.SmimeReceipt;
import com.elronor.smimemsg.SmimeReceiptRequest;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.InputStream;

import javax.mail.internet.AddressException;

import org.apache.log4j.Logger;

/**
 * Implements the functionality required to parse and analyze EDIINT messages. 
 * An instance of this class is created by the EDIINT message
 * during unpackaging of the message.  EDIINT implementation subpackages should 
 * subclass this class and possibly override some of its methods to support 
 * specific versions of the EDIINT specifications.
 */
public abstract class EdiintMessageUnpackager
    extends com.elronor.smimemsg.SmimeMessageUnpackager {

/**
 * Constructor that sets content fields
 * <p>
 */
public EdiintMessageUnpackager(InputStream messageSource, MetadataEventContent metadataEventContent)
throws SmimeMessageGeneralException {
	
	super(messageSource, metadataEventContent);
} // end of EdiintMessageUnpackager(InputStream, MetadataEventContent)



/****************************************************************************
                             PROTECTED METHODS
 ****************************************************************************/
 
// Adds parsing of the Disposition-Notification-Options header to the receipt request headers
protected void parseReceiptRequestHeaders()
	throws  javax.mail.internet.AddressException {

	// The superclass runs first. If no receipt request came out of it, there is nothing further to
	// parse.
	super.parseReceiptRequestHeaders();

	// parse the Disposition-Notification-Options header
	if (this.receiptRequest == null)
		return ;

	if (logger.isDebugEnabled())
		logger.debug("Parsing EDIINT receipt request headers");

	String value = this.getHeader("Disposition-Notification-Options");

	if (value != null) {
			if (logger.isDebugEnabled())
				logger.debug("Parsing \"Disposition-Notification-Options: " +
								  value + "\"");

			DispositionNotificationOptions options = new DispositionNotificationOptions(value);
			String protocol = options.getProtocol();
			// The protocol is compared case-insensitively. A mismatch is saved rather than thrown,
			// so the MIC algorithm is still parsed.
			if (!"pkcs7-signature".equalsIgnoreCase(protocol))
				this.saveException(new EdiintMessageUnsupportedSignatureProtocolException(
									   "Requested signature protocol is not " +
									   "supported: " + protocol));
			
			String micAlgorithm = options.getDigestAlgorithm();
			// The result is null for an unrecognized algorithm name.
			this.receiptRequestMicAlgorithm = PackagerUtility.digestAlgorithmMimeToIdentifier(micAlgorithm);
			// This is stored even when null, which leaves the request reading as unsigned.
			this.receiptRequest.setMicAlgorithm(this.receiptRequestMicAlgorithm);
			if (this.receiptRequestMicAlgorithm == null)
				this.saveException(new EdiintMessageUnsupportedMicAlgorithmException(
									   "Requested MIC algorithm is not " +
									   "supported: " + micAlgorithm));
		}

	if (logger.isDebugEnabled())
		logger.debug("Parsed EDIINT receipt request headers");

} // end of parseReceiptRequestHeaders()

/**
 * A typed reference is kept so parseReceiptRequestHeaders can set the MIC algorithm on the
 * request.
 */
protected SmimeReceiptRequest createSmimeReceiptRequest() {
    this.receiptRequest = this.createEdiintReceiptRequest();
    return(this.receiptRequest);
}

abstract protected EdiintReceiptRequest createEdiintReceiptRequest();

protected AlgorithmIdentifier getMicAlgorithm() {
    // The fallback order is: the value already set, then the receipt request's algorithm, then
    // SHA-1. The first choice is cached.
    if (this.micAlgorithm == null)
        this.micAlgorithm = this.receiptRequestMicAlgorithm;
    if (this.micAlgorithm == null)
        this.micAlgorithm = (AlgorithmIdentifier)AlgorithmIdentifier.sha1.clone();
    if (logger.isDebugEnabled())
        logger.debug("EDIINT unpackager using MIC algorithm " +
                          this.micAlgorithm);
    return(this.micAlgorithm);
}

protected SmimeReceipt createReceipt(String description,
                                     MessageDispositionNotification mdn) {

    // Kept so EdiintMessage.getUnpackagedReceipt can fetch this receipt.
    this.receipt = new EdiintReceipt(description, mdn);
    return (this.receipt);

} // end of createReceipt()

protected EdiintReceipt getReceipt() {
    return (this.receipt);
}

protected String getProtocol() {
    return ("EDIINT");
}

// SmimeMessage zoology overrides
protected void unpackage(MimeMultipartRelated content)
    throws SmimeMessageGeneralException {
    
    // EDIINT strangeness.  If this is an EDIINT Certificate Exchange Message, handle the unpackaging a little differently.
    if (!"application/ediint-cert-exchange+xml".equalsIgnoreCase(content.getRootType())) {
        super.unpackage(content);
    }
    this.isEdiintCemMessage = true;
  	this.primUnpackage(content);

} // end of unpackage(MimeMultipartRelated)

/**
 * Multiple payloads are accepted only for CEM messages.
 */
protected boolean areMultiplePayloadsAllowed() {
    return (this.isEdiintCemMessage);
}

/**
 * PKCS#7 certificates-only content is accepted only for CEM messages.
 */
protected boolean arePkcs7CertsOnlyAllowed() {
    return (this.isEdiintCemMessage);
}

public void setEdiintCemMessage(boolean ediintCemMessage) {
	this.isEdiintCemMessage = ediintCemMessage;
}


// log4j setup
private static final org.apache.log4j.Logger logger =
	org.apache.log4j.Logger.getLogger("com.elronor.ediintmsg." +
								  "EdiintMessageUnpackager");


/****************************************************************************
                              PRIVATE_INSTANCE_VARIABLES
 ****************************************************************************/

private AlgorithmIdentifier micAlgorithm;
private AlgorithmIdentifier receiptRequestMicAlgorithm;
private EdiintReceiptRequest receiptRequest;
private EdiintReceipt receipt;

// EDIINT strangeness... Is this a CEM message?
private boolean isEdiintCemMessage = false;

} // end of EdiintMessageUnpackager
