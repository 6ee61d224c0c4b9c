package com.elronor.ediintmsg;

import com.elronor.packager.mime.MessageDispositionNotification;
import com.elronor.smimemsg.SmimeReceipt;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

/**
 * The EdiintReceipt
  * class matches the EDIINT-specific requirements.  See the appropriate
  * version of EDIINT specifications to check how they differ from the
  * requirements in global EDI.
  *
  *
  * @see com.elronor.smimemsg.SmimeReceipt
  *
*/
public class EdiintReceipt
    extends SmimeReceipt {

public EdiintReceipt(String description) {
    super(description);
}

public EdiintReceipt(String description,
                     MessageDispositionNotification mdn)
{
	super(description, mdn);
}

/**
  * Constructor that sets some key fields of the receipt based on the
  * message itself
  * @param  message  The message associated with the receipt
  * @see #initializeMdn
*/
public EdiintReceipt(EdiintMessage message)
throws SmimeMessageGeneralException{

    // The description is derived from the message itself.
    this(buildDescription(message), message);
}

/**
  * Constructor that sets some key fields of the receipt based on the
  * message itself and with a specified description
  * @param  description  The description of the receipt
  * @param  message      The message associated with the receipt
  * @see #buildDescription
  * @see #initializeMdn
*/
public EdiintReceipt(String description, EdiintMessage message)
throws SmimeMessageGeneralException{

    this(description);

    // The MDN is initialized first, and then the message's disposition, if any, is applied to this
    // receipt.
    this.initializeMdn(message);
    if (message.getDisposition() != null)
        message.getDisposition().accept(new SetReceiptDispositionVisitor(this));
}

/**
  * Converts this object to a string representation.
*/
public String toString() {
    return (new StringBuffer()
                 .append("anEdiintReceipt<")
                 .append(super.toString())
                 .append(">")
                 .toString());
}

/**
  * Checks whether this object is equal to the input one
  *
  * @param obj The object to be checked
*/
public boolean equals(Object obj) {
    // Null or any non-EdiintReceipt is never equal, whatever the superclass comparison would say.
    if (!(obj instanceof EdiintReceipt))
        return (false);
    if (this == obj)
        return (true);

    return (super.equals(obj));
}

}
