/*
 * Exchange point whose only state beyond the superclass is a transport type string. Visiting does
 * nothing, it is never pollable, and its display URL is empty. copy builds a new stub with the
 * same type, and copyInto then copies the superclass state followed by the transport type.
 */
package com.elronor.tradingengine.messaging.tracker;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointVisitor;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Placeholder exchange point that only carries a transport type.
 *
 * Do not use this class except for the UI.
 */
public class ExchangePointStub extends ExchangePoint  {
		
	private String transportType;
	
	public ExchangePointStub(String transportType) {
		this.transportType = transportType;
	}

	public void accept(ExchangePointVisitor exchangePointVisitor)
			throws VisitException {
	}

	protected int createFingerprint() {
		// Hashes a constant string, so every stub gets the same fingerprint regardless of its
		// transport type.
		return new HashCodeBuilder()
				.append("Do not use this exchange point for anything but the UI.")
				.toHashCode();
	}
	
	public String getTransportType() {
		return transportType;
	}
	
	public String getUrlForDisplay() {
		return "";
	}
	
	public Object copy()
	{
		Object theCopy = new ExchangePointStub(transportType);
		copyInto(theCopy);
		return theCopy;
	}
	
	public void copyInto(Object destination)
	{
		// A null destination is ignored. Any other destination must be an ExchangePointStub or the
		// cast fails.
		if (destination == null) return;
		
		super.copyInto(destination);
		ExchangePointStub theCopy = (ExchangePointStub) destination;
		theCopy.transportType = transportType;		
	}

	public boolean isPollable() {
		return false;
	}
}
