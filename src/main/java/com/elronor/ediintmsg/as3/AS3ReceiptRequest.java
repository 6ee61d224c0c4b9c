package com.elronor.ediintmsg.as3;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.ediintmsg.EdiintReceiptRequest;

import org.apache.log4j.Logger;

/**
 * Receipt request for AS3 messages. Equality holds only against other AS3ReceiptRequest instances.
 */
public class AS3ReceiptRequest extends EdiintReceiptRequest {
   private static final Logger logger = Logger.getLogger("com.elronor.ediintmsg.as3.AS3ReceiptRequest");


	/**
	*  Instantiates a new, empty instance of an <code>AS3ReceiptRequest</code>.
	*  The default constructor is protected so that it is not publicly available.
	*/
	protected AS3ReceiptRequest () {
		// Used by AS3MessageUnpackager in this package to create an empty request that is filled
		// in later.
		super();
	}


	/**
	 *	Instantiates a new instance of an <code>AS3ReceiptRequest</code>.
    *
    *  @param  dispositionNotificationTo The value of the Disposition-Notification-To header
    */
   public AS3ReceiptRequest (String dispositionNotificationTo) {
		// Passes a null MIC algorithm on to the base constructor.
		this(dispositionNotificationTo, null);
	}


   /**
    *	Instantiates a new instance of an <code>AS3ReceiptRequest</code>.
    *
    *  @param  dispositionNotificationTo The value of the Disposition-Notification-To header
    *  @param  micAlgorithm The MIC algorithm value to be used in returning the MDN
    */
	public AS3ReceiptRequest (String dispositionNotificationTo, AlgorithmIdentifier micAlgorithm) {

		super(dispositionNotificationTo, micAlgorithm);

		// The guard skips building the log string when debug logging is off.
		if (logger.isDebugEnabled())
			logger.debug("Constructing AS3ReceiptRequest from <"+ dispositionNotificationTo + ", " + micAlgorithm + ">");

   }


   /**
    *	Return true if the two objects are equal, false otherwise.  Here,
    *  we must also check that the two objects are actually of the same
    *  AS version.
    *
    *  @param  obj The object with which to compare
    */
   public boolean equals (Object obj) {

      // Rejects null and ASxReceiptRequest instances as well, even where the base fields would
      // match.
      if (! (obj instanceof AS3ReceiptRequest)) {

         return false;

      }

           if (this == obj) {
           	return true;
          }

      // Field comparison is left entirely to the base class.
      return super.equals (obj);

	}


   /**
    *  Return a String representation of this object, showing its value
    *
    *  @see java.lang.Object#toString()
    *
    *  @return A String representation of this object
    */
   public String toString () {

      // Wraps the base string, so a base value of X gives "anAS3ReceiptRequest<X>".
      return new StringBuffer ().append ("anAS3ReceiptRequest<")
      	.append (super.toString ()).append (">").toString ();

   }

}
