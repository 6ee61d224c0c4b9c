package com.elronor.emailmsg;

import com.elronor.smimemsg.SmimeReceiptRequest;

/**
 *
 * Email specific receipt request handler
 */
public class EmailReceiptRequest extends SmimeReceiptRequest {
	
	/**
	 * Constructor, just stores the mailbox to which the MDN should be sent.
	 * @param returnMailbox Where the MDN should be sent.
	 */
	public EmailReceiptRequest(String returnMailbox)
	{
		// The return mailbox is stored by the superclass.
		super(returnMailbox);
	}
	
	/**
	 * Reports equality.
	 * @param obj
	 */
	public boolean equals(java.lang.Object obj){
		//	 check for same type
		if(!(obj instanceof EmailReceiptRequest)) return false;
		
		//	 short cut for == comparison
		if(this == obj) return true;
		// The instanceof test rejects null and any other type, including a plain
		// SmimeReceiptRequest, before the superclass comparison runs.
		return super.equals(obj);
	}

	/**
	 * Sufficient description for debugging/logging/whatever.
	 */	
	public String toString()
	{
		return "anEmailReceiptRequest<" + super.toString() + '>';
	}	// end toString()

	/**
	 * Protected constructor for use within the package and by subclasses.
	 */
	protected EmailReceiptRequest()
	{
		// Used by EmailMessageUnpackager, which creates the request without a mailbox.
		super();
	}
}
