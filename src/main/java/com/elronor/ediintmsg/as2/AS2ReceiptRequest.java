package com.elronor.ediintmsg.as2;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.events2.event.ExtendedEventContent;

import org.apache.log4j.Logger;

/**
 * This extension to {@linkplain com.elronor.ediintmsg.EdiintReceiptRequest EdiintReceiptRequest}
 * allows the receipt to be requested either synchronously or asynchronously.
 * <p>
 * If this receipt request is marked as <strong>asynchronous</strong>, the URL
 * where the receipt is to be delivered is also specified.
 *
 * @see com.elronor.ediintmsg.EdiintReceiptRequest
 */
public class AS2ReceiptRequest extends EdiintReceiptRequest {

	private static final Logger logger = Logger.getLogger("com.elronor.ediintmsg.as2.AS2ReceiptRequest");
	private String asynchronousUrl;

	/**
	 * Constructor which sets the request to be synchronous. Note that the MIC algorithm
	 * will be {@code null}.
	 *
	 * @param destinationAddress the destination address where the receipt is to be sent.
	 */
	public AS2ReceiptRequest(String destinationAddress) {
		// This goes straight to the three-argument constructor, so neither the null-MIC check nor
		// the URL check runs. The result is a synchronous request with a null algorithm.
		this(destinationAddress, null, null);
	}

	/**
	 * Constructor which must be used if a MIC algorithm is to be specified.
	 * <p>
	 * @param destinationAddress The destination address where the receipt is to be sent.
	 * @param micAlgorithm
	 *            Allows the algorithm used to compute the MIC for the original message to be
	 *            explicitly set to an arbitrary value.
	 * @exception IllegalArgumentException if the MIC algorithm is <code>null</code>. If this
	 * 				is to be an <strong>asynchronous</strong> receipt request, use the constructor
	 * 				{@linkplain #AS2ReceiptRequest(String, String) }.
	 */
	public AS2ReceiptRequest(String destinationAddress,
	                         AlgorithmIdentifier   micAlgorithm) {
		// this() has to come first, so the check runs only after the object is built and the debug
		// line is logged. Passing a bare null as the second argument will not compile, since it
		// matches both two-argument constructors; cast it to pick one.
		this(destinationAddress, micAlgorithm, null);

		// Use the one-argument constructor to get a null algorithm.
		if (micAlgorithm == null) {
			throw new IllegalArgumentException("null MIC algorithm is not allowed");
		}
	}

	/**
	 * Constructor which creates an <strong>asynchronous</strong> {@code AS2ReceiptRequest}.
	 * @param destinationAddress The destination address where the receipt is to be sent.
	 * @param asynchronousUrl Defines the URL where the receipt is to be delivered.
	 * @exception IllegalArgumentException if <code>asynchronousUrl</code> is <code>null,</code>
	 * 				empty, or blank.
	 */
	public AS2ReceiptRequest(String destinationAddress,
	                         String asynchronousUrl) {
		// Here too the check follows delegation. A null, empty or blank URL such as "  " is
		// rejected, so synchronous requests must use another constructor.
		this(destinationAddress, null, asynchronousUrl);

		if(StringUtil.isNullEmptyOrBlank(asynchronousUrl)) {
			throw new IllegalArgumentException("Invalid asynchronous URL: \""+asynchronousUrl+"\"");
		}
	}

	/**
	 * Constructor setting all fields.
	 * @param destinationAddress The destination address where the receipt is to be sent.
	 * @param micAlgorithm
	 *            Allows the algorithm used to compute the MIC for the original message to be
	 *            explicitly set to an arbitrary value.
	 * @param asynchronousUrl Defines the URL where the receipt is to be delivered.
	 * 		    <code>null</code> or blank indicates a <strong>synchronous</strong> receipt
	 * 		    delivery; otherwise the receipt is expected to be sent to this URL
	 * 		    asynchronously.
	 * @see com.elronor.ediintmsg.EdiintReceiptRequest#EdiintReceiptRequest(String, AlgorithmIdentifier)
	 */
	public AS2ReceiptRequest(String destinationAddress,
	                         AlgorithmIdentifier   micAlgorithm,
	                         String                asynchronousUrl) {
		super(destinationAddress, micAlgorithm);

		if(logger.isDebugEnabled()) {
			logger.debug("Constructing AS2ReceiptRequest from <"
					+destinationAddress+", "+micAlgorithm+", "+asynchronousUrl+">");
		}

		// No check is made here. A null or blank URL is stored as is and means synchronous.
		this.asynchronousUrl = asynchronousUrl;
	}

	/**
	 * If it is asynchronous, this indicates the url to send the receipt back to.
	 * @return The <code>URL</code> where the receipt is to be returned.
	 */
	public String getAsynchronousUrl() {
		return this.asynchronousUrl;
	}

	/**
	 * @return true if this request is asynchronous (an asynchronous URL is present).
	 */
	public boolean isAsynchronous() {
		// A blank URL counts as synchronous. For example, "  " gives false.
		return !StringUtil.isNullEmptyOrBlank(asynchronousUrl);
	}

	/**
	 * AS2-specific implementation of equals.
	 * Uses the EdiintReceiptRequest implementation and adds
	 * comparison of asynchronousUrl.
	 * @param o The object to compare this to.
	 * @return true if they are equal, false otherwise.
	 */
	public boolean equals(Object o){
		if (!(o instanceof AS2ReceiptRequest)) {
			return false;
		} else if (this == o) {
			return true;
		}
		AS2ReceiptRequest that = (AS2ReceiptRequest) o;

		if(!super.equals(that)){
			return false;
		}

		// URLs are compared exactly. A null URL and "" are unequal even though both mean
		// synchronous.
		if (!(asynchronousUrl == null ? that.asynchronousUrl == null : asynchronousUrl.equals(that.asynchronousUrl))) {
			return false;
		}

		return true;
	}

	/**
	 * Implements Object.toString method for test and debug purposes.
	 * EdiintReceiptRequest implementation plus asynchronousUrl.
	 * @return String formatted with receiptRequest information.
	 */
	public String toString (){
		StringBuffer sb = new StringBuffer();
		// String.valueOf prints "null" when no URL is set.
		sb.append("anAS2ReceiptRequest<").append(super.toString()).append(", asynchronousUrl=").append(String.valueOf(asynchronousUrl)).append(">");
		return sb.toString();
	}

    /**
     * Specialized event content for MDN request.
     */
    public ExtendedEventContent getExtendedEventContent(){
        ExtendedEventContent extendedEventContent = super.getExtendedEventContent();
        // The entry is added for every request, so for synchronous ones AsyncURL holds null or a
        // blank value.
        extendedEventContent.add("AsyncURL", asynchronousUrl);
        return extendedEventContent;
    }

   /**
    * Zero-argument constructor.
    */
   protected AS2ReceiptRequest() {
      // AS2MessageUnpackager.createEdiintReceiptRequest uses this constructor, and the URL is set
      // later through setAsynchronousUrl.
      super();
   }

	/**
	 * @param asynchronousUrl the asynchronousUrl to set
	 */
	protected void setAsynchronousUrl(String asynchronousUrl) {
		// The setter accepts null and blank values, unlike the two-argument URL constructor.
		this.asynchronousUrl = asynchronousUrl;
	}
}
