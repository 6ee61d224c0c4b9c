/*
 * Maps a CPA document-exchange element to a JPA entity in the DocExchanges table. It holds an
 * exchange id and optional one-to-one sender and receiver bindings. The converting constructor
 * checks the v20b source object and builds the binding entities through parseDocExchange, passing
 * its repository argument on to them. Every public accessor goes through a static pcGet/pcSet
 * helper, which uses the field directly when no OpenJPA StateManager is attached and otherwise
 * reports the access to that manager. The remaining methods implement OpenJPA's PersistenceCapable
 * contract, which addresses fields by their position in pcFieldNames, and Externalizable, whose
 * read and write sequences mirror each other.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Each exchange is one row, and each binding is its own row linked through an OID join column.
 * Cascades persist and remove the bindings together with this entity.
 */
@Entity
@Table(name = "DocExchanges")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value =
{ "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification =
"these findbugs are in the OpenJPA code, not fixable from our code.")
public class DocExchange extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
    // Primary key and field index 1. pcNewObjectIdInstance wraps it in a LongId, and
    // pcCopyKeyFieldsFromObjectId unwraps it again.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;
    
    // Optimistic-lock version column. On an unmanaged instance, a non-zero value is one of the
    // signals pcIsDetached uses to answer TRUE.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;
    
    @Column(name = "DocExchangeId")
    private String docExchangeId;
    
    // Loaded lazily, so on a managed instance it must be read through pcGetsenderBinding for the
    // state manager to fetch it. It is nullable because an exchange may carry only a receiver
    // binding.
    @OneToOne(cascade =
    { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "EbxmlSenderBindingOID", nullable = true)
    @Dependent(true)
    private EbxmlSenderBinding senderBinding;
    
    // Follows the same rules as senderBinding. When built from a v20b object, at least one of the
    // two bindings is set.
    @OneToOne(cascade =
    { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "EbxmlReceiverBindingOID", nullable = true)
    @Dependent(true)
    private EbxmlReceiverBinding receiverBinding;
    
    
    // BEGIN ENHANCED CODE.
    private static int pcInheritedFieldCount;
    // Field names in index order. Every switch and every pcGet/pcSet helper uses these positions
    // offset by pcInheritedFieldCount, so adding or reordering an entry means changing all of them
    // and pcGetManagedFieldCount.
    private static String[] pcFieldNames = new String[]
    { "docExchangeId", "jpaId", "jpaVersion", "receiverBinding", "senderBinding" };
    // Types parallel to pcFieldNames, entry for entry. The class objects are looked up through
    // loadClass and cached in the static fields below.
    private static Class[] pcFieldTypes = new Class[]
    {
        (DocExchange.stringClass != null) ? DocExchange.stringClass
            : (DocExchange.stringClass = loadClass("java.lang.String")),
        Long.TYPE, Integer.TYPE,
        (DocExchange.ebxmlReceiverBindingClass != null) ? DocExchange.ebxmlReceiverBindingClass
            : (DocExchange.ebxmlReceiverBindingClass =
                loadClass("com.elronor.webservices.collaboration.profiles.cppa.EbxmlReceiverBinding")),
        (DocExchange.ebxmlSenderBindingClass != null) ? DocExchange.ebxmlSenderBindingClass
            : (DocExchange.ebxmlSenderBindingClass =
                loadClass("com.elronor.webservices.collaboration.profiles.cppa.EbxmlSenderBinding")),
    };
    // One flag per field, in the same order as pcFieldNames, passed unchanged to PCRegistry.
    private static byte[] pcFieldFlags = new byte[]
        { 26, 26, 21, 21, 21 };
    // Null tells PCRegistry that no persistent superclass is registered for this entity.
    private static Class pcPCSuperclass = null;
    // Set once the version has been given a value through pcReplaceField or pcSetjpaVersion. This
    // lets pcIsDetached treat an unmanaged instance whose version is still 0 as detached.
    protected transient boolean pcVersionInit;
    // Null while the instance is unmanaged. Every helper and status check branches on it.
    protected transient StateManager pcStateManager;
    // Filled lazily by the ternaries that call loadClass, so later uses skip the lookup.
    static Class stringClass;
    static Class ebxmlReceiverBindingClass;
    static Class ebxmlSenderBindingClass;
    static Class docExchangeClass;
    
    /*
     * The static initializer.
     */
    static
    {
        // Registers the field metadata and a prototype instance with OpenJPA when the class
        // initializes. Because the prototype is built here with the no-arg constructor, that
        // constructor runs during class initialization.
        PCRegistry.register(
                (docExchangeClass != null) ? docExchangeClass
                    : (docExchangeClass =
                        loadClass("com.elronor.webservices.collaboration.profiles.cppa.DocExchange")),
                pcFieldNames, pcFieldTypes, pcFieldFlags,
                pcPCSuperclass, "DocExchange", new DocExchange());
    }
    
    /*
     * The transient variable to hold detached state of persistence capable object.
     */
    private transient java.lang.Object pcDetachedState;
    
    /**
     * Constructor.
     */
    public DocExchange()
    {
        // No code.
    }
    
    // Builds an unmanaged entity from a parsed v20b element. A null element or one without any
    // binding raises CpaException before the entity is returned.
    public DocExchange(CpaObjectRepository fs,
        com.elronor.webservices.collaboration.profiles.cppa.v20b.DocExchange
            docExchange)
        throws CpaException
    {
        // Rejects a null source up front so that parseDocExchange can dereference it without
        // checking.
        if (docExchange == null)
        {
            throw new CpaException("docExchange is null");
        }
        
        parseDocExchange(fs, docExchange);
    }
    
    // The public accessors route through the static helpers so the state manager sees every read
    // and write. Touching the field directly would skip lazy loading and change tracking.
    public long getJpaId()
    {
        return pcGetjpaId(this);
    }
    
    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }
    
    public String getDocExchangeId()
    {
        return pcGetdocExchangeId(this);
    }
    
    // On a managed instance the value is handed to the state manager, which records the field as
    // changed.
    public void setDocExchangeId(String value)
    {
        pcSetdocExchangeId(this, value);
    }
    
    public EbxmlSenderBinding getSenderBinding()
    {
        return pcGetsenderBinding(this);
    }
    
    public void setSenderBinding(EbxmlSenderBinding senderBinding)
    {
        pcSetsenderBinding(this, senderBinding);
    }
    
    public EbxmlReceiverBinding getReceiverBinding()
    {
        return pcGetreceiverBinding(this);
    }
    
    public void setReceiverBinding(EbxmlReceiverBinding ebxmlReceiverBinding)
    {
        pcSetreceiverBinding(this, ebxmlReceiverBinding);
    }
    
    // Copies the id and converts each present binding into its own entity, giving each one the
    // same repository.
    private void parseDocExchange(CpaObjectRepository fs,
        com.elronor.webservices.collaboration.profiles.cppa.v20b.DocExchange
            docExchange)
        throws CpaException
    {
    
        // Both bindings are checked before any field is set, so a failure leaves the entity's
        // fields untouched.
        if (docExchange.getEbXMLSenderBinding() == null && docExchange.getEbXMLReceiverBinding() == null)
        {
            throw new CpaException("Either an ebXMLSenderBinding or ebXMLReceiverBinding is required");
        }
        
        // Copied as given, including null; only the presence of the bindings is validated.
        pcSetdocExchangeId(this, docExchange.getDocExchangeId());
        
        // For example, a source with only a receiver binding leaves senderBinding null and sets
        // receiverBinding.
        if (docExchange.getEbXMLSenderBinding() != null)
        {
            pcSetsenderBinding(this, new EbxmlSenderBinding(fs, docExchange.getEbXMLSenderBinding()));
        }
        
        if (docExchange.getEbXMLReceiverBinding() != null)
        {
            pcSetreceiverBinding(this, new EbxmlReceiverBinding(fs, docExchange.getEbXMLReceiverBinding()));
        }
    }
    
    // Runs the superclass hook first, then removes each non-null binding through the entity
    // manager from getEntityManager. The bindings are read through the pcGet helpers, so lazily
    // loaded ones are fetched before removal.
    @Override
    protected void preRemove()
    {
        super.preRemove();
        EntityManager em = getEntityManager();
        
        if (pcGetreceiverBinding(this) != null)
        {
            em.remove(pcGetreceiverBinding(this));
        }
        if (pcGetsenderBinding(this) != null)
        {
            em.remove(pcGetsenderBinding(this));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    
    // Wraps the checked ClassNotFoundException in NoClassDefFoundError so the method can be used
    // in static field initializers and the static block. A missing class then fails class
    // initialization.
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    // Resets every managed field to its Java default. pcVersionInit and the detached state are
    // left as they were.
    protected void pcClearFields()
    {
        this.docExchangeId = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.receiverBinding = null;
        this.senderBinding = null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        // Creates a fresh instance bound to sm. With clear set to false, its fields keep what the
        // no-arg constructor left.
        DocExchange result = new DocExchange();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        // Casts oid to LongId, so any other id type fails here. The key is copied straight into
        // jpaId.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        // Same as the variant above, but no key is copied, so jpaId stays at its default of 0.
        DocExchange result = new DocExchange();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }
    
    // Must match the length of pcFieldNames: five fields, at relative indices 0 to 4.
    protected static int pcGetManagedFieldCount()
    {
        return 5;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void pcReplaceField(int fieldIndex)
    {
        // Converts the absolute index to a position in pcFieldNames. For example, if
        // pcInheritedFieldCount is 0, fieldIndex 3 selects receiverBinding, and any negative
        // result is rejected.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                docExchangeId = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 1:
                jpaId = pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 2:
                jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
                // Marks the version as set, which pcIsDetached relies on.
                pcVersionInit = true;
                return;
            case 3:
                receiverBinding = (EbxmlReceiverBinding) pcStateManager.replaceObjectField(this,
                    fieldIndex);
                return;
            case 4:
                senderBinding = (EbxmlSenderBinding) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
        }
        // Reached for relative indices above 4, for example fieldIndex 5 when
        // pcInheritedFieldCount is 0.
        throw new IllegalArgumentException();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void pcReplaceFields(int[] fields)
    {
        // Fields are applied in array order, and an empty array does nothing. A bad index throws
        // IllegalArgumentException after the earlier entries have already been applied.
        for (int i = 0; i < fields.length; i++)
        {
            pcReplaceField(fields[i]);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void pcProvideField(int fieldIndex)
    {
        // The inverse of pcReplaceField: it passes each raw field value to the state manager
        // without calling accessingField.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                pcStateManager.providedStringField(this, fieldIndex, this.docExchangeId);
                return;
            case 1:
                pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
                return;
            case 2:
                pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
                return;
            case 3:
                pcStateManager.providedObjectField(this, fieldIndex, this.receiverBinding);
                return;
            case 4:
                pcStateManager.providedObjectField(this, fieldIndex, this.senderBinding);
                return;
        }
        throw new IllegalArgumentException();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void pcProvideFields(int[] fields)
    {
        for (int i = 0; i < fields.length; i++)
        {
            pcProvideField(fields[i]);
        }
    }
    
    // Copies one raw field from obj, using the same index mapping. Binding references are shared,
    // not duplicated.
    protected void pcCopyField(DocExchange obj, int fieldIndex)
    {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                this.docExchangeId = obj.docExchangeId;
                return;
            case 1:
                this.jpaId = obj.jpaId;
                return;
            case 2:
                this.jpaVersion = obj.jpaVersion;
                return;
            case 3:
                this.receiverBinding = obj.receiverBinding;
                return;
            case 4:
                this.senderBinding = obj.senderBinding;
                return;
        }
        throw new IllegalArgumentException();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void pcCopyFields(Object obj, int[] fields)
    {
        DocExchange other = (DocExchange) obj;
        // Differing managers are caught first. Two instances that are both unmanaged pass this
        // check and then fail on the null check below.
        if (other.pcStateManager != this.pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++)
        {
            pcCopyField(other, fields[i]);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object pcGetGenericContext()
    {
        // Unmanaged instances have no context, so the method returns null.
        if (this.pcStateManager == null)
        {
            return null;
        }
        return this.pcStateManager.getGenericContext();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object pcFetchObjectId()
    {
        if (this.pcStateManager == null)
        {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pcIsDeleted()
    {
        // Like the other pcIs checks, this answers false when unmanaged and otherwise defers to
        // the state manager.
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isDeleted();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pcIsDirty()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        StateManager sm = this.pcStateManager;
        // Lets OpenJPA compare field values for changes before the dirty flag is read.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pcIsNew()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isNew();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pcIsPersistent()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isPersistent();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pcIsTransactional()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isTransactional();
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean pcSerializing()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.serializing();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void pcDirty(String fieldName)
    {
        if (this.pcStateManager == null)
        {
            return;
        }
        this.pcStateManager.dirty(fieldName);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object pcGetVersion()
    {
        if (this.pcStateManager == null)
        {
            // An unmanaged instance reports its own version field, boxed.
            return new Integer(this.jpaVersion);
        }
        return this.pcStateManager.getVersion();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException
    {
        // If a manager is already attached, it decides what replaces it through
        // replaceStateManager; only an unmanaged instance takes sm directly. The method is
        // synchronized so that two attach calls cannot interleave.
        if (this.pcStateManager != null)
        {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        }
        else
        {
            this.pcStateManager = sm;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId)
    {
        throw new InternalException();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void pcCopyKeyFieldsToObjectId(Object objectId)
    {
        throw new InternalException();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId)
    {
        LongId oid = (LongId) objectId;
        // Stores the id into the consumer at jpaId's slot, which is index 1 when no fields are
        // inherited.
        consumer.storeLongField(1 + pcInheritedFieldCount, oid.getId());
    }
    
    /**
     * {@inheritDoc}
     */
    public void pcCopyKeyFieldsFromObjectId(Object objectId)
    {
        LongId oid = (LongId) objectId;
        // Assigns the key directly, without notifying any state manager.
        this.jpaId = oid.getId();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object pcNewObjectIdInstance(Object objectId)
    {
        // Builds the id from a string form of the key; a non-String objectId fails the cast.
        return new LongId((docExchangeClass != null) ? docExchangeClass
            : (docExchangeClass =
                loadClass("com.elronor.webservices.collaboration.profiles.cppa.DocExchange")),
            (String) objectId);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object pcNewObjectIdInstance()
    {
        // Wraps the current jpaId, which is 0 on a freshly constructed instance.
        return new LongId((docExchangeClass != null) ? docExchangeClass
            : (docExchangeClass =
                loadClass("com.elronor.webservices.collaboration.profiles.cppa.DocExchange")),
            this.jpaId);
    }
    
    // An unmanaged read returns the field directly. A managed read first calls accessingField so
    // the manager can load the field, then returns it.
    private static final String pcGetdocExchangeId(DocExchange instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.docExchangeId;
        }
        int i = 0 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(i);
        return instance.docExchangeId;
    }
    
    private static final void pcSetdocExchangeId(DocExchange instance, String docExchangeId)
    {
        if (instance.pcStateManager == null)
        {
            instance.docExchangeId = docExchangeId;
            return;
        }
        // A managed write passes the old and new values to the state manager, which records the
        // change and stores the value. This method does not assign the field.
        instance.pcStateManager.settingStringField(instance,
            0 + pcInheritedFieldCount, instance.docExchangeId, docExchangeId, 0);
    }
    
    private static final long pcGetjpaId(DocExchange instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.jpaId;
        }
        int i = 1 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(i);
        return instance.jpaId;
    }
    
    private static final void pcSetjpaId(DocExchange instance, long jpaId)
    {
        if (instance.pcStateManager == null)
        {
            instance.jpaId = jpaId;
            return;
        }
        instance.pcStateManager.settingLongField(instance, 1 + pcInheritedFieldCount,
            instance.jpaId, jpaId, 0);
    }
    
    private static final int pcGetjpaVersion(DocExchange instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.jpaVersion;
        }
        int i = 2 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(i);
        return instance.jpaVersion;
    }
    
    private static final void pcSetjpaVersion(DocExchange instance, int jpaVersion)
    {
        if (instance.pcStateManager == null)
        {
            instance.jpaVersion = jpaVersion;
            // Only this unmanaged branch sets pcVersionInit here. For managed instances,
            // pcReplaceField sets it when the manager writes the version.
            instance.pcVersionInit = true;
            return;
        }
        instance.pcStateManager.settingIntField(instance, 2 + pcInheritedFieldCount,
            instance.jpaVersion, jpaVersion, 0);
    }
    
    private static final EbxmlReceiverBinding pcGetreceiverBinding(DocExchange instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.receiverBinding;
        }
        int i = 3 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(i);
        return instance.receiverBinding;
    }
    
    private static final void pcSetreceiverBinding(DocExchange instance,
        EbxmlReceiverBinding receiverBinding)
    {
        if (instance.pcStateManager == null)
        {
            instance.receiverBinding = receiverBinding;
            return;
        }
        instance.pcStateManager.settingObjectField(instance,
            3 + pcInheritedFieldCount, instance.receiverBinding, receiverBinding, 0);
    }
    
    private static final EbxmlSenderBinding pcGetsenderBinding(DocExchange instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.senderBinding;
        }
        int i = 4 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(i);
        return instance.senderBinding;
    }
    
    private static final void pcSetsenderBinding(DocExchange instance,
        EbxmlSenderBinding senderBinding)
    {
        if (instance.pcStateManager == null)
        {
            instance.senderBinding = senderBinding;
            return;
        }
        instance.pcStateManager.settingObjectField(instance,
            4 + pcInheritedFieldCount, instance.senderBinding, senderBinding, 0);
    }
    
    // Returns TRUE or FALSE when known, and null when the state cannot be determined. An attached
    // manager's answer wins, and the local checks apply only to unmanaged instances.
    public java.lang.Boolean pcIsDetached()
    {
        if (pcStateManager != null)
        {
            if (pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
        // The DESERIALIZED marker does not count as detached state.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        // For example, an unmanaged instance with version 3 yields TRUE. A new DocExchange() with
        // version 0 and pcVersionInit false falls through to null.
        if (jpaVersion != 0)
            return Boolean.TRUE;
        if (pcVersionInit)
            return Boolean.TRUE;
        return null;
    }
    
    public java.lang.Object pcGetDetachedState()
    {
        return pcDetachedState;
    }
    
    public void pcSetDetachedState(java.lang.Object detachedState)
    {
        pcDetachedState = detachedState;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Reads in exactly the order writeExternal uses: the unmanaged part, the detached state,
        // the state manager, then the five fields in index order. Changing one side requires
        // changing the other.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // Goes through pcReplaceStateManager. On a freshly created instance no manager is attached
        // yet, so the value read is taken as is.
        pcReplaceStateManager((StateManager) in.readObject());
        docExchangeId = (String) in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        receiverBinding = (EbxmlReceiverBinding) in.readObject();
        senderBinding = (EbxmlSenderBinding) in.readObject();
    }
    
    // Hook that reads nothing here; it must stay in step with pcWriteUnmanaged.
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
    {
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        pcWriteUnmanaged(out);
        // When managed, writeDetached may write everything itself and return true, which ends the
        // method. An unmanaged instance writes its detached state and a null in place of the state
        // manager, matching the two readObject calls in readExternal.
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached(out))
                return;
        }
        else
        {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(docExchangeId);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(receiverBinding);
        out.writeObject(senderBinding);
    }
    
    // Writes nothing here and is paired with pcReadUnmanaged.
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
    {
    }
    // END ENHANCED CODE.
}
