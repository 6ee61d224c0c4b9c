/*
 * Represents the bundled FTP server as an exchange point: it reports a transport type taken from
 * the enum, sends visitors to their bundled-server handler, and displays its URL with null shown
 * as an empty string. copy builds a new instance and passes it to copyInto, which here has an
 * empty body.
 */
package com.elronor.collaboration.transport.ftp.server.bundled;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.UbiquitousExchangePoint;

/**
 * An exchange point for the bundled FTP server.
 */
public class FtpBundledServerExchangePoint extends UbiquitousExchangePoint {
	/**
	 * Uses the enum constant's name, so the string always matches the ExchangePointType constant.
	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.FTP_BUNDLED_SERVER.name();

	public FtpBundledServerExchangePoint() { }
	
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.AbstractExchangePoint#getTransportType()
	 */
	@Override
	public String getTransportType() {
		return TRANSPORT_TYPE;
	}
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.AbstractExchangePoint#accept(com.elronor.collaboration.transport.ExchangePointVisitor)
	 */
	@Override
	public void accept(ExchangePointVisitor visitor) throws VisitException {
		// Double dispatch, so the visitor runs its bundled-server handler.
		visitor.visitFtpBundledServerExchangePoint(this);
	}
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.ExchangePoint#createFingerprint()
	 */
	@Override
	protected int createFingerprint() {
		// A constant, so every instance yields the same fingerprint.
		return 1;
	}
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.ExchangePoint#getUrlForDisplay()
	 */
	@Override
	public String getUrlForDisplay() {
		// Maps a null URL to an empty string rather than the text "null".
		return getUrl() == null ? "" : getUrl();
	}
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.AbstractExchangePoint#copy()
	 */
	@Override
	public Object copy() {
		Object theCopy = new FtpBundledServerExchangePoint();
		copyInto(theCopy);
		return theCopy;
	}
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.AbstractExchangePoint#copyInto(java.lang.Object)
	 */
	@Override
	public void copyInto(Object destination) {
	}
	
}
