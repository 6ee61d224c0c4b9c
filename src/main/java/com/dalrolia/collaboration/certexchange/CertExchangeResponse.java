/*
 * Abstract persistent base for certificate-exchange responses. It stores a generated id, an
 * optimistic-lock version and an ordered list of trust responses, and implements OpenJPA's
 * PersistenceCapable contract by hand. Public getters and the add method read fields through
 * static pcGet helpers, which tell an attached StateManager before a field is touched so it can
 * load lazy data. The StateManager reaches the fields by absolute index through the replace and
 * provide methods. Externalizable writes and reads the same sequence: unmanaged hook, detached
 * state, state manager, id, version, list.
 */
package com.dalrolia.collaboration.certexchange;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Base class for CertExchange responses.
 */
@Entity
@Table(name = "certexchResponses")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"},justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class CertExchangeResponse<T extends CertExchangeTrustResponse> extends AbstractPersistableObject
    implements PersistenceCapable, Externalizable
{
    // Primary key, managed field 0; also the value wrapped in the LongId object ids built below.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    public long jpaId;

    // Optimistic-lock version, managed field 1; pcIsDetached treats a non-zero value as a sign the
    // object was once persisted.
    @Version
    @Column(name = "JdoVersion")
    public int jpaVersion;

    // Managed field 2: the raw List starts as an empty LinkedList, is ordered by the Sequence
    // column and joined on ResponseOID, and persist and remove cascade to its elements.
    @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @OrderColumn(name="Sequence")
    @JoinColumn(name="ResponseOID", nullable=false)
    @ElementDependent(value=true)
    public List trustResponses = new LinkedList<CertExchangeTrustResponse>();


    public long getJpaId()
    {
        // Goes through pcGetjpaId so an attached StateManager is told of the read first.
        return pcGetjpaId(this);
    }

    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    public List<T> getTrustResponses()
    {
        // The raw List is returned as List<T> without any element check, so the caller's T is not
        // verified.
        return pcGettrustResponses(this);
    }

    public void addTrustResponse(T trustResponse)
    {
        // Fetching through the helper first lets a lazily loaded list be loaded before the element
        // is appended.
        pcGettrustResponses(this).add(trustResponse);
    }

    public int pcGetEnhancementContractVersion() {return 2;}
    static Class listClass;
    static Class certExchangeResponseClass;
    // Turns ClassNotFoundException into NoClassDefFoundError, so a missing class fails as an Error
    // rather than a checked exception.
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields()
    {
        // Resets to type defaults; the list becomes null, not an empty list.
        jpaId=0L;
        jpaVersion=0;
        trustResponses=null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        // The class is abstract, so asking it for a new instance always throws UserException.
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        throw new UserException();
    }

    protected static int pcGetManagedFieldCount()
    {
        return 3;
    }

    public void pcReplaceField(int field)
    {
        // field is an absolute index; pcInheritedFieldCount stays 0 because nothing here assigns
        // it, so for example index 2 maps to trustResponses.
        final int pc = field - pcInheritedFieldCount;
        if(pc < 0)
            throw new IllegalArgumentException();
        switch(pc)
        {
            case 0:
                    jpaId = pcStateManager.replaceLongField(this, field);
                    return;
            case 1:
                    jpaVersion = pcStateManager.replaceIntField(this, field);
                    // Records that the version has been set, which pcIsDetached checks even when
                    // the version is still 0.
                    pcVersionInit = true;
                    return;
            case 2:
                    trustResponses = (List)pcStateManager.replaceObjectField(this, field);
                    return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int fields[])
    {
        // Stops at the first invalid index, because pcReplaceField throws.
        for(int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);

    }

    public void pcProvideField(int field)
    {
        // Pushes the current value to the StateManager, the reverse direction of pcReplaceField.
        final int pc = field - pcInheritedFieldCount;
        if(pc < 0)
            throw new IllegalArgumentException();
        switch(pc)
        {
            case 0:
                    pcStateManager.providedLongField(this, field, jpaId);
                    return;
            case 1:
                    pcStateManager.providedIntField(this, field, jpaVersion);
                    return;
            case 2:
                    pcStateManager.providedObjectField(this, field, trustResponses);
                    return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int fields[])
    {
        for(int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);

    }

    // Copies raw values with no StateManager notification; the list is shared by reference, not
    // copied.
    protected void pcCopyField(CertExchangeResponse obj, int field)
    {
        final int pc = field - pcInheritedFieldCount;
        if(pc < 0)
            throw new IllegalArgumentException();
        switch(pc)
        {
            case 0:
                    jpaId = obj.jpaId;
                    return;
            case 1:
                    jpaVersion = obj.jpaVersion;
                    return;
            case 2:
                    trustResponses = obj.trustResponses;
                    return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object obj, int fields[])
    {
        CertExchangeResponse other = (CertExchangeResponse)obj;
        // Both objects must share one StateManager; two unmanaged objects pass this check but fail
        // the null check next.
        if(other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null)
            throw new IllegalStateException();
        for(int i = 0; i < fields.length; i++)
            pcCopyField(other, fields[i]);

    }

    public Object pcGetGenericContext()
    {
        // Each of these status queries falls back to null or false when no StateManager is
        // attached.
        return pcStateManager != null ? pcStateManager.getGenericContext() : null;
    }

    @Override
    public Object pcFetchObjectId()
    {
        return pcStateManager != null ? pcStateManager.fetchObjectId() : null;
    }

    @Override
    public boolean pcIsDeleted()
    {
        return pcStateManager != null ? pcStateManager.isDeleted() : false;
    }

    public boolean pcIsDirty()
    {
        if(pcStateManager == null)
            return false;
        StateManager sm = pcStateManager;
        // Runs a dirty check before asking, so isDirty can reflect changes the StateManager has
        // not yet noticed.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew()
    {
        return pcStateManager != null ? pcStateManager.isNew() : false;
    }

    public boolean pcIsPersistent()
    {
        return pcStateManager != null ? pcStateManager.isPersistent() : false;
    }

    public boolean pcIsTransactional()
    {
        return pcStateManager != null ? pcStateManager.isTransactional() : false;
    }

    public boolean pcSerializing()
    {
        return pcStateManager != null ? pcStateManager.serializing() : false;
    }

    public void pcDirty(String fieldName)
    {
        if(pcStateManager != null)
            pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    public Object pcGetVersion()
    {
        // When unmanaged, the plain version field is boxed and returned instead.
        return pcStateManager != null ? pcStateManager.getVersion() : new Integer(jpaVersion);
    }

    // Synchronized so concurrent replacements do not interleave; an existing manager decides what
    // replaces it.
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException
    {
        if(pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
    {
        // Copying key fields into an object id is not supported here; both overloads throw
        // InternalException.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
    {
        LongId o = (LongId)oid;
        // Takes the long out of the LongId and hands it to the consumer at jpaId's absolute index.
        fc.storeLongField(0 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        LongId o = (LongId)oid;
        jpaId=o.getId();
    }

    public Object pcNewObjectIdInstance(Object oid)
    {
        // Builds the id from its String form; a non-String oid fails with ClassCastException. The
        // Class is loaded once and cached.
        return new LongId(certExchangeResponseClass != null ? certExchangeResponseClass : (certExchangeResponseClass = loadClass("com.dalrolia.collaboration.certexchange.CertExchangeResponse")), (String)oid);
    }

    public Object pcNewObjectIdInstance()
    {
        return new LongId(certExchangeResponseClass != null ? certExchangeResponseClass : (certExchangeResponseClass = loadClass("com.dalrolia.collaboration.certexchange.CertExchangeResponse")),jpaId);
    }

    // With a StateManager attached, accessingField runs first, which may load the value, and then
    // the field is read.
    private static final long pcGetjpaId(CertExchangeResponse instance)
    {
        if(instance.pcStateManager == null)
            return instance.jpaId;
        else
            instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.jpaId;
    }

    // When managed, the StateManager gets old and new values and does the assignment; this method
    // does not write the field itself.
    private static final void pcSetjpaId(CertExchangeResponse instance, long val)
    {
        if(instance.pcStateManager == null)
            instance.jpaId = val;
        else
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(CertExchangeResponse instance)
    {
        if(instance.pcStateManager == null)
            return instance.jpaVersion;
        else
            instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.jpaVersion;
    }

    private static final void pcSetjpaVersion(CertExchangeResponse instance, int val)
    {
        if(instance.pcStateManager == null)
        {
            // Unmanaged writes also set pcVersionInit so the object later counts as detached.
            instance.jpaVersion = val;
            instance.pcVersionInit = true;
        } else
        {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.jpaVersion, val, 0);
        }
    }

    private static final List pcGettrustResponses(CertExchangeResponse instance)
    {
        if(instance.pcStateManager == null)
            return instance.trustResponses;
        else
            instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return instance.trustResponses;
    }

    private static final void pcSettrustResponses(CertExchangeResponse instance, List val)
    {
        if(instance.pcStateManager == null)
            instance.trustResponses = val;
        else
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 2, instance.trustResponses, val, 0);
    }

    // Checked in order: StateManager, stored detached state other than the DESERIALIZED marker,
    // non-zero version, version ever set. A new object with version 0 that was never versioned
    // yields null, meaning unknown.
    public Boolean pcIsDetached()
    {
        if(pcStateManager != null)
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if(jpaVersion != 0)
            return Boolean.TRUE;
        if(pcVersionInit)
            return Boolean.TRUE;
        else
            return null;
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state)
    {
        pcDetachedState = state;
    }

    // Offset added to every local index; no assignment here changes it from 0.
    private static int pcInheritedFieldCount;
    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;
    // Position in this array matches each field's index in the switch statements.
    private static String pcFieldNames[] = {
        "jpaId", "jpaVersion", "trustResponses"
    };
    private static Class pcFieldTypes[];
    private static byte pcFieldFlags[] = {
        26, 21, 5
    };
    // Never assigned, so registration passes null as the persistence-capable superclass.
    private static Class pcPCSuperclass;
    private transient Object pcDetachedState;

    // pcFieldTypes must be filled before register runs, since registration passes it along with
    // the names and flags under the alias CertExchangeResponse.
    static
    {
        pcFieldTypes = (new Class[] {
            Long.TYPE, Integer.TYPE, listClass != null ? listClass : (listClass = loadClass("java.util.List"))
        });
        PCRegistry.register(certExchangeResponseClass != null ? certExchangeResponseClass : (certExchangeResponseClass = loadClass("com.dalrolia.collaboration.certexchange.CertExchangeResponse")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CertExchangeResponse", null);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Reads must follow writeExternal's order exactly, or the id, version and list are read
        // from the wrong positions.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        trustResponses = (List) in.readObject();
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(2);
    }

    // Empty hook for subclasses to read their own unmanaged state, paired with pcWriteUnmanaged.
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
    {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        pcWriteUnmanaged(out);
        if (pcStateManager != null)
        {
            // If writeDetached returns true it has written everything needed, so no field values
            // follow.
            if (pcStateManager.writeDetached(out)) return;
        }
        else
        {
            out.writeObject(pcGetDetachedState());
            // A null placeholder keeps the stream layout the same, so readExternal can always read
            // a StateManager slot.
            out.writeObject(null);// no state manager
        }
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(trustResponses);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
    {
    }

}
