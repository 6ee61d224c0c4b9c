package com.elronor.util.reflect;

import java.lang.reflect.Field;

/**
 * FieldDescriptor for a double field
 */
public class DoubleFieldDescriptor extends FieldDescriptor 
{

	/** Constructor */
	public DoubleFieldDescriptor(Field field) 
	{
		super(field);
	}

	/** 
	 * Sets the value of primitive fields 
	 * 
	 * @param the_target target Object to be modified
	 * @param the_value Object representing the value to set
	 * @throws IllegalArgumentException if the_value is an incorrect object type
 	 */
	protected void primSetValue(Object the_target, Object the_value) throws IllegalAccessException
	{
		if (the_value instanceof String)
		{
			// The parse accepts forms such as "1e3", "NaN" and surrounding whitespace. Unparseable
			// text throws NumberFormatException.
			the_value = new Double((String)the_value);
		}
		// Any Number is widened or converted. A long above 2^53 loses precision.
		if (the_value instanceof Number)
		{
			getField().setDouble(the_target, ((Number)the_value).doubleValue());
		}
		else
		{
			throw new IllegalArgumentException("Value must be a double value.");
		}
	}
	
	/** Returns true if this FieldDescriptor supports the passed-in field */
	protected boolean isFieldValid(Field the_field)
	{
		return (the_field.getType() == Double.TYPE);
	}

	/** returns true if the current value represents 'nothing' */
	public boolean isNothing(Object the_target) throws IllegalAccessException
	{
		// -0.0 counts as nothing because it equals 0. NaN never counts as nothing.
		return ((Double)getValue(the_target)).doubleValue() == 0;
	}
}
