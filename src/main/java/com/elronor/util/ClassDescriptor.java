package com.elronor.util;

import com.dalrolia.util.StringUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A ClassDescriptor contains all the information necessary to instantiate an object from a
 * class.  The class implementing the object must have a public constructor that accepts the name
 * of the object as a String, and a set of user-defined arguments as a Hashtable.
 *
 * <p/>Descriptors are read from properties of the following forms:
 * <ul>
 *  <li>&lt;<em>prefix</em>&gt;.class=&lt;<em>classname</em>&gt; for an unnamed descriptor</li>
 *  <li>&lt;<em>prefix</em>&gt;.class.&lt;<em>name</em>&gt;=&lt;<em>classname</em>&gt; for a named descriptor</li>
 *  <li>&lt;<em>prefix</em>&gt;.argument[.&lt;<em>name</em>&gt;].&lt;<em>argument</em>&gt;=&lt;<em>value</em>&gt;
 *      for the arguments passed to the constructor</li>
 * </ul>
 */
public class ClassDescriptor
{
    /**
     * Thrown when unable to instantiate a class.
     */
    public class InstantiationException extends WrappedException
    {
        /**
         * Creates a new instance with the specified exception message and cause.
         *
         * @param  message  Explanation of the problem that can be presented to a user.
         * @param  cause    The actual exception that caused this one.
         */
        InstantiationException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }


    /**
     * Points to the arguments that need to be passed to object constructor.
     */
    protected Hashtable<String, Object> arguments;

    /**
     * The Object name passed to it's constructor.
     */
    protected String name;

    /**
     * The class implementing this ClassDescriptor.
     */
    protected String className;

    /**
     * Creates a class descriptor for a class name without a name suffix.
     *
     * @param  properties This contains all the cyclone initial properties.
     * @param  prefix     This distinguishes one class descriptor from another in the list of properties.
     * @throws <code>IllegalArgumentException</code> Thrown when properties is null or prefix is null.
     * @throws <code>ClassNotFoundException</code>  Thrown if class descriptor not found.
     */
    protected ClassDescriptor(Hashtable properties, String prefix) throws ClassNotFoundException
    {
        // A null name makes both keys unsuffixed: prefix "logging" then reads "logging.class" and
        // the "logging.argument." entries.
        this(properties, prefix, null);
    }

    /**
     * Creates a class descriptor for a class name with an optional name suffix.
     *
     * @param  properties This contains all the cyclone initial properties.
     * @param  prefix     This distinguishes one class descriptor from another in the list of properties.
     * @param  name       The name suffix.
     * @throws <code>IllegalArgumentException</code> Thrown when properties or prefix is null.
     * @throws <code>ClassNotFoundException</code>  Thrown when properties do not contain the class name entry for this descriptor.
     */
    protected ClassDescriptor(Hashtable properties, String prefix, String name) throws ClassNotFoundException
    {
        // Both checks run before any key is built, so a null prefix fails here and never yields
        // keys that begin with "null".
        if (properties == null)
            throw new IllegalArgumentException("null properties not allowed in ClassDescriptor constructor");
        if (prefix == null)
            throw new IllegalArgumentException("null prefix not allowed in ClassDescriptor constructor");

        // The name is stored as given, even when blank, although the key builders treat null,
        // empty and blank alike. getClassName and getArguments are overridable and run after the
        // name is set.
        this.name = name;
        // Throws ClassNotFoundException when the class entry is absent, so no descriptor exists
        // without a class name. equals relies on className never being null.
        className = getClassName(properties, prefix, name);
        arguments = getArguments(properties, prefix, name);
    }

    /**
     * Gets the constructor arguments specified in the properties
     *
     * @return A map of the constructor argument name <code>String</code> pointing to an <code>Object</code> that contains the values.
     */
	public Hashtable<String, Object> getArguments()
	{
		return arguments;
	}

