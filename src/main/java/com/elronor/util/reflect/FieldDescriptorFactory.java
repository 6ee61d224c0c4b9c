package com.elronor.util.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
* Generates the proper FieldDescriptors for a specific field.
*/
public class FieldDescriptorFactory 
{

	/** log4j Logger */
	private static Logger logger = Logger.getLogger( FieldDescriptorFactory.class );
	
	/** Collection to store the mapping of primitives to field descriptors */
	private static Hashtable primitiveDescriptors = new Hashtable();
	
	/**
	 * Maps each primitive field type to its descriptor class. Every other field type uses
	 * ObjectFieldDescriptor.
	 */
	static 
	{
		primitiveDescriptors.put(Boolean.TYPE, 		BooleanFieldDescriptor.class);
		primitiveDescriptors.put(Byte.TYPE, 		ByteFieldDescriptor.class);
		primitiveDescriptors.put(Character.TYPE, 	CharFieldDescriptor.class);
		primitiveDescriptors.put(Double.TYPE, 		DoubleFieldDescriptor.class);
		primitiveDescriptors.put(Float.TYPE, 		FloatFieldDescriptor.class);
		primitiveDescriptors.put(Integer.TYPE, 		IntFieldDescriptor.class);
		primitiveDescriptors.put(Long.TYPE, 		LongFieldDescriptor.class);
		primitiveDescriptors.put(Short.TYPE, 		ShortFieldDescriptor.class);
	}

	/** returns an instance of the FieldDescriptor class for the passed-in java.lang.reflect.Field */
	public static FieldDescriptor getFieldDescriptor(Field the_field)
	{
		FieldDescriptor descriptor = null;
		Class type = the_field.getType();
		Class desc_class = null;
		
		/* Create the FieldDescriptor object */
		
		if (type.isPrimitive())
			desc_class = (Class)primitiveDescriptors.get(type);
		else
			desc_class  = ObjectFieldDescriptor.class;
		
		// Each descriptor class needs a public constructor taking a Field, because getConstructor
		// finds only public constructors.
		Class [] the_parms = { Field.class };
		Object [] the_args = { the_field };
		
		try
		{
			Constructor constuctor = desc_class.getConstructor(the_parms);
			descriptor = (FieldDescriptor)constuctor.newInstance(the_args);
		}
		catch (Exception e)
		{
			// Any failure, including the descriptor's constructor rejecting the field, is logged
			// and null is returned. Callers must handle null.
			logger.error(null, e);
		}
		
		return descriptor;
	}

}
