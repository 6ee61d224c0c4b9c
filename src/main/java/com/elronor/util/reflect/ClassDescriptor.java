package com.elronor.util.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 * Utility class that describes a class and all the fields within it,
 * including those declared by its superclasses.
 */
public class ClassDescriptor 
{

	/**
	 * Static table of known ClassDescriptors.
	 */
	private static Hashtable descriptors = new Hashtable();
	
	/** 
	 * Returns a ClassDescriptor for the passed-in object 
	 * 
	 * @param the_object Object to obtain class descriptor on.
	 * @return ClassDescriptor for object.
	 */
	public static ClassDescriptor getClassDescriptor(Object the_object)
	{
		// A null object throws NullPointerException.
		return getClassDescriptor(the_object.getClass());
	}

	/** 
	 * Returns a ClassDescriptor for the passed-in Class 
	 * 
	 * @param the_class Class to return descriptor for.
	 * @return ClassDescriptor for the class.
	 */
	public static ClassDescriptor getClassDescriptor(Class the_class)
	{
		// The shared table is locked so that two threads never build separate descriptors for the
		// same class. Entries are never removed.
		synchronized (descriptors)
		{
			// The key is the class name, so same-named classes from different class loaders share
			// one descriptor.
			String key = the_class.getName();
			ClassDescriptor result = (ClassDescriptor)descriptors.get(key);
			if (result == null)
			{
				result = new ClassDescriptor(the_class);
				descriptors.put(key, result);
			}
			return result;
		}
	}
	
	/** The TreeMap of FieldDescriptor classes. */
	private TreeMap fieldDescriptors;
	
	/** Class this class descriptor describes */
	private Class clazz;

	/** Create a class descriptor */
	private ClassDescriptor(Class the_class)
	{
		clazz = the_class;
		fieldDescriptors = new TreeMap();
	}
	
	/** Returns the described class */
	public Class getClazz() 
	{
		return clazz;
	}
	
	/** Returns the fully qualifed java class name */
	public String getName() 
	{
		return clazz.getName();
	}

	/** Returns the short java class name */
	public String getShortName() 
	{
		int index;
		String name = getName();
		// For example, "java.util.Map$Entry" gives "Map$Entry". A class in the default package has
		// no dot and is returned whole.
		index = name.lastIndexOf('.');
		
		if (index < 0)
			return name;
		/* return substring starting +1 character after the '.', no trailing '.' */
		return name.substring(index + 1);
	}
	
	/**
	 * Returns an unmodifiable collection of the FieldDescriptors for
	 * this class.
	 * 
	 * @return Collection of FieldDescriptors
	 */
	public Collection getFieldDescriptors()
	{
		// Fields are loaded lazily on first access.
		loadFieldInfo();

		// This should probably do something else instead of return the
		// collection, since it really is the defining object for this
		// class.  But for now we will return the map values instead.
		return Collections.unmodifiableCollection(fieldDescriptors.values());
	}
	
	/**
	 * Returns the FieldDescriptor for the named field
	 */
	public FieldDescriptor getFieldDescriptor(String the_name)
	{
		loadFieldInfo();
		// Returns null for a name with no descriptor.
		return (FieldDescriptor)fieldDescriptors.get(the_name);
	}
	
	public Object newInstance() throws java.lang.reflect.InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException {
		// getDeclaredConstructor treats null parameter types as an empty array, so this selects
		// the no-argument constructor.
		return newInstance(null, null);	
    }
    
    public Object newInstance(Class[] parms, Object[] args) throws java.lang.reflect.InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException {
		Object rtnVal = null;
		Constructor c = null;
		boolean before = false;  // save the objects access status
		// The Class object is also the lock used by loadFieldInfo and by that class's static
		// synchronized methods, so this call is serialised with both. Exceptions thrown by the
		// constructor arrive wrapped in InvocationTargetException.
		synchronized (clazz) {
			try {
				c = clazz.getDeclaredConstructor(parms);
				before = c.isAccessible();  // save the access status
				c.setAccessible(true);
				rtnVal = c.newInstance(args);
			} finally {
				if (c != null)
					c.setAccessible(before);  // set the objects access status back
			}
		}
		return rtnVal;
	}


	/** Populates the field collection */
	private void loadFieldInfo()
	{
		synchronized (fieldDescriptors)
		{
			// An empty map means the fields have not been loaded. A class with no qualifying
			// fields is therefore rescanned on every call.
			if (!fieldDescriptors.isEmpty())
				return;

			loadFieldInfo( clazz );
		}
	}
	
	/** Populates the field collection */
	private void loadFieldInfo( Class the_class )
	{
		/* Local variables for loading the object */
		FieldDescriptor fd;
		
		// Each class in the hierarchy is locked while the locks of its subclasses are still held,
		// from the described class up to Object.
		synchronized (the_class)
		{
			/* Get the fields for the class */
			
			Field[] fields = the_class.getDeclaredFields();
			for (int i=0; i<fields.length; i++)
			{
				Field field = fields[i];
				String name = field.getName();
			
				/* skip fields created by the code generation */
				if (name.startsWith("class$"))
					continue;
				/* skip fields created by jdo */
				if (name.startsWith("jdo"))
					continue;

				// The factory returns null on failure, and that null is stored as the descriptor.
				fd = FieldDescriptorFactory.getFieldDescriptor(field);
				// Fields are keyed by simple name, and the TreeMap returns them in name order.
				// Superclasses are loaded afterwards, so a subclass field is kept over a
				// superclass field with the same name.
				if (!fieldDescriptors.containsKey(name))
					fieldDescriptors.put(name, fd);
			}
			
			// getSuperclass returns null for Object, interfaces and primitives, which ends the
			// recursion.
			the_class = the_class.getSuperclass();
			if (the_class != null)
				loadFieldInfo( the_class );
		}		
	}
}
