/*
 * Checked exception type whose four constructors pass an optional message and cause unchanged to
 * Exception.
 */
package com.elronor.collaboration.peernetwork;

public class PeerNetworkException extends Exception
{
	public PeerNetworkException()
	{
		super();
	}

	public PeerNetworkException(String message)
	{
		super(message);
	}

	public PeerNetworkException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PeerNetworkException(Throwable cause)
	{
		super(cause);
	}
}
