/*
 * Stores a transport user, an embedded server name and a home directory path as one entity, and
 * implements OpenJPA's PersistenceCapable contract directly in the class. Every read and write of
 * a persistent field goes through a static pcGet/pcSet accessor. When a StateManager is attached,
 * that accessor reports the access or change to it by field index; otherwise it touches the field
 * directly. Each field's index is fixed by its position in pcFieldNames, which the static
 * initializer registers with PCRegistry along with types, flags and a prototype instance. The
 * state manager moves values in and out through pcReplaceField and pcProvideField, while Java
 * serialization goes through writeExternal and readExternal, which must keep the same field order.
 */
package com.elronor.collaboration.transport.homedirectory;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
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
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * A persistable mapping from a transport user and an embedded server to a home directory.
 */

@Entity
@Table(name="TransportUserHomeDirectories")
@edu.umd.cs.findbugs.annotations.SuppressWarnings( value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
        justification = "these findbugs are in the OpenJPA code, not fixable from our code." )
public class TransportUserHomeDirectory extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable
{
    /**
     * The id which identifies this directory in the table.
     */
    @Id
    @Column(name="OID")
    @GeneratedValue
    private long jpaId;

    /**
     * JPA requirement for enforcing optimistic locking.
     */
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;

    /**
     * The transport user this home directory belongs to.
     */
    @Column(name="TransportUser")
    private String transportUser;

    /**
     * The embedded server this home directory applies to.
     */
    @Column(name="EmbeddedServer")
    private String server;

    /**
     * The home directory path.
     */
    @Column(name="HomeDirectory")
    private String homeDirectory;

    // Reads through pcGetjpaId so an attached state manager is told of the access before the value
    // is returned; with no public setter, the id changes only through the pc* methods and
    // readExternal.
    public long getJpaId()
    {
        return pcGetjpaId( this );
    }

    // Same route for the optimistic-locking version, which stays 0 until the state manager or a
    // serialized stream supplies a value.
    public int getJpaVersion()
    {
        return pcGetjpaVersion( this );
    }

    /**
     * @return A copy of this object.
     */
    @Override
    public Object copy()
    {
        // Only the three data fields are copied, so the new object keeps jpaId 0 and jpaVersion 0
        // and has no state manager, yet it compares equal to this object under equals.
        Object theCopy = new TransportUserHomeDirectory();
        this.copyInto( theCopy );
        return theCopy;
    }

    /**
     * Populates a passed-in object with a copy of this object.
     *
     * @param other the other object
     */
    @Override
    public void copyInto( Object other )
    {
        // There is nothing to do if the other object is null.
        if ( other == null )
        {
            return;
        }
        // Any non-null argument of another type fails here with ClassCastException, so callers
        // must pass a TransportUserHomeDirectory.
        TransportUserHomeDirectory theCopy = ( TransportUserHomeDirectory )other;

        // Copying through the public setters means a managed target reports each change to its own
        // state manager.
        theCopy.setTransportUser( this.getTransportUser() );
        theCopy.setServer( this.getServer() );
        theCopy.setHomeDirectory( this.getHomeDirectory() );
    }

    public String getTransportUser()
    {
        return pcGettransportUser( this );
    }

    public void setTransportUser( String transportUser )
    {
        pcSettransportUser( this, transportUser );
    }

    public String getServer()
    {
        return pcGetserver( this );
    }

    public void setServer( String server )
    {
        pcSetserver( this, server );
    }

    public String getHomeDirectory()
    {
        return pcGethomeDirectory( this );
    }

    public void setHomeDirectory( String homeDirectory )
    {
        pcSethomeDirectory( this, homeDirectory );
    }

    /**
     * Compares this object with another object for equality. Result
     * is <code>true</code> if the objects are of the same type and they
     * contain the same data.
     *
     * @param obj the object to compare.
     * @return <code>true</code> if the objects are equal.
     */

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( !( obj instanceof TransportUserHomeDirectory ) )
        {
            return false;
        }
        TransportUserHomeDirectory that = ( TransportUserHomeDirectory )obj;

        // Each of the three checks treats two nulls as equal and a null against a non-null as
        // unequal; jpaId and jpaVersion are left out, so a stored row and an unsaved copy with the
        // same data are equal.
        if ( ( pcGettransportUser( this ) != null ) ? !pcGettransportUser( this ).equals( pcGettransportUser(that) ) : pcGettransportUser( that ) != null )
        {
            return false;
        }
        if ( ( pcGethomeDirectory( this ) != null ) ? !pcGethomeDirectory( this ).equals( pcGethomeDirectory( that ) ) : pcGethomeDirectory( that ) != null )
        {
            return false;
        }
        if ( ( pcGetserver( this ) != null ) ? !pcGetserver( this ).equals( pcGetserver( that ) ) : pcGetserver( that ) != null )
        {
            return false;
        }

