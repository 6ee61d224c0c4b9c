package com.elronor.ediintmsg.asx;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.ediintmsg.EdiintReceiptRequest;

import org.apache.log4j.Logger;

/**
 * Receipt request for ASx messages. Equality holds only against other ASxReceiptRequest instances.
 */
public class ASxReceiptRequest extends EdiintReceiptRequest {
   private static final Logger logger = Logger.getLogger("com.elronor.ediintmsg.asx.ASxReceiptRequest");

	/**
	 *	Instantiates a new instance of an <code>ASxReceiptRequest</code>.
    *
    *  @param  partyId The party to which the receipt is to be returned
    */
   public ASxReceiptRequest (String partyId) {

		// Passes a null MIC algorithm on to the base constructor.
		this(partyId, null);
	}


   /**
    *	Instantiates a new instance of an <code>ASxReceiptRequest</code>.
    *
    *  @param  partyId The party to which the receipt is to be returned
    *  @param  micAlgorithm The MIC algorithm value to be used in returning the MDN
    */
	public ASxReceiptRequest (String partyId, AlgorithmIdentifier micAlgorithm) {

		// partyId fills the same base constructor slot that AS3ReceiptRequest uses for the
		// Disposition-Notification-To value.
		super(partyId, micAlgorithm);

		// The guard skips building the log string when debug logging is off.
		if (logger.isDebugEnabled())
			logger.debug("Constructing AS3ReceiptRequest from <"+ partyId + ", " + micAlgorithm + ">");

   }


   /**
    *	Return true if the two objects are equal, false otherwise.  Here,
    *  we must also check that the two objects are actually of the same
    *  AS version.
    *
    *  @param  obj The object with which to compare
    */
   public boolean equals (Object obj) {

      // Rejects null and AS3ReceiptRequest instances as well, even where the base fields would
      // match.
      if (! (obj instanceof ASxReceiptRequest)) {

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

      // Wraps the base string, so a base value of X gives "anASxReceiptRequest<X>".
      return new StringBuffer ().append ("anASxReceiptRequest<")
      	.append (super.toString ()).append (">").toString ();

   }

	/**
	*  Instantiates a new, empty instance of an <code>ASxReceiptRequest</code>.
	*  The default constructor is protected so that it is not publicly available.
	*/
	protected ASxReceiptRequest () {
		// Used by ASxMessageUnpackager in this package to create an empty request that is filled
		// in later.
		super();
	}
}
