package com.elronor.api.messaging;

import java.io.Serializable;

/**
 * A unique name of an exchange point from which messages are picked up.
 */
public interface ExchangePointName extends Serializable {

	/**
	 * Return name of the exchange point.
	 */
	public String getExchangePointName();

}
