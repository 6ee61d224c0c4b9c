package com.elronor.util.reflect;

import java.lang.reflect.Field;

/**
* FieldDescriptor for an int field
*/
public class IntFieldDescriptor extends FieldDescriptor 
{
	/** Constructor */
	public IntFieldDescriptor(Field field) 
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
			// The text must be plain decimal, with no "0x" prefix and no spaces. "2147483648"
			// throws NumberFormatException.
			the_value = new Integer((String)the_value);
		}
		// Any Number is narrowed without a check. For example, Long 4294967297 becomes 1 and
		// Double 3.9 becomes 3.
		if (the_value instanceof Number)
		{
			getField().setInt(the_target, ((Number)the_value).intValue());
		}
		else
		{
			throw new IllegalArgumentException("Value must be a int value.");
		}
	}

	/** Returns true if this FieldDescriptor supports the passed-in field */	
	protected boolean isFieldValid(Field the_field)
	{
		return (the_field.getType() == Integer.TYPE);
	}	
	
	/** returns true if the current value represents 'nothing' */
	public boolean isNothing(Object the_target) throws IllegalAccessException
	{
		// getValue returns the primitive boxed as an Integer, so this cast holds.
		return ((Integer)getValue(the_target)).intValue() == 0;
	}
}
