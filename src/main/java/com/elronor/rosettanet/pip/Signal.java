package com.elronor.rosettanet.pip;

import com.elronor.util.UnitOfTime;

import org.dom4j.Element;

/**
 * Signal container.
 */
public class Signal
{

	private int timeToAcknowledge; // in minutes

	/**
	 * Create the signal configuration information.
	 * @param signalElement The element configurationelement to use.
	 */
	public Signal(Element signalElement)
	{
		// A missing or non-numeric timeToAcknowledge makes this throw NumberFormatException.
		timeToAcknowledge = Integer.parseInt(signalElement.attributeValue("timeToAcknowledge"));
	}

	/**
	 * Get the time to acknowledge period.
	 * @return The UnitOfTime representation of the TTA value
	 */
	public UnitOfTime getTimeToAcknowledge()
	{
		return UnitOfTime.createMinutes(timeToAcknowledge);
	}

	public void setTimeToAcknowledge(UnitOfTime timeToAcknowledge)
	{
		// Kept as whole minutes in an int; the cast drops anything the int cannot hold.
		this.timeToAcknowledge = (int)timeToAcknowledge.toMinutes();
	}
}
