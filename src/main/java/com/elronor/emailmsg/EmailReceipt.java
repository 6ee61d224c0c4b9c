package com.elronor.emailmsg;

import com.elronor.packager.mime.MessageDispositionNotification;
import com.elronor.smimemsg.SmimeReceipt;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

/**
 * This class represents an Email (MDN) receipt.
 */
public class EmailReceipt extends SmimeReceipt
{

    // method: EmailReceipt(String)
    /**
     * Constructor for EmailReceipt.
     *
     * @param description
     *		Description of the receipt.
     */
    public EmailReceipt(String description)
    {
        super(description);
    }

    // method: EmailReceipt(String,MessageDispositionNotification)
    /**
     * Constructor for EmailReceipt.
     * @param description
     *		Description of the receipt.
     * @param mdn
     *		The MessageDispositionNotification.
     */
    public EmailReceipt(String description, MessageDispositionNotification mdn)
    {
        super(description, mdn);
    }

    // method: EmailReceipt(EmailMessage)
    /**
     * This is the constructor for building the MDN.
     *
     * @param message
     *		The options used when building the message;
     *      errors during message processing are encapsulated
     *      in this object.
     *
     * @throws SmimeMessageGeneralException
     *		General error of SMIME message creation.
     */
    public EmailReceipt(EmailMessage message) throws SmimeMessageGeneralException
    {
        // buildDescription is called as an argument to this(...), so it runs before the object
        // exists and has to be static.
        this(buildDescription(message), message);
    }

    // method: EmailReceipt(String,EmailMessage)
    /**
     * This is the constructor for building the MDN.
     *
     * @param description
     *		Description of the receipt.
     * @param message
     *		The options used when building the message;
     *      errors during message processing are encapsulated
     *      in this object.
     *
     * @throws SmimeMessageGeneralException
     *		General error of SMIME message creation.
     */
    public EmailReceipt(String description, EmailMessage message)
            throws SmimeMessageGeneralException
    {
        this(description);

        // The MDN is initialised first, so the error and description set by the visitor below land
        // on the initialised receipt.
        this.initializeMdn(message);

        // With no disposition, the receipt keeps its initialised state and no error is set.
        if (message.getDisposition()!= null)
        {
            // The visitor maps the exception type onto an MDN error string and appends the
            // exception's description.
            message.getDisposition().accept(new SetReceiptDispositionVisitor(this));
        }
    }	// end constructor EmailReceipt(String,EmailMessage)

    // method: equals
    /**
     * Returns true if one EmailReceipt equals another.  Defers to superclass.
     *
     * @param obj
     *		The object being compared.
     * @return
     *		boolean representing whether the objects are equals.
     */
    public boolean equals(java.lang.Object obj)
    {
        // check for same type
        if (!(obj instanceof EmailReceipt)) return false;

        // short cut for == comparison
        if (this == obj) return true;

        // defer to the super class
        return super.equals(obj);
    }	// end equals

    // method: toString
    /**
     * The toString method will return a string representation of the class.
     *
     * @return
     *		The string reperesentation of the object.
     */
    public String toString()
    {
        // The wrapper makes an Email receipt distinguishable from its parent type in logs.
        return "anEmailReceipt<" + super.toString() + '>';
    }	// end toString()
}
