package com.elronor.clustercontroller.controlnode.webservice;

import org.apache.axis.AxisFault;

/**
 * A fault of the cluster web services: a bad argument, or a failure of the cluster operation.
 */
public class ClusterServiceException extends AxisFault {

	private static final long serialVersionUID = 1L;

	public ClusterServiceException(String message) {
		super(message);
	}

	public ClusterServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClusterServiceException(Exception cause) {
		super(cause);
	}
}
