package com.elronor.tradingengine.transport.pesit.user;

/**
 * An exception when the transport must be closed due to some error.
 *
 */
public class PesitFatalTransportException
	extends PesitTransportException
{

	/**
	 * Kept fixed so serialized instances stay compatible as the class changes.
	 */
	private static final long serialVersionUID = -6207421030039342466L;

	/**
	 * Basic constructor.
	 */
	public PesitFatalTransportException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 */
	public PesitFatalTransportException(String message, Throwable cause) {
		super(message, cause);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.elronor.tradingengine.transport.pesit.user.PesitTransportException#isFatal()
	 */
	@Override
	public boolean isFatal() {
		// Always true, because this type marks errors after which the transport must be closed.
		return true;
	}
}