        return true;
    }

    /**
     * Calculates a hash code for an object so it can be placed in
     * a Hashtable, Map, etc. The hash code can be any <code>int</code>
     * value. Two objects with the same data should have the same hash code.
     *
     * @return A hash code for the object.
     */
    @Override
    public int hashCode()
    {
        int result;

        // Combines the same three fields as equals, so equal objects get equal hashes, and a null
        // field adds 0; with only transportUser set to a string whose hash is 1, the result goes
        // 1, then 31, then 961.
        result = ( pcGettransportUser( this ) != null ) ? pcGettransportUser( this ).hashCode() : 0;
        result = 31 * result + ( ( pcGetserver( this ) != null ) ? pcGetserver( this ).hashCode() : 0 );
        result = 31 * result + ( ( pcGethomeDirectory( this ) != null ) ? pcGethomeDirectory( this ).hashCode() : 0 );
        return result;
    }
    // The following pc* methods implement the PersistenceCapable interface.

//-------------------------------------------------------------------------
// Persistence Capable Implementation
//-------------------------------------------------------------------------

    public int pcGetEnhancementContractVersion ()
    {
        // Reports the contract version that the pc* methods in this class follow.
        return 2;
    }

    // Relative index 0 is the position of "homeDirectory" in pcFieldNames; each accessor uses its
    // own position, so reordering that array without these offsets would send notifications to the
    // wrong field.
    private static final String pcGethomeDirectory (TransportUserHomeDirectory instance)
    {
        // With no state manager attached there is nothing to notify, and the raw field is
        // returned.
        if (instance.pcStateManager == null)
            return instance.homeDirectory;
        int field = pcInheritedFieldCount + 0;
        // accessingField lets the state manager act on the field, such as loading it, before the
        // raw value is returned.
        instance.pcStateManager.accessingField (field);
        return instance.homeDirectory;
    }

    private static final void pcSethomeDirectory (TransportUserHomeDirectory instance, String val)
    {
        if (instance.pcStateManager == null) {
            instance.homeDirectory = val;
        } else {
            int field = pcInheritedFieldCount + 0;
            // Passes the old and new values to the state manager; this branch never assigns the
            // field itself, so the new value reaches it only through the state manager.
            instance.pcStateManager.settingStringField (instance, field, instance.homeDirectory,
                val, 	0);
        }
    }

    private static final long pcGetjpaId (TransportUserHomeDirectory instance)
    {
        if (instance.pcStateManager == null)
            return instance.jpaId;
        int field = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField (field);
        return instance.jpaId;
    }

    private static final void pcSetjpaId (TransportUserHomeDirectory instance, long val)
    {
        if (instance.pcStateManager == null) {
            instance.jpaId = val;
        } else {
            int field = pcInheritedFieldCount + 1;
            instance.pcStateManager.settingLongField (instance, field, instance.jpaId,
                val, 	0);
        }
    }

    private static final int pcGetjpaVersion (TransportUserHomeDirectory instance)
    {
        if (instance.pcStateManager == null)
            return instance.jpaVersion;
        int field = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField (field);
        return instance.jpaVersion;
    }

    private static final void pcSetjpaVersion (TransportUserHomeDirectory instance, int val)
    {
        if (instance.pcStateManager == null) {
            instance.jpaVersion = val;
            // Marks the version as set, so pcIsDetached can answer true even when the version
            // value is 0.
            instance.pcVersionInit = true;		} else {
            int field = pcInheritedFieldCount + 2;
            instance.pcStateManager.settingIntField (instance, field, instance.jpaVersion,
                val, 	0);
        }
    }

    private static final String pcGetserver (TransportUserHomeDirectory instance)
    {
        if (instance.pcStateManager == null)
            return instance.server;
        int field = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField (field);
        return instance.server;
    }

    private static final void pcSetserver (TransportUserHomeDirectory instance, String val)
    {
        if (instance.pcStateManager == null) {
            instance.server = val;
        } else {
            int field = pcInheritedFieldCount + 3;
            instance.pcStateManager.settingStringField (instance, field, instance.server,
                val, 	0);
        }
    }

    private static final String pcGettransportUser (TransportUserHomeDirectory instance)
    {
        if (instance.pcStateManager == null)
            return instance.transportUser;
        int field = pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField (field);
        return instance.transportUser;
    }

    private static final void pcSettransportUser (TransportUserHomeDirectory instance, String val)
    {
        if (instance.pcStateManager == null) {
            instance.transportUser = val;
        } else {
            int field = pcInheritedFieldCount + 4;
            instance.pcStateManager.settingStringField (instance, field, instance.transportUser,
                val, 	0);
        }
    }

    // Private and never assigned in this class, so it keeps the default 0 and absolute field
    // indexes equal relative ones; pcPCSuperclass being null matches that.
    private static int pcInheritedFieldCount;

    // Class handles are cached lazily by the "x != null ? x : (x = classForName(...))" pattern
    // used throughout the class.
    private static Class transportUserHomeDirectoryClass, stringClass;

    // The order defines each field's index: homeDirectory 0, jpaId 1, jpaVersion 2, server 3,
    // transportUser 4; the accessors, the switches and the serialization order all follow it.
    private static String[] pcFieldNames = new String[]{"homeDirectory", "jpaId", "jpaVersion", "server", "transportUser"};

    // Types follow the same order as the names; the three String entries share one cached lookup,
    // and jpaId and jpaVersion use the primitive Long.TYPE and Integer.TYPE.
    private static Class[] pcFieldTypes = new Class[]{
        stringClass != null ? stringClass : (stringClass = TransportUserHomeDirectory.classForName("java.lang.String")), 
        Long.TYPE,Integer.TYPE,stringClass != null ? stringClass : (stringClass = TransportUserHomeDirectory.classForName("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = TransportUserHomeDirectory.classForName("java.lang.String"))
    };

    // One flag byte per field, in the same order as the names; jpaVersion's flag differs from the
    // other four.
    private static byte[] pcFieldFlags = new byte[]{26,26,21,26,26};
    private static Class pcPCSuperclass = null;

    // Java initializes statics in textual order, so this block runs after the arrays above are
    // filled; the new instance passed last is registered as the prototype.
    static
    {
        PCRegistry.register (transportUserHomeDirectoryClass != null ? transportUserHomeDirectoryClass : (transportUserHomeDirectoryClass = classForName("com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectory")),
            pcFieldNames,pcFieldTypes,pcFieldFlags,pcPCSuperclass,"TransportUserHomeDirectory",new TransportUserHomeDirectory ());
    }

    /**
     * We need a reasonable implementation of this, since the pcClearFields is called
     * by pcNewInstance.
     */
    protected void pcClearFields()
    {
        homeDirectory = null;
        jpaId = 0;
        jpaVersion = 0;
        server = null;
        transportUser = null;
    }

    public PersistenceCapable pcNewInstance (StateManager sm, Object oid, boolean clear)
    {
        // The state manager uses this to create managed instances; clear resets every field first
        // through pcClearFields.
        TransportUserHomeDirectory result = new TransportUserHomeDirectory ();
        if (clear)
            result.pcClearFields ();
        // The state manager is attached before the key is copied, and the key copy casts oid to
        // LongId and writes jpaId directly, so any other id type fails with ClassCastException.
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId (oid);
        return result;
    }

    public PersistenceCapable pcNewInstance (StateManager sm, boolean clear)
    {
        TransportUserHomeDirectory result = new TransportUserHomeDirectory ();
        if (clear)
            result.pcClearFields ();
        result.pcStateManager = sm;
        return result;
    }

    // Must stay equal to the length of pcFieldNames and to the number of cases in the switches
    // below.
    protected static int pcGetManagedFieldCount()
    {
        return 5;
    }

    /**
     * Replaces the field at the given absolute index with the value supplied by the
     * state manager; replacing the version also marks it as initialized.
     *
     * @param index absolute field index
     */
    public void pcReplaceField (int index)
    {
        // Converts the absolute index to this class's slot; with pcInheritedFieldCount at 0, index
        // 2 maps to jpaVersion, and negative or too-large values throw.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException ();
        }
        switch (i)
        {
            case 0: this.homeDirectory = this.pcStateManager.replaceStringField (this, index); break;
            case 1: this.jpaId = this.pcStateManager.replaceLongField (this, index); break;
            case 2:
                this.jpaVersion = this.pcStateManager.replaceIntField (this, index);
                this.pcVersionInit = true;
                break;
            case 3: this.server = this.pcStateManager.replaceStringField (this, index); break;
            case 4: this.transportUser = this.pcStateManager.replaceStringField (this, index); break;
            default: throw new IllegalArgumentException ();
        }
    }

    // Replaces fields in the given order, so an invalid index throws partway and leaves the
    // earlier fields already replaced.
    public void pcReplaceFields (int [] indices)
    {
        for (int i = 0; i < indices.length; i++)
        {
            pcReplaceField (indices [i]);
        }
    }

    // The reverse of pcReplaceField: hands one field's raw value to the state manager without
    // reporting an access.
    public void pcProvideField (int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException ();
        }
        switch (i)
        {
            case 0: this.pcStateManager.providedStringField (this, index, this.homeDirectory); break;
            case 1: this.pcStateManager.providedLongField (this, index, this.jpaId); break;
            case 2: this.pcStateManager.providedIntField (this, index, this.jpaVersion); break;
            case 3: this.pcStateManager.providedStringField (this, index, this.server); break;
            case 4: this.pcStateManager.providedStringField (this, index, this.transportUser); break;
            default: throw new IllegalArgumentException ();
        }
    }

    public void pcProvideFields (int [] indices)
    {
        for (int i = 0; i < indices.length; i++)
        {
            pcProvideField (indices [i]);
        }
    }

    // Copies raw values with no notification; pcCopyFields calls it only after checking that both
    // objects share a state manager.
    protected void pcCopyField (TransportUserHomeDirectory source, int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException ();
        }
        switch (i)
        {
            case 0: this.homeDirectory = source.homeDirectory; break;
            case 1: this.jpaId = source.jpaId; break;
            case 2: this.jpaVersion = source.jpaVersion; break;
            case 3: this.server = source.server; break;
            case 4: this.transportUser = source.transportUser; break;
            default: throw new IllegalArgumentException ();
        }
    }

    public void pcCopyFields (Object obj, int [] indices)
    {
        TransportUserHomeDirectory other = (TransportUserHomeDirectory)obj;
        // Both instances must share one non-null state manager; this check also fails when only
        // one of them has a state manager.
        if (other.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException ();
        if (this.pcStateManager == null)
            throw new IllegalStateException ();
        for (int i = 0; i < indices.length; i++)
        {
            pcCopyField (other, indices [i]);
        }
    }

    // This and the query methods below return null or false when no state manager is attached,
    // rather than failing.
    public Object pcGetGenericContext ()
    {
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.getGenericContext ();
    }

    @Override
    public Object pcFetchObjectId ()
    {
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.fetchObjectId ();
    }

    @Override
    public boolean pcIsDeleted ()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isDeleted ();
    }

    public boolean pcIsDirty ()
    {
        if (this.pcStateManager == null)
            return false;
        StateManager sm = this.pcStateManager;
        // The helper gets a chance to detect field changes before the dirty flag is read.
        RedefinitionHelper.dirtyCheck (sm);
        return sm.isDirty ();
    }

    public boolean pcIsNew ()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isNew ();
    }

    public boolean pcIsPersistent ()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isPersistent ();
    }

    public boolean pcIsTransactional ()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isTransactional ();
    }

    public boolean pcSerializing ()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.serializing ();
    }

    // Transient, so it is left out of default serialization, and readExternal does not restore it.
    protected transient boolean pcVersionInit;

    public void pcDirty (String fieldName)
    {
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty (fieldName);
    }

    @Override
    public StateManager pcGetStateManager ()
    {
        return this.pcStateManager;
    }

    // Null while the object is unmanaged; the accessors and query methods check it before each
    // use.
    protected transient StateManager pcStateManager;

    public Object pcGetVersion ()
    {
        if (this.pcStateManager == null)
        {
            // Without a state manager the version is boxed from the raw field, allocating a new
            // Integer each call.
            return new Integer (jpaVersion);
        }
        else
        {
            return this.pcStateManager.getVersion ();
        }
    }

    // Synchronized so that concurrent swaps do not interleave; an existing manager decides the
    // replacement, and its return value, which may differ from sm, is kept.
    public synchronized void pcReplaceStateManager (StateManager sm)
        throws SecurityException
    {
        if (this.pcStateManager != null)
        {
            this.pcStateManager = this.pcStateManager.replaceStateManager (sm);
        }
        else
        {
            this.pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId (FieldSupplier fm,
                                           Object oid)
    {
        // Both overloads always throw InternalException; an object id for this class comes from
        // pcNewObjectIdInstance instead.
        throw new InternalException ();
    }

    public void pcCopyKeyFieldsToObjectId (Object oid)
    {
        throw new InternalException ();
    }

    public void pcCopyKeyFieldsFromObjectId (FieldConsumer fm,
                                             Object oid)
    {
        // Hands the LongId value to the consumer at jpaId's absolute index, which is 1 plus
        // pcInheritedFieldCount.
        LongId o = (LongId)oid;
        fm.storeLongField (pcInheritedFieldCount + 1, o.getId ());
    }

    public void pcCopyKeyFieldsFromObjectId (Object oid)
    {
        LongId o = (LongId)oid;
        this.jpaId = o.getId ();
    }

    public Object pcNewObjectIdInstance ()
    {
        // Wraps the current jpaId, so before an id is assigned the result carries 0.
        return new LongId (transportUserHomeDirectoryClass != null ? transportUserHomeDirectoryClass : (transportUserHomeDirectoryClass = classForName("com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectory")), jpaId);
    }

    public Object pcNewObjectIdInstance (Object oid)
    {
        // The String form of the id goes to LongId, which parses it; a non-String argument throws
        // ClassCastException.
        return new LongId (transportUserHomeDirectoryClass != null ? transportUserHomeDirectoryClass : (transportUserHomeDirectoryClass = classForName("com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectory")), (String)oid);
    }

    static Class classForName(String name)
    {
        try
        {
            // A ClassNotFoundException becomes an unchecked NoClassDefFoundError, so static and
            // field initializers can call this without a try block.
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError (cnfe.getMessage ());
        }
    }

//-------------------------------------------------------------------------
    // Externalization constructs.
    //-------------------------------------------------------------------------

    private transient Object pcDetachedState;

    // Gives a three-way answer: TRUE, FALSE, or null when neither the state manager nor the fields
    // settle it.
    public Boolean pcIsDetached ()
    {
        // if we have a state manager, ask it whether the instance is detached
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.isDetached ())
            {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        // if we have a detached state, then this is (a least) a detached instance
        if (pcGetDetachedState () != null
            && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            // The PersistenceCapable.DESERIALIZED marker on its own does not count as detached
            // state.
            return Boolean.TRUE;
        }
        // if there has been a version field read, this is a persistence capable instance
        // that was at least partially loaded - we default it to true.
        if (this.jpaVersion != 0)
        {
            // A non-zero version means the instance held loaded data at some point.
            return Boolean.TRUE;
        }
        if (this.pcVersionInit)
        {
            return Boolean.TRUE;
        }
        // a null return means the detached state cannot be determined.
        return null;
    }

    public Object pcGetDetachedState ()
    {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState (Object state)
    {
        this.pcDetachedState = state;
    }

    /**
     * This looks very similar to the pcReplaceFields() method, and it is - we do not want to use
     * a state manager for these, but need them in this form so it is not required for a persistence
     * manager to exist for deserialization to succeed.
     *
     * @param in the stream to read from
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
    {
        // The subclass hook comes first, mirroring writeExternal, which writes its hook before
        // anything else.
        pcReadUnmanaged (in);

        // These two reads match what writeExternal writes without a state manager: the detached
        // state, then null, which leaves no state manager attached.
        pcSetDetachedState (in.readObject());
        pcReplaceStateManager ((StateManager)in.readObject());

        // Fields are assigned directly, bypassing the pc accessors, in the exact order
        // writeExternal writes them; changing either side alone would misread the stream.
        this.homeDirectory = (String)in.readObject();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.server = (String)in.readObject();
        this.transportUser = (String)in.readObject();
	}

    /**
     * This is here in case anyone extends this object.
     *
     * @param in the stream to read from
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected void pcReadUnmanaged (ObjectInput in) throws IOException, ClassNotFoundException
    {
    }

    /**
     * Writes the fields in the same order as the readExternal method reads them.
     *
     * @param out the stream to write to
     * @throws IOException
     */
    @Override
    public void writeExternal (ObjectOutput out) throws IOException
    {
        // The subclass hook is written before anything else, matching the order in readExternal.
        pcWriteUnmanaged (out);
        if (this.pcStateManager != null)
        {
            // An attached state manager may write the object's data itself; when it returns true,
            // nothing more is written here.
            if (this.pcStateManager.writeDetached (out) == true)
            {
                return;
            }
        }
        else
        {
            // Without a state manager, the detached state and a null placeholder are written so
            // that readExternal's two readObject calls line up.
            out.writeObject (pcGetDetachedState());
            out.writeObject (null);
        }
        // The raw fields follow in index order, matching the reads in readExternal.
        out.writeObject (this.homeDirectory);
        out.writeLong (this.jpaId);
        out.writeInt (this.jpaVersion);
        out.writeObject (this.server);
        out.writeObject (this.transportUser);
    }

    /**
     * This is here in case anyone extends this object.
     *
     * @param out     ObjectOutput
     * @throws IOException
     */
    protected void pcWriteUnmanaged (ObjectOutput out) throws IOException
    {
    }

}