    /**
     * Gets the arguments specified by this class descriptor.  <br/>Example:
     *
     * <pre>
     * logging.class.simple=com.elronor.util.logging.SimpleLogProvider
     * logging.argument.simple.level=debug
     * </pre>
     *
     * @param  properties      The entire set of initial cyclone properties.
     * @param  prefix          This distinguishes one class descriptor from another in the list of properties.
     * @param  nameSuffix      An optional token used to further disambiguate this class descriptor from others sharing the same prefix.
     * @return <code>Hashtable</code> of arguments for the class.
     */
    protected Hashtable<String, Object> getArguments(Hashtable properties, String prefix, String nameSuffix)
    {
        // Always a new table, possibly empty, never null.
        Hashtable<String, Object> args = new Hashtable<String, Object>();

        String keyPrefix = getArgumentKey(prefix, nameSuffix);
        Enumeration e    = properties.keys();
        while (e.hasMoreElements())
        {
            // Every key in properties must be a String, or this cast throws ClassCastException.
            String key = (String)e.nextElement();
            // With prefix "logging" and name "simple", the key "logging.argument.simple.level"
            // yields the argument "level". The trailing dot on keyPrefix keeps "simple" from also
            // matching "simpleX".
            if (key.startsWith(keyPrefix))
                args.put(key.substring(keyPrefix.length()), properties.get(key));
        }

        return args;
    }

    /**
     * Gets the name of the class to instantiate.
     *
     * @return The name of the class described by this descriptor.
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * Gets the class name from a property table.  <br/>Example:
     *
     * <pre>
     * logging.class.simple=com.elronor.util.logging.SimpleLogProvider
     * logging.class.debug=com.elronor.util.logging.StepLogProvider
     * </pre>
     *
     * @param  properties The entire set of properties for initial cyclone properties.
     * @param  prefix     The first part of the property key.
     * @param  nameSuffix An optional specifier token for the specific object.
     * @return The name of the class that implements the object's functionality.
     * @throws ClassNotFoundException Thrown when properties do not contain the class name entry.
     */
    protected String getClassName(Hashtable properties, String prefix, String nameSuffix)
      throws ClassNotFoundException
    {
        String key = getClassKey(prefix, nameSuffix);

        // The value must be a String. A Hashtable holds no null values, so null here means the key
        // is absent.
        String cname = (String)properties.get(key);
        if (cname == null)
            throw new ClassNotFoundException("Unable to find " + key + " entry in properties");

        return cname;
    }

    /**
     * Gets the name of this class descriptor.
     *
     * @return The name of this class descriptor.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Creates a instance from the associated <code>className</code> using
     * the <code>ClassLoader</code> of this class and invoking the constructor
     * with <code>name</code> and <code>arguments</code> as parameters.
     *
     * @return An instance of the ClassDescriptor's className.
     * @throws <code>InstantiationException</code> Thrown when unable to instantiate the named class
     * @throws java.lang.ClassNotFoundException thrown when unable to load the named class
     */
    public Object instantiate() throws ClassNotFoundException, InstantiationException
    {
        // Loads and initializes the class through this descriptor's own class loader. A
        // ClassNotFoundException from here is outside the try, so it reaches the caller unwrapped.
        Class userClass = Class.forName(getClassName(), true, this.getClass().getClassLoader());

        try
        {
            Class[] paramTypes = new Class[] {String.class, Hashtable.class};
            // The class needs a public constructor taking exactly (String, Hashtable).
            // getConstructor finds only public constructors.
            Constructor constructor = userClass.getConstructor(paramTypes);

            // The arguments table itself is passed, so the new object shares it with this
            // descriptor.
            Object[] params = {getName(), getArguments()};
            return constructor.newInstance(params);
        }
        catch (Throwable t)
        {
            // Any failure, including a missing constructor or an exception thrown by it, is
            // wrapped in the nested InstantiationException. Inside this class that name shadows
            // java.lang.InstantiationException.
            throw new InstantiationException("Unable to instantiate " + getClassName(), t);
        }
    }

