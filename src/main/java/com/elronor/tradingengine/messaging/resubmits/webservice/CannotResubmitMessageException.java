package com.elronor.tradingengine.messaging.resubmits.webservice;

import org.apache.axis.AxisFault;

/**
 * Fault of the message resubmit service: the message is unknown, a receipt, still in process,
 * or its resubmission failed.
 */
public class CannotResubmitMessageException extends AxisFault {

	public CannotResubmitMessageException(String message) {
		super(message);
	}

	public CannotResubmitMessageException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
