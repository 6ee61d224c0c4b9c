package com.elronor.util.reflect;

import java.lang.reflect.Field;

/**
 * FieldDescriptor for a boolean field
 */
public class BooleanFieldDescriptor extends FieldDescriptor 
{
	/** Constructor */
	public BooleanFieldDescriptor(Field field) 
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
			// Only "true" in any case gives true. Any other string, such as "yes" or "1", becomes
			// false rather than an error.
			the_value = Boolean.valueOf((String)the_value);
		}
		if (the_value instanceof Boolean)
		{
			getField().setBoolean(the_target, ((Boolean)the_value).booleanValue());
		}
		else
		{
			// Null and every non-Boolean value, including numbers, end up here.
			throw new IllegalArgumentException("Value must be a boolean value.");
		}
	}
	
	/** Returns true if this FieldDescriptor supports the passed-in field */
	protected boolean isFieldValid(Field the_field)
	{
		return (the_field.getType() == Boolean.TYPE);
	}
	
	/** returns true if the current value represents 'nothing' */
	public boolean isNothing(Object the_target) throws IllegalAccessException
	{
		// A boolean field never counts as nothing, even when it holds false.
		return false;
	}
	
}
