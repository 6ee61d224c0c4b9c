/*
 * Maps a security algorithm record (generated id, version and four strings: oid, w3c, enumeration
 * type and algorithm) onto the SecurityAlgorithms table and implements OpenJPA's
 * PersistenceCapable contract by hand. Every public getter and setter goes through a static
 * pcGet/pcSet helper. With no StateManager attached, that helper touches the raw field. Otherwise
 * it reports the read or change to the StateManager under the field's fixed index. The
 * StateManager reads and writes fields by the same indexes through pcProvideField and
 * pcReplaceField, so pcFieldNames, pcFieldTypes, pcFieldFlags and every switch must stay in one
 * order, and Externalizable serialization reads back exactly what writeExternal wrote.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Persistent security algorithm (OID, W3C identifier, enumeration type and
 * algorithm name), mapped to the SecurityAlgorithms table and carrying the
 * OpenJPA enhancement contract.
 * 
 * @see {@link AbstractPersistableObject}
 */

@Entity
@Table(name = "SecurityAlgorithms")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class AbstractAlgorithm extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
    // Primary key, generated on persist; managed field index 2 and the long wrapped in this
    // entity's LongId identity.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    long jpaId;

    // Optimistic-lock version column at field index 3; pcIsDetached uses a zero value with
    // pcVersionInit false to report an unmanaged instance as undecided.
    @Version
    @Column(name = "JdoVersion")
    int jpaVersion;
    // The four mapped strings hold indexes 4 (oid), 5 (w3c), 1 (enumerationType) and 0
    // (algorithm), because the six managed fields are indexed in alphabetical order of their
    // names.
    @Column(name = "AlgorithmOid")
    String oid;
    @Column(name = "W3C")
    String w3c;
    @Column(name = "EnumerationType")
    String enumerationType;
    @Column(name = "Algorithm")
    String algorithm;

    // lazily resolved class references used by the OpenJPA metadata below
    static Class stringClass;

    // Holds this class's Class object, filled the first time the static registration block runs
    // and reused afterwards.
    static Class abstractAlgorithmClass;

    /**
     * This is only used for JPA entities
     */
    public AbstractAlgorithm()
    {
    }

    /**
     * Builds the algorithm from its JAXB v20b counterpart.
     * 
     * @param source the JAXB algorithm to copy from
     * @throws CpaException
     */
    public AbstractAlgorithm(com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractAlgorithm source)
        throws CpaException
    {
        // No StateManager is attached yet, so parseAlgorithm's setters assign each value straight
        // to its field.
        parseAlgorithm(source);
    }

    public long getJpaId()
    {
        // Routed through pcGetjpaId so an attached StateManager is told of the read before the
        // field value is returned.
        return pcGetjpaId(this);
    }

    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    public String getOid()
    {
        return pcGetoid(this);
    }

    public void setOid(String oid)
    {
        // Routed through pcSetoid so an attached StateManager receives both the old and the new
        // value; an unmanaged instance just assigns.
        pcSetoid(this, oid);
    }

    public String getW3c()
    {
        return pcGetw3c(this);
    }

    public void setW3c(String w3c)
    {
        pcSetw3c(this, w3c);
    }

    public String getEnumerationType()
    {
        return pcGetenumerationType(this);
    }

    public void setEnumerationType(String enumerationType)
    {
        pcSetenumerationType(this, enumerationType);
    }

    public String getAlgorithm()
    {
        return pcGetalgorithm(this);
    }

    public void setAlgorithm(String algorithm)
    {
        pcSetalgorithm(this, algorithm);
    }

    /**
     * This method transfers the properties from the source object to the JPA
     * persisted instance of the object.
     * 
     * @param source the JAXB algorithm to copy from
     * @throws CpaException
     */
    protected void parseAlgorithm(com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractAlgorithm source)
        throws CpaException
    {
        // Values are copied one setter at a time, so a managed instance sees four separate field
        // changes; a null source fails with NullPointerException at this first call, before
        // anything is set.
        pcSetoid(this, source.getOid());
        pcSetw3c(this, source.getW3c());
        pcSetenumerationType(this, source.getEnumerationType());
        pcSetalgorithm(this, source.getAlgorithm());
    }

    /***********************************************************************
     * OpenJPA runtime contract magic ensues
     ***********************************************************************/

    @Override
    public int pcGetEnhancementContractVersion()
    {
        // Tells the OpenJPA runtime which contract version the methods below follow.
        return 2;
    }

    static Class loadClass(String classname)
    {
        try
        {
            // Class.forName resolves the name through this class's own class loader.
            return Class.forName(classname);
        }
        catch (ClassNotFoundException e)
        {
            // Rethrown as an Error because callers sit in static initializers, where checked
            // exceptions cannot escape; a missing class makes initialization of AbstractAlgorithm
            // itself fail.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields()
    {
        // Resets all six managed fields to their Java defaults; pcNewInstance calls this when
        // asked for a cleared instance.
        this.algorithm = null;
        this.enumerationType = null;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.oid = null;
        this.w3c = null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        AbstractAlgorithm result = new AbstractAlgorithm();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        // The identity must be a LongId, or the cast throws ClassCastException; a LongId holding
        // 42 leaves the new instance with jpaId 42.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        AbstractAlgorithm result = new AbstractAlgorithm();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // Zero because pcPCSuperclass is null, so no managed fields come from a superclass and local
    // indexes 0 to 5 equal absolute indexes.
    private static int pcInheritedFieldCount = 0;

    protected static int pcGetManagedFieldCount()
    {
        // Six managed fields, matching the length of the three metadata arrays and the cases in
        // each switch.
        return 6;
    }

    public void pcReplaceField(int index)
    {
        // Turns an absolute index into this class's local one; with nothing inherited, index 4
        // stays 4 and selects oid, and a negative index is rejected.
        int field = index - pcInheritedFieldCount;
        if (field < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (field)
        {
            case 0:
                // The StateManager supplies the new value, which is assigned directly without
                // going back through the pcSet helpers.
                this.algorithm = this.pcStateManager.replaceStringField(this, index);
                return;
            case 1:
                this.enumerationType = this.pcStateManager.replaceStringField(this, index);
                return;
            case 2:
                this.jpaId = this.pcStateManager.replaceLongField(this, index);
                return;
            case 3:
                this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
                // Records that the version now holds a real value, so pcIsDetached can tell a
                // loaded version of 0 from one never set.
                this.pcVersionInit = true;
                return;
            case 4:
                this.oid = this.pcStateManager.replaceStringField(this, index);
                return;
            case 5:
                this.w3c = this.pcStateManager.replaceStringField(this, index);
                return;
        }
        // Any index above 5 falls past every case and is rejected here.
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] index)
    {
        for (int i = 0; i < index.length; i++)
        {
            // Indexes are handled in array order, so an invalid entry throws after the earlier
            // fields have already been replaced.
            pcReplaceField(index[i]);
        }
    }

    public void pcProvideField(int index)
    {
        // The current raw value is handed to the StateManager without calling accessingField, so
        // providing a field never counts as a read.
        int field = index - pcInheritedFieldCount;
        if (field < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (field)
        {
            case 0:
                this.pcStateManager.providedStringField(this, index, this.algorithm);
                return;
            case 1:
                this.pcStateManager.providedStringField(this, index, this.enumerationType);
                return;
            case 2:
                this.pcStateManager.providedLongField(this, index, this.jpaId);
                return;
            case 3:
                this.pcStateManager.providedIntField(this, index, this.jpaVersion);
                return;
            case 4:
                this.pcStateManager.providedStringField(this, index, this.oid);
                return;
            case 5:
                this.pcStateManager.providedStringField(this, index, this.w3c);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] index)
    {
        for (int i = 0; i < index.length; i++)
            pcProvideField(index[i]);
    }

    protected void pcCopyField(AbstractAlgorithm obj, int index)
    {
        // Copies the raw field from another instance without notifying any StateManager; index
        // checks match pcReplaceField.
        int field = index - pcInheritedFieldCount;
        if (field < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (field)
        {
            case 0:
                this.algorithm = obj.algorithm;
                return;
            case 1:
                this.enumerationType = obj.enumerationType;
                return;
            case 2:
                this.jpaId = obj.jpaId;
                return;
            case 3:
                this.jpaVersion = obj.jpaVersion;
                return;
            case 4:
                this.oid = obj.oid;
                return;
            case 5:
                this.w3c = obj.w3c;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object pc, int[] index)
    {
        // A pc that is not an AbstractAlgorithm throws ClassCastException. Mismatched managers are
        // rejected before the null check, so the IllegalStateException is only reached when both
        // instances share a null StateManager.
        AbstractAlgorithm o = (AbstractAlgorithm) pc;
        if (o.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < index.length; i++)
            pcCopyField(o, index[i]);
    }

    public Object pcGetGenericContext()
    {
        // Like the status queries that follow, this answers null or false for an unmanaged
        // instance instead of touching a StateManager.
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId()
    {
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty()
    {
        if (this.pcStateManager == null)
            return false;
        // RedefinitionHelper.dirtyCheck runs against the StateManager before isDirty is asked, so
        // its answer comes after that check.
        RedefinitionHelper.dirtyCheck(this.pcStateManager);
        return this.pcStateManager.isDirty();
    }

    public boolean pcIsNew()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.serializing();
    }

    public void pcDirty(String fieldname)
    {
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(fieldname);
    }

    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    }

    public Object pcGetVersion()
    {
        // An unmanaged instance reports its own version field boxed; a managed one defers to the
        // StateManager.
        if (this.pcStateManager == null)
            return new Integer(this.jpaVersion);
        return this.pcStateManager.getVersion();
    }

    protected transient boolean pcVersionInit;

    // Null while the instance is unmanaged; every pc accessor and status method branches on this
    // reference.
    protected transient StateManager pcStateManager;

    // Synchronized so two replacements cannot interleave. An existing StateManager decides through
    // replaceStateManager what takes its place, while the first one is simply assigned.
    synchronized public void pcReplaceStateManager(StateManager sm)
        throws SecurityException
    {
        if (this.pcStateManager != null)
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        else
            this.pcStateManager = sm;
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
        LongId o = (LongId) oid;
        // Instead of assigning jpaId, this variant hands the id to the consumer under absolute
        // index 2, the jpaId slot.
        fc.storeLongField(2 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        LongId o = (LongId) oid;
        this.jpaId = o.getId();
    }

    public Object pcNewObjectIdInstance(Object oid)
    {
        // Builds the identity from its string form, so oid must be a String here or the cast
        // throws ClassCastException.
        return new LongId(com.elronor.webservices.collaboration.profiles.cppa.AbstractAlgorithm.class, (String) oid);
    }

    public Object pcNewObjectIdInstance()
    {
        // Wraps the current jpaId; an instance whose id was never generated or loaded yields a
        // LongId of 0.
        return new LongId(com.elronor.webservices.collaboration.profiles.cppa.AbstractAlgorithm.class, this.jpaId);
    }

    private static Class pcPCSuperclass = null;

    // Each pcGet/pcSet pair below follows one pattern: raw access when unmanaged, otherwise notify
    // the StateManager using pcInheritedFieldCount plus the field's local index.
    private static final String pcGetalgorithm(AbstractAlgorithm o)
    {
        if (o.pcStateManager == null)
            return o.algorithm;
        int field = pcInheritedFieldCount + 0;
        o.pcStateManager.accessingField(field);
        return o.algorithm;
    }

    private static final void pcSetalgorithm(AbstractAlgorithm o, String value)
    {
        if (o.pcStateManager == null)
        {
            o.algorithm = value;
            return;
        }
        int field = pcInheritedFieldCount + 0;
        // This method does not assign the field itself when managed; it passes the old and new
        // values and leaves the change to the StateManager.
        o.pcStateManager.settingStringField(o, field, o.algorithm, value, 0);
    }

    private static final String pcGetenumerationType(AbstractAlgorithm o)
    {
        if (o.pcStateManager == null)
            return o.enumerationType;
        int field = pcInheritedFieldCount + 1;
        o.pcStateManager.accessingField(field);
        return o.enumerationType;
    }

    private static final void pcSetenumerationType(AbstractAlgorithm o, String value)
    {
        if (o.pcStateManager == null)
        {
            o.enumerationType = value;
            return;
        }
        int field = pcInheritedFieldCount + 1;
        o.pcStateManager.settingStringField(o, field, o.enumerationType, value, 0);
    }

    private static final long pcGetjpaId(AbstractAlgorithm o)
    {
        if (o.pcStateManager == null)
            return o.jpaId;
        int field = pcInheritedFieldCount + 2;
        o.pcStateManager.accessingField(field);
        return o.jpaId;
    }

    private static final void pcSetjpaId(AbstractAlgorithm o, long value)
    {
        if (o.pcStateManager == null)
        {
            o.jpaId = value;
            return;
        }
        int field = pcInheritedFieldCount + 2;
        o.pcStateManager.settingLongField(o, field, o.jpaId, value, 0);
    }

    private static final int pcGetjpaVersion(AbstractAlgorithm o)
    {
        if (o.pcStateManager == null)
            return o.jpaVersion;
        int field = pcInheritedFieldCount + 3;
        o.pcStateManager.accessingField(field);
        return o.jpaVersion;
    }

    private static final void pcSetjpaVersion(AbstractAlgorithm o, int value)
    {
        if (o.pcStateManager == null)
        {
            o.jpaVersion = value;
            // An unmanaged version write also marks pcVersionInit, as pcReplaceField case 3 does
            // for managed loads.
            o.pcVersionInit = true;
            return;
        }
        int field = pcInheritedFieldCount + 3;
        o.pcStateManager.settingIntField(o, field, o.jpaVersion, value, 0);
    }

    private static final String pcGetoid(AbstractAlgorithm o)
    {
        if (o.pcStateManager == null)
            return o.oid;
        int field = pcInheritedFieldCount + 4;
        o.pcStateManager.accessingField(field);
        return o.oid;
    }

    private static final void pcSetoid(AbstractAlgorithm o, String value)
    {
        if (o.pcStateManager == null)
        {
            o.oid = value;
            return;
        }
        int field = pcInheritedFieldCount + 4;
        o.pcStateManager.settingStringField(o, field, o.oid, value, 0);
    }

    private static final String pcGetw3c(AbstractAlgorithm o)
    {
        if (o.pcStateManager == null)
            return o.w3c;
        int field = pcInheritedFieldCount + 5;
        o.pcStateManager.accessingField(field);
        return o.w3c;
    }

    private static final void pcSetw3c(AbstractAlgorithm o, String value)
    {
        if (o.pcStateManager == null)
        {
            o.w3c = value;
            return;
        }
        int field = pcInheritedFieldCount + 5;
        o.pcStateManager.settingStringField(o, field, o.w3c, value, 0);
    }

    // Field types in index order. The first String element loads java.lang.String into stringClass
    // and the later ones reuse it. Static initializers run in textual order, so these three arrays
    // are filled before the static block below passes them to PCRegistry.
    private static final Class[] pcFieldTypes =
        new Class[] {
            (stringClass != null) ? stringClass : (stringClass = AbstractAlgorithm.loadClass("java.lang.String")),
            (stringClass != null) ? stringClass : (stringClass = AbstractAlgorithm.loadClass("java.lang.String")),
            Long.TYPE,
            Integer.TYPE,
            (stringClass != null) ? stringClass : (stringClass = AbstractAlgorithm.loadClass("java.lang.String")),
            (stringClass != null) ? stringClass : (stringClass = AbstractAlgorithm.loadClass("java.lang.String")),};

    // Per-field flags in the same index order, passed to PCRegistry unchanged.
    private static final byte[] pcFieldFlags =
        new byte[] { 26,
                     26,
                     26,
                     21,
                     26,
                     26,};

    // Alphabetical field names; their positions define the indexes used by every switch, helper
    // and serialization step in this class.
    private static final String[] pcFieldNames =
        new String[] { "algorithm",
                       "enumerationType",
                       "jpaId",
                       "jpaVersion",
                       "oid",
                       "w3c",};

    static
    {
        // Registers the field metadata, a null persistent superclass, the alias
        // "AbstractAlgorithm" and a prototype instance when the class is first initialized.
        PCRegistry
            .register((abstractAlgorithmClass != null) ?
                      abstractAlgorithmClass : (abstractAlgorithmClass = AbstractAlgorithm
                          .loadClass("com.elronor.webservices.collaboration.profiles.cppa.AbstractAlgorithm")),
                      pcFieldNames,
                      pcFieldTypes,
                      pcFieldFlags,
                      pcPCSuperclass,
                      "AbstractAlgorithm",
                      new AbstractAlgorithm());
    }

    /**
     * These fields and methods are used to implement the JPA persistence
     * spec, and are <b>not</b> part of the JavaDoc spec for the CC SDK.
     */
    private transient Object pcDetachedState;

    public Boolean pcIsDetached()
    {
        // Managed instances take the StateManager's answer. Otherwise a detached state that is
        // neither null nor DESERIALIZED gives TRUE, as does a nonzero version. Version 0 with
        // pcVersionInit false gives null, and version 0 with pcVersionInit true falls through to
        // TRUE.
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.isDetached())
                return Boolean.TRUE;
            return Boolean.FALSE;
        }
        else
        {
            // in this case, it's not managed, so we can use the detached state
            // to see if it was marked detached.
            if (pcGetDetachedState() == null || pcGetDetachedState() == PersistenceCapable.DESERIALIZED)
            {
                if (this.jpaVersion == 0)
                {
                    if (!this.pcVersionInit)
                        return null;
                }
                else
                {
                    return Boolean.TRUE;
                }
            }
            return Boolean.TRUE;
        }

    }

    @Override
    public Object pcGetDetachedState()
    {
        return this.pcDetachedState;
    }

    @Override
    public void pcSetDetachedState(Object state)
    {
        this.pcDetachedState = state;
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Reads in exactly the order writeExternal writes: subclass data, detached state,
        // StateManager, then the six fields by index.
        pcReadUnmanaged(in); // allows sub-class to read unmanaged data
        pcSetDetachedState(in.readObject());
        // The second object is the StateManager written by the other side, null when that instance
        // was unmanaged, and it is installed through pcReplaceStateManager.
        pcReplaceStateManager((StateManager) in.readObject());
        this.algorithm = (String) in.readObject();
        this.enumerationType = (String) in.readObject();
        // The id and version travel as primitives through readLong and readInt, matching writeLong
        // and writeInt, so this position in the sequence must not move.
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.oid = (String) in.readObject();
        this.w3c = (String) in.readObject();

    }

    /**
     * Subclasses of the class being enhanced should override this if they
     * will add any managed field before the managed superclass or will
     * be attached to an older enhancement contract
     */
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException,
            ClassNotFoundException
    {

    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // The subclass hook writes first so pcReadUnmanaged finds its data at the same position on
        // read.
        pcWriteUnmanaged(out); // allows sub-class to write data
        if (this.pcStateManager != null)
        {
            // When the StateManager's writeDetached returns true, output is left to it and the
            // field values below are not written here.
            if (this.pcStateManager.writeDetached(out))
                return;
        }
        else
        {
            // not managed at this time, so write the detached state
            out.writeObject(pcGetDetachedState());
            // and there is no stateManager
            out.writeObject(null);
        }
        // Fields follow in index order, strings as objects and id and version as primitives,
        // mirroring readExternal.
        out.writeObject(this.algorithm);
        out.writeObject(this.enumerationType);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.oid);
        out.writeObject(this.w3c);

    }

    // Empty hook for subclasses; an override must pair with pcReadUnmanaged so both sides stay
    // aligned.
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {

    }

}
