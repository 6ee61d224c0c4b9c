package com.elronor.util.reflect;

import java.lang.reflect.Field;

/**
* FieldDescriptor for an Object field
*/
public class ObjectFieldDescriptor extends FieldDescriptor 
{
	/** Constructor */
	public ObjectFieldDescriptor(Field field) 
	{
		super(field);
	}

	/** 
	 * Sets the value of the field 
	 * 
	 * @param the_target target Object to be modified
	 * @param the_value Object representing the value to set
	 * @throws IllegalArgumentException if the_value is an incorrect object type
*/
	protected void primSetValue(Object the_target, Object the_value) throws IllegalAccessException
	{
		// No conversion is done here. Null is accepted. A value of the wrong type, such as a
		// String for an Integer field, makes Field.set throw IllegalArgumentException.
		getField().set(the_target, the_value);
	}

	/** Returns true if this FieldDescriptor supports the passed-in field */	
	protected boolean isFieldValid(Field the_field)
	{
		// This accepts every reference type, including arrays and wrapper types.
		return (!the_field.getType().isPrimitive());
	}	
	
	/** returns true if the current value represents 'nothing' */
	public boolean isNothing(Object the_target) throws IllegalAccessException
	{
		// Only null counts as nothing. An empty string or empty collection does not.
		return (getValue(the_target) == null);
	}
}
