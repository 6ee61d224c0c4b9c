package com.elronor.ediintmsg;

import com.elronor.collaboration.CompressionType;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.content.NullDocumentContent;
import com.elronor.smimemsg.SmimeMessage;
import com.elronor.smimemsg.SmimeMessageUnpackager;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.InputStream;
import java.util.Set;

/** The EDI INTernet EdiintMessage is EDIINT subclass of
  * {@link com.elronor.smimemsg.SmimeMessage SmimeMessage}.
  * It implements the general set of functionalities needed to send and receive
  * EDIINT messages, and thus defines abstract methods that must be
  * implemented in subclasses.
  * For more details, see the specific protocol RFCs and the EDIINT
  * specifications (such as AS1 and AS2).
*/
public abstract class EdiintMessage
    extends com.elronor.smimemsg.SmimeMessage {

/**
  * The default constructor
*/
public EdiintMessage() {
} // end of EdiintMessage()

/**
* The constructor to create an EDIINT {@link EdiintReceipt EdiintReceipt} for the
* specified {@link EdiintMessage originalMessage}
* @param  originalMessage  The message of which an EdiintReceipt is about
*/
public EdiintMessage(EdiintMessage originalMessage)
throws SmimeMessageGeneralException{

    // A message built this way carries a receipt describing originalMessage.
    EdiintReceipt receipt = new EdiintReceipt(originalMessage);
    this.setReceipt(receipt);

} // end of EdiintMessage(EdiintMessage)

/**
  * Sets the specified {@link EdiintReceipt EdiintReceipt} to be associated
  * with this EDIINT message
  * @param  receipt  The {@link EdiintReceipt EdiintReceipt} to associate with
  * this EDIINT message
*/
public void setReceipt(EdiintReceipt receipt) {
    // The receipt is stored here and in the superclass, so getReceipt can return an EdiintReceipt
    // without a cast.
    super.setReceipt(receipt);
    this.receipt = receipt;
} // end of setReceipt(EdiintReceipt)

/**
  * Gets the {@link EdiintReceipt EdiintReceipt} associated with this 
  * EDIINT message
  * @return  The {@link EdiintReceipt EdiintReceipt} associated with this EDIINT 
  *           message
*/
public EdiintReceipt getReceipt() {
    return (this.receipt);
} // end of getReceipt()

/**
* A convenience method to get the EDIINT feature options declared by the sender 
* of this message, in the optional EDIINT-Features header.
* <P>
* @return Set of {@link EdiintFeature EdiintFeatures}; or an empty set if no
*         options are present
*/
public Set<EdiintFeature> getEdiintFeatures() {
    // Gives an empty set when the EDIINT-Features header is missing or blank.
    return (EdiintFeature.fromHeader(this.getHeader(this.getEdiintFeaturesHeaderName())));
}//end of getEdiintFeatures()


/**
  * A convenience method to get the identifier of the message Sender. 
  * <P>Please note that there is no standard way to add these values in
  * EDIINT messages.  These methods are provided for convenience only,
  * and users of ediintmsg are encouraged to store the Sender/Receiver 
  * identifiers in the body part of the message payload.
  * @return The Sender identifier, or null if not present
*/
public String getEdiintSenderId() {
  // Always null at this level; the identifiers have no standard place in EDIINT messages.
  return (null);
}

/**
  * A convenience method to get the identifier of the message Receiver. 
  * <P>Please note that there is no standard way to add these values in
  * EDIINT messages.  These methods are provided for convenience only,
  * and users of ediintmsg are encouraged to store the Sender/Receiver 
  * identifiers in the body part of the message payload.
  * @return The Receiver identifier, or null if not present
*/
public String getEdiintReceiverId() {
  return (null);
}

/**
  * Converts this object to a string representation.
*/
public String toString() {
    return (new StringBuffer()
                 .append("anEdiintMessage<")
                 .append(super.toString())
                 .append(">")
                 .toString());
} // end of toString()

/**
  * @return  This message's {@link EdiintReceiptRequest EdiintReceiptRequest} (if it
  * has one)
*/
public EdiintReceiptRequest getEdiintReceiptRequest() {
    return this.receiptRequest;
} // end of getEdiintReceiptRequest()
 
public ExtendedEventContent getExtendedEventContent() {
	ExtendedEventContent content = super.getExtendedEventContent();
	// The "Compressed" entry is added only when the message uses some compression.
	if (!CompressionType.NONE.equals(getCompressionType())) {
		content.add("Compressed", getCompressionType().getValue());
	}
	return content;
}

public DocumentContent getPayload() {
    // Only the first payload is returned. With no payloads, a NullDocumentContent is returned
    // instead of null.
    return (((this.getPayloads() == null) || (this.getPayloads().length == 0))
                ? NullDocumentContent.getInstance()
                : this.getPayloads()[0]);
}

public void setPayload(DocumentContent payload) {
    // A null or null-content payload is ignored and leaves any existing payloads in place.
    if ((payload == null) || payload.isNull()) {
        return;
    }
    // Replaces every existing payload with this single one.
    this.setPayloads(new DocumentContent[] {payload});
}

/**
  * Gets the mic algorithm for this message.
  * If no mic algorithm has been set, the MIC algorithm of this message's
  * receipt request (if any) is used.
  * <p>
  * @return mic algorithm
*/
public AlgorithmIdentifier getMicAlgorithm() {
    // The receipt request's MIC algorithm is copied in only when none is set. After that the
    // copied value sticks, even if the request changes.
    if ((this.primGetMicAlgorithm() == null) && (this.receiptRequest != null)) {
        this.primSetMicAlgorithm(this.receiptRequest.getMicAlgorithm());
    }
    return (super.getMicAlgorithm());
}

// SmimeMessage zoology overrides

public String getProtocol() {
    return ("EDIINT");
}

protected SmimeMessageUnpackager createUnpackager(InputStream messageSource,
                                                  MetadataEventContent metadataEventContent)
throws  SmimeMessageGeneralException {
    // The unpackager is kept because getUnpackagedReceipt reads the receipt from it. This must run
    // before that method.
    this.unpackager = this.createEdiintUnpackager(messageSource,
                                                  metadataEventContent);
    return (this.unpackager);
}

protected abstract EdiintMessageUnpackager createEdiintUnpackager(InputStream messageSource,
                                                        MetadataEventContent metadataEventContent)
throws  SmimeMessageGeneralException;

/**
 * Replaces the superclass receipt creation with the EdiintReceipt built by the unpackager.
 */
protected void getUnpackagedReceipt() {
    // Overriden so that creation of EdiintReceipts is delegated to unpackager
    this.setReceipt(this.unpackager.getReceipt());
}

/**
 * The request is kept in a typed field as well, for getEdiintReceiptRequest and the MIC fallback
 * in getMicAlgorithm.
 */
protected void setReceiptRequest(EdiintReceiptRequest receiptRequest) {
    super.setReceiptRequest(receiptRequest);
    this.receiptRequest = receiptRequest;
}



/****************************************************************************
 *                         LOCAL INSTANCE VARIABLES
 ****************************************************************************/

private EdiintReceiptRequest receiptRequest;
private EdiintReceipt receipt;

private EdiintMessageUnpackager unpackager;


/****************************************************************************
 *                              LOCAL METHODS
 ****************************************************************************/

 
 
protected String getEdiintFeaturesHeaderName() {
	// The packager also uses this name, so writing and reading agree on the header name.
	return ("EDIINT-Features");
}
} // end of EdiintMessage
