package com.elronor.ediintmsg;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.smimemsg.SmimeReceiptRequest;

/**
* EDIINT implementation receipt requests extend standard SMIME ones
* to include MicAlgorithms.
* EDIINT receipt requests are sent along with messages to determine whether
* receipts should be requested and signed.  The relevant headers are built by
* the {@link EdiintMessagePackager EdiintMessagePackager} and parsed by the
* {@link EdiintMessageUnpackager EdiintMessageUnpackager}.
* <p>
* EDIINT implementations can provide additional protocol specific
* options via subclasses of this class.
*
* @see com.elronor.smimemsg.SmimeReceiptRequest
 */
public abstract class EdiintReceiptRequest 
    extends SmimeReceiptRequest {

/**
* Constructor
* <p>
* @param dispositionNotificationTo The Disposition-Notification-To header
* string
* @param micAlgorithm The AlgorithmIdentifier of the specified mic
* algorithm; null if not signed;
*/
public EdiintReceiptRequest(String dispositionNotificationTo, AlgorithmIdentifier micAlgorithm) {
    super(dispositionNotificationTo);
    // A null micAlgorithm marks the request as unsigned.
    this.micAlgorithm = micAlgorithm;
}

/**
* Specifies the mic algorithm to be used in receipts if the receipt is to be
* signed.
* <P>
* @param  micAlgorithm     The mic algorithm to use.
*/
public void setMicAlgorithm(AlgorithmIdentifier micAlgorithm)
{
	this.micAlgorithm = micAlgorithm;
}

public AlgorithmIdentifier getMicAlgorithm() {
    return (this.micAlgorithm);
}

/**
* Method to determine whether this message receipt request was signed.
* <P>
* @return  whether this message receipt request was signed
*/
public boolean isSigned() {
    // Signing is derived entirely from the MIC algorithm, so clearing it makes the request
    // unsigned.
    return (this.micAlgorithm != null);
}

// SmimeMessageReceiptRequest override zoology
      
/**
* Checks whether this object is equal to the input one
* <P>
* @param obj The object to be checked
*/
public boolean equals(Object obj) {
    if (!(obj instanceof EdiintReceiptRequest)) {
        return (false);
    } else if (this == obj) {
        return (true);
    } else if (!super.equals(obj)) {
        return (false);
    } 
        
    EdiintReceiptRequest that = (EdiintReceiptRequest)obj;
    // Two requests with null MIC algorithms are equal. Null and non-null are not.
    return (this.micAlgorithm == null
        ? that.micAlgorithm == null
        : this.micAlgorithm.equals(that.micAlgorithm));
}

/**
* Converts this object to a string representation.
*/
public String toString() {
    return (new StringBuffer()
                 .append("anEdiintReceiptRequest<")
                 .append(super.toString())
                 .append(", micAlgorithm=")
                 .append(String.valueOf(this.micAlgorithm))
                 .append(">")
                 .toString());
} // end of toString()

public com.elronor.events2.event.ExtendedEventContent getExtendedEventContent() {
	com.elronor.events2.event.ExtendedEventContent content = super.getExtendedEventContent();
	// The value may be null for unsigned requests.
	content.add("MicAlgorithm", this.micAlgorithm);
	return content;
}


/****************************************************************************
                             PRIVATE_INSTANCE_VARIABLES
 ****************************************************************************/

private AlgorithmIdentifier micAlgorithm;

/**
 * The MIC algorithm starts as null, so isSigned is false until setMicAlgorithm is called.
 */
protected EdiintReceiptRequest() {
}
} // end of EdiintReceiptRequest
