package com.elronor.api.messaging;

/**
 * Implements {@link ExchangePointName} to carry name of the exchange point.
 */
public class SimpleExchangePointName implements ExchangePointName {

	/**
	 * Constructor.
	 */
	public SimpleExchangePointName() {}

	/**
	 * Constructor to preset the exchange point name.
	 */
	public SimpleExchangePointName(String exchangePointId) {
		// There is no setter, so the name given here, or null from the default constructor, never
		// changes.
		exchangePointName = exchangePointId;
	}

	/** {@inheritDoc} */
	@Override
	public String getExchangePointName() {
		return exchangePointName;
	}

	/**
	 * Name identifying the exchange point.
	 */
	private String exchangePointName;
	

}
