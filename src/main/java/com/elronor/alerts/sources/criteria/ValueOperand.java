package com.elronor.alerts.sources.criteria;

import com.elronor.alerts.DataType;
import com.elronor.alerts.SentinelTime;
import com.elronor.alerts.SourceData;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * This is a simple expression that represents an expression in an expression tree which is only a
 * value.
 */
@Entity
@Table(name = "alertsValueOperands")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN",
justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ValueOperand extends Expression implements PersistenceCapable, Externalizable {
    /**
     * The value itself is not persisted; preStore flattens it into dbDataType and dbValue, and
     * postLoad rebuilds it from them.
     */
    protected transient Object value;

    /**
     * The type is stored as its toString text and rebuilt with DataType.fromString.
     */
    @Persistent
    @Column(name = "jdoDataType")
    @Externalizer("toString")
    @Factory("com.elronor.alerts.DataType.fromString")
    DataType dbDataType;

    @Column(name = "jdoValue")
    String dbValue;

    /**
     * Returns whether or not the specified object represents a "zero" value (e.g. 0, 0.0, 0 hr 0
     * min, false, etc.), or not (e.g. 1, 1.1, 1 hr, true, etc.).
     * 
     * @param theValue Object
     * @return boolean
     */
    public static boolean evaluate(Object theValue)
    {
        // A Boolean is returned as is; every numeric and time type counts as true only when it is
        // non-zero.
        if (theValue instanceof Boolean)
        {
            return ((Boolean)theValue).booleanValue();
        }
        else if (theValue instanceof Long)
        {
            return ((Long)theValue).longValue() != 0;
        }
        else if (theValue instanceof Integer)
        {
            return ((Integer)theValue).intValue() != 0;
        }
        else if (theValue instanceof SentinelTime)
        {
            return ((SentinelTime)theValue).getTime() != 0;
        }
        else if (theValue instanceof Date)
        {
            return ((Date)theValue).getTime() != 0;
        }
        else if (theValue instanceof Double)
        {
            // NaN is not equal to 0.0, so NaN counts as true, while -0.0 equals 0.0 and counts as
            // false.
            return ((Double)theValue).doubleValue() != 0.0;
        }
        else if (theValue instanceof com.elronor.util.UnitOfTime)
        {
            return ((UnitOfTime)theValue).toMilliseconds() != 0;
        }
        else
        {
            // force conversion to boolean; any text other than "true" gives false
            return Boolean.valueOf(theValue.toString()).booleanValue();
        }
    }

    /**
     * Constructor that builds a ValueOperand to represent the specified String
     * 
     * @param theOperand String - the String that is represented by this operand.
     */
    public ValueOperand(String theOperand)
    {
        setValue(theOperand);
    }

    /**
     * Constructor that builds a ValueOperand to represent the specified boolean
     * 
     * @param theOperand boolean - the boolean that is represented by this operand.
     */
    public ValueOperand(boolean theOperand)
    {
        setValue(theOperand);
    }

    /**
     * Constructor that builds a ValueOperand to represent the specified int
     * 
     * @param theOperand int - the int that is represented by this operand.
     */
    public ValueOperand(int theOperand)
    {
        setValue(theOperand);
    }

    /**
     * Constructor that builds a ValueOperand to represent the specified long
     * 
     * @param theOperand long - the long that is represented by this operand.
     */
    public ValueOperand(long theOperand)
    {
        setValue(theOperand);
    }

    /**
     * Constructor that builds a ValueOperand to represent the specified double
     * 
     * @param theOperand double - the double that is represented by this operand.
     */
    public ValueOperand(double theOperand)
    {
        setValue(theOperand);
    }

    /**
     * Constructor that builds a ValueOperand to represent the specified Date
     * 
     * @param theOperand Date - the Date that is represented by this operand.
     */
    public ValueOperand(Date theOperand)
    {
        setValue(theOperand);
    }

    /**
     * Constructor that builds a ValueOperand to represent the specified SentinelTime
     * 
     * @param theOperand SentinelTime - the SentinelTime that is represented by this operand.
     */
    public ValueOperand(SentinelTime theOperand)
    {
        setValue(theOperand);
    }

    /**
     * Constructor that builds a ValueOperand to represent the specified UnitOfTime
     * 
     * @param theOperand UnitOfTime - the UnitOfTime that is represented by this operand.
     */
    public ValueOperand(UnitOfTime theOperand)
    {
        setValue(theOperand);
    }

    /**
     * Evaluates the expression using the supplied data. A value of <CODE>true</CODE> indicates that
     * the criteria is valid.
     * 
     * @param data A list of source data.
     * @return The result of the expression.
     */
    @Override
    public boolean evaluate(List<SourceData> data)
    {
        // A constant ignores the source data; its truth comes only from the static evaluate.
        return evaluate(getValue(data));
    }

    /**
     * Evaluates the expression using the supplied data. A value of <CODE>true</CODE> indicates that
     * the criteria is valid.
     * 
     * @param leftData A list of source data.
     * @param rightData A list of source data.
     * @return The result of the expression.
     */
    @Override
    public boolean evaluate(List<SourceData> leftData, List<SourceData> rightData)
    {
        return evaluate(getValue(leftData, rightData));
    }

    /**
     * Returns the value that this ValueOperand represents.
     * 
     * @return Object
     */
    public Object getValue()
    {
        return this.value;
    }

    /**
     * Return this operand's value. Since this is a constant, the source data is ignored.
     * 
     * @param data Ignored.
     * @return The operand's value.
     */
    @Override
    public Object getValue(List<SourceData> data)
    {
        return this.value;
    }

    /**
     * Return this operand's value. Since this is a constant, the source data is ignored.
     * 
     * @param leftData Ignored.
     * @param rightData Ignored.
     * @return The operand's value.
     */
    @Override
    public Object getValue(List<SourceData> leftData, List<SourceData> rightData)
    {
        return this.value;
    }

    /**
     * Sets the contents of this ValueOperand.
     * 
     * @param theValue String - the String to be used.
     */
    public void setValue(String theValue)
    {
        this.value = theValue;
    }

    /**
     * Sets the contents of this ValueOperand.
     * 
     * @param theValue boolean - the boolean to be used.
     */
    public void setValue(boolean theValue)
    {
        this.value = Boolean.valueOf(theValue);
    }

    /**
     * Sets the contents of this ValueOperand.
     * 
     * @param theValue int - the int to be used.
     */
    public void setValue(int theValue)
    {
        this.value = Integer.valueOf(theValue);
    }

    /**
     * Sets the contents of this ValueOperand.
     * 
     * @param theValue long - the long to be used.
     */
    public void setValue(long theValue)
    {
        this.value = Long.valueOf(theValue);
    }

    /**
     * Sets the contents of this ValueOperand.
     * 
     * @param theValue double - the double to be used.
     */
    public void setValue(double theValue)
    {
        this.value = Double.valueOf(theValue);
    }

    /**
     * Sets the contents of this ValueOperand.
     * 
     * @param theValue Date - the Date to be used.
     */
    public void setValue(Date theValue)
    {
        this.value = theValue;
    }

    /**
     * Sets the contents of this ValueOperand.
     * 
     * @param theValue the SentinelTime to be used.
     */
    public void setValue(SentinelTime theValue)
    {
        this.value = theValue;
    }

    /**
     * Sets the contents of this ValueOperand.
     * 
     * @param theValue the UnitOfTime to be used.
     */
    public void setValue(UnitOfTime theValue)
    {
        this.value = theValue;
    }

    /**
     * Method invoked on instances after they have been loaded into the cache. Converts the database
     * value to the appropriate object based on the corresponding type.
     *
     */
    @Override
    protected void postLoad()
    {
        super.postLoad();
        // The stored fields are read through the accessor methods so that the state manager sees
        // the access.
        this.value = DataType.convert(pcGetdbValue(this), pcGetdbDataType(this));
    }

    /**
     * Method called just before being stored into the database. It sets the types for the object.
     */
    @Override
    protected void preStore()
    {
        super.preStore();

        // The stored type is taken from the runtime class of the value on every store, and it must
        // be set before the branches below read it back.
        pcSetdbDataType(this, DataType.getDataType(this.value));

        if (pcGetdbDataType(this).equals(DataType.Date))
        {
            // A Date is stored as its epoch milliseconds in text, so a Date one second after the
            // epoch is stored as "1000".
            pcSetdbValue(this, String.valueOf(((Date)value).getTime()));
        }
        else if (pcGetdbDataType(this).equals(DataType.SentinelTime))
        {
            pcSetdbValue(this, String.valueOf(((SentinelTime)value).getTime()));
        }
        else if (pcGetdbDataType(this).equals(DataType.TimeSpan))
        {
            // A TimeSpan is stored in seconds, while Date and SentinelTime are stored in
            // milliseconds; postLoad hands this text and its type to DataType.convert, so a change
            // of unit here must match that reading side.
            pcSetdbValue(this, String.valueOf(Long.valueOf((long)((UnitOfTime)value).toSeconds())));
        }
        else
        {
            // All other types use their own text form, so Double 2.5 is stored as "2.5" and
            // Boolean true as "true".
            pcSetdbValue(this, value.toString());
        }

    }

    /**
     * Returns the String version of this operand's value, or "&lt;NONE&gt;" when there is no value.
     * 
     * @return String
     */
    @Override
    public String toString()
    {
        // An operand with no value prints as "<NONE>".
        return (this.value == null ? "<NONE>" : this.value.toString()); //$NON-NLS-1$

    }

    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    /**
     * The registration in the static block and pcNewInstance build instances through this
     * constructor, leaving value null until postLoad or a setter fills it.
     */
    public ValueOperand()
    {
    }

    /**
     * A missing class becomes a NoClassDefFoundError, so it fails class initialisation rather than
     * returning null.
     */
    static Class class$(String className)
    {
        Class clazz;
        try
        {
            clazz = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clazz;
    }

    /**
     * These Class references are filled lazily by class$ in the static initialisers below.
     */
    static Class expressionClass;

    static Class dataTypeClass;

    static Class stringClass;

    static Class valueOperandClass;

    /**
     * This class's field indexes start after the fields managed by Expression, so dbDataType is
     * that count plus 0 and dbValue is that count plus 1. If Expression managed 3 fields, they
     * would be 3 and 4.
     */
    private static int pcInheritedFieldCount = Expression.pcGetManagedFieldCount();

    /**
     * The order of these names must match the types below, the switch cases 0 and 1, and the
     * offsets used in the accessors.
     */
    private static String[] pcFieldNames = {
        "dbDataType", "dbValue"
    };

    private static Class[] pcFieldTypes = {
        dataTypeClass != null ? dataTypeClass : (dataTypeClass =
            class$("com.elronor.alerts.DataType")),
        stringClass != null ? stringClass : (stringClass = class$("java.lang.String"))
    };

    private static byte[] pcFieldFlags = {
        10, 26
    };

    private static Class pcPCSuperclass = (expressionClass != null) ? expressionClass
        : (expressionClass = class$("com.elronor.alerts.sources.criteria."
            + "Expression"));

    protected transient boolean pcVersionInit;

    /**
     * Static fields are initialised in textual order, so the field names, types, flags and
     * superclass above are set before this registration runs; moving this block above them would
     * register nulls.
     */
    static
    {
        PCRegistry
            .register((valueOperandClass != null) ? valueOperandClass
                : (valueOperandClass = class$("com.elronor.alerts.sources.criteria."
                    + "ValueOperand")), pcFieldNames, pcFieldTypes, pcFieldFlags,
                pcPCSuperclass, "ValueOperand", new ValueOperand());
    }

    @Override
    protected void pcClearFields()
    {
        super.pcClearFields();
        // Only the two persistent fields are reset; value is left as it was.
        dbDataType = null;
        dbValue = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
        boolean clear)
    {
        ValueOperand result = new ValueOperand();
        // When the flag is set, the new instance starts with its persistent fields cleared.
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        // The key fields are filled from the supplied object id before the instance is returned.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        ValueOperand result = new ValueOperand();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * The 2 must stay equal to the number of entries in pcFieldNames.
     */
    protected static int pcGetManagedFieldCount()
    {
        return 2 + Expression.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int field)
    {
        // A negative relative index belongs to a field managed by Expression, so it is passed up.
        int i = field - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcReplaceField(field);
            return;
        }
        switch (i)
        {
            case 0:
                dbDataType = ((DataType)pcStateManager.replaceObjectField(this, field));
                return;
            case 1:
                dbValue = pcStateManager.replaceStringField(this, field);
                return;
        }
        // Any index beyond this class's two fields is rejected.
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] fields)
    {
        for (int i = 0; i < fields.length; i++)
        {
            pcReplaceField(fields[i]);
        }
    }

    @Override
    public void pcProvideField(int field)
    {
        int i = field - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcProvideField(field);
            return;
        }
        switch (i)
        {
            case 0:
                pcStateManager.providedObjectField(this, field, dbDataType);
                return;
            case 1:
                pcStateManager.providedStringField(this, field, dbValue);
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] fields)
    {
        for (int i = 0; i < fields.length; i++)
        {
            pcProvideField(fields[i]);
        }
    }

    protected void pcCopyField(ValueOperand obj, int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcCopyField(obj, index);
            return;
        }
        switch (i)
        {
            case 0:
                dbDataType = obj.dbDataType;
                return;
            case 1:
                dbValue = obj.dbValue;
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object obj, int[] fields)
    {
        ValueOperand other = (ValueOperand)obj;
        // Fields are copied only between instances that share the same, non-null state manager.
        if (other.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++)
        {
            pcCopyField(other, fields[i]);
        }
    }

    private static final DataType pcGetdbDataType(ValueOperand instance)
    {
        // Without a state manager this is a plain field read; otherwise the state manager is told
        // about the access first.
        if (instance.pcStateManager == null)
        {
            return instance.dbDataType;
        }
        int i = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(i);
        return instance.dbDataType;
    }

    private static final void pcSetdbDataType(ValueOperand instance, DataType val)
    {
        if (instance.pcStateManager == null)
        {
            instance.dbDataType = val;
            return;
        }
        // With a state manager present, the field is not assigned here; the old and new values are
        // handed to the state manager.
        instance.pcStateManager.settingObjectField(instance,
            pcInheritedFieldCount + 0, instance.dbDataType, val, 0);
    }

    private static final String pcGetdbValue(ValueOperand instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.dbValue;
        }
        int i = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(i);
        return instance.dbValue;
    }

    private static final void pcSetdbValue(ValueOperand instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.dbValue = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance,
            pcInheritedFieldCount + 1, instance.dbValue, val, 0);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException
    {
        // This read order must mirror writeExternal exactly: unmanaged data, detached state, state
        // manager, id, version, type, value.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        // readLong and readInt must keep the same widths as writeLong and writeInt in
        // writeExternal.
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        dbDataType = ((DataType)in.readObject());
        if (pcStateManager != null)
        {
            pcStateManager.proxyDetachedDeserialized(2);
        }
        dbValue = ((String)in.readObject());
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
        ClassNotFoundException
    {
        super.pcReadUnmanaged(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        pcWriteUnmanaged(out);
        // When the state manager writes the detached form itself, none of the fields below are
        // written.
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached(out))
            {
                return;
            }
        }
        else
        {
            out.writeObject(pcGetDetachedState());
            // A null is written in the slot where readExternal reads a state manager.
            out.writeObject(null);
        }
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(dbDataType);
        out.writeObject(dbValue);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
    {
        super.pcWriteUnmanaged(out);
    }
}
