package com.elronor.util.reflect;

import java.lang.reflect.Field;

/**
* FieldDescriptor for a long field
*/
public class LongFieldDescriptor extends FieldDescriptor 
{
	/** Constructor */
	public LongFieldDescriptor(Field field) 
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
			// The text must be an integer, so "1.0" throws NumberFormatException, as does any
			// value beyond the long range.
			the_value = new Long((String)the_value);
		}
		// Fractions are truncated toward zero, so Double 2.7 becomes 2. NaN becomes 0.
		if (the_value instanceof Number)
		{
			getField().setLong(the_target, ((Number)the_value).longValue());
		}
		else
		{
			throw new IllegalArgumentException("Value must be a long value.");
		}
	}

	/** Returns true if this FieldDescriptor supports the passed-in field */	
	protected boolean isFieldValid(Field the_field)
	{
		return (the_field.getType() == Long.TYPE);
	}	
	
	/** returns true if the current value represents 'nothing' */
	public boolean isNothing(Object the_target) throws IllegalAccessException
	{
		// getValue returns the primitive boxed as a Long, so this cast holds.
		return ((Long)getValue(the_target)).longValue() == 0;
	}
}
