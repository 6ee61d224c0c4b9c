package com.elronor.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Constant is an abstract base class for enumerated constants. When de-serialized,
 * an existing object of the enumerated type with the same class name and value is
 * substituted. It also provides a toString version of the enumeration for
 * displaying and reporting usage.
 */
public abstract class Constant implements Serializable
{
    /**
     * The map used to resolve Enumeration types during deserialization.
     */
    private static final HashMap resolveMap = new HashMap();
    /**
     * The Java primitive or immutable object being enumerated.
     */
    protected Object value;

    /**
     * Constructor for the <code>Constant</code> object.
     *
     * @param constantValue -- the basic value being enumerated
     */
    protected Constant(Object constantValue)
    {
        // The value is set before registering because the map key is built from it.
        value = constantValue;
        // Every instance registers itself. A later constant with the same class name and value
        // replaces the earlier one in the map.
        addToResolveMap(this);
    }

    /**
     * Compares a <code>Constant</code> object with the specified object.
     *
     * @param  o The object to compare.
     * @return True if the objects are to be regarded as equal, otherwise false.
     */
    public boolean equals(Object o)
    {
        if (o == null)
            return false;
        if (this.getClass() != o.getClass())
            return false;
        Constant c = (Constant) o;
        // The identity check comes first, which also covers two null values that the equals call
        // below could not handle.
        if (this.getBasicValue() == c.getBasicValue())
            return true;
        return getBasicValue() != null && getBasicValue().equals(((Constant) o).getBasicValue());
    }

    /**
     * Returns a hash code for the <code>Constant</code> object.
     *
     * @return  a hash code value for this object.
     */
    public int hashCode()
    {
        // This agrees with equals: equal constants share class and value, and so share the same
        // key.
        return getResolveMapKey().hashCode();
    }

    /**
     * Returns a string representation of this object in the form of
     * className(basicObjectValue).
     *
     * @return The string representation.
     */
    public String toString()
    {
        return getResolveMapKey();
    }

    /**
     * Method getBasicValue -- returns the primitive basic value being enumerated.
     *
     * @return  The basic value.
     * @see     #Constant
     */
    protected Object getBasicValue()
    {
        return value;
    }

    /**
     * Method getResolveMapKey -- returns the resolve map key for this enumerated
     * constant type. The constructed key is in the for of className(basicValue).
     *
     * @return String containing the the hash map key.
     * @see    #resolveMap
     */
    private String getResolveMapKey()
    {
        String fullyQualifiedName = getClass().getName();
        // The package is dropped, so a subclass a.b.Color with value 3 gives "Color(3)".
        String className          = fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf('.') + 1);
        return className + '(' + getBasicValue() + ')';
    }

    /**
     * This method is invoked to resolve the serialized object upon deserialization.
     * It replaces the unmarshalled object with the original object.
     *
     * @return   The de-serialized object to substitute.
     * @see     #addToResolveMap(Constant)
     * @throws ObjectStreamException if unable to substitute de-serialized object.
     * @see     #resolveMap
     */
    protected Object readResolve() throws ObjectStreamException
    {
        Object c = resolveMap.get(getClass().getName() + getResolveMapKey());
        // Returns the deserialized copy itself when no constant with that key has been created in
        // this JVM.
        return (c == null) ? this : c;
    }

    /**
     * Method addToResolveMap -- called when the enumerated constants are created by
     * a class to add it to the resolveMap. A constant with the same key replaces
     * the one added before.
     *
     * @param   c The class that will be added to the enumerated constant list.
     * @see #resolveMap
     */
    private static void addToResolveMap(Constant c)
    {
        resolveMap.put(c.getClass().getName() + c.getResolveMapKey(), c);
    }
}
