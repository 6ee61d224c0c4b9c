package com.elronor.webservices.collaboration.profiles.cppa.xmldsig;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.collaboration.profiles.cppa.CpaException;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * This class represents a <b>Transform</b> element of a CPA. A Transform
 * element contains the following data:
 * <ul>
 *      <li>a URL which identifies an algorithm used to process the message
 *          before the digest is calculated.
 *      <li>an optional set of XPaths that identifies a node-set or
 *          a set of nodes to be signed by digest and these is only
 *          for algorithms that take an input value as a node-set
 *          specified as a set of XPath expressions.
 * </ul>
 * For more information, refer to information on the <b>Reference</b>
 * class.
 * <p>
 * You may build Transform objects from <b>Transform</b> objects
 * (note the lack of prefix used in referencing these objects):
 * <pre class="JavaCode">
 *  Transform myTransform = new Transform(JaxbTransform);
 * </pre>
 * @see com.elronor.webservices.collaboration.profiles.cppa.xmldsig.Reference
 */
@Table(name = "XmldsigTransforms")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
             "NP_BOOLEAN_RETURN_NULL"},
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
@Entity
public class Transform
    extends AbstractPersistableObject
    implements PersistenceCapable, Externalizable
{
    /*
     * Instance fields
     */

    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;

    // This is the optimistic locking counter. A nonzero value also makes pcIsDetached answer true
    // when no state manager is attached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "Algorithm")
    private String algorithm;

    // The Sequence column persists list order, so the positions used by the indexed methods
    // survive a reload.
    @ElementCollection(
        targetClass = String.class, fetch = FetchType.LAZY)
    @Column(name = "XPath")
    @CollectionTable(
        name = "TransformXPaths",
        joinColumns = @JoinColumn(name = "TransformOID"))
    @OrderColumn(name = "Sequence")
    private List<String> xpaths = new ArrayList<String>();

    /**
     * Constructs an instance of this object.
     */
    public Transform()
    {
        super();
    }

    /**
     * Creates a Transform object from a Transform object.
     * @param jTransform The Transform object.
     * @throws CpaException Thrown whenever a CPP/A error occurs.
     */
    public Transform(final com.elronor.webservices.collaboration
        .profiles.cppa.v20b.xmldsig.Transform jTransform)
        throws CpaException
    {
        // this() runs first so xpaths starts as an empty list before parsing appends to it. A null
        // jTransform fails with NullPointerException in parseAlgorithm.
        this();
        parseTransform(jTransform);
    }

    /**
     * Returns this object's primary key.
     * @return The primary key.
     */
    public long getJpaId()
    {
        return pcGetjpaId(this);
    }

    /**
     * Returns this object's optimistic locking version.
     * @return The optimistic locking version.
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    /**
     * Returns the required algorithm URI.
     *@return The algorithm URI.
     */
    public String getAlgorithm()
    {
        return pcGetalgorithm(this);
    }

    /**
     * Returns an unmodifiable Collection Object containing XPaths
     * @see java.util.Collection
     */
    public Collection getXPaths()
    {
        // This is a read-only view of the live list, so later additions and removals show through
        // it.
        return Collections.unmodifiableCollection(pcGetxpaths(this));
    }

    /**
     * Adds an XPath to the Collection Object maintained by this object.
     * An XPath already present is moved to the end.
     * @param xpath The XPath as a String to be added
     */
    public void addXPath(String xpath)
    {
        // Uses equals, so the XPath appears at most once from this method and ends up last. A null
        // XPath is accepted. Only the first match is removed, so repeats loaded by parseXPaths can
        // remain.
        if (pcGetxpaths(this).contains(xpath))
        {
            pcGetxpaths(this).remove(xpath);
        }

        pcGetxpaths(this).add(xpath);
    }

    /**
     * Adds an XPath to the List object maintained by this object.
     * @param xpath The XPath as a String to be added
     * @param index The index the XPath is to be added at
     * @throws IllegalArgumentException Thrown if the index is out of range
     */
    public void addXPath(String xpath, int index)
    {
        // The index is measured against the list without any earlier copy, which is removed
        // only once the index is valid. Valid indexes run from 0 to size; an index equal to size
        // appends at the end.
        boolean present = pcGetxpaths(this).contains(xpath);
        int size = pcGetxpaths(this).size() - (present ? 1 : 0);

        if (index >= 0 && index <= size)
        {
            if (present)
            {
                pcGetxpaths(this).remove(xpath);
            }
            pcGetxpaths(this).add(index,xpath);
        }
        else
        {
           throw new IllegalArgumentException("Invalid index " + index
                + " size of Collection = " + size);
        }
    }
    /**
     * Removes an XPath from the Collection object maintained by this object.
     *@param xpath The XPath that is to be removed
     *@return success indicator
     */
    public boolean removeXPath(String xpath)
    {
        // Only the first equal entry is removed. The result is false when no entry matches.
        return pcGetxpaths(this).remove(xpath);
    }

    /**
     * Removes an XPath at the given index.
     *@param index position of the element being removed
     * @return xpath value at location
     */
    public String removeXPath(int index)
    {
        // The range is checked up front, so a bad index raises IllegalArgumentException rather
        // than IndexOutOfBoundsException.
        if (index >= 0 && index < pcGetxpaths(this).size())
        {
            return (String)pcGetxpaths(this).remove(index);
        }
        else
        {
           throw new IllegalArgumentException("Invalid index " + index
                + " size of Collection = " + pcGetxpaths(this).size());
        }
    }


    /**
     * Removes all xpaths
     */
    public void removeAllXPaths()
    {
        pcGetxpaths(this).clear();
    }

    /**
     * Returns an XPath at the given location.
     * @param index The position of the desired element
     * @return The XPath element at the given index
     */
    public String getXPath(int index)
    {
        // Same range rule as removeXPath(int): only 0 to size - 1 is accepted.
        if (index >= 0 && index < pcGetxpaths(this).size())
        {
            return (String)pcGetxpaths(this).get(index);
        }
        else
        {
           throw new IllegalArgumentException("Invalid index " + index
                + " size of Collection = " + pcGetxpaths(this).size());
        }
    }

    /**
     * Parse the algorithm from the passed in XML.
     * @param transform The jaxb based transform
     */
    private void parseAlgorithm(
        final com.elronor.webservices.collaboration
        .profiles.cppa.v20b.xmldsig.Transform transform)
    {
        pcSetalgorithm(this, transform.getAlgorithm());
    }

    /**
     * Parse the xpath statements from the passed in XML.
     * @param transform The jaxb based transform
     */
    private void parseXPaths(
        final com.elronor.webservices.collaboration
        .profiles.cppa.v20b.xmldsig.Transform transform)
    {
        // Appends without clearing or checking for duplicates. Null entries are kept as null, and
        // all other entries are stored as their toString value.
        for (Object obj : transform.getXPaths())
        {
            pcGetxpaths(this).add((obj == null) ? null : obj.toString());
        }
    }

    /**
     * Parse the passed in XML.
     * @param jTransform The jaxb based transform
     */
    private void parseTransform(
        final com.elronor.webservices.collaboration
        .profiles.cppa.v20b.xmldsig.Transform jTransform)
    {
        parseAlgorithm(jTransform);
        parseXPaths(jTransform);
    }

    /////////////////////////////////////////////////////////////////////////
    //       Methods from PersistenceCapable
    /////////////////////////////////////////////////////////////////////////
    // --- Static fields and methods --- //

    // Enhancement contract version
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Lazily resolved class objects
    static Class stringClass;
    static Class listClass;
    static Class transformClass;

    // Names of persistence capable fields
    private static String[] pcFieldNames =
        new String[]
        {
            "algorithm", "jpaId", "jpaVersion", "xpaths"
        };

    // Resolves a class by name
    static Class classForName(String name)
    {
        try
        {
            // A missing class is rethrown as NoClassDefFoundError, an unchecked error, so static
            // initializers can call this without handling a checked exception.
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    // Types of persistence capable fields
    private static Class[] pcFieldTypes =
        new Class[]
        {
            stringClass != null
            ? stringClass
            : (stringClass = classForName("java.lang.String")),
            long.class,
            int.class,
            listClass != null
            ? listClass
            : (listClass = classForName("java.util.List"))
        };

    // Flags of persistence capable fields
    private static byte[] pcFieldFlags =
        new byte[]
        {
            26, 26, 21, 5
        };

    // Superclass
    private static Class pcPCSuperclass;

    // Number of inherited managed fields
    private static int pcInheritedFieldCount;

    /**
     * Resets all managed fields to their default values.
     */
    protected void pcClearFields()
    {
        algorithm = null;
        jpaId = 0L;
        jpaVersion = 0;
        xpaths = null;
    }

    /**
     * Returns a new instance of this object, initialized to cause reading
     * of all fields from the given instance.
     * @param  sm The state manager for the new instance
     * @param  oid The object id whose key fields are copied
     * @param  forceLoad Whether to clear the fields of the new instance
     * @return The new instance of this object.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
                                            boolean forceLoad)
    {
        // Create instance
        Transform pcEntity = new Transform();
        if (forceLoad)
        {
            // forceLoad clears every field. xpaths becomes null rather than an empty list until
            // the state manager replaces it.
            pcEntity.pcClearFields();
        }

        // Copy state manager and key fields
        pcEntity.pcStateManager = sm;
        // The oid must be a LongId. Only jpaId is taken from it.
        pcEntity.pcCopyKeyFieldsFromObjectId(oid);

        return pcEntity;
    }

    /**
     * Returns a new instance of this object, initialized to cause reading
     * of all fields from the given instance.
     * @param  sm The state manager for the new instance
     * @param  forceLoad Whether to clear the fields of the new instance
     * @return The new instance of this object.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean forceLoad)
    {
        // Create instance
        Transform pcEntity = new Transform();
        if (forceLoad)
        {
            pcEntity.pcClearFields();
        }

        // Copy state manager
        pcEntity.pcStateManager = sm;

        // Return the new object
        return pcEntity;
    }

    /**
     * Returns the number of managed fields in this class.
     * @return The number of managed fields in this class.
     */
    protected static int pcGetManagedFieldCount()
    {
        // This must equal the length of pcFieldNames.
        return 4;
    }

    /**
     * Attaches a value obtained from the state manager.
     * @param index absolute index of the field
     */
    public void pcReplaceField(int index)
    {
        // Absolute indexes count inherited fields first. pcInheritedFieldCount is never assigned
        // in this class, so it stays 0 and absolute equals local here. For example, index 3
        // selects xpaths.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                algorithm =
                    pcStateManager.replaceStringField(
                        this,
                        index);
                break;
            case 1:
                jpaId =
                    pcStateManager.replaceLongField(this, index);
                break;
            case 2:
                jpaVersion =
                    pcStateManager.replaceIntField(this, index);
                // This marks the version as loaded, so pcIsDetached can report a detached instance
                // even when the loaded version is 0.
                pcVersionInit = true;
                break;
            case 3:
                xpaths =
                    (List)pcStateManager.replaceObjectField(
                        this,
                        index);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Attaches values obtained from the state manager.
     * @param fnums absolute indexes of the fields
     */
    public void pcReplaceFields(int[] fnums)
    {
        // Each entry is an absolute index handled by pcReplaceField. An index below the inherited
        // count or past the last field throws IllegalArgumentException.
        for (int index = 0; index < fnums.length; index++)
        {
            pcReplaceField(fnums[index]);
        }
    }

    /**
     * Provides a field value to the state manager.
     * @param index absolute index of the field
     */
    public void pcProvideField(int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                pcStateManager.providedStringField(
                    this,
                    index,
                    algorithm);
                break;
            case 1:
                pcStateManager.providedLongField(this, index, jpaId);
                break;
            case 2:
                pcStateManager.providedIntField(this, index, jpaVersion);
                break;
            case 3:
                pcStateManager.providedObjectField(
                    this,
                    index,
                    xpaths);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Provides field values to the state manager.
     * @param fnums absolute indexes of the fields
     */
    public void pcProvideFields(int[] fnums)
    {
        // Same index rules as pcReplaceField.
        for (int index = 0; index < fnums.length; index++)
        {
            pcProvideField(fnums[index]);
        }
    }

    /**
     * Copies a field value from the given instance.
     * @param  obj The instance to copy from
     * @param  index absolute index of the field
     */
    protected void pcCopyField(Transform obj, int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                algorithm = obj.algorithm;
                break;
            case 1:
                jpaId = obj.jpaId;
                break;
            case 2:
                jpaVersion = obj.jpaVersion;
                break;
            case 3:
                // The list is copied by reference, so both instances share one xpaths list
                // afterwards.
                xpaths = obj.xpaths;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Copies an array of field values from the given instance.
     * @param  o The instance to copy from
     * @param  fnums absolute indexes of the fields
     */
    public void pcCopyFields(Object o, int[] fnums)
    {
        Transform other = (Transform)o;

        // Only proceed if the state manager matches
        if (other.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        else if (pcStateManager == null)
        {
            throw new IllegalStateException();
        }

        // Copy fields
        for (int index = 0; index < fnums.length; index++)
        {
            pcCopyField(other, fnums[index]);
        }
    }

    /**
     * Returns the generic context to the state manager.
     * @return The generic context, or null if unmanaged
     */
    public Object pcGetGenericContext()
    {
        if (pcStateManager == null)
        {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    /**
     * Returns this instance's persistent identity
     * @return The object id, or null if unmanaged
     */
    @Override
    public Object pcFetchObjectId()
    {
        // Return values
        if (pcStateManager == null)
        {
            return null;
        }
        else
        {
            return pcStateManager.fetchObjectId();
        }
    }

    /**
     * Returns true if this instance would be deleted at the end of the
     * transaction.
     * @return true if deleted
     */
    @Override
    public boolean pcIsDeleted()
    {
        // Return true if deleted
        if (pcStateManager == null)
        {
            // An unmanaged instance is never reported as deleted.
            return false;
        }
        return pcStateManager.isDeleted();
    }

    /**
     * Returns true if the state manager of this instance is dirty.
     * @return true if dirty
     */
    public boolean pcIsDirty()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    /**
     * Returns true if this object is newly persistent.
     * @return true if new
     */
    public boolean pcIsNew()
    {
        // Return true if new
        if (pcStateManager == null)
        {
            return false;
        }
        else
        {
            return pcStateManager.isNew();
        }
    }

    /**
     * Returns true if this instance is persistent in the datastore.
     * @return true if persistent
     */
    public boolean pcIsPersistent()
    {
        // Return true if persistent
        if (pcStateManager == null)
        {
            return false;
        }
        else
        {
            return pcStateManager.isPersistent();
        }
    }

    /**
     * Returns true if this instance is transactional.
     * @return true if transactional
     */
    public boolean pcIsTransactional()
    {
        // Return true if transactional
        if (pcStateManager == null)
        {
            return false;
        }
        else
        {
            return pcStateManager.isTransactional();
        }
    }

    /**
     * Returns true if this instance is being serialized.
     * @return true if serializing
     */
    public boolean pcSerializing()
    {
        // Return true if serializing
        if (pcStateManager == null)
        {
            return false;
        }
        else
        {
            return pcStateManager.serializing();
        }
    }

    /**
     * Marks a field as dirty.
     * @param  field The name of the field
     */
    public void pcDirty(String field)
    {
        if (pcStateManager == null)
        {
            return;
        }
        pcStateManager.dirty(field);
    }

    /**
     * Returns the instance's state manager to the state manager.
     * @return The state manager
     */
    @Override
    public StateManager pcGetStateManager()
    {
        // Return the value
        return pcStateManager;
    }

    /**
     * Returns the version object to the state manager.
     * @return The version object
     */
    public Object pcGetVersion()
    {
        if (pcStateManager == null)
        {
            // When unmanaged, the raw field value is boxed and returned.
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    /**
     * Associates a new state manager with this object.
     * @param  obj The new state manager
     */
    public synchronized void pcReplaceStateManager(StateManager obj) throws
        SecurityException
    {
        if (pcStateManager != null)
        {
            // If a manager is already attached, it decides what the replacement is. The method is
            // synchronized so that two concurrent replacements cannot interleave.
            pcStateManager = pcStateManager.replaceStateManager(obj);
        }
        else
        {
            pcStateManager = obj;
        }
    }

    /**
     * Copies the object to an id instance.
     * @param  supplier The field supplier
     * @param  oid The object id
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
    {
        throw new InternalException();
    }

    // Always throws InternalException.
    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    /**
     * Copies an object id instance to this instance.
     * @param  consumer The field consumer
     * @param  oid The object id
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
                                            Object oid)
    {
        LongId tmp = (LongId)oid;
        // Local index 1 is jpaId. The oid must be a LongId, or the cast throws ClassCastException.
        consumer.storeLongField(1 + pcInheritedFieldCount, tmp.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        LongId tmp = (LongId)oid;
        jpaId = tmp.getId();
    }

    /**
     * Creates a new object identifier instance.
     * @param  oid The string form of the id
     * @return The new object id
     */
    public Object pcNewObjectIdInstance(Object oid)
    {
        // The oid must be the String form of the id, or the cast throws ClassCastException.
        return new LongId(
            transformClass != null
            ? transformClass
            : (transformClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.xmldsig.Transform")),
            (String)oid);
    }

    /**
     * Creates a new object identifier instance.
     * @return The new object id
     */
    public Object pcNewObjectIdInstance()
    {
        // Builds the id from the current jpaId field without notifying the state manager.
        return new LongId(
            transformClass != null
            ? transformClass
            : (transformClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.xmldsig.Transform")),
            jpaId);
    }

    /*
     * Protected and private methods
     */

    // Attribute accessors
    private static final String pcGetalgorithm(Transform obj)
    {
        if (obj.pcStateManager == null)
        {
            return obj.algorithm;
        }
        // Notifying the state manager before the read lets it load the field first. This matters
        // most for the lazily fetched xpaths list.
        obj.pcStateManager.accessingField(
            pcInheritedFieldCount + 0);
        return obj.algorithm;
    }

    private static final void pcSetalgorithm(Transform obj, String val)
    {
        if (obj.pcStateManager == null)
        {
            obj.algorithm = val;
        }
        else
        {
            // On the managed path the field is not assigned here. Old and new values go to the
            // state manager, which records the change and assigns the field itself.
            obj.pcStateManager.settingStringField(
                obj,
                pcInheritedFieldCount + 0,
                obj.algorithm,
                val,
                0);
        }
    }

    private static final long pcGetjpaId(Transform obj)
    {
        if (obj.pcStateManager == null)
        {
            return obj.jpaId;
        }
        obj.pcStateManager.accessingField(
            pcInheritedFieldCount + 1);
        return obj.jpaId;
    }

    private static final void pcSetjpaId(Transform obj, long val)
    {
        if (obj.pcStateManager == null)
        {
            obj.jpaId = val;
        }
        else
        {
            obj.pcStateManager.settingLongField(
                obj,
                pcInheritedFieldCount + 1,
                obj.jpaId,
                val,
                0);
        }
    }

    private static final int pcGetjpaVersion(Transform obj)
    {
        if (obj.pcStateManager == null)
        {
            return obj.jpaVersion;
        }
        obj.pcStateManager.accessingField(
            pcInheritedFieldCount + 2);
        return obj.jpaVersion;
    }

    private static final void pcSetjpaVersion(Transform obj, int val)
    {
        if (obj.pcStateManager == null)
        {
            obj.jpaVersion = val;
            // Setting the version on an unmanaged instance also marks it initialized, which
            // pcIsDetached then treats as detached.
            obj.pcVersionInit = true;
        }
        else
        {
            obj.pcStateManager.settingIntField(
                obj,
                pcInheritedFieldCount + 2,
                obj.jpaVersion,
                val,
                0);
        }
    }

    private static final List pcGetxpaths(Transform obj)
    {
        if (obj.pcStateManager == null)
        {
            return obj.xpaths;
        }
        obj.pcStateManager.accessingField(
            pcInheritedFieldCount + 3);
        return obj.xpaths;
    }

    private static final void pcSetxpaths(Transform obj, List val)
    {
        if (obj.pcStateManager == null)
        {
            obj.xpaths = val;
        }
        else
        {
            obj.pcStateManager.settingObjectField(
                obj,
                pcInheritedFieldCount + 3,
                obj.xpaths,
                val,
                0);
        }
    }

    // Version init flag
    protected transient boolean pcVersionInit;

    // State manager
    protected transient StateManager pcStateManager;

    static
    {
        // This runs after the static arrays above are initialized, because static initializers
        // execute in text order. It registers field metadata and a prototype instance with
        // OpenJPA's registry.
        PCRegistry.register(
            transformClass != null
            ? transformClass
            : (transformClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.xmldsig.Transform")),
            pcFieldNames,
            pcFieldTypes,
            pcFieldFlags,
            pcPCSuperclass,
            "Transform",
            new Transform());
    }

    // Detached state
    private transient Object pcDetachedState;

    // Returns Boolean rather than boolean, so null can mean undetermined.
    public Boolean pcIsDetached()
    {
        if (pcStateManager != null)
        {
            if (pcStateManager.isDetached())
            {
                return Boolean.TRUE;
            }
            else
            {
                return Boolean.FALSE;
            }
        }
        else if ((pcGetDetachedState() != null)
                && (pcGetDetachedState()
                != PersistenceCapable.DESERIALIZED))
        {
            return Boolean.TRUE;
        }
        else if (jpaVersion != 0)
        {
            return Boolean.TRUE;
        }
        else if (pcVersionInit)
        {
            return Boolean.TRUE;
        }
        else
        {
            return null;
        }
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state)
    {
        pcDetachedState = state;
    }

    // Externalizable implementation
    @Override
    public void readExternal(java.io.ObjectInput in)
        throws java.io.IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        algorithm = (String)in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        // The read order must mirror writeExternal exactly: unmanaged data, detached state, state
        // manager, algorithm, jpaId, jpaVersion, xpaths. Adding, removing or reordering a field
        // here without the same change in writeExternal corrupts every later read.
        xpaths = (List)in.readObject();
        if (pcStateManager != null)
        {
            // This runs only when deserialization supplied a state manager.
            pcStateManager.proxyDetachedDeserialized(3);
        }
    }

    // This is an empty hook, read before any managed state. It must consume exactly what
    // pcWriteUnmanaged writes.
    protected void pcReadUnmanaged(java.io.ObjectInput in)
        throws java.io.IOException, ClassNotFoundException
    {
        return;
    }

    @Override
    public void writeExternal(java.io.ObjectOutput out)
        throws java.io.IOException
    {
        pcWriteUnmanaged(out);
        if (pcStateManager != null)
        {
            // When a state manager is present, writing is handed to writeDetached. If that returns
            // true, nothing more is written here. Otherwise only the field values follow.
            if (pcStateManager.writeDetached(out))
            {
                return;
            }
        }
        else
        {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(algorithm);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        // This write order is the contract readExternal relies on. When unmanaged, the detached
        // state and a null take the two object slots ahead of the fields, so the reader restores a
        // null state manager.
        out.writeObject(xpaths);
    }

    // This is an empty hook, written before any managed state. It pairs with pcReadUnmanaged.
    protected void pcWriteUnmanaged(java.io.ObjectOutput out)
        throws java.io.IOException
    {
        return;
    }
}
