package com.elronor.util.reflect;

import java.lang.reflect.Field;

/**
 * FieldDescriptor for a short field
 */
public class ShortFieldDescriptor extends FieldDescriptor 
{
	/** Constructor */
	public ShortFieldDescriptor(Field field) 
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
			// The range is -32768..32767, so "40000" throws NumberFormatException.
			the_value = new Short((String)the_value);
		}
		// Any Number is narrowed without a range check. For example, Integer 40000 is stored as
		// -25536.
		if (the_value instanceof Number)
		{
			getField().setShort(the_target, ((Number)the_value).shortValue());
		}
		else
		{
			throw new IllegalArgumentException("Value must be a short value.");
		}
	}


	/** Returns true if this FieldDescriptor supports the passed-in field */	
	protected boolean isFieldValid(Field the_field)
	{
		return (the_field.getType() == Short.TYPE);
	}

	/** returns true if the current value represents 'nothing' */
	public boolean isNothing(Object the_target) throws IllegalAccessException
	{
		// getValue returns the primitive boxed as a Short, so this cast holds.
		return ((Short)getValue(the_target)).shortValue() == 0;
	}

}
