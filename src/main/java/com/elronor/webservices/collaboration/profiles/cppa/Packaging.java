/*
 * Maps one packaging definition from the v20b profile model into an OpenJPA entity stored in the
 * CpaPackagings table, holding its id, the parse and generate processing flags and an ordered list
 * of composite lists. The converting constructor copies the id, then the flags, then each
 * converted composite list; after that, callers edit the entity through its getters, setters and
 * index-checked list operations. Every public accessor goes through a static pc accessor that
 * reports reads and writes to an attached StateManager, or touches the field directly when none is
 * attached. The PersistenceCapable and Externalizable methods address the six managed fields by
 * indexes 0 to 5, in the alphabetical order of pcFieldNames, so that order must stay the same in
 * the switches, the accessors and the serialized stream.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ProcessingCapabilities;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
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
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Implements PersistenceCapable directly, so OpenJPA reaches instances through the pc methods
 * below; Externalizable routes the stream form through writeExternal and readExternal.
 */
@Entity
@Table(name = "CpaPackagings")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code."
)
public class Packaging
    extends AbstractPersistableObject
    implements PersistenceCapable, Externalizable
{
    // Database key, filled in by JPA's generated-value strategy; it is managed field 3 and is the
    // value wrapped in this entity's LongId object id.
    @Id
    @Column(name = "OID")
    @GeneratedValue()
    private long jpaId;

    // Optimistic-lock version, managed field 4; a non-zero value also makes pcIsDetached answer
    // true when no StateManager is attached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // Packaging identifier copied from the source profile's getId(); managed field 2.
    @Column(name = "PackagingId")
    private String id;

    // Copy of ProcessingCapabilities.isParse() from the source profile; managed field 5.
    @Column(name = "Parse")
    private boolean parse;

    // Copy of ProcessingCapabilities.isGenerate() from the source profile; managed field 1.
    @Column(name = "Generate")
    private boolean generate;

    // Ordered composite lists held through the PackagingCompLists join table, with positions kept
    // in its Sequence column; persist and remove cascade to the elements, and the list is loaded
    // lazily on first access through pcGetcompositeLists. Managed field 0.
    @JoinTable(
        name = "PackagingCompLists",
        joinColumns = @JoinColumn(name = "PackagingOID"), inverseJoinColumns = @JoinColumn(name = "CompositeListOID"))
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    private List<CompositeList> compositeLists = new ArrayList<CompositeList>();

    public Packaging()
    {
        super();
    }

    // Builds the entity from a v20b profile Packaging; a CpaException raised while converting a
    // composite list propagates to the caller.
    public Packaging( com.elronor.webservices.collaboration.profiles.cppa.v20b.Packaging packaging )
        throws CpaException
    {
        this();
        parsePackaging( packaging );
    }

    // Reads through pcGetjpaId so an attached StateManager sees the access before the value is
    // returned; the other getters follow the same route.
    public long getJpaId()
    {
        return pcGetjpaId( this );
    }

    public int getJpaVersion()
    {
        return pcGetjpaVersion( this );
    }

    public String getId()
    {
        return pcGetid( this );
    }

    // Writes go through pcSetid, which hands the old and new values to an attached StateManager so
    // it can track the change; without one the field is assigned directly.
    public void setId( String id )
    {
        pcSetid( this, id );
    }

    public boolean isProcessingCapabilitiesParse()
    {
        return pcGetparse( this );
    }

    public void setProcessingCapabilitiesParse( boolean parse )
    {
        pcSetparse( this, parse );
    }

    public boolean isProcessingCapabilitiesGenerate()
    {
        return pcGetgenerate( this );
    }

    public void setProcessingCapabilitiesGenerate( boolean generate )
    {
        pcSetgenerate( this, generate );
    }

    // Returns a read-only view over the live list, so later adds and removes on this entity show
    // through it while callers cannot change it; calling it also triggers the lazy load.
    public Collection getCompositeLists()
    {
        return Collections.unmodifiableCollection( pcGetcompositeLists( this ) );
    }
    
    // Equality decides duplicates: an equal entry is removed first, so adding an existing list
    // moves it to the end. Example: [A, B, C] plus A gives [B, C, A].
    public void addCompositeList( CompositeList compositeList )
    {
        if( pcGetcompositeLists( this ).contains( compositeList ) )
        {
            pcGetcompositeLists( this ).remove( compositeList );
        }
        pcGetcompositeLists( this ).add( compositeList );
    }

    // The index is checked first, against the list without any equal entry, which is removed
    // afterwards. The index must be 0 to size of that list; the list is inserted before the
    // current occupant, or appended at size.
    public void addCompositeList( CompositeList compositeList, int index )
    {
        // Example: with [A, B, C], moving B to index 2 lowers maxIndex from 3 to 2, removal leaves
        // [A, C] and insertion gives [A, C, B]; a new D at index 3 passes the check and is
        // appended.
        int maxIndex = pcGetcompositeLists( this ).size();
        if( pcGetcompositeLists( this ).contains( compositeList ) )
        {
            maxIndex--;
        }
        if( index < 0 || index > maxIndex )
        {
            throw new IllegalArgumentException( "Invalid index " + index + " size of Collection = "
                + pcGetcompositeLists( this ).size() );
        }
        // Removal also runs when no equal entry exists, and then changes nothing; it must come
        // before the insert so the index refers to the shortened list.
        pcGetcompositeLists( this ).remove( compositeList );
        pcGetcompositeLists( this ).add( index, compositeList );
    }

    // Returns true only if an equal entry was found; only the first equal entry is removed.
    public boolean removeCompositeList( CompositeList compositeList )
    {
        return pcGetcompositeLists( this ).remove( compositeList );
    }

    // Valid indexes are 0 to size minus 1; anything else raises IllegalArgumentException reporting
    // the current size. The removed element is returned.
    public CompositeList removeCompositeList( int index )
    {
        if( index < 0 || index >= pcGetcompositeLists( this ).size() )
        {
            throw new IllegalArgumentException( "Invalid index " + index + " size of Collection = "
                + pcGetcompositeLists( this ).size() );
        }
        return (CompositeList) pcGetcompositeLists( this ).remove( index );
    }

    // Clears through the managed accessor, so an attached StateManager sees the read before the
    // list is emptied.
    public void removeAllCompositeLists()
    {
        pcGetcompositeLists( this ).clear();
    }

    // Same bounds rule as removeCompositeList(int): 0 to size minus 1, otherwise
    // IllegalArgumentException.
    public CompositeList getCompositeList( int index )
    {
        if( index < 0 || index >= pcGetcompositeLists( this ).size() )
        {
            throw new IllegalArgumentException( "Invalid index " + index + " size of Collection = "
                + pcGetcompositeLists( this ).size() );
        }
        return (CompositeList) pcGetcompositeLists( this ).get( index );
    }

    private void parseProcessingCapabilities(
        com.elronor.webservices.collaboration.profiles.cppa.v20b.Packaging packaging )
    {
        // Both flags go through the managed setters, so the change is tracked if a StateManager is
        // already attached.
        ProcessingCapabilities procCap = packaging.getProcessingCapabilities();
        pcSetparse( this, procCap.isParse() );
        pcSetgenerate( this, procCap.isGenerate() );
    }

    private void parseCompositeLists(
        com.elronor.webservices.collaboration.profiles.cppa.v20b.Packaging packaging )
        throws CpaException
    {
        // Each source list is converted with the CompositeList converting constructor and appended
        // via addCompositeList, so source order is kept and an entry equal to an earlier one moves
        // to the end instead of appearing twice.
        for( Iterator iter = packaging.getCompositeLists().iterator(); iter.hasNext(); )
        {
            com.elronor.webservices.collaboration.profiles.cppa.v20b.CompositeList compositeList =
                (com.elronor.webservices.collaboration.profiles.cppa.v20b.CompositeList) iter.next();
            addCompositeList( new CompositeList( compositeList ) );
        }
    }

    private void parsePackaging(
        com.elronor.webservices.collaboration.profiles.cppa.v20b.Packaging packaging )
        throws CpaException
    {
        // Order: id first, then flags, then composite lists; when a list conversion fails, id and
        // flags are already set.
        pcSetid( this, packaging.getId() );
        parseProcessingCapabilities( packaging );
        parseCompositeLists( packaging );
    }

    @Override
    public int pcGetEnhancementContractVersion()
    {
        // Reports to OpenJPA which PersistenceCapable contract version this class implements.
        return 2;
    }

    // Resolves a class by name for the lazily cached Class fields, turning the checked
    // ClassNotFoundException into a NoClassDefFoundError with the same message so it can be used
    // in static initializers.
    static Class classForName( String name )
    {
        try
        {
            return Class.forName( name );
        }
        catch ( final ClassNotFoundException cnfe )
        {
            throw new NoClassDefFoundError( cnfe.getMessage() );
        }
    }

    // Resets every managed field to its Java default, setting compositeLists to null rather than
    // to an empty list; pcNewInstance calls it for a cleared instance, discarding the ArrayList
    // made by the field initializer.
    protected void pcClearFields()
    {
        this.compositeLists = null;
        this.generate = false;
        this.id = null;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.parse = false;
    }

    // Creates a blank instance bound to the given StateManager and copies the key from oid, which
    // must be a LongId, into jpaId.
    public PersistenceCapable pcNewInstance( StateManager sm, Object oid, boolean clear )
    {
        com.elronor.webservices.collaboration.profiles.cppa.Packaging inst =
            new com.elronor.webservices.collaboration.profiles.cppa.Packaging();
        if (clear)
        {
            inst.pcClearFields();
        }
        inst.pcStateManager = sm;
        inst.pcCopyKeyFieldsFromObjectId( oid );
        return inst;
    }

    // Same as the other pcNewInstance, but no key is copied.
    public PersistenceCapable pcNewInstance( StateManager sm, boolean clear )
    {
        com.elronor.webservices.collaboration.profiles.cppa.Packaging inst =
            new com.elronor.webservices.collaboration.profiles.cppa.Packaging();
        if (clear)
        {
            inst.pcClearFields();
        }
        inst.pcStateManager = sm;
        return inst;
    }

    // Six managed fields, matching pcFieldNames, pcFieldTypes, pcFieldFlags and switch cases 0 to
    // 5.
    protected static int pcGetManagedFieldCount()
    {
        return 6;
    }

    @Override
    public void pcReplaceField( int index )
    {
        // Global indexes are offset by pcInheritedFieldCount, which is 0 here, so index 3 maps to
        // case 3 and replaces jpaId; negative or unknown indexes throw IllegalArgumentException.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i)
        {
            case 0:
                this.compositeLists =
                    (List) this.pcStateManager.replaceObjectField( this, index );
                return;
            case 1:
                this.generate = this.pcStateManager.replaceBooleanField( this, index );
                return;
            case 2:
                this.id = this.pcStateManager.replaceStringField( this, index );
                return;
            case 3:
                this.jpaId = this.pcStateManager.replaceLongField( this, index );
                return;
            case 4:
                this.jpaVersion = this.pcStateManager.replaceIntField( this, index );
                // Records that a version value has been loaded, which pcIsDetached checks later.
                this.pcVersionInit = true;
                return;
            case 5:
                this.parse = this.pcStateManager.replaceBooleanField( this, index );
                return;
        }
        throw new IllegalArgumentException();
    }

    // Applies pcReplaceField to each index in the given order; an invalid index throws midway,
    // leaving earlier fields already replaced.
    public void pcReplaceFields( int [] indexes )
    {
        for (int i = 0; i < indexes.length; i++)
            pcReplaceField( indexes[i] );
    }

    // Hands the raw field value to the StateManager under the same index mapping as
    // pcReplaceField, without an access notification.
    public void pcProvideField( int index )
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i)
        {
            case 0:
                this.pcStateManager.providedObjectField( this, index, this.compositeLists );
                return;
            case 1:
                this.pcStateManager.providedBooleanField( this, index, this.generate );
                return;
            case 2:
                this.pcStateManager.providedStringField( this, index, this.id );
                return;
            case 3:
                this.pcStateManager.providedLongField( this, index, this.jpaId );
                return;
            case 4:
                this.pcStateManager.providedIntField( this, index, this.jpaVersion );
                return;
            case 5:
                this.pcStateManager.providedBooleanField( this, index, this.parse );
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields( int [] indexes )
    {
        for (int i = 0; i < indexes.length; i++)
            pcProvideField( indexes[i] );
    }

    // Copies one raw field value from obj by index; compositeLists is copied by reference, so both
    // instances then share one list object.
    protected void pcCopyField( Packaging obj, int index )
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i)
        {
            case 0:
                this.compositeLists = obj.compositeLists;
                return;
            case 1:
                this.generate = obj.generate;
                return;
            case 2:
                this.id = obj.id;
                return;
            case 3:
                this.jpaId = obj.jpaId;
                return;
            case 4:
                this.jpaVersion = obj.jpaVersion;
                return;
            case 5:
                this.parse = obj.parse;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields( Object obj, int [] indexes )
    {
        // Both instances must share the same non-null StateManager before any field is copied; an
        // argument of another type fails the cast with ClassCastException.
        Packaging objPC = (Packaging) obj;
        if (objPC.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < indexes.length; i++)
            pcCopyField( objPC, indexes[i] );
    }

    // This and the state queries below answer null or false when no StateManager is attached and
    // otherwise delegate to it.
    public Object pcGetGenericContext()
    {
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId()
    {
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.fetchObjectId();
    }

    @Override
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
        StateManager sm = this.pcStateManager;
        // Runs RedefinitionHelper's dirty check on the StateManager before asking isDirty.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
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

    public void pcDirty(String fieldName)
    {
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    }

    public Object pcGetVersion()
    {
        // Without a StateManager the version comes from the raw jpaVersion field, boxed as an
        // Integer.
        if (this.pcStateManager == null)
            return new Integer(this.jpaVersion);
        return this.pcStateManager.getVersion();
    }

    // Synchronized so concurrent replacements see a consistent field; an attached StateManager
    // chooses what replaces it, while a null one is simply overwritten.
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException
    {
        if (this.pcStateManager != null)
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        else
            this.pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId( FieldSupplier supplier, Object oid )
    {
        // Copying key fields into an object id is not supported here; both overloads throw
        // InternalException.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId( Object oid )
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId( FieldConsumer consumer, Object oid )
    {
        // Pushes the id from the LongId into managed field 3, jpaId, through the consumer, using
        // the same inherited offset as the switches.
        LongId o = (LongId) oid;
        consumer.storeLongField( pcInheritedFieldCount + 3, o.getId() );
    }

    public void pcCopyKeyFieldsFromObjectId( Object oid )
    {
        LongId o = (LongId) oid;
        // Assigns the key straight to jpaId without notifying any StateManager; pcNewInstance uses
        // this right after creating the instance.
        this.jpaId = o.getId();
    }

    public Object pcNewObjectIdInstance( Object oid )
    {
        // Builds a LongId for this class from the key's string form; the Class is resolved once
        // and cached in packagingClass.
        return new LongId(packagingClass == null ? packagingClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.Packaging") : packagingClass, (String) oid);
    }

    public Object pcNewObjectIdInstance()
    {
        // Builds a LongId from the current raw jpaId.
        return new LongId(packagingClass == null ? packagingClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.Packaging") : packagingClass, this.jpaId);
    }

    // Read accessors return the raw field when no StateManager is attached; otherwise they first
    // report the access by global index, which lets the StateManager load the field before the raw
    // value is returned.
    private final static List pcGetcompositeLists( Packaging inst )
    {
        if (inst.pcStateManager == null)
            return inst.compositeLists;
        inst.pcStateManager.accessingField( pcInheritedFieldCount + 0 );
        return inst.compositeLists;
    }

    // Write accessors assign directly without a StateManager; otherwise they pass the old and new
    // values to it and leave the assignment to the StateManager.
    private final static void pcSetcompositeLists(Packaging inst, List val)
    {
        if (inst.pcStateManager == null)
        {
            inst.compositeLists = val;
            return;
        }
        inst.pcStateManager.settingObjectField( inst, pcInheritedFieldCount + 0, inst.compositeLists, val, 0 );
    }

    private final static boolean pcGetgenerate( Packaging inst )
    {
        if (inst.pcStateManager == null)
            return inst.generate;
        inst.pcStateManager.accessingField( pcInheritedFieldCount + 1 );
        return inst.generate;
    }

    private final static void pcSetgenerate(Packaging inst, boolean val)
    {
        if (inst.pcStateManager == null)
        {
            inst.generate = val;
            return;
        }
        inst.pcStateManager.settingBooleanField( inst, pcInheritedFieldCount + 1, inst.generate, val, 0 );
    }

    private final static String pcGetid( Packaging inst )
    {
        if (inst.pcStateManager == null)
            return inst.id;
        inst.pcStateManager.accessingField( pcInheritedFieldCount + 2 );
        return inst.id;
    }

    private final static void pcSetid(Packaging inst, String val)
    {
        if (inst.pcStateManager == null)
        {
            inst.id = val;
            return;
        }
        inst.pcStateManager.settingStringField( inst, pcInheritedFieldCount + 2, inst.id, val, 0 );
    }

    private final static long pcGetjpaId( Packaging inst )
    {
        if (inst.pcStateManager == null)
            return inst.jpaId;
        inst.pcStateManager.accessingField( pcInheritedFieldCount + 3 );
        return inst.jpaId;
    }

    private final static void pcSetjpaId(Packaging inst, long val)
    {
        if (inst.pcStateManager == null)
        {
            inst.jpaId = val;
            return;
        }
        inst.pcStateManager.settingLongField( inst, pcInheritedFieldCount + 3, inst.jpaId, val, 0 );
    }

    private final static int pcGetjpaVersion( Packaging inst )
    {
        if (inst.pcStateManager == null)
            return inst.jpaVersion;
        inst.pcStateManager.accessingField( pcInheritedFieldCount + 4 );
        return inst.jpaVersion;
    }

    private final static void pcSetjpaVersion(Packaging inst, int val)
    {
        if (inst.pcStateManager == null)
        {
            inst.jpaVersion = val;
            // Only the version setter also records pcVersionInit on the unmanaged path.
            inst.pcVersionInit = true;
            return;
        }
        inst.pcStateManager.settingIntField( inst, pcInheritedFieldCount + 4, inst.jpaVersion, val, 0 );
    }

    private final static boolean pcGetparse( Packaging inst )
    {
        if (inst.pcStateManager == null)
            return inst.parse;
        inst.pcStateManager.accessingField( pcInheritedFieldCount + 5 );
        return inst.parse;
    }

    private final static void pcSetparse(Packaging inst, boolean val)
    {
        if (inst.pcStateManager == null)
        {
            inst.parse = val;
            return;
        }
        inst.pcStateManager.settingBooleanField( inst, pcInheritedFieldCount + 5, inst.parse, val, 0 );
    }
    
    @Override
    public Boolean pcIsDetached()
    {
        // Decision order: an attached StateManager answers directly; otherwise a detached state
        // other than DESERIALIZED, a non-zero jpaVersion or a recorded version load each mean
        // detached. Example: a fresh unmanaged instance with version 0 and no detached state
        // returns null.
        if (pcStateManager != null) 
        {
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        } 
        else if ((pcGetDetachedState() != null)
              && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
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
        return null;    // cannot definitively say it is detached.
    }
    
    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state)
    {
        this.pcDetachedState = state;
    }

    // No unmanaged state goes into the stream; both hooks read and write nothing, so the stream
    // starts directly with the detached state.
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        /* do nothing */
    }

    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
        /* do nothing */
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Read order must match writeExternal: detached state, StateManager, then compositeLists,
        // generate, id, jpaId, jpaVersion and parse. The StateManager is installed before the list
        // so it can rebuild the proxy for field 0 right after the list is read.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.compositeLists =
            (List) in.readObject();
        if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(0);
        this.generate = in.readBoolean();
        this.id = (String) in.readObject();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.parse = in.readBoolean();
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        pcWriteUnmanaged(out);
        // An attached StateManager may write the detached form itself; when writeDetached returns
        // true nothing more is written. With no StateManager, a null is written where readExternal
        // expects the StateManager.
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.writeDetached( out )) return;
        }
        else
        {
            out.writeObject( pcGetDetachedState() );
            out.writeObject( null );
        }
        out.writeObject( this.compositeLists );
        out.writeBoolean( this.generate );
        out.writeObject( this.id );
        out.writeLong( this.jpaId );
        out.writeInt( this.jpaVersion );
        out.writeBoolean( this.parse );
    }

    // Zero because pcPCSuperclass is null, so this class's managed indexes start at 0.
    private static int pcInheritedFieldCount = 0;
    // Names in index order 0 to 5; the switches and accessor offsets depend on this order.
    private static String [] pcFieldNames = new String []
    {
        "compositeLists", "generate", "id", "jpaId", "jpaVersion", "parse"
    };
    // Types parallel pcFieldNames; the reference types are resolved and cached in listClass and
    // stringClass during class initialization.
    private static Class [] pcFieldTypes = new Class []
    {
        Packaging.listClass == null ? Packaging.listClass = classForName("java.util.List") : Packaging.listClass, Boolean.TYPE, Packaging.stringClass == null ? Packaging.stringClass = classForName("java.lang.String") : Packaging.stringClass, Long.TYPE, Integer.TYPE, Boolean.TYPE
    };
    // enhancer field flags, in the order of pcFieldNames
    private static byte [] pcFieldFlags = new byte []
    {
        5,
        26,
        26,
        26,
        21,
        26,
    };
    // No persistent superclass is registered, matching the inherited field count of 0.
    private static Class pcPCSuperclass = null;
    // Not serialized; set when a version is loaded through pcReplaceField or pcSetjpaVersion, and
    // read by pcIsDetached.
    protected transient boolean pcVersionInit;

    // Registers the metadata arrays with PCRegistry under the alias Packaging, together with a
    // prototype instance; it runs after the static arrays above because static initializers run in
    // textual order.
    static
    {
        PCRegistry.register(Packaging.packagingClass == null ? Packaging.packagingClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.Packaging") : Packaging.packagingClass ,
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "Packaging", new Packaging() );
    }

    protected transient StateManager pcStateManager;
    // These cache fields have no initializers, so values assigned earlier in class initialization,
    // while pcFieldTypes and the static block ran, are not reset when their declarations are
    // reached.
    static Class listClass;
    static Class stringClass;
    static Class packagingClass;

    // Transient detached-state token read by pcIsDetached and carried explicitly through
    // writeExternal and readExternal.
    private transient Object pcDetachedState;
}
