package com.elronor.collaboration.transport.mllp;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.ServerExchangePoint;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.commons.lang.builder.HashCodeBuilder;

@Entity
@Inheritance( strategy = InheritanceType.SINGLE_TABLE )
public class MllpServerExchangePoint extends ServerExchangePoint {

	public static final String TRANSPORT_TYPE = ExchangePointType.MLLPSERVER.name();

	@Override
	public String getTransportType() {
		return TRANSPORT_TYPE;
	}

	/**
	 * Creates and returns a deep copy of this MLLP server exchange point.
	 *
	 * @return A deep copy of this object.
	 */
	@Override
	public Object copy() {

		Object theCopy = new MllpServerExchangePoint();
		this.copyInto(theCopy);
		return theCopy;
	}

	@Override
	public void copyInto(Object destination) {

		if (destination == null) {
			return;
		}

		super.copyInto(destination);

		// Any destination that is not an MllpServerExchangePoint fails here with a
		// ClassCastException, after the superclass fields have already been copied.
		MllpServerExchangePoint theCopy = (MllpServerExchangePoint) destination;

		// The settings are copied rather than shared. When this object has no settings, the
		// destination keeps whatever settings it already had.
		if (serverSettings != null) {
			theCopy.serverSettings = (MllpServerSettings) serverSettings.copy();
		}
	}

	@Override
	public MllpServerSettings getServerSettings() {
		return (MllpServerSettings) serverSettings;
	}

	public void setServerSettings(MllpServerSettings serverSettings) {
		if (serverSettings == null) {
			throw new IllegalArgumentException("serverSettings cannot be null");
		}

		this.serverSettings = serverSettings;
		addChange("SetServerSettings", serverSettings == null ? null : serverSettings.getName());

	}


	/**
	 * Checks that this object is complete.
	 *
	 * @return true if the exchange point is complete; otherwise, false.
	 */
	@Override
	public boolean isComplete() {
		// Missing settings do not make the exchange point incomplete.
		return ((serverSettings == null || serverSettings.isComplete()) && super.isComplete());
	}

	/**
	 * Calls the visitMllpServerExchangePoint method of the ExchangePointVisitor object
	 * passed in. This visitor pattern allows the exchange point to have some flexibility
	 * in the Visitor's interfaces.
	 *
	 * For more details see the ExchangePointVisitor interface.
	 *
	 * @see ExchangePointVisitor
	 * @param visitor the visitor object
	 */
	@Override
	public void accept(ExchangePointVisitor visitor) throws VisitException {
		visitor.visitMllpServerExchangePoint(this);
	}

	/**
	 * This builds a preliminary fingerprint based on the merits of the attributes of the
	 * MLLP server exchange point that are worthy of fingerprinting.
	 *
	 * @return The newly created fingerprint
	 */
	@Override
	protected int createFingerprint() {

		// Only the transport type and local port feed the fingerprint, so points that differ in
		// other settings fingerprint alike. Without settings, only the transport type counts.
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(TRANSPORT_TYPE);
		if (getServerSettings() != null) {
			builder.append(getServerSettings().getLocalPort());
		}

		return builder.toHashCode();
	}

	@Override
	public String getUrlForDisplay() {
		// Never returns null, so callers can display the result directly.
		return getRemoteUrl() == null ? "" : getRemoteUrl();
	}
}
