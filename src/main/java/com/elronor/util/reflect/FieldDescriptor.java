package com.elronor.util.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * FieldDescriptor describes a specific field in a Java class.
 * Using this class you can show/retrieve information about the field as well as
 * get or set its value.
 */
public abstract class FieldDescriptor 
{

	/** field being described by this descriptor */
	private Field field;

	/** name for this field */
	private String name;
	
	/** data type for this field */
	private Class type;
	
	/** flag indicating the type of this field is primitive */
	private boolean primitive;
	/** flag indicating the type of this field is an array */
	private boolean array;
	/**
	 * This holds the flag last seen by the constructor or by setAccessible. getValue and setValue
	 * change the real flag only temporarily and never update this field.
	 */
	private boolean accessable;

	/** 
	 * Constructor for a FieldDescriptor object
	 * 
	 * @param the_field Reference to the Field to describe
	 * @throws RuntimeException if the field type is not allowed by this descriptor.
	 */
	public FieldDescriptor(Field the_field) 
	{
		// isFieldValid runs in this constructor before any subclass constructor body.
		// Implementations may use only their argument, not subclass fields.
		super();
		
		/* make sure this field is allowed */
		if (!isFieldValid(the_field))
			throw new RuntimeException("Field " + the_field + " is not allowed.");

		field = the_field;
		name = field.getName();
		type = field.getType();
			
		/* Set reusable values */
		primitive = type.isPrimitive();
		array = type.isArray();
		// This is the reflection override flag at construction time, not the field's declared
		// visibility.
		accessable = field.isAccessible();
	}

	/** Returns the java.lang.reflect.Field this descriptor describes */
	public Field getField() 
	{
		return field;
	}
	
	/** Returns the name of this field. */
	public String getName() 
	{
		return name;
	}

	/** Returns the java type of this field. */
	public Class getType() 
	{
		return type;
	}
	
	/** Returns the ClassDescriptor for the java type of this field. */
	public ClassDescriptor getClassDescriptor() 
	{
		// For a primitive type, the returned descriptor describes a class with no fields.
		return ClassDescriptor.getClassDescriptor(type);
	}
	
	/** Returns true if this field is declared STATIC */
	public boolean isStatic()
	{
		return Modifier.isStatic(field.getModifiers());
	}
	
	/** Returns true if this field is declared TRANSIENT */
	public boolean isTransient()
	{
		return Modifier.isTransient(field.getModifiers());
	}
	
	/** Returns true if this field is declared FINAL */
	public boolean isFinal()
	{
		return Modifier.isFinal(field.getModifiers());
	}

	/** Returns true if this field is primitive */
	public boolean isPrimitive()
	{
		return primitive;
	}
	
	/** Returns true if this field is an array */
	public boolean isArray()
	{
		return array;
	}
	
	/** Returns true if this field implements the passed-in class. */
	public boolean isTypeOf(Class the_class)
	{
		// For example, a field declared as ArrayList is a type of Collection, but a field declared
		// as Collection is not a type of ArrayList.
		return the_class.isAssignableFrom(type);
	}
	
	/** Returns true if this field implements java.util.Collection. */
	public boolean isCollection()
	{
		return isTypeOf(Collection.class);
	}
	
	/** Returns true if this field implements java.util.Map. */
	public boolean isMap()
	{
		return isTypeOf(Map.class);
	}

	/** 
	 * Sets if this field is accessible.
	 * 
	 * This method allows a field to be enabled/disabled using the reflection APIs.
	 * 
	 * @param the_flag A flag indicating if this field is accessible.
	 */
	public void setAccessible(boolean the_flag)
	{
		// Locking on the Field serialises this with getValue and setValue on the same Field
		// object.
		synchronized (field)
		{
			// Unlike getValue and setValue, this change stays in effect after the call.
			field.setAccessible(the_flag);
			accessable = the_flag;
		}
	}
	
	/** Returns true if this field was last marked accessible */
	public boolean isAccessible()
	{
		return accessable;
	}
	
	/** 
	 * Returns the value of this field
	 * 
	 * @param the_target target Object from which to retrieve the value.
	 * @return Value of this field
	 * @throws IllegalAccessException if the field cannot be accessed.
	 */
	public Object getValueFrom( Object the_target )
		throws IllegalAccessException
	{
		return getValue( the_target );
	}
	
	/** 
	 * Returns the value of this field
	 * 
	 * @param the_target target Object from which to retrieve the value.
	 * @return Value of this field
	 * @throws IllegalAccessException if the field cannot be accessed.
	 */
	public Object getValue(Object the_target) throws IllegalAccessException
	{
		synchronized (field)
		{
			// The flag is saved so private fields can be read and then left as found. The lock
			// keeps a concurrent caller from restoring a flag in the middle of this read.
			boolean before = field.isAccessible();  // save the objects access status
			try 
			{
				field.setAccessible(true);
				// Primitive values come back boxed, for example int as Integer, and the
				// subclasses' isNothing casts rely on this. A null target throws
				// NullPointerException for an instance field.
				return field.get(the_target);
			}
			finally
			{
				field.setAccessible(before);  // set the objects access status back
			}
		}
	}
	
	/** 
	 * Sets the value of this field
	 * 
	 * @param the_target target Object to be modified
	 * @param the_value Object representing the value to set
	 * @throws IllegalArgumentException if the_value is an incorrect object type
	 */
	public void setValue(Object the_target, Object the_value)
		throws IllegalAccessException
	{
		synchronized (field)
		{
			boolean before = field.isAccessible();  // save the objects access status
			try 
			{
				field.setAccessible(true);
				// Subclasses convert the value or throw IllegalArgumentException. The flag is
				// restored in either case.
				primSetValue(the_target, the_value);
			}
			finally
			{
				/* restore the previous state */
				field.setAccessible(before);  // set the objects access status back
			}
		}
	}

	/**
	 * Returns true if the specified field is valid to be described by this
	 * FieldDescriptor
	 */
	protected abstract boolean isFieldValid(Field the_field);

	/**
	 * Returns true if the passed-in object represents the lack of a value. Objects in
	 * Java use null to represent this. Primitive values typically use zero, except for
	 * boolean, which is false.
	 * 
	 * @param the_target object for which to check
	 * @return true if the passed-in object value represents the lack of a value. false otherwise.
	 * @throws IllegalAccessException if an internal error occurs.
	 */
	public abstract boolean isNothing(Object the_target) throws IllegalAccessException;
	
	/** 
	 * Sets the value of this field
	 * 
	 * @param the_target target Object to be modified
	 * @param the_value Object representing the value to set
	 * @throws IllegalArgumentException if the_value is an incorrect object type
	 */
	protected abstract void primSetValue(Object the_target, Object the_value) throws IllegalAccessException;
	
}
