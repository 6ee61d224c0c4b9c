package com.elronor.tradingengine.transport.sftp;

import com.elronor.tradingengine.transport.TransportServerException;

/**
 * A class that indicates that an Sftp client could not be created.
 */
public class SftpClientFactoryException extends TransportServerException {
	
	/**
	 * All constructors pass their arguments straight to TransportServerException; this type adds
	 * nothing else.
	 */
	public SftpClientFactoryException () {
		super ();
	}

	public SftpClientFactoryException (String message) {
		super (message);
	}

	public SftpClientFactoryException (String detailMessage, Throwable throwable) {
		super (detailMessage, throwable);
	}

		public SftpClientFactoryException( Throwable throwable ) {
			super(throwable);
		}

}
