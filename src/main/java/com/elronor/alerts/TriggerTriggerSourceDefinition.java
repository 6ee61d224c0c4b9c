/*
 * Maps one row of the alertsTriggerTriggerSrcDefs table, which links a trigger to one of its
 * source definitions with a position number, and implements OpenJPA's PersistenceCapable contract
 * directly. The four persistent fields are addressed by index 0 to 3 (jpaId, sequence, triggerOID,
 * triggerSrcDefOID). That order is shared by the registration arrays, the field switches, the
 * accessors and the serialized form. When a StateManager is attached, reads are reported to it and
 * it pushes or pulls field values by index; without one, fields are read and written directly. The
 * static initializer registers the class metadata with PCRegistry when the class loads.
 */
package com.elronor.alerts;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@Table(name = "alertsTriggerTriggerSrcDefs")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class TriggerTriggerSourceDefinition extends AbstractPersistableObject implements PersistenceCapable,
        Externalizable
{
    private static final Logger logger = Logger.getLogger(TriggerTriggerSourceDefinition.class);

    /**
     * Field index 0 in the persistence metadata, exposed to OpenJPA as a LongId object id.
     */
    @Id
    @Column(name = "TriggerSrcDefOID")
    private long jpaId;

    @Column(name = "TriggerOID")
    private long triggerOID;

    @Column(name = "TriggerSrcDefOID")
    private long triggerSrcDefOID;

    /**
     * Field index 1; the position of this source within its trigger, returned by getSequenceNum.
     */
    @Column(name = "Sequence")
    private int sequence;

    public TriggerTriggerSourceDefinition()
    {
        // Do nothing
    }

    /**
     * Assigns fields directly; a new instance has no state manager yet, so no change tracking is
     * needed. The key is the source definition's OID, as the table's key column holds it.
     */
    public TriggerTriggerSourceDefinition(long triggerOID, long triggerSrcDefOID, int sequence)
    {
        this.triggerOID = triggerOID;
        this.jpaId = triggerSrcDefOID;
        this.triggerSrcDefOID = triggerSrcDefOID;
        this.sequence = sequence;
    }

    /**
     * @return the primary key
     */

    public long getJpaId() {
        // Goes through the accessor so that an attached state manager is told of the read first.
        return pcGetjpaId(this);
    }

    /**
     * @return the triggerOID that this triggerSrc is associated with.
     */
    public String getTriggerOID()
    {
        // The stored value is a long and callers get its decimal text, so 1234 becomes "1234".
        return Long.toString(pcGettriggerOID(this));
    }

    /**
     * @return the TriggerSrcDef OID representing this source.
     */
    public String getTriggerSrcDefOID()
    {
        // Decimal text of the source definition OID, read through the tracked accessor.
        return Long.toString(pcGettriggerSrcDefOID(this));
    }

    /**
     * @return the sequence of this trigger source within it's container
     * trigger.
     */
    public int getSequenceNum()
    {
        return pcGetsequence(this);
    }

    @Override
    public int pcGetEnhancementContractVersion()
    {
        // Reports which version of the PersistenceCapable contract this class implements.
        return 2;
    }



    /**
     * Offset added to every local field index. It is zero because pcPCSuperclass is null, so local
     * and absolute indexes are equal.
     */
    private static int pcInheritedFieldCount = 0;

    /**
     * Entries here, in pcFieldTypes and in pcFieldFlags must stay in the same order as the cases
     * of pcCopyField, pcReplaceField and pcProvideField and the serialized field order.
     */
    private static String[] pcFieldNames = new String[]
	{
       "jpaId", "sequence", "triggerOID", "triggerSrcDefOID"
    };
    private static Class[] pcFieldTypes = new Class[]
	{
       long.class, int.class, long.class, long.class
    };
    private static byte[] pcFieldFlags = new byte[]
	{
       26, 26, 26, 26
    };
    private static Class pcPCSuperclass = null;
    /**
     * Cached Class for this type, filled by loadClass on first need and reused by the static
     * initializer and pcNewObjectIdInstance.
     */
    static Class triggerClass;

static
{
  // Registers the field names, types and flags for this class together with a prototype instance
  // whose pcNewInstance methods create further instances.
  PCRegistry.register((
    ((triggerClass != null) ?
       triggerClass :
       (triggerClass = loadClass("com.elronor.alerts.TriggerTriggerSourceDefinition")))),
       pcFieldNames,
  pcFieldTypes,
  pcFieldFlags,
  pcPCSuperclass,
  "TriggerTriggerSourceDefinition",
  new TriggerTriggerSourceDefinition());
}

/**
 * Returns a three-state answer. Null means undetermined, which happens for any unmanaged instance
 * without detached state, because the detached state is never treated as definitive.
 */
public Boolean pcIsDetached()
{
  if (pcStateManager != null)
  {
    return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
   }
  // Detached state that is set and is not the DESERIALIZED marker means the object was detached.
  if ((pcGetDetachedState() != null) &&
      (pcGetDetachedState() !=
        PersistenceCapable.DESERIALIZED))
  {
    return Boolean.TRUE;
  }
  if (!pcisDetachedStateDefinitive())
  {
    return null;
  }
  return Boolean.FALSE;
}

private boolean pcisDetachedStateDefinitive()
{
  return false;
}

public Object pcGetDetachedState()
{
  return pcDetachedState;
}

public void pcSetDetachedState(Object state)
{
  pcDetachedState = state;
}

protected static int pcGetManagedFieldCount()
{
  // Must equal the length of pcFieldNames and the number of cases in the field switches.
  return 4;
}

public void readExternal(ObjectInput in)
  throws IOException, ClassNotFoundException
{
  // Reads must mirror writeExternal: unmanaged data, then the detached state and state manager
  // objects, then the four fields in index order.
  pcReadUnmanaged(in);
  pcSetDetachedState(in.readObject());
  // Goes through pcReplaceStateManager, so a null read leaves this freshly built instance
  // unmanaged.
  pcReplaceStateManager((StateManager) in.readObject());


    jpaId = in.readLong();
    sequence = in.readInt();
    triggerOID = in.readLong();
    triggerSrcDefOID = in.readLong();

}

protected void pcReadUnmanaged(ObjectInput in)
  throws IOException, ClassNotFoundException
{
}

public void writeExternal(ObjectOutput out)
  throws IOException
{
  pcWriteUnmanaged(out);
  // With a state manager attached, it may write the detached form itself; a true result means it
  // did, and the fields below are not written.
  if (pcStateManager != null)
  {
    if (pcStateManager.writeDetached(out))
    {
      return;
    }
  }
  else
  {
    // Without a state manager, writes the detached state and a null state manager, which
    // readExternal restores as an unmanaged instance.
    out.writeObject(pcGetDetachedState());
    out.writeObject(null);
  }


    // Field order matches index order and the reads in readExternal.
    out.writeLong(jpaId);
    out.writeInt(sequence);
    out.writeLong(triggerOID);
    out.writeLong(triggerSrcDefOID);

}

protected void pcWriteUnmanaged(ObjectOutput out)
  throws IOException
{
}

protected void pcCopyField(TriggerTriggerSourceDefinition from, int index)
{
  // Subtracts the inherited count so that index 0 is jpaId; any index outside 0 to 3 raises
  // IllegalArgumentException.
  switch (index - pcInheritedFieldCount)
	{
   case 0:
     jpaId = from.jpaId;
     return;
   case 1:
    sequence = from.sequence;
     return;
   case 2:
     triggerOID = from.triggerOID;
     return;
   case 3:
     triggerSrcDefOID = from.triggerSrcDefOID;
     return;
   default:
     throw new IllegalArgumentException();
   }
 }

protected void pcClearFields()
{

    // Resets every field to its Java default; pcNewInstance calls this only when asked to clear.
    jpaId = 0L;
    sequence = 0;
    triggerOID = 0L;
    triggerSrcDefOID = 0L;

}

protected transient StateManager pcStateManager;
private transient Object pcDetachedState;

public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
{
  TriggerTriggerSourceDefinition result = new TriggerTriggerSourceDefinition();
  if (clear)
  {
    result.pcClearFields();
  }
  result.pcStateManager = sm;
  // Sets jpaId from the LongId, so a LongId holding 42 gives jpaId 42. The oid must be a LongId or
  // the cast fails.
  result.pcCopyKeyFieldsFromObjectId(oid);
  return result;
}

public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
{
  TriggerTriggerSourceDefinition result = new TriggerTriggerSourceDefinition();
  if (clear)
  {
    result.pcClearFields();
  }
  result.pcStateManager = sm;
  return result;
}

public void pcCopyFields(Object from, int[] fields)
{
	TriggerTriggerSourceDefinition other = (TriggerTriggerSourceDefinition)from;
  // Both instances must share the same state manager, and it must not be null, so fields are
  // copied only between instances managed together.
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

public Object pcGetGenericContext()
{
  return pcStateManager == null ?
    null : pcStateManager.getGenericContext();
}

public Object pcFetchObjectId()
{
  return pcStateManager == null ?
    null : pcStateManager.fetchObjectId();
}

public boolean pcIsDeleted()
{
  return pcStateManager == null ? false : pcStateManager.isDeleted();
}

public boolean pcIsDirty()
{
  if (pcStateManager == null)
  {
    return false;
  }
  StateManager sm = pcStateManager;
  // Lets the helper run its dirty check on the state manager before the dirty flag is read.
  RedefinitionHelper.dirtyCheck(sm);
  return sm.isDirty();
}

public boolean pcIsNew()
{
  return pcStateManager == null ? false : pcStateManager.isNew();
}

public boolean pcIsPersistent()
{
  return pcStateManager == null ? false : pcStateManager.isPersistent();
}

public boolean pcIsTransactional()
{
  return pcStateManager == null ? false : pcStateManager.isTransactional();
}

public boolean pcSerializing()
{
  return pcStateManager == null ? false : pcStateManager.serializing();
}

public void pcDirty(String fieldname)
{
  if (pcStateManager == null)
  {
    return;
  }
  pcStateManager.dirty(fieldname);
}

public StateManager pcGetStateManager()
{
  return pcStateManager;
}

public Object pcGetVersion()
{
  return pcStateManager == null ?
    null : pcStateManager.getVersion();
}

/**
 * An attached state manager decides what replaces it, and its answer is stored; only an unmanaged
 * instance takes sm directly. Synchronized so that concurrent replacements do not interleave.
 */
public synchronized void pcReplaceStateManager(StateManager sm)
  throws SecurityException
{
  if (pcStateManager != null)
  {
    pcStateManager = pcStateManager.replaceStateManager(sm);
    return;
  }
  pcStateManager = sm;
}

public void pcReplaceFields(int[] fields)
{
  for (int i = 0; i < fields.length; i++)
  {
    pcReplaceField(fields[i]);
  }
}

public void pcReplaceField(int index)
{
  // Pulls the new value for the field from the state manager using the method for its type; this
  // requires a non-null state manager.
  switch (index - pcInheritedFieldCount)
	{
   case 0:
     jpaId = pcStateManager.replaceLongField(this, index);
     return;
   case 1:
    sequence = pcStateManager.replaceIntField(this, index);
     return;
   case 2:
     triggerOID = pcStateManager.replaceLongField(this, index);
     return;
   case 3:
     triggerSrcDefOID = pcStateManager.replaceLongField(this, index);
     return;
   default:
     throw new IllegalArgumentException();
   }
 }

public void pcProvideFields(int[] fields)
{
  for (int i = 0; i < fields.length; i++)
  {
    pcProvideField(fields[i]);
  }
}

public void pcProvideField(int index)
{
  // Hands the current value of the field to the state manager, with the same index mapping and
  // precondition as pcReplaceField.
  switch (index - pcInheritedFieldCount)
	{
   case 0:
     pcStateManager.providedLongField(this, index, jpaId);
     return;
   case 1:
    pcStateManager.providedIntField(this, index, sequence);
     return;
   case 2:
     pcStateManager.providedLongField(this, index, triggerOID);
     return;
   case 3:
     pcStateManager.providedLongField(this, index, triggerSrcDefOID);
     return;
   default:
     throw new IllegalArgumentException();
   }
 }

public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
{
  throw new InternalException();
}

public void pcCopyKeyFieldsToObjectId(Object oid)
{
  throw new InternalException();
}

public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
{
	LongId o = (LongId)oid;
  // The key is field index 0 (jpaId) and is passed to the consumer instead of being written into
  // this instance.
  fc.storeLongField(0 + pcInheritedFieldCount, o.getId());
}

public void pcCopyKeyFieldsFromObjectId(Object oid)
{
	LongId o = (LongId)oid;
  jpaId = o.getId();
}

public Object pcNewObjectIdInstance(Object oid)
{
	// Builds a LongId from its string form, so oid must be a String.
	return new LongId(((triggerClass != null) ? triggerClass : (triggerClass = loadClass("com.elronor.alerts.TriggerTriggerSourceDefinition"))), (String)oid);
}

public Object pcNewObjectIdInstance()
{
	// Wraps the current jpaId, read directly without notifying a state manager.
	return new LongId(((triggerClass != null) ? triggerClass : (triggerClass = loadClass("com.elronor.alerts.TriggerTriggerSourceDefinition"))), jpaId);
}

static Class loadClass(String name)
{
  try
  {
    return Class.forName(name);
  }
  catch (ClassNotFoundException e)
  {
    // Turns the checked exception into an Error so that callers, including the static initializer,
    // need no handler.
    throw new NoClassDefFoundError(e.getMessage());
  }
}

private static final long pcGetjpaId(TriggerTriggerSourceDefinition inst)
{
  // Unmanaged instances read the field directly; managed ones report the access by field index
  // before returning the value.
  if (inst.pcStateManager == null)
  {
    return inst.jpaId;
  }
  inst.pcStateManager.accessingField(0 + pcInheritedFieldCount);
  return inst.jpaId;
}

private static final void pcSetjpaId(TriggerTriggerSourceDefinition inst, long val)
{
  if (inst.pcStateManager == null)
  {
    inst.jpaId = val;
    return;
  }
  inst.pcStateManager.settingLongField(inst, 0 + pcInheritedFieldCount, inst.jpaId, val, 0);
}

private static final int pcGetsequence(TriggerTriggerSourceDefinition inst)
{
  if (inst.pcStateManager == null)
  {
    return inst.sequence;
  }
  inst.pcStateManager.accessingField(1 + pcInheritedFieldCount);
  return inst.sequence;
}

private static final void pcSetsequence(TriggerTriggerSourceDefinition inst, int val)
{
  if (inst.pcStateManager == null)
  {
    inst.sequence = val;
    return;
  }
  inst.pcStateManager.settingIntField(inst, 1 + pcInheritedFieldCount, inst.sequence, val, 0);
}

private static final long pcGettriggerOID(TriggerTriggerSourceDefinition inst)
{
  if (inst.pcStateManager == null)
  {
    return inst.triggerOID;
  }
  inst.pcStateManager.accessingField(2 + pcInheritedFieldCount);
  return inst.triggerOID;
}

private static final void pcSettriggerOID(TriggerTriggerSourceDefinition inst, long val)
{
  if (inst.pcStateManager == null)
  {
    inst.triggerOID = val;
    return;
  }
  inst.pcStateManager.settingLongField(inst, 2 + pcInheritedFieldCount, inst.triggerOID, val, 0);
}

private static final long pcGettriggerSrcDefOID(TriggerTriggerSourceDefinition inst)
{
  if (inst.pcStateManager == null)
  {
    return inst.triggerSrcDefOID;
  }
  inst.pcStateManager.accessingField(3 + pcInheritedFieldCount);
  return inst.triggerSrcDefOID;
}

private static final void pcSettriggerSrcDefOID(TriggerTriggerSourceDefinition inst, long val)
{
  if (inst.pcStateManager == null)
  {
    inst.triggerSrcDefOID = val;
    return;
  }
  inst.pcStateManager.settingLongField(inst, 3 + pcInheritedFieldCount, inst.triggerSrcDefOID, val, 0);
}

}
