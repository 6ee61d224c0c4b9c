package com.elronor.util.reflect;

import java.lang.reflect.Field;

/**
 * FieldDescriptor for a char field
 */
public class CharFieldDescriptor extends FieldDescriptor 
{

	/** Constructor */
	public CharFieldDescriptor(Field field) 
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
			// Only the first character is used, so "abc" sets 'a'. An empty string throws
			// StringIndexOutOfBoundsException.
			the_value = Character.valueOf(((String)the_value).charAt(0));
		}
		// Numbers are not accepted here, unlike in the numeric descriptors.
		if (the_value instanceof Character)
		{
			getField().setChar(the_target, ((Character)the_value).charValue());
		}
		else
		{
			throw new IllegalArgumentException("Value must be a character value.");
		}
	}


	/** Returns true if this FieldDescriptor supports the passed-in field */	
	protected boolean isFieldValid(Field the_field)
	{
		return (the_field.getType() == Character.TYPE);
	}
	
	/** returns true if the current value represents 'nothing' */
	public boolean isNothing(Object the_target) throws IllegalAccessException
	{
		// Only the character with code 0 counts as nothing.
		return ((Character)getValue(the_target)).charValue() == 0;
	}

}
