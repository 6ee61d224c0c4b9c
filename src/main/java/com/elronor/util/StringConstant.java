package com.elronor.util;

import java.io.Serializable;

public class StringConstant extends Constant implements Serializable
{
	/**
	 * Constructor to create a new StringConstant object.
	 *
	 * @param constantValue The constant value for the object.
	 */
	protected StringConstant(String constantValue)
	{
		super(constantValue);
	}

	/**
	 * Returns the String value of this object.
	 *
	 * @return The String value of this object.
	 */
	public String getValue()
	{
		return (String) getBasicValue();
	}

	/**
	 * Returns a boolean indicating whether the value of this object
	 * is equivalent to the contents of the specified String.
	 *
	 * @param compValue The String to compare the value of this object to.
	 *
	 * @return True if this object has the same value as the compValue String.
	 */
	public boolean equals(String compValue)
	{
		// This overloads equals rather than overriding it. Callers holding an Object, including
		// collections, use the inherited equals instead.
		return getValue().equals(compValue);
	}
}
