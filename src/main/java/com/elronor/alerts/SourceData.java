package com.elronor.alerts;

import com.elronor.alerts.sources.TriggerSource;
import com.elronor.lang.Copyable;
import com.elronor.monitoring.sentinel.SystemTrackedObject;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * This class is the data associated with the alert source.
 */
@Entity
@Table(name = "alertsSourceData")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
                  justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class SourceData
    extends AbstractPersistableObject
    implements Copyable, PersistenceCapable, Externalizable {

    private static final Logger logger = Logger.getLogger(SourceData.class);

    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long   jpaId;

    @Version
    @Column(name = "JdoVersion")
    private int    jpaVersion;

    // This field is Java transient, so JPA neither stores nor loads it. A SourceData read from the
    // database has no trigger source until setTriggerSource is called.
    private transient TriggerSource       ownerTriggerSource;

    // This one-to-one is lazy and cascades only persist, so removing a SourceData leaves its
    // InprocessAlert in place.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "InprocessAlertsOID")
    private InprocessAlert                ownerInprocessAlert;

    // Elements are persisted and removed together with this SourceData. With ElementDependent, an
    // element taken out of the collection, as setValue does, is deleted as well.
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY, mappedBy = "parent")
    @ElementDependent(value = true)
    private Collection<DataElement>       dataElements = new ArrayList<DataElement>();
    @Column(name = "sequenceNum")
    private int                           sequenceNum;

    private transient boolean             ignoreCase;

    /**
     * Creates a new SourceData without an owning TriggerSource.
     */
    public SourceData() {
        super();
    }

    /**
     * Creates a new SourceData with the default value for sequenceNum. The default is -1.
     */
    public SourceData(final TriggerSource async) {
        // -1 marks a SourceData created without an explicit sequence number.
        this(async, -1);
    }

    /**
     * Creates a new SourceData object
     */
    public SourceData(final TriggerSource async, final int sequenceNum) {
        ownerTriggerSource = async;

        // Every SourceData built with a TriggerSource starts with one Date element under this
        // name, stamped at construction time.
        appendData("TriggerSource.Timestamp", new Date());

        this.sequenceNum = sequenceNum;
    }

    /**
     * Returns the persistence id for this object.
     *
     * @return The persistence id.
     */
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    /**
     * Returns the persistence version for this object.
     *
     * @return The persistance version.
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * Flag set to ignore case sensitivity when performing searches
     *
     * @param ignoreCase
     *            true to force case insensitivity
     */
    public void setIgnoreCase(final boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /**
     * Assigns the owning InprocessAlert for this SourceData.
     *
     * @param ownerInprocessAlert
     *            The owning InprocessAlert
     */
    public void assignOwner(final InprocessAlert ownerInprocessAlert) {
        pcSetownerInprocessAlert(this, ownerInprocessAlert);
    }

    /**
     * Returns the sequence number in which this object was created
     *
     * @return The sequence number which this object was created
     */
    public int getSequenceNum() {
        return pcGetsequenceNum(this);
    }

    /**
     * Sets the sequence number for this object
     *
     * @param sequenceNum
     *            The sequence number which this object was created
     */
    public void setSequenceNum(final int sequenceNum) {
        pcSetsequenceNum(this, sequenceNum);
    }

    /**
     * A convenience method for adding a string DataElement to this SourceData.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            String - the value of the DataElement being added
     */
    public void appendData(final String name, final String value) {
        pcGetdataElements(this).add(createStringDataElement(name, value));
    }

    /**
     * A convenience method for adding an internal only string DataElement to this SourceData.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            String - the value of the DataElement being added
     */
    public void appendInternalData(final String name, final String value) {
        final DataElement e = createStringDataElement(name, value);
        // Same as appendData except that the name is marked as an internal id before the element
        // joins the list.
        e.setNameIsInternalId();
        pcGetdataElements(this).add(e);
    }

    private DataElement createStringDataElement(final String name, final String value) {
        return new DataElement(this, name, DataType.String, value);
    }

    /**
     * A convenience method for adding an integer DataElement to this SourceData.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            int - the value of the DataElement being added
     */
    public void appendData(final String name, final int value) {
        pcGetdataElements(this).add(createIntegerDataElement(name, value));
    }

    /**
     * A convenience method for adding a double DataElement to this SourceData.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            double - the value of the DataElement being added
     */
    public void appendData(final String name, final double value) {
        pcGetdataElements(this).add(createDoubleDataElement(name, value));
    }

    /**
     * A convenience method for adding an internal only integer DataElement to this SourceData.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            int - the value of the DataElement being added
     */
    public void appendInternalData(final String name, final int value) {
        final DataElement e = createIntegerDataElement(name, value);
        e.setNameIsInternalId();
        pcGetdataElements(this).add(e);
    }

    private DataElement createIntegerDataElement(final String name, final int value) {
        return new DataElement(this, name, DataType.Integer, Integer.valueOf(value));
    }

    /**
     * A convenience method for adding a date DataElement to this SourceData.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            Date - the value of the DataElement being added
     */
    public void appendData(final String name, final Date value) {
        pcGetdataElements(this).add(createDateDataElement(name, value));
    }

    /**
     * A convenience method for adding a SentinelTime DataElement to this SourceData.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            SentinelTime - the value of the DataElement being added
     */
    public void appendData(final String name, final SentinelTime value) {
        pcGetdataElements(this).add(createSentinelTimeDataElement(name, value));
    }

    /**
     * A convenience method for adding an internal only date DataElement to this SourceData.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            Date - the value of the DataElement being added
     */
    public void appendInternalData(final String name, final Date value) {
        final DataElement e = createDateDataElement(name, value);
        e.setNameIsInternalId();
        pcGetdataElements(this).add(e);
    }

    private DataElement createDateDataElement(final String name, final Date value) {
        return new DataElement(this, name, DataType.Date, value);
    }

    private DataElement createSentinelTimeDataElement(final String name, final SentinelTime value) {
        return new DataElement(this, name, DataType.SentinelTime, value);
    }

    /**
     * A convenience method for adding a boolean DataElement to this SourceData.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            boolean - the value of the DataElement being added
     */
    public void appendData(final String name, final boolean value) {
        pcGetdataElements(this).add(createBooleanDataElement(name, value));
    }

    /**
     * A convenience method for adding an internal boolean DataElement to this SourceData.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            boolean - the value of the DataElement being added
     */
    public void appendInternalData(final String name, final boolean value) {
        final DataElement e = createBooleanDataElement(name, value);
        e.setNameIsInternalId();
        pcGetdataElements(this).add(e);
    }

    private DataElement createBooleanDataElement(final String name, final boolean value) {
        return new DataElement(this, name, DataType.Boolean, Boolean.valueOf(value));
    }

    /**
     * A convenience method for adding a long DataElement to this SourceData.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            long - the value of the DataElement being added
     */
    public void appendData(final String name, final long value) {
        pcGetdataElements(this).add(createLongDataElement(name, value));
    }

    /**
     * A convenience method for adding an internal only long DataElement to this SourceData.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            long - the value of the DataElement being added
     */
    public void appendInternalData(final String name, final long value) {
        final DataElement e = createLongDataElement(name, value);
        e.setNameIsInternalId();
        pcGetdataElements(this).add(e);
    }

    private DataElement createLongDataElement(final String name, final long value) {
        return new DataElement(this, name, DataType.Long, Long.valueOf(value));
    }

    private DataElement createDoubleDataElement(final String name, final Double value) {
        return new DataElement(this, name, DataType.Double, value);
    }

    /**
     * A convenience method for adding a time span DataElement to this SourceData.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param timespan
     *            UnitOfTime the value of the DataElement being added
     */
    public void appendData(final String name, final UnitOfTime timespan) {
        pcGetdataElements(this).add(createTimespanDataElement(name, timespan));
    }

    /**
     * A convenience method for adding a time span DataElement to this SourceData that is internal only.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param timespan
     *            UnitOfTime the value of the DataElement being added
     */
    public void appendInternalData(final String name, final UnitOfTime timespan) {
        final DataElement e = createTimespanDataElement(name, timespan);
        e.setNameIsInternalId();
        pcGetdataElements(this).add(e);
    }

    private DataElement createTimespanDataElement(final String name, final UnitOfTime timespan) {
        return new DataElement(this, name, DataType.TimeSpan, timespan);
    }

    /**
     * This method attempts to do an automatic conversion of an object into a data element put in the source data. Use
     * the specific method if possible.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            Object - the value of the DataElement being added
     */
    public void appendData(final String name, final Object value) {
        // A null value matches no branch and throws IllegalArgumentException.
        if (value instanceof String) {
            pcGetdataElements(this).add(createStringDataElement(name, (String) value));
        } else if (value instanceof Integer) {
            // The Integer is unboxed to call the int overload and boxed again inside it.
            pcGetdataElements(this).add(createIntegerDataElement(name, (Integer) value));
        } else if (value instanceof UnitOfTime) {
            pcGetdataElements(this).add(createTimespanDataElement(name, (UnitOfTime) value));
        } else if (value instanceof Date) {
            pcGetdataElements(this).add(createDateDataElement(name, (Date) value));
        } else if (value instanceof Boolean) {
            pcGetdataElements(this).add(createBooleanDataElement(name, (Boolean) value));
        } else if (value instanceof Long) {
            pcGetdataElements(this).add(createLongDataElement(name, (Long) value));
        } else if (value instanceof Double) {
            pcGetdataElements(this).add(createDoubleDataElement(name, (Double) value));
        } else {
            throw new IllegalArgumentException("SourceData.appendData must be given one of the following types only: "
                                               + "String, Integer, UnitOfTime, Date, Boolean or Long.");
        }

    }

    /**
     * This method attempts to do an automatic conversion of an object into a data element put in the source data.
     * created as Internal. Use the specific method if possible.
     *
     * @param name
     *            String - the name of the DataElement to be added
     * @param value
     *            Object - the value of the DataElement being added
     */
    public void appendInternalData(final String name, final Object value) {
        DataElement e = null;

        if (value instanceof String) {
            e = createStringDataElement(name, (String) value);
        } else if (value instanceof Integer) {
            e = createIntegerDataElement(name, (Integer) value);
        } else if (value instanceof UnitOfTime) {
            e = createTimespanDataElement(name, (UnitOfTime) value);
        } else if (value instanceof Date) {
            e = createDateDataElement(name, (Date) value);
        } else if (value instanceof Boolean) {
            e = createBooleanDataElement(name, (Boolean) value);
        } else if (value instanceof Long) {
            e = createLongDataElement(name, (Long) value);
        } else if (value instanceof Double) {
            e = createDoubleDataElement(name, (Double) value);
        } else {
            throw new IllegalArgumentException("SourceData.appendData must be given one of the following types only: "
                                               + "String, Integer, UnitOfTime, Date, Boolean or Long.");
        }

        // The else branch above throws, so e is never null here.
        e.setNameIsInternalId();
        pcGetdataElements(this).add(e);
    }

    /**
     * Retrieves the owning TriggerSource for this data.
     *
     * @return returns the owning TriggerSource
     */
    public TriggerSource getTriggerSource() {
        return ownerTriggerSource;
    }

    /**
     * Sets the owning TriggerSource for this data.
     *
     * @param triggerSource
     *            The owning trigger source
     */
    public void setTriggerSource(final TriggerSource triggerSource) {
        this.ownerTriggerSource = triggerSource;
    }

    /**
     * Replaces the value of the named data element. Nothing is changed when this source data holds no data elements.
     *
     * @param name
     *            The name of the source data value to set.
     * @param dataType
     *            The type of the data being set.
     * @param value
     *            The value to be set.
     */
    public void setValue(final String name, final DataType dataType, final Object value) {

        // With an empty element list this is a no-op, even for a new name. Only the first element
        // with a matching name is removed. A null value removes that element without adding a
        // replacement. A new element is appended at the end, not in the old position.
        if (pcGetdataElements(this) != null && pcGetdataElements(this).size() > 0) {
            for (final DataElement next : getData()) {
                // ignoreCase is transient and defaults to false. Instances loaded from the
                // database, deserialized or created by pcNewInstance match names case sensitively
                // until it is set again.
                if (ignoreCase ? next.getName().equalsIgnoreCase(name) : next.getName().equals(name)) {
                    // The loop breaks right after removing from the collection it is iterating.
                    // Continuing to iterate an ArrayList after a removal would throw
                    // ConcurrentModificationException.
                    pcGetdataElements(this).remove(next);
                    break;
                }
            }

            if (value != null) {
                final DataElement de = new DataElement(this, name, dataType, value);
                pcGetdataElements(this).add(de);
            }
        }
    }

    /**
     * Retrieves the identified DataElement from the source data.
     *
     * @param name
     *            the name of the source data value to retrieve.
     * @return the identified DataElement
     */
    public DataElement getData(final String name) {
        DataElement value = null;

        if (pcGetdataElements(this) != null && pcGetdataElements(this).size() > 0) {
            for (final DataElement next : getData()) {
                // Returns the first match. The append methods never check for duplicate names, so
                // a later element with the same name is hidden. Null is returned when nothing
                // matches or the list is empty.
                if (ignoreCase ? next.getName().equalsIgnoreCase(name) : next.getName().equals(name)) {
                    value = next;
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Gets the underlying list of all data elements in the source data.
     *
     * @return All the data elements.
     */
    public Collection<DataElement> getData() {
        // Returns a read-only view of the live collection. Callers see later appends but cannot
        // add or remove elements through it.
        return Collections.unmodifiableCollection(pcGetdataElements(this));
    }

    /**
     * Retrieves a copy of this object.
     *
     * @return the copy of this object
     */
    public Object copy() {
        // This constructor gives the copy a fresh timestamp element and sequenceNum -1. copyInto
        // then replaces the whole element collection, so the fresh timestamp is dropped in favour
        // of the original's, while sequenceNum stays -1.
        final SourceData copy = new SourceData(ownerTriggerSource);
        copyInto(copy);
        return copy;
    }

    /**
     * Copies the contents of this object into another.
     *
     * @param copyInto
     *            The object to copy into
     */
    public void copyInto(final Object copyInto) {
        // A null target is ignored. A target that is not a SourceData throws ClassCastException.
        if (copyInto == null) {
            return;
        }
        final SourceData copy = (SourceData) copyInto;
        // The owning InprocessAlert is shared by reference, not copied.
        pcSetownerInprocessAlert(copy, pcGetownerInprocessAlert(this));
        // Each data element is copied and reparented, so the original and the copy never hold the
        // same element.
        pcSetdataElements(copy, copyAllDataElements(copy));
    }

    /**
     * Copies all the data elements
     *
     * @param parent
     *            the parent source data which will own the data elements
     */
    public Collection<DataElement> copyAllDataElements(final SourceData parent) {
        final Collection<DataElement> list = new ArrayList<DataElement>();
        for (final DataElement de1 : (Collection<DataElement>) pcGetdataElements(this)) {
            final DataElement de2 = (DataElement) de1.copy();
            // Points the copied element at its new owner. Without this, the copy's elements would
            // still belong to the original through the parent relation.
            de2.setParent(parent);
            list.add(de2);
        }
        return list;
    }

    /**
     * Creates a map of the data element names to their values as strings. Date and SentinelTime values are formatted
     * with the sentinel formats; elements without a value are skipped.
     *
     * @return An HashMap containing the information in the SourceData.
     */
    public HashMap<String, String> convertToMap() {
        final Collection<DataElement> collection = getData();
        final HashMap<String, String> map = new HashMap<String, String>();

        for (final DataElement de : collection) {
            // Elements with a null value produce no entry, and neither do Boolean or TimeSpan
            // elements. If two elements share a name, the later one in the collection wins.
            if (de.getValue() != null) {
                if (de.getDataType().equals(DataType.String)) {
                    map.put(de.getName(), de.getValue().toString());
                } else if (de.getDataType().equals(DataType.Long)) {
                    map.put(de.getName(), de.getValue().toString());
                } else if (de.getDataType().equals(DataType.Integer)) {
                    map.put(de.getName(), de.getValue().toString());
                } else if (de.getDataType().equals(DataType.Double)) {
                    map.put(de.getName(), de.getValue().toString());
                } else if (de.getDataType().equals(DataType.Date)) {
                    map.put(de.getName(), SystemTrackedObject.SENTINEL_FORMAT_DATE.format((Date) de.getValue()));
                } else if (de.getDataType().equals(DataType.SentinelTime)) {
                    // SentinelTime values are cast to Date here. A value that is not a Date throws
                    // ClassCastException.
                    map.put(de.getName(), SystemTrackedObject.SENTINEL_FORMAT_TIME.format((Date) de.getValue()));
                }
            }
        }
        return map;
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    static Class                 pcCollectionClass;
    static Class                 pcInprocessAlertClass;
    private static int           pcInheritedFieldCount;
    static Class                 pcSourceDataClass;
    private static String[]      pcFieldNames;
    private static Class[]       pcFieldTypes;
    private static byte[]        pcFieldFlags;
    private static Class         pcPCSuperclass;
    static {
        // The arrays here and every switch below share one field order: dataElements 0, jpaId 1,
        // jpaVersion 2, ownerInprocessAlert 3, sequenceNum 4, each offset by
        // pcInheritedFieldCount. To add, remove or reorder a managed field, change the names,
        // types, flags, pcGetManagedFieldCount, every switch and the accessor offsets together.
        pcFieldNames = new String[] {
            "dataElements", "jpaId", "jpaVersion", "ownerInprocessAlert", "sequenceNum"
        };
        // The types are listed in the same order as pcFieldNames. Each Class reference is loaded
        // once and cached in its static field.
        pcFieldTypes = new Class[] {
            pcCollectionClass != null ? pcCollectionClass : (pcCollectionClass = pcLoadClass("java.util.Collection")),
            Long.TYPE, Integer.TYPE,
            pcInprocessAlertClass != null ? pcInprocessAlertClass : (pcInprocessAlertClass = pcLoadClass("com.elronor.alerts.InprocessAlert")),
            Integer.TYPE
        };
        // Holds one flag byte per managed field, in the same order as pcFieldNames.
        pcFieldFlags = new byte[] {
            5, 26, 21, 21, 26
        };
        // Registers the field metadata with OpenJPA when the class initializes. The instance
        // passed is built with the no-argument constructor, so it carries no timestamp element and
        // no owner.
        PCRegistry.register(pcSourceDataClass != null ? pcSourceDataClass : (pcSourceDataClass = pcLoadClass("com.elronor.alerts.SourceData")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SourceData", new SourceData());
    }

    /**
     * Loads a class using the common class loader.
     * <p>
     * Avoid a dependency on ClassNotFoundException by converting it to a NoClassDefFoundError.
     */
    static Class pcLoadClass(final String className) {
        try {
            // Uses the loader of this class. A missing class surfaces as NoClassDefFoundError,
            // including during static initialization.
            return Class.forName(className);
        } catch (final ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Resets all managed fields to their default values.
     */
    protected void pcClearFields() {
        // Clean up PersistenceCapable fields
        dataElements = null;
        // dataElements is left null here. The append methods and getData() need the state manager
        // to load it first.
        jpaId = 0;
        jpaVersion = 0;
        ownerInprocessAlert = null;
        sequenceNum = 0;
    }

    /**
     * Creates a new instance managed by the given state manager, with its key fields taken from the object id.
     *
     * @param pcStateManager
     *            Instance of the state field manager.
     * @param key
     *            The object id to copy the key fields from.
     * @param clear
     *            true to clear the managed fields of the new instance
     *
     * @return Returns a persistence capable object instance.
     */
    @Override
    public PersistenceCapable pcNewInstance(final StateManager pcStateManager, final Object key,
        final boolean clear) {
        // The no-argument constructor adds no timestamp element and leaves ownerTriggerSource
        // null.
        final SourceData inst = new SourceData();
        if (clear) {
            inst.pcClearFields();
        }
        inst.pcStateManager = pcStateManager;
        inst.pcCopyKeyFieldsFromObjectId(key);

        return inst;
    }

    /**
     * Creates a new instance managed by the given state manager.
     *
     * @param pcStateManager
     *            Instance of the state field manager.
     * @param clear
     *            true to clear the managed fields of the new instance
     *
     * @return Returns A new persistence capable instance
     */
    @Override
    public PersistenceCapable pcNewInstance(final StateManager pcStateManager, final boolean clear) {
        final SourceData inst = new SourceData();
        if (clear) {
            inst.pcClearFields();
        }
        inst.pcStateManager = pcStateManager;
        return inst;
    }

    /**
     * Returns the number of managed fields declared in this class.
     *
     * @return The managed field count.
     */
    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames. The switches reject any relative index of 5 or
        // more.
        return 5;
    }

    /**
     * Replaces the managed field at the given index with the value from the state manager.
     *
     * @param index
     *            index of the managed fields.
     */
    public void pcReplaceField(final int index) {

        // pcInheritedFieldCount is never assigned in this class, so it stays 0 and relative equals
        // index. Negative or out-of-range indices throw IllegalArgumentException.
        final int relative = index - pcInheritedFieldCount;
        if (relative < 0) {
            throw new IllegalArgumentException();
        }
        switch (relative) {
        case 0:
            dataElements = (Collection) pcStateManager.replaceObjectField(this, index);
            return;
        case 1:
            jpaId = pcStateManager.replaceLongField(this, index);
            return;
        case 2:
            jpaVersion = pcStateManager.replaceIntField(this, index);
            // Records that a version has been loaded. pcIsDetached reads this flag.
            pcVersionInit = true;
            return;
        case 3:
            ownerInprocessAlert = (InprocessAlert) pcStateManager.replaceObjectField(this, index);
            return;
        case 4:
            sequenceNum = pcStateManager.replaceIntField(this, index);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Replaces the managed fields at the given indices.
     *
     * @param fields
     *            indices of the managed fields.
     */
    public void pcReplaceFields(final int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    /**
     * Provides the managed field at the given index to the state manager.
     *
     * @param index
     *            index of the managed fields.
     */
    public void pcProvideField(final int index) {

        final int relative = index - pcInheritedFieldCount;
        if (relative < 0) {
            throw new IllegalArgumentException();
        }
        switch (relative) {
        case 0:
            pcStateManager.providedObjectField(this, index, dataElements);
            return;
        case 1:
            pcStateManager.providedLongField(this, index, jpaId);
            return;
        case 2:
            pcStateManager.providedIntField(this, index, jpaVersion);
            return;
        case 3:
            pcStateManager.providedObjectField(this, index, ownerInprocessAlert);
            return;
        case 4:
            pcStateManager.providedIntField(this, index, sequenceNum);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Provides the managed fields at the given indices.
     *
     * @param fields
     *            indices of the managed fields.
     */
    public void pcProvideFields(final int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    /**
     * Copies the managed field at the given index from another instance.
     *
     * @param source
     *            The instance to copy from.
     * @param index
     *            index of the managed fields.
     */
    protected void pcCopyField(final SourceData source, final int index) {

        final int relative = index - pcInheritedFieldCount;
        if (relative < 0) {
            throw new IllegalArgumentException();
        }
        switch (relative) {
        case 0:
            dataElements = source.dataElements;
            return;
        case 1:
            jpaId = source.jpaId;
            return;
        case 2:
            jpaVersion = source.jpaVersion;
            return;
        case 3:
            ownerInprocessAlert = source.ownerInprocessAlert;
            return;
        case 4:
            sequenceNum = source.sequenceNum;
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Copies the managed fields at the given indices from another instance with the same state manager.
     *
     * @param obj
     *            The instance to copy from.
     *
     * @param indices
     *            indices of the managed fields.
     */
    public void pcCopyFields(final Object obj, final int[] indices) {
        final SourceData source = (SourceData) obj;
        // Both instances must share one state manager. Two unmanaged instances pass this check but
        // then fail with IllegalStateException.
        if (source.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(source, indices[i]);
        }
    }

    /**
     * pcGetGenericContext method of <code>PersistenceCapable</code>
     *
     * @return The generic context, or null when unmanaged.
     */
    @Override
    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    /**
     * pcFetchObjectId method of <code>PersistenceCapable</code>
     *
     * @return The object id, or null when unmanaged.
     */
    @Override
    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    /**
     * pcIsDeleted method of <code>PersistenceCapable</code>
     *
     * @return true if the instance is deleted.
     */
    @Override
    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    /**
     * pcIsDirty method of <code>PersistenceCapable</code>
     *
     * @return Returns true if the state manager is not null and if the state manager is dirty else false.
     */
    @Override
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        final StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    /**
     * pcIsNew method of <code>PersistenceCapable</code>
     *
     * @return true if the instance is new.
     */
    @Override
    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }

    /**
     * pcIsPersistent method of <code>PersistenceCapable</code>
     *
     * @return true if the instance is persistent.
     */
    @Override
    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    /**
     * pcIsTransactional method of <code>PersistenceCapable</code>
     *
     * @return true if the instance is transactional.
     */
    @Override
    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    /**
     * pcSerializing method of <code>PersistenceCapable</code>
     *
     * @return true if the instance is being serialized.
     */
    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }

    /**
     * pcDirty method of <code>PersistenceCapable</code>
     *
     * @param fieldName
     *            The name of the field to mark dirty.
     */
    @Override
    public void pcDirty(final String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    /**
     * pcGetStateManager method of <code>PersistenceCapable</code>
     *
     * @return The state manager.
     */
    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    /**
     * pcGetVersion method of <code>PersistenceCapable</code>
     *
     * @return The version.
     */
    @Override
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            // An unmanaged instance reports its version field, boxed. A managed one asks the state
            // manager.
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    /**
     * Replaces the state manager of this instance.
     *
     * @param stateManager
     *            Instance of state field manager.
     * @throws SecurityException
     *             when security failed
     */
    @Override
    public synchronized void pcReplaceStateManager(final StateManager stateManager) throws SecurityException {
        // An already managed instance lets its current state manager decide what replaces it. Only
        // an unmanaged instance takes the given one directly.
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(stateManager);
            return;
        }
        pcStateManager = stateManager;
    }

    /**
     * Not supported for this class.
     */
    @Override
    public void pcCopyKeyFieldsToObjectId(final FieldSupplier supplier, final Object objectId) {
        // Key values flow only from the object id into the instance, never the other way.
        throw new InternalException();
    }

    /**
     * Not supported for this class.
     *
     * @param objectId
     *            Instance of object id.
     */
    @Override
    public void pcCopyKeyFieldsToObjectId(final Object objectId) {
        throw new InternalException();
    }

    /**
     * Stores the key field of the object id into the given consumer.
     *
     * @param consumer
     *            The field consumer.
     * @param objectId
     *            Instance of object id.
     */
    @Override
    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer consumer, final Object objectId) {
        final LongId oid = (LongId) objectId;
        // Relative index 1 is jpaId, the only key field.
        consumer.storeLongField(1 + pcInheritedFieldCount, oid.getId());
    }

    /**
     *
     * @param objectId
     *            Instance of object id.
     */
    public void pcCopyKeyFieldsFromObjectId(final Object objectId) {
        final LongId oid = (LongId) objectId;
        // Copies the generated key out of the LongId. Any other id type throws ClassCastException.
        jpaId = oid.getId();
    }

    /**
     * Returns Instance of the object id.
     *
     * @param oid
     *            String form of the object id.
     */
    @Override
    public Object pcNewObjectIdInstance(final Object oid) {
        // The object id must be given in String form. Any other type throws ClassCastException.
        return new LongId(pcSourceDataClass != null ? pcSourceDataClass : (pcSourceDataClass = pcLoadClass("com.elronor.alerts.SourceData")), (String) oid);
    }

    /**
     * Returns Instance of the object id.
     */
    @Override
    public Object pcNewObjectIdInstance() {
        return new LongId(pcSourceDataClass != null ? pcSourceDataClass : (pcSourceDataClass = pcLoadClass("com.elronor.alerts.SourceData")), jpaId);
    }

    private static final Collection pcGetdataElements(final SourceData instance) {
        // An unmanaged instance reads the field directly. A managed one first tells the state
        // manager, which can load the lazy collection before it is returned.
        if (instance.pcStateManager == null) {
            return instance.dataElements;
        }
        final int fieldIndex = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.dataElements;
    }

    private static final void pcSetdataElements(final SourceData instance, final Collection newValue) {
        if (instance.pcStateManager == null) {
            instance.dataElements = newValue;
            return;
        }
        final int fieldIndex = pcInheritedFieldCount + 0;
        // When managed, the field is not assigned here. The state manager receives the old and new
        // values and stores the new one itself.
        instance.pcStateManager.settingObjectField(instance, fieldIndex, instance.dataElements, newValue, 0);
    }

    private static final long pcGetjpaId(final SourceData instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        }
        final int fieldIndex = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.jpaId;
    }

    private static final void pcSetjpaId(final SourceData instance, final long newValue) {
        if (instance.pcStateManager == null) {
            instance.jpaId = newValue;
            return;
        }
        final int fieldIndex = pcInheritedFieldCount + 1;
        instance.pcStateManager.settingLongField(instance, fieldIndex, instance.jpaId, newValue, 0);
    }

    private static final int pcGetjpaVersion(final SourceData instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaVersion;
        }
        final int fieldIndex = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.jpaVersion;
    }

    private static final void pcSetjpaVersion(final SourceData instance, final int newValue) {
        if (instance.pcStateManager == null) {
            instance.jpaVersion = newValue;
            // An unmanaged version assignment also marks the version as initialized, which
            // pcIsDetached later reads.
            instance.pcVersionInit = true;
            return;
        }
        final int fieldIndex = pcInheritedFieldCount + 2;
        instance.pcStateManager.settingIntField(instance, fieldIndex, instance.jpaVersion, newValue, 0);
    }

    private static final InprocessAlert pcGetownerInprocessAlert(final SourceData instance) {
        if (instance.pcStateManager == null) {
            return instance.ownerInprocessAlert;
        }
        final int fieldIndex = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.ownerInprocessAlert;
    }

    private static final void pcSetownerInprocessAlert(final SourceData instance, final InprocessAlert newValue) {
        if (instance.pcStateManager == null) {
            instance.ownerInprocessAlert = newValue;
            return;
        }
        final int fieldIndex = pcInheritedFieldCount + 3;
        instance.pcStateManager.settingObjectField(instance, fieldIndex, instance.ownerInprocessAlert, newValue, 0);
    }

    private static final int pcGetsequenceNum(final SourceData instance) {
        if (instance.pcStateManager == null) {
            return instance.sequenceNum;
        }
        final int fieldIndex = pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.sequenceNum;
    }

    private static final void pcSetsequenceNum(final SourceData instance, final int newValue) {
        if (instance.pcStateManager == null) {
            instance.sequenceNum = newValue;
            return;
        }
        final int fieldIndex = pcInheritedFieldCount + 4;
        instance.pcStateManager.settingIntField(instance, fieldIndex, instance.sequenceNum, newValue, 0);
    }

    // Transient, so serialization never restores it. Only loading or assigning a version sets it.
    protected transient boolean          pcVersionInit;

    protected transient StateManager     pcStateManager;

    /**
     * @return boolean signifying if instance is detached
     */
    public Boolean pcIsDetached() {
        // A managed instance answers from its state manager. An unmanaged one is judged from its
        // detached state, a nonzero version or a loaded version. Null means the state cannot be
        // decided.
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            // The DESERIALIZED marker alone does not count as detached.
            return Boolean.TRUE;
        } else if (jpaVersion != 0) {
            return Boolean.TRUE;
        } else if (pcVersionInit) {
            return Boolean.TRUE;
        }
        return null;
    }

    private transient Object pcDetachedState;

    /**
     * @return object representing detached state of the instance
     */
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    /**
     * Reads the non-managed fields from the stream.
     */
    protected void pcReadUnmanaged(final ObjectInput in) throws IOException, ClassNotFoundException {}

    /**
     * Reads the detached state, state manager and managed fields from the stream.
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Read the unmanaged fields defined in superclasses
        pcReadUnmanaged(in);
        // The read order must mirror writeExternal: detached state, state manager, then
        // dataElements, jpaId, jpaVersion, ownerInprocessAlert and sequenceNum.
        pcSetDetachedState(in.readObject());
        // An unmanaged writer stores null here, so the reading side stays unmanaged as well.
        pcReplaceStateManager((StateManager) in.readObject());
        dataElements = (Collection) in.readObject();
        // Field index 0 is dataElements, so the state manager can handle the collection it has
        // just read.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(0);
        }
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        ownerInprocessAlert = (InprocessAlert) in.readObject();
        sequenceNum = in.readInt();
    }

    /**
     * @param detachedState
     *            object representing detached state of the instance
     */
    public void pcSetDetachedState(final Object detachedState) {
        pcDetachedState = detachedState;
    }

    /**
     * Writes the non-managed fields to the stream.
     */
    protected void pcWriteUnmanaged(final ObjectOutput out) throws IOException {}

    /**
     * Writes the detached state and managed fields to the stream, unless the state manager writes them itself.
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Write the unmanaged fields defined in superclasses
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            // When the state manager writes the detached form itself, nothing more is written
            // here.
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(pcGetDetachedState());
            // Null takes the place of the state manager, so readExternal rebuilds an unmanaged
            // instance.
            out.writeObject(null);
        }
        // ownerTriggerSource and ignoreCase are never written. A deserialized instance therefore
        // has no trigger source and matches names case sensitively.
        out.writeObject(dataElements);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(ownerInprocessAlert);
        out.writeInt(sequenceNum);
    }
}
