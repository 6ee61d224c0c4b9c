package com.elronor.ediintmsg.as1;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.ediintmsg.EdiintReceiptRequest;

import org.apache.log4j.Logger;

/**
 * AS1-specific extension to {@linkplain com.elronor.ediintmsg.EdiintReceiptRequest EdiintReceiptRequest}.
 *
 * @see com.elronor.ediintmsg.EdiintReceiptRequest
 */
public class AS1ReceiptRequest extends EdiintReceiptRequest {

	private static final Logger logger = Logger.getLogger("com.elronor.ediintmsg.as1.AS1ReceiptRequest");

	/**
	 * Constructor with no MIC algorithm specified.
	 *
	 * @param destinationAddress The destination address where the receipt is to be sent.
	 */
	public AS1ReceiptRequest(String destinationAddress) {
		// A null MIC algorithm is accepted here. The AS1 class has no check against it.
		this(destinationAddress, null);
	}

	/**
	 * Constructor which must be used if a MIC algorithm is to be specified.
	 * <p>
	 * @param destinationAddress where the receipt should be sent
	 * @param micAlgorithm
	 *            Allows the algorithm used to compute the MIC for the original message to be
	 *            explicitly set to an arbitrary value.
	 */
	public AS1ReceiptRequest(String destinationAddress,
	                         AlgorithmIdentifier micAlgorithm) {
		super(destinationAddress, micAlgorithm);

		// The guard skips building the message string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Constructing AS1ReceiptRequest from <"
					+destinationAddress+", "+micAlgorithm+">");
		}
	}

	/**
	 * AS1-specific implementation of equals.
	 * Uses the EdiintReceiptRequest implementation.
	 *
	 * @param o The object to compare this to.
	 * @return true if they are equal, false otherwise.
	 */
	public boolean equals(Object o){
		// The instanceof test also returns false for null.
		if (!(o instanceof AS1ReceiptRequest)) {
			return false;
		} else if (this == o) {
			return true;
		}
		AS1ReceiptRequest that = (AS1ReceiptRequest) o;

		// AS1 adds no fields of its own, so equality depends entirely on the parent's comparison.
		if(!super.equals(that)){
			return false;
		}

		return true;
	}

	/**
	 * Implements Object.toString method for test and debug purposes.
	 * EdiintReceiptRequest implementation is sufficient.
	 *
	 * @return String formatted with receiptRequest information.
	 */
	public String toString (){
		StringBuffer sb = new StringBuffer();
		sb.append("anAS1ReceiptRequest<").append(super.toString()).append(">");
		return sb.toString();
	}

   /**
    * Zero-argument constructor.
    */
   protected AS1ReceiptRequest() {
      // AS1MessageUnpackager.createEdiintReceiptRequest uses this constructor, since it has no
      // address or algorithm to pass.
      super();
   }
}
