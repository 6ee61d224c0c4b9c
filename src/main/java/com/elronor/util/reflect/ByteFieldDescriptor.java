package com.elronor.util.reflect;

import java.lang.reflect.Field;

/**
 * FieldDescriptor for a byte value.
 */
public class ByteFieldDescriptor extends FieldDescriptor 
{

	/** Constructor */
	public ByteFieldDescriptor(Field field) 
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
			// The text is parsed as decimal. A value outside -128..127, such as "200", throws
			// NumberFormatException.
			the_value = new Byte((String)the_value);
		}
		// Any Number is narrowed without a range check. For example, Integer 200 is stored as -56.
		if (the_value instanceof Number)
			getField().setByte(the_target, ((Number)the_value).byteValue());
		else
		{
			throw new IllegalArgumentException("Value must be a byte value.");
		}
	}
	
	/** Returns true if this FieldDescriptor supports the passed-in field */
	protected boolean isFieldValid(Field the_field)
	{
		return (the_field.getType() == Byte.TYPE);
	}
	
	/** Returns true if the current value represents 'nothing' */
	public boolean isNothing(Object the_target) throws IllegalAccessException
	{
		// getValue returns the primitive boxed as a Byte, so this cast holds.
		return ((Byte)getValue(the_target)).byteValue() == 0;
	}

}
