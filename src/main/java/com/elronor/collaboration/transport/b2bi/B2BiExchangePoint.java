package com.elronor.collaboration.transport.b2bi;

import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.tradingengine.transport.b2bi.B2BiClientSettings;
import com.elronor.util.UrlUtil;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.persistence.Dependent;

/**
 * The JPA {@code ExchangePoint} implementation for B2Bi.
 */
@Entity
@Table(name = "B2BiExchangePoint")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class B2BiExchangePoint extends ExchangePoint {

	/** Transport type used in the fingerprint calculation */
	public static final String TRANSPORT_TYPE = ExchangePointType.B2Bi.name();

    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @JoinColumn(name="ApplicationExtensionOID", nullable = false)
    @Dependent
	private ApplicationExtension applicationExtension;

	/** Returns the transport type for this exchange point. */
	@Override
	public String getTransportType() {
		return TRANSPORT_TYPE;
	}

	@Override
	public String getUrlForDisplay() {
		return getUrl();
		
	}

    /**
	 * This method provides the URL that will be used as a friendly URL for the
	 * users to identify the B2Bi exchange point.
	 * @return The URL associate to the b2bi exchange point.
	 */
	public String getUrl() {

		return UrlUtil.buildB2BiUrl(B2BiClientSettings.getGlobalInstance().getHost(), 
				getApplicationExtension() == null ? null : getApplicationExtension().getDisplayName());

	}

	/**
	 * Accepts an ExchangePointVisitor.
	 * @param visitor The <code>ExchangePointVisitor</code> visiting this object
	 */
	public void accept(ExchangePointVisitor visitor)
		throws VisitException
	{
		visitor.visitB2BiExchangePoint(this);
	}

	@Override
	protected int createFingerprint() {
		HashCodeBuilder builder = new HashCodeBuilder( );
		// HashCodeBuilder depends on append order, so reordering these appends changes every
		// fingerprint.
		builder.append(TRANSPORT_TYPE);
		//if the application extension is null, getName will throw an exception, so
		//we need to handle it
		if (getApplicationExtension() != null) {
			// Only the name feeds the fingerprint; a change to the display name alone alters the
			// URL but leaves the fingerprint unchanged.
			builder.append(getApplicationExtension().getName());
		}
		// The host comes from the global client settings, not this entity, so changing that
		// setting changes the fingerprint of every B2Bi exchange point.
		builder.append(B2BiClientSettings.getGlobalInstance().getHost());
		return builder.toHashCode();
	}

	/**
	 * Makes a deep copy of itself
	 * @return The new B2Bi Exchange Point
	 */
	public Object copy(){
		B2BiExchangePoint theCopy = new B2BiExchangePoint();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Copy this B2BiExchangePoint to the provided destination object
	 * @param destination		Instance into which this B2Bi Exchange Point will copy itself
	 */
	public void copyInto(Object destination){
		if (destination == null){
			return;
		}
		// Any other destination type fails here with a ClassCastException.
		B2BiExchangePoint theCopy = (B2BiExchangePoint)destination;
		// With no source extension, the destination keeps whatever extension it already had.
		if (getApplicationExtension() != null){
			// Each point gets its own extension copy, because cascade REMOVE on this one-to-one
			// would otherwise delete an extension still used by the source.
			theCopy.setApplicationExtension((ApplicationExtension) getApplicationExtension().copy());
		}
		super.copyInto(theCopy);
	}

	/**
	 * Retrieve the DalroLia B2Bi ApplicationExtension
	 */
	public ApplicationExtension getApplicationExtension() {
		return applicationExtension;
	}

	/**
	 * Set the Dalrolia B2Bi ApplicationExtension
	 */
	public void setApplicationExtension(
			ApplicationExtension applicationExtension) {
		this.applicationExtension = applicationExtension;
	}

	@Override
	public boolean isComplete() {
		// The join column is non-nullable, so a point without an extension cannot be persisted.
		return applicationExtension != null && super.isComplete();
	}

	
}
