package com.elronor.ediintmsg;

import com.dalrolia.util.StringUtil;
import com.elronor.ediintmsg.cem.content.EdiintCemContent;
import com.elronor.packager.mime.DispositionNotificationOptions;
import com.elronor.packager.mime.MimeMultipartContent;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.packager.mime.MimeSinglePartContent;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.util.PackagerUtility;
import com.elronor.smimemsg.SmimeMessagePackager;

import java.util.EnumSet;
import java.util.Set;

/**
  * Implements the general set of functionalities needed when packaging EDIINT messages
  * This class should be extended by implementation subclasses.
*/
public abstract class EdiintMessagePackager
    extends com.elronor.smimemsg.SmimeMessagePackager {

/**
  * This constructor simple forwards its parameter to the super class
  * @param  messageToPackage  The EDIINT message to be packaged
*/
public EdiintMessagePackager(EdiintMessage messageToPackage) {

    super(messageToPackage);

    // A typed reference is kept to avoid downcasting the superclass message.
    this.ediintMessage = messageToPackage;
} // end of EdiintMessagePackager(EdiintMessage)

/**
  * To avoid the downcasting required by EdiintMessagePackage, this method returns the
  * EdiintMessage that should be packaged
  * @return The message
*/
protected EdiintMessage getEdiintMessage() {
    return (this.ediintMessage);
} // end of getEdiintMessage()

/**
  * Initializes the packager with information found in the EDIINT message
*/
public void initialize() {
	
	super.initialize();
    // Fetched after super.initialize(). buildReceiptRequestHeaders depends on this field, so
    // initialize must run before headers are built.
    this.receiptRequest = this.getEdiintMessage().getEdiintReceiptRequest();

} // end of initialize()

/**
* Calls the methods that build the EDIINT headers on the top-level body part.
*/
protected void buildHeaders() {
	
	super.buildHeaders();

	// Runs after the superclass headers are built.
	this.buildEdiintFeaturesHeader();

} // end of buildHeaders()

/**
* Builds the EDIINT-Features header
*/
protected void buildEdiintFeaturesHeader() {
	String headerValue = EdiintFeature.toHeader(this.getEdiintFeatures());
	// An empty feature set gives a null value, and then no header is written.
	if (!StringUtil.isNullEmptyOrBlank(headerValue)) {
		this.buildHeader(this.ediintMessage.getEdiintFeaturesHeaderName(), headerValue);
	}
}//end of buildEdiintFeaturesHeader()

/**
* Gets the set of options to be placed in the EDIINT-Features header. Default implementation
* returns a set containing {@link EdiintFeature#CEM EdiintFeature.CEM}.
* @return Set of {@link EdiintFeature EdiintFeatures}
*/
protected Set<EdiintFeature> getEdiintFeatures() {
	// Subclasses override this to advertise other features. An empty set omits the header.
	return (EnumSet.of(EdiintFeature.CEM));
}//end of getEdiintFeatures()

/**
* Builds the EDIINT headers that support RECEIPTs
*/
protected void buildReceiptRequestHeaders() {
    // Without a receipt request, no receipt headers are written at all, not even the superclass
    // ones.
    if (this.receiptRequest == null)
        return;

    super.buildReceiptRequestHeaders();
    // A request is signed exactly when it has a MIC algorithm, so only signed requests get
    // Disposition-Notification-Options.
    if (this.receiptRequest.isSigned()) {
        String micAlgorithm = PackagerUtility.digestAlgorithmIdentifierToMime(this.receiptRequest.getMicAlgorithm());
        DispositionNotificationOptions options = new DispositionNotificationOptions(null, micAlgorithm);

        this.buildHeader("Disposition-Notification-Options",options.toString());
    }

} // end of buildReceiptRequestHeaders()

// SmimeMessagePackager init() zoology overrides

protected boolean shouldBuildMultipartContentFromPayload() {
    // A CEM payload forces multipart content even when the superclass would not choose it.
    return ((super.shouldBuildMultipartContentFromPayload())
                || (this.isEdiintCemMessage() == true));
}

protected MimeMultipartContent createMimeMultipartContent() {
    if (this.isEdiintCemMessage()) {
        // CEM messages go out as multipart/related, and all payloads are set to binary transfer
        // encoding.
        this.setPayloadContentTransferEncoding("binary");
        return(new MimeMultipartRelated());
    } else {
        return(super.createMimeMultipartContent());
    }
}

protected void setPayloadContentTransferEncoding(String in) {
    DocumentContent[] payloadArray = this.getPayloads();
    // Callers reach this only after isEdiintCemMessage has confirmed the payload array is
    // non-null.
    for (MimeSinglePartContent payload : payloadArray) {
        payload.setContentTransferEncoding(in);
    }
}

protected boolean isEdiintCemMessage() {
	DocumentContent[] payloads = this.getPayloads();
    // Only the first payload decides whether the message is a CEM.
    return (payloads != null && payloads.length >= 1 && payloads[0] instanceof EdiintCemContent);
}

protected boolean isMultiplePayload() {
	DocumentContent[] payloads = this.getPayloads();
    return (payloads != null && payloads.length > 1);
}

/****************************************************************************
                             PRIVATE INSTANCE VARIABLES
 ****************************************************************************/
/** This is the EDIINT message which has to be packaged */
private EdiintMessage ediintMessage;

private EdiintReceiptRequest receiptRequest;

} // end of EdiintMessagePackager
