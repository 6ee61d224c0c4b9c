/*
 * Restricts which item names a metadata bag accepts to the values of the public static final
 * non-null String fields of the runtime class, including constants inherited from interfaces it
 * implements. The name set is found once per class by reflection and cached in a shared static map
 * under a class-wide lock. It is looked up again after deserialization. setMetadataItem rejects
 * any other name, while a null set leaves the bag unconstrained.
 */
package com.elronor.api.metadata;

public class ConstrainedMetadataBag extends MetadataBag {

    private static final long serialVersionUID = 42L;

    /**
     * Keyed by concrete class; classes without name fields map to null, and the containsKey test
     * keeps that cached null from causing a rescan.
     */
    private static java.util.Map classToElementSetMap = new java.util.HashMap();
    /**
     * Null means any name is accepted. Being transient, it is restored in readObject.
     */
    private transient java.util.Set thisClassElementNames;
    
    public ConstrainedMetadataBag() {
        super();
        setClassElementNames();
    }

    private void setClassElementNames() {
        final Class thisClass = getClass();
        // The check and the insert must happen together, since every subclass shares this one
        // HashMap.
        synchronized(ConstrainedMetadataBag.class) {
            if (! classToElementSetMap.containsKey(thisClass))
                classToElementSetMap.put(thisClass,getConstrainedNames(thisClass));
            thisClassElementNames = (java.util.Set)classToElementSetMap.get(thisClass);
        }
    }

    public ConstrainedMetadataBag(Metadata preset) {
        this();
        // Items whose names fall outside the set are skipped inside copyFrom rather than thrown.
        copyFrom(preset);
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The set is transient, so without this a deserialized bag would accept any name.
        setClassElementNames();
    }
    
    @Override
    public MetadataItem setMetadataItem(MetadataItem item) throws IllegalArgumentException {
        if (thisClassElementNames != null && ! thisClassElementNames.contains(item.getName()))
            throw new IllegalArgumentException("Specified name '"+item.getName()+"' is not a defined element name.");
        return super.setMetadataItem(item);
    }
    
    @Override
    public String[] getValidMetadataItemNames() {
        // Returns a new array on each call, in HashSet iteration order.
        return (String[])(thisClassElementNames == null
                        ? null
                        : thisClassElementNames.toArray(new String[thisClassElementNames.size()]));
    }

    /**
     * Collects the values of the public static final non-null String fields of the class.
     * @return the names, or null if there are none.
     */
    private java.util.Set getConstrainedNames(Class thisClass) {
        final java.lang.reflect.Field[] fields = thisClass.getFields();
        if (fields.length == 0)
            return null;
        java.util.Set names = new java.util.HashSet();
        for (int i=fields.length;i-->0;) {
            try {
                if (isNameField(fields[i]))
                    names.add(fields[i].get(null));
            } catch (IllegalAccessException allwaysCan) {
                // unreadable fields are skipped.
            }
        }
        // An empty set would reject every name, so finding none means no constraint.
        return (names.size() == 0 ? null : names);
    }
    

    private boolean isNameField(java.lang.reflect.Field field) {
        if (field.getType() != String.class)
            return false;
        final int mods = field.getModifiers();
        if (! java.lang.reflect.Modifier.isPublic(mods))
            return false;
        if (! java.lang.reflect.Modifier.isStatic(mods))
            return false;
        if (! java.lang.reflect.Modifier.isFinal(mods))
            return false;
        try {
            if (field.get(null) == null)
                return false;
        } catch (IllegalAccessException allwaysPublic) {
            // not going to happen.
            return false; // if it does happen, better skipped than excepted.
        }
        return true;
    }

}