    /**
     * Returns the property name prefix for extracting the arguments for this class descriptor.
     *
     * @param  prefix     The first part of the property key.
     * @param  name       The optional short name used to differentiate multiple descriptors with the same prefix.
     * @return String The argument property key prefix for this class descriptor.
     */
    protected String getArgumentKey(String prefix, String name)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(prefix).append(".argument");

        if (!StringUtil.isNullEmptyOrBlank(name))
            sb.append('.').append(name);

        // Example: prefix "logging" and name "simple" give "logging.argument.simple."; a null or
        // blank name gives "logging.argument.".
        return sb.append('.').toString();
    }

    /**
     * Returns the property key that specifies the class name for this class descriptor.
     *
     * @param  prefix     The first part of the property key.
     * @param  name       The optional short name used to differentiate multiple descriptors with the same prefix.
     * @return String The class name property key for this class descriptor.
     */
    protected String getClassKey(String prefix, String name)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(prefix).append(".class");

        if (!StringUtil.isNullEmptyOrBlank(name))
            sb.append('.').append(name);

        // Example: "logging.class.simple", or "logging.class" for a null or blank name. Unlike the
        // argument key, there is no trailing dot.
        return sb.toString();
    }

    /**
     * Static utility method for creating <code>ClassDescriptor<code>s from properties.
     * The method traverses all keys in a property file to find instances of a
     * <code>ClassDescriptor<code> form some root property name.  Parameters to the
     * class are scanned for and provided to the constructor of the prototype object.
     * The name of the <code>ClassDescriptor<code> is the name specified in the root
     * property name if it exists.
     *
     * @param properties Collection of properties for a specific type of object
     * @param prefix Root configuration entry for a type of object
     * @return The collection of <code>ClassDescriptor<code> implementations for the object
     */
    public static Collection<ClassDescriptor> getAll(Hashtable properties, String prefix)
    {
        ArrayList<ClassDescriptor> descriptors = new ArrayList<ClassDescriptor>();

        // The unnamed key must match exactly, because a prefix test would also accept keys such as
        // "logging.classX".
        String unnamedPrefix = prefix + ".class";
        String namedPrefix = prefix + ".class.";
        Enumeration e = properties.keys();
        while (e.hasMoreElements())
        {
            try
            {
                String key = (String)e.nextElement();
                if (key.equals(unnamedPrefix))
                {
                    descriptors.add(new ClassDescriptor(properties, prefix));
                }
                else if (key.startsWith(namedPrefix))
                {
                    // Everything after "logging.class." becomes the name, dots included:
                    // "logging.class.a.b" gives the name "a.b".
                    descriptors.add(new ClassDescriptor(properties, prefix, key.substring(namedPrefix.length())));
                }
            }
            catch (ClassNotFoundException ex)
            {
                // entries without a class name are skipped
            }
        }
        // The order follows the Hashtable's key enumeration, which is unspecified. The list is
        // empty when no class keys match.
        return descriptors;
    }

    /**
     * Implemented to provide a meaningful comparison.
     *
     * @param obj
     *            The <code>Object</code> with which to compare this
     * @return <code>true</code> when the obj is equal to this
     *         <code>false</code> when the obj is not equal to this.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof ClassDescriptor))
            return false;

        ClassDescriptor other = (ClassDescriptor) obj;
        // className and arguments are never null after construction, so only name needs a null
        // check.
        if (name == null && other.name != null)
            return false;
        if (name != null && !name.equals(other.name))
            return false;
        if (!className.equals(other.className))
            return false;
        if (!arguments.equals(other.arguments))
            return false;
        return true;
    }

    /**
     * Returns a hash code consistent with <code>equals</code>.
     *
     * @return The hash code for this descriptor.
     */
    public int hashCode()
    {
        int h = className.hashCode();
        h = 31 * h + (name == null ? 0 : name.hashCode());
        h = 31 * h + arguments.hashCode();
        return h;
    }

    /**
     * Returns this <code>ClassDescriptor</code> in String format
     *
     * @return A String representation for viewing in a UI.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ClassDescriptor: [").append("name: ").append(name).append(", className: ").append(className).append(", arguments: ").append(arguments).append("]");
        return sb.toString();
    }
}
