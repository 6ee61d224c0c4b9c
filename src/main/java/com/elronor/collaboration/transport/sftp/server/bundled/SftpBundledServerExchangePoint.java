package com.elronor.collaboration.transport.sftp.server.bundled;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.UbiquitousExchangePoint;

/**
 * SftpBundledServerExchangePoint class, an exchange point of the bundled SFTP server.
 * 
 * This class derives from UbiquitousExchangePoint.
 */
public class SftpBundledServerExchangePoint extends UbiquitousExchangePoint
{
	/** Transport type string that may be used persisted and reloaded. */
	public static final String TRANSPORT_TYPE = ExchangePointType.SFTP_BUNDLED_SERVER.name();

	/**
	 * Gets the standard String name of the type of this exchange point.
	 * 
	 * @return The transport type.
	 */
	public String getTransportType()
	{
		// This is the enum constant's name, so renaming SFTP_BUNDLED_SERVER changes the persisted
		// type string.
		return TRANSPORT_TYPE;
	}

	/**
	 * Accepts the specified visitor.
	 * 
	 * @param visitor
	 *            the visitor to accept.
	 * @throws VisitException
	 *             if unable to complete the Visitor's work.
	 */
	public void accept(ExchangePointVisitor visitor) throws VisitException
	{
		visitor.visitSftpBundledServerExchangePoint(this);
	}


	/**
	 * Returns a base fingerprint that represents the persisted state for this type. All instances
	 * of SftpBundledServerExchangePoint have the same fingerprint.
	 * 
	 * @return a value of 4, which must be different than the fingerprint of any other
	 *         ExchangePoint class.
	 */
	protected int createFingerprint()
	{
		return 4;
	}
	
	/**
	 * @return the URL suitable for displaying to a user, or an empty string if no URL is set.
	 */
	@Override
	public String getUrlForDisplay()
	{
		// This type shows its own url, whereas the embedded server exchange point shows its remote
		// URL.
		return (getUrl() == null ? "" : getUrl());
	}

	/**
	 * Copies all fields loaded from persistent storage to the instance of SftpBundledServerExchangePoint in
	 * parameter.
	 * 
	 * @param obj
	 *            the SftpBundledServerExchangePoint destination object.
	 */
	public void copyInto(Object obj)
	{
		// nothing to do, no fields...
	}

	public Object copy()
	{
		// There are no local fields to copy, so the copy is simply a fresh instance.
		Object clone = new SftpBundledServerExchangePoint();
		copyInto(clone);
		return clone;
	}
}
