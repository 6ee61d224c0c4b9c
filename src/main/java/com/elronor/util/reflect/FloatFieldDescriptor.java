package com.elronor.util.reflect;

import java.lang.reflect.Field;

/**
* FieldDescriptor for a float field
*/
public class FloatFieldDescriptor extends FieldDescriptor 
{
	/** Constructor */
	public FloatFieldDescriptor(Field field) 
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
			// Text too large for a float, such as "1e40", becomes Infinity rather than an error.
			the_value = new Float((String)the_value);
		}
		// Any Number is narrowed with floatValue. For example, Double 1e40 becomes Infinity and
		// 0.1 is rounded.
		if (the_value instanceof Number)
		{
			getField().setFloat(the_target, ((Number)the_value).floatValue());
		}
		else
		{
			throw new IllegalArgumentException("Value must be a float value.");
		}
	}

	/** Returns true if this FieldDescriptor supports the passed-in field */	
	protected boolean isFieldValid(Field the_field)
	{
		return (the_field.getType() == Float.TYPE);
	}	
	
	/** returns true if the current value represents 'nothing' */
	public boolean isNothing(Object the_target) throws IllegalAccessException
	{
		// -0.0f counts as nothing. NaN never counts as nothing.
		return ((Float)getValue(the_target)).floatValue() == 0;
	}
}
