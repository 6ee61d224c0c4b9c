/*
 * Abstract JPA entity for certificate exchange requests, stored in table certexchRequests with
 * subclasses told apart by class name, that owns an ordered list of trust requests. It implements
 * OpenJPA's PersistenceCapable contract directly: the public getters and the add and remove
 * methods go through private static pcGet accessors, which notify an attached StateManager before
 * reading, and the manager reads and writes fields by number through pcProvideField and
 * pcReplaceField. Field numbers 0, 1 and 2 are jpaId, jpaVersion and trustRequests, and that same
 * order holds in pcFieldNames, pcFieldTypes, every switch and the Externalizable read and write.
 * With no StateManager, each accessor falls back to the plain field.
 */
package com.dalrolia.collaboration.certexchange;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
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
 * A CertExchange request is a base class that represents transport-protocol
 * independent base information.
 * <p>
 * Subclasses of this provide a transport-independent layer, with implementations of this class providing
 * transport-independent metadata.
 * This class is abstract and not useful instantiated as a standalone class.
 * This class is <b>not</b> thread-safe.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, 
        justification="these findbugs are in the OpenJPA code, not fixable from our code.")
@Entity
@Table(name = "certexchRequests")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
public abstract class CertExchangeRequest<T extends CertExchangeTrustRequest> extends AbstractPersistableObject
    implements PersistenceCapable, Externalizable
{
    /**
     * An enumeration of sort order by which tasks can be searched for.
     */
    public enum SortOrder {
        ASCENDING,
        DESCENDING
    }
    
    // Database-generated primary key held in column OID; it becomes the LongId object id built by
    // pcNewObjectIdInstance and set by pcCopyKeyFieldsFromObjectId.
    @Id
    @GeneratedValue
    @Column(name="OID")	 
	public long jpaId;
    
    // JPA version column used for optimistic locking; when no StateManager is attached, a non-zero
    // value here is one of the signs pcIsDetached uses to report TRUE.
    @Version
    @Column(name="JdoVersion")
    public int jpaVersion;
    
    // Ordered by the Sequence column and joined through a non-null RequestOID column; persisting
    // or removing this request cascades to its trust requests, which are marked dependent so they
    // are deleted along with it.
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    @JoinColumn(name = "RequestOID", nullable = false)
    public List trustRequests;
	
    /**
     * Constructor.
     */
    public CertExchangeRequest() {
    	// Starts with an empty list so addTrustRequest works on a new, unmanaged instance;
    	// pcClearFields sets the field back to null.
    	trustRequests = new LinkedList<CertExchangeTrustRequest>();
    }

    public long getJpaId() {
    	return pcGetjpaId(this);
    }

    public int getJpaVersion() {
    	return pcGetjpaVersion(this);
    }

    // Casts through List<?> to turn the raw list into List<T>; the caller gets the field's own
    // list, so adding to it directly skips the back-reference that addTrustRequest sets.
    public List<T> getTrustRequests() {
    	return (List<T>) (List<?>) pcGettrustRequests(this);
    }

    // Reads the list through pcGettrustRequests so a managed instance is notified before the
    // lazily fetched list is used, then points the child back at this request, which the non-null
    // RequestOID join column relies on; trustRequest must not be null.
    public void addTrustRequest(final T trustRequest) {
    	pcGettrustRequests(this).add(trustRequest);
    	trustRequest.setRequest(this);
    }

    // Mirror of addTrustRequest: takes the child out of the list and clears its back-reference to
    // this request.
    public void removeTrustRequest(final T trustRequest) {
    	pcGettrustRequests(this).remove(trustRequest);
    	trustRequest.setRequest(null);
    }

    /**
     * Get the type of this request.
     * It is expected that clients will know the correct subclass of CertExchangeRequest to instantiate,
     * and this type would be the telltale that identifies whether this is the correct subclass or not.
     * @return the type of the request
     */
    public abstract String getType();
    
    /**
     * Get the messageOriginated Calendar of this request.
     * It is expected that implementing classes of this abstract class provide this information
     * as appropriate.
     * @return the messageOriginated Calendar, or null if not implemented in the subclass
     */
    public abstract Calendar getMessageOriginated();
    
    /**
	 * Get the Request ID for this request.
	 * This should be an identifier that is unique within the
	 * recipient's system, and will uniquely identify this request.
	 * Clients of this class may choose to use a Request ID that comes from another system,
	 * such as an EDI Message ID or a Business Document ID for a particular exchange.
	 * Whatever format is used, it must be unique enough so that the same Request ID is not
	 * generated on successive calls to the generate method.
	 * @return the request ID
	 */
	abstract public String getRequestId();
	
	/**
	 * @return true if this request supports a respond-by date, false otherwise
	 */
	abstract public boolean supportsRespondByDate();

    public int pcGetEnhancementContractVersion() {return 2;}
    static Class listClass;
    static Class certExchangeRequestClass;
    // Turns a ClassNotFoundException into the unchecked NoClassDefFoundError so it can be called
    // from the static initializer and from field-initializing expressions.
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

    // Resets every managed field to its Java default; after this trustRequests is null, unlike a
    // newly constructed instance.
    protected void pcClearFields()
    {
        jpaId=0L;
        jpaVersion=0;
        trustRequests=null;
    }

    // The class is abstract, so neither overload can build an instance; both always throw
    // UserException.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        throw new UserException();
    }

    // Must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags and the number of cases
    // in each field switch below.
    protected static int pcGetManagedFieldCount()
    {
        return 3;
    }

    // Field numbers are offset by pcInheritedFieldCount, which is never assigned here and so stays
    // 0. Local 0 is jpaId, 1 is jpaVersion and 2 is trustRequests.
    public void pcReplaceField(int field)
    {
        final int pc = field - pcInheritedFieldCount;
        if(pc < 0)
            throw new IllegalArgumentException();
        switch(pc)
        {
            case 0:
                    // The StateManager supplies the value to store; the field is written here, not
                    // inside the manager.
                    jpaId = pcStateManager.replaceLongField(this, field);
                    return;
            case 1:
                    jpaVersion = pcStateManager.replaceIntField(this, field);
                    // Setting pcVersionInit records that the version was loaded, so pcIsDetached
                    // can answer TRUE even if the loaded version is 0.
                    pcVersionInit = true;
                    return;
            case 2:
                    trustRequests = (List)pcStateManager.replaceObjectField(this, field);
                    return;
        }
        // Reached for field numbers of 3 or more, which this class does not manage.
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int fields[])
    {
        for(int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);

    }

    // Inverse of pcReplaceField: hands the current value of one numbered field to the
    // StateManager; numbers below 0 or above 2 throw IllegalArgumentException.
    public void pcProvideField(int field)
    {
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
                    pcStateManager.providedObjectField(this, field, trustRequests);
                    return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int fields[])
    {
        for(int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);

    }

    // Copies one numbered field from another instance; for trustRequests only the reference is
    // assigned, so both objects then share one list.
    protected void pcCopyField(CertExchangeRequest obj, int field)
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
                    trustRequests = obj.trustRequests;
                    return;
        }
        throw new IllegalArgumentException();
    }

    // Both instances must share the same StateManager and it must be non-null; otherwise
    // IllegalArgumentException or IllegalStateException is thrown before any field is copied.
    public void pcCopyFields(Object obj, int fields[])
    {
        CertExchangeRequest other = (CertExchangeRequest)obj;
        if(other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null)
            throw new IllegalStateException();
        for(int i = 0; i < fields.length; i++)
            pcCopyField(other, fields[i]);

    }

    public Object pcGetGenericContext()
    {
        return pcStateManager != null ? pcStateManager.getGenericContext() : null;
    }

    // These status queries delegate to the StateManager when one is attached and otherwise report
    // null or false, meaning an unmanaged instance counts as not deleted, new, persistent,
    // transactional or serializing.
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

    // Runs RedefinitionHelper.dirtyCheck on the manager before reading its dirty flag; an
    // unmanaged instance is never reported dirty.
    public boolean pcIsDirty()
    {
        if(pcStateManager == null)
            return false;
        StateManager sm = pcStateManager;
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

    // Marks the named field dirty on the StateManager; on an unmanaged instance the call does
    // nothing.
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
        // Unmanaged instances report their own jpaVersion, boxed as an Integer.
        return pcStateManager != null ? pcStateManager.getVersion() : new Integer(jpaVersion);
    }

    // If a manager is already attached, the current manager decides what replaces it, so the
    // argument is not assigned directly; only the first attach stores sm as given.
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException
    {
        if(pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }

    // Both pcCopyKeyFieldsToObjectId overloads always throw InternalException.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    // The oid must be a LongId, or the cast throws ClassCastException; its id is stored into field
    // 0, jpaId, through the consumer.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
    {
        LongId o = (LongId)oid;
        fc.storeLongField(0 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        LongId o = (LongId)oid;
        jpaId=o.getId();
    }

    public Object pcNewObjectIdInstance(Object oid)
    {
        // Builds the id from the given object, which is cast to String, so any other type throws
        // ClassCastException; the class object is loaded once and cached in
        // certExchangeRequestClass.
        return new LongId(certExchangeRequestClass != null ? certExchangeRequestClass : (certExchangeRequestClass = loadClass("com.dalrolia.collaboration.certexchange.CertExchangeRequest")), (String)oid);
    }

    public Object pcNewObjectIdInstance()
    {
        // Uses the current jpaId read straight from the field, without notifying the StateManager.
        return new LongId(certExchangeRequestClass != null ? certExchangeRequestClass : (certExchangeRequestClass = loadClass("com.dalrolia.collaboration.certexchange.CertExchangeRequest")),jpaId);
    }

    // When managed, the StateManager is told the field is being accessed before the value is read,
    // giving it a chance to load the field first; the same pattern holds in pcGetjpaVersion and
    // pcGettrustRequests.
    private static final long pcGetjpaId(CertExchangeRequest instance)
    {
        if(instance.pcStateManager == null)
            return instance.jpaId;
        else
            instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.jpaId;
    }

    // When managed, the field is not assigned here: the StateManager receives the old and new
    // values and is left to store the new one.
    private static final void pcSetjpaId(CertExchangeRequest instance, long val)
    {
        if(instance.pcStateManager == null)
            instance.jpaId = val;
        else
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(CertExchangeRequest instance)
    {
        if(instance.pcStateManager == null)
            return instance.jpaVersion;
        else
            instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.jpaVersion;
    }

    private static final void pcSetjpaVersion(CertExchangeRequest instance, int val)
    {
        // Unmanaged writes also set pcVersionInit, matching pcReplaceField, so the instance then
        // counts as detached.
        if(instance.pcStateManager == null)
        {
            instance.jpaVersion = val;
            instance.pcVersionInit = true;
        } else
        {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.jpaVersion, val, 0);
        }
    }

    private static final List pcGettrustRequests(CertExchangeRequest instance)
    {
        if(instance.pcStateManager == null)
            return instance.trustRequests;
        else
            instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return instance.trustRequests;
    }

    private static final void pcSettrustRequests(CertExchangeRequest instance, List val)
    {
        if(instance.pcStateManager == null)
            instance.trustRequests = val;
        else
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 2, instance.trustRequests, val, 0);
    }

    // Returns a three-way answer: the StateManager's view when attached; otherwise TRUE if a
    // detached state other than the DESERIALIZED marker is stored, or the version is non-zero, or
    // a version was ever set; otherwise null. A new unmanaged instance with version 0 and no
    // detached state gives null.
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

    private static int pcInheritedFieldCount;
    protected transient boolean pcVersionInit;
    // Null while the instance is unmanaged; every accessor in this class checks it to choose
    // between direct field access and delegation.
    protected transient StateManager pcStateManager;
    private static String pcFieldNames[] = {
        "jpaId", "jpaVersion", "trustRequests"
    };
    private static Class pcFieldTypes[];
    private static byte pcFieldFlags[] = {
        26, 21, 5
    };
    private static Class pcPCSuperclass;
    private transient Object pcDetachedState;

    static
    {
        // Types must follow the same field order as pcFieldNames: long jpaId, int jpaVersion, then
        // List trustRequests.
        pcFieldTypes = (new Class[] {
            Long.TYPE, Integer.TYPE, listClass != null ? listClass : (listClass = loadClass("java.util.List"))
        });
        // Registers field names, types and flags with PCRegistry when the class is loaded, under
        // the alias CertExchangeRequest.
        PCRegistry.register(certExchangeRequestClass != null ? certExchangeRequestClass : (certExchangeRequestClass = loadClass("com.dalrolia.collaboration.certexchange.CertExchangeRequest")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CertExchangeRequest", null);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // The read order must match writeExternal exactly: unmanaged data, detached state, state
        // manager slot, then jpaId, jpaVersion and trustRequests.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // The cast accepts the null written by an unmanaged writer, which leaves pcStateManager
        // unset.
        pcReplaceStateManager((StateManager)in.readObject());
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        trustRequests = (List) in.readObject();
        // After the fields are restored, a StateManager read from the stream is told about the
        // deserialized list, which is field 2.
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(2);
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
    {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        pcWriteUnmanaged(out);
        if (pcStateManager != null)
        {
            // When managed, the StateManager writes the detached form itself; if it reports that
            // it did, the fields below are not written.
            if (pcStateManager.writeDetached(out)) return;
        }
        else
        {
            out.writeObject(pcGetDetachedState());
            // The null placeholder stands in for the state manager so readExternal's second
            // readObject stays aligned.
            out.writeObject(null);// no state manager
        }
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(trustRequests);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
    {
    }
}
