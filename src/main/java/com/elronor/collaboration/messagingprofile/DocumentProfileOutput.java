/*
 * Persists one delivery-point configuration row in DocumentProfileOutputs: a name, whether an
 * enveloping profile applies and which one, and whether a specific ExchangePoint and an override
 * id should be used for delivery. Every public getter and setter goes through a static pcGet/pcSet
 * accessor. That accessor touches the field directly when no StateManager is attached, and
 * otherwise notifies the StateManager so OpenJPA can load and track the value. The StateManager
 * loads and reads the eight persistent fields through pcReplaceField and pcProvideField, which
 * address each field by its position in pcFieldNames. Externalizable serialization writes and
 * reads the same fields in that same order, preceded by detached state.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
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
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * JPA Entity for tying together an envelope profile and delivery point.
 */
@Entity
@Table(name="DocumentProfileOutputs")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value={"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"}, 
        justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class DocumentProfileOutput extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
    // Primary key generated by the provider; pcCopyKeyFieldsFromObjectId fills it from a LongId
    // and pcNewObjectIdInstance wraps it in one.
    @Id @Column(name="OID") @GeneratedValue private long          jpaId;
    // Optimistic-lock version; pcIsDetached also treats any nonzero value here as a sign that the
    // instance has been persisted before.
    @Version @Column(name="JdoVersion")     private int           jpaVersion;
    
    // Package-private unlike the other fields; outside the constructors and the pc plumbing it is
    // reached only through pcGetname and pcSetname.
    @Column(name="Name")                        String            name;
    @Column(name="UseEnvelopingProfile")        private boolean   useEnvelopingProfile;
    @Column(name="DeliveryProfile")             private String    deliveryProfile;
    @Column(name="SpecifyDeliveryExchange")     private boolean   specifyDeliveryExchange;
    // Cascades persist only, so persisting this entity also persists a new ExchangePoint, while
    // remove and merge are not cascaded; the lazy fetch means a managed instance may not hold the
    // relation until it is accessed.
    @OneToOne(cascade={CascadeType.PERSIST}, fetch=FetchType.LAZY)
    @JoinColumn(name="ExchangePointOID")        private ExchangePoint deliveryExchange;
    @Column(name="DeliveryExchangeOverrideId")  private String    deliveryExchangeOverrideId;
    
    /**
     * Constructor for minimal rows in the table.
     * 
     * @param portName
     *            name of delivery point
     */
    public DocumentProfileOutput(String portName) 
    {
        // Direct assignment is possible because no StateManager can be attached yet; every other
        // field keeps its Java default of null, false or 0.
        name = portName;
    }

    /**
     * Default constructor.
     *
     */
    public DocumentProfileOutput()
    {
    }

    /**
     * Constructor defining all members.
     * 
     * @param portName
     *            name of delivery point
     * @param useEnvelopingProfile
     *            whether to use an envelope profile
     * @param deliveryProfile
     *            name of the enveloping profile
     * @param specifyDeliveryExchange
     *            whether to override the delivery exchange
     * @param deliveryExchange
     *            the override delivery exchange if specifyDeliveryExchange is
     *            true
     * @param deliveryExchangeOverideId
     *            the override id for the delivery exchange
     */
    public DocumentProfileOutput(String portName, boolean useEnvelopingProfile, String deliveryProfile,
                                 boolean specifyDeliveryExchange, ExchangePoint deliveryExchange,
                                 String deliveryExchangeOverideId)
    {
        // Assigned directly for the same reason; nothing here ties deliveryExchange or the
        // override id to specifyDeliveryExchange being true.
        this.name = portName;
        this.useEnvelopingProfile = useEnvelopingProfile;
        this.deliveryProfile = deliveryProfile;
        this.specifyDeliveryExchange =  specifyDeliveryExchange;
        this.deliveryExchange = deliveryExchange;
        this.deliveryExchangeOverrideId = deliveryExchangeOverideId;        
    }

    /**
     * Retrieves jpaId.
     *
     * @return Returns the jpaId.
     */
    public long getJpaId()
    {
        // Each getter delegates to a static accessor instead of reading the field, so an attached
        // StateManager hears about the access first and can load the value; unmanaged instances
        // just get the raw field.
        return pcGetjpaId(this);
    }

    /**
     * Retrieves jpaVersion.
     *
     * @return Returns the jpaVersion.
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    /**
     * Name of delivery point.
     * 
     * @return Name of delivery point
     */
    public String getName() 
    {
        return pcGetname(this);
    }

    /**
     * Set the name of the delivery point.
     * @param name the name.
     */
    public void setName(String name)
    {
        // Each setter likewise delegates; with a StateManager attached the field is not assigned
        // in the accessor, and the old and new values go to the StateManager for change tracking.
        pcSetname(this, name);
    }

    /**
     * Whether to use an enveloping profile.
     * 
     * @return Whether to use an enveloping profile
     */
    public boolean isUseEnvelopingProfile() 
    {
        return pcGetuseEnvelopingProfile(this);
    }

    /**
     * Sets the value of the useEnvelopingProfile property.
     * @param useEnvelopingProfile the desired value.
     */
    public void setUseEnvelopingProfile(boolean useEnvelopingProfile)
    {
        pcSetuseEnvelopingProfile(this, useEnvelopingProfile);
    }

    /**
     * Envelope profile to use
     * 
     * @return Envelope profile to use
     */
    public String getDeliveryProfile() 
    {
        return pcGetdeliveryProfile(this);
    }

    /**
     * Sets the value of the deliveryProfile property.
     * @param deliveryProfile the desired value.
     */
    public void setDeliveryProfile(String deliveryProfile)
    {
        pcSetdeliveryProfile(this, deliveryProfile);
    }

    /**
     * Whether to specifically specify the output exchange.
     * 
     * @return Whether to specifically specify the output exchange
     */
    public boolean isSpecifyDeliveryExchange() 
    {
        return pcGetspecifyDeliveryExchange(this);
    }

    /**
     * Sets the value of the specifyDeliveryExchange property.
     * @param specifyDeliveryExchange the desired value.
     */
    public void setSpecifyDeliveryExchange(boolean specifyDeliveryExchange)
    {
        pcSetspecifyDeliveryExchange(this, specifyDeliveryExchange);
    }

    /**
     * If specifyDeliveryExchange is true, then this is the exchange to use.
     * 
     * @return If specifyDeliveryExchange is true, then this is the exchange to
     *         use
     */
    public ExchangePoint getDeliveryExchange() 
    {
        // For a managed instance, the accessingField call inside pcGetdeliveryExchange is what
        // gives the StateManager its chance to load this lazily fetched relation before it is
        // returned.
        return pcGetdeliveryExchange(this);
    }

    /**
     * Sets the value of the deliveryExchange property.
     *
     * @param deliveryExchange the desired value.
     */
    public void setDeliveryExchange(ExchangePoint deliveryExchange)
    {
        pcSetdeliveryExchange(this, deliveryExchange);
    }

    /**
     * Retrieves the deliveryExchangeOverrideId property.
     *
     * @return Returns the deliveryExchangeOverrideId.
     */
    public String getDeliveryExchangeOverrideId()
    {
        return pcGetdeliveryExchangeOverrideId(this);
    }

    /**
     * Sets the value of the deliveryExchangeOverrideId property.
     * @param deliveryExchangeOverrideId the desired value.
     */
    public void setDeliveryExchangeOverrideId(String deliveryExchangeOverrideId)
    {
        pcSetdeliveryExchangeOverrideId(this, deliveryExchangeOverrideId);
    }

    // OpenJPA enhancement metadata and state
    private static int pcInheritedFieldCount;

    // Class objects cached on first use by loadClass, shared by the static initializers and
    // pcNewObjectIdInstance so each class is resolved only once.
    static Class exchangePointClass;

    static Class stringClass;

    static Class documentProfileOutputClass;

    // Managed field names in alphabetical order; a field's position here is its relative index in
    // every switch and accessor below, so deliveryExchange is 0, jpaId is 3 and name is 5. A new
    // field needs this array, pcFieldTypes, pcFieldFlags, pcGetManagedFieldCount, the switches,
    // pcClearFields and both Externalizable methods changed together.
    private static String[] pcFieldNames =
        new String[] { "deliveryExchange", "deliveryExchangeOverrideId", "deliveryProfile", "jpaId",
                       "jpaVersion", "name", "specifyDeliveryExchange", "useEnvelopingProfile" };
    // Types parallel to pcFieldNames index for index; String sits at positions 1, 2 and 5 and is
    // loaded once, then reused from stringClass.
    private static Class[] pcFieldTypes =
        new Class[]
        {
         exchangePointClass != null
             ? exchangePointClass
             : (exchangePointClass =
                    loadClass("com.elronor.collaboration.transport.ExchangePoint")),
                 stringClass != null ? stringClass
                     : (stringClass = loadClass("java.lang.String")),
                 stringClass != null ? stringClass
                     : (stringClass = loadClass("java.lang.String")), Long.TYPE, Integer.TYPE,
                 stringClass != null ? stringClass
                     : (stringClass = loadClass("java.lang.String")), Boolean.TYPE, Boolean.TYPE };
    // One flag byte per field, in pcFieldNames order, handed unchanged to PCRegistry.
    private static byte[] pcFieldFlags = new byte[] { 21, 26, 26, 26, 21, 26, 26, 26 };
    private static Class pcPCSuperclass;
    // Set whenever jpaVersion is written through pcReplaceField or the unmanaged version setter,
    // so pcIsDetached can tell a version explicitly set to 0 from one never set.
    protected transient boolean pcVersionInit;
    // Null when no StateManager is attached; every accessor and status method checks it to choose
    // between plain field access and StateManager calls.
    protected transient StateManager pcStateManager;
    static 
    { 
        // Runs after the static field initializers above because they appear earlier in the file,
        // so the name, type and flag arrays are already built. The registry also receives a no-arg
        // instance of this class, whose pcNewInstance methods can produce further instances bound
        // to a StateManager.
        PCRegistry.register(  documentProfileOutputClass != null 
                            ? documentProfileOutputClass 
                            : (documentProfileOutputClass = loadClass("com.elronor.collaboration.messagingprofile.DocumentProfileOutput")), 
                                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                                "DocumentProfileOutput", new DocumentProfileOutput());
    }

    // Opaque detached-state object; transient, yet writeExternal writes it explicitly when no
    // StateManager is attached, and readExternal restores it.
    private transient Object pcDetachedState;

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    
    // Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so the lookup
    // can sit inside static field initializers, which cannot throw checked exceptions.
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets the eight managed fields to Java defaults; pcVersionInit and pcDetachedState are left
    // as they are.
    protected void pcClearFields()
    {
        this.deliveryExchange = null;
        this.deliveryExchangeOverrideId = null;
        this.deliveryProfile = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.name = null;
        this.specifyDeliveryExchange = false;
        this.useEnvelopingProfile = false;
    }

    // Clearing happens before the key copy, so a cleared instance still ends up holding the jpaId
    // taken from objectId; objectId must be a LongId or the cast in pcCopyKeyFieldsFromObjectId
    // throws ClassCastException.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId,
                                            boolean clearFields)
    {
        DocumentProfileOutput instance = new DocumentProfileOutput();
        if (clearFields)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        instance.pcCopyKeyFieldsFromObjectId(objectId);
        return instance;
    }

    // Same as above without an object id, so jpaId stays 0 here.
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        DocumentProfileOutput instance = new DocumentProfileOutput();
        if (clearFields)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        return instance;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Equals the length of pcFieldNames; the switches below accept relative indices 0 through
        // 7 only.
        return 8;
    }

    // Called by the StateManager to store a value into one field. The absolute index minus
    // pcInheritedFieldCount gives the position in pcFieldNames, so with pcInheritedFieldCount at
    // its default 0, index 5 sets name from replaceStringField. A negative or above-7 relative
    // index throws IllegalArgumentException.
    public void pcReplaceField(int fieldIndex)
    {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0)
            throw new IllegalArgumentException();
        switch (relativeIndex)
        {
            case 0:
                this.deliveryExchange =
                                (ExchangePoint) this.pcStateManager.replaceObjectField(this,
                                                                                                  fieldIndex);
                return;
            case 1:
                this.deliveryExchangeOverrideId =
                                this.pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 2:
                this.deliveryProfile = this.pcStateManager.replaceStringField(this,
                                                                                      fieldIndex);
                return;
            case 3:
                this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 4:
                this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
                // Marks the version initialized even when the value read is 0, which pcIsDetached
                // depends on.
                this.pcVersionInit = true;
                return;
            case 5:
                this.name = this.pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 6:
                this.specifyDeliveryExchange = this.pcStateManager.replaceBooleanField(this,
                                                                                                  fieldIndex);
                return;
            case 7:
                this.useEnvelopingProfile = this.pcStateManager.replaceBooleanField(this,
                                                                                                fieldIndex);
                return;
        }
        throw new IllegalArgumentException();
    }

    // Replaces fields in array order; an invalid index throws after the earlier fields have
    // already been replaced.
    public void pcReplaceFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; ++i)
            pcReplaceField(fieldIndices[i]);
    }

    // Reverse of pcReplaceField: hands the current raw value of one field to the StateManager,
    // without calling accessingField first.
    public void pcProvideField(int fieldIndex)
    {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0)
            throw new IllegalArgumentException();
        switch (relativeIndex)
        {
            case 0:
                this.pcStateManager.providedObjectField(this, fieldIndex,
                                                        this.deliveryExchange);
                return;
            case 1:
                this.pcStateManager.providedStringField(this, fieldIndex,
                                                        this.deliveryExchangeOverrideId);
                return;
            case 2:
                this.pcStateManager.providedStringField(this, fieldIndex,
                                                        this.deliveryProfile);
                return;
            case 3:
                this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
                return;
            case 4:
                this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
                return;
            case 5:
                this.pcStateManager.providedStringField(this, fieldIndex, this.name);
                return;
            case 6:
                this.pcStateManager.providedBooleanField(this, fieldIndex,
                                                         this.specifyDeliveryExchange);
                return;
            case 7:
                this.pcStateManager.providedBooleanField(this, fieldIndex,
                                                         this.useEnvelopingProfile);
                return;
        }
        throw new IllegalArgumentException();
    }

    // Stops at the first invalid index, with the earlier fields already provided.
    public void pcProvideFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; ++i)
            pcProvideField(fieldIndices[i]);
    }

    // Copies one raw field from another instance using the same index mapping; no StateManager
    // call is made for the change.
    protected void pcCopyField(DocumentProfileOutput other,
                               int fieldIndex)
    {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0)
            throw new IllegalArgumentException();
        switch (relativeIndex)
        {
            case 0:
                this.deliveryExchange = other.deliveryExchange;
                return;
            case 1:
                this.deliveryExchangeOverrideId = other.deliveryExchangeOverrideId;
                return;
            case 2:
                this.deliveryProfile = other.deliveryProfile;
                return;
            case 3:
                this.jpaId = other.jpaId;
                return;
            case 4:
                this.jpaVersion = other.jpaVersion;
                return;
            case 5:
                this.name = other.name;
                return;
            case 6:
                this.specifyDeliveryExchange = other.specifyDeliveryExchange;
                return;
            case 7:
                this.useEnvelopingProfile = other.useEnvelopingProfile;
                return;
        }
        throw new IllegalArgumentException();
    }

    // Both instances must share one non-null StateManager: differing managers give
    // IllegalArgumentException, and if both are null the result is IllegalStateException. Any
    // source not of this class fails the cast first.
    public void pcCopyFields(Object source, int[] fieldIndices)
    {
        DocumentProfileOutput other = (DocumentProfileOutput) source;
        if (other.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldIndices.length; ++i)
            pcCopyField(other, fieldIndices[i]);
    }

    // These status methods all fall back to null or false without a StateManager, so a new or
    // detached instance reports itself as not persistent, not dirty, not new and not deleted.
    public Object pcGetGenericContext()
    {
        return (this.pcStateManager == null) ? null : this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId()
    {
        return (this.pcStateManager == null) ? null : this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted()
    {
        return (this.pcStateManager == null) ? false : this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty()
    {
        if (this.pcStateManager == null)
            return false;
        StateManager stateManager = this.pcStateManager;
        // RedefinitionHelper.dirtyCheck gets a pass over the StateManager before isDirty is read,
        // so the answer includes any changes that check records.
        RedefinitionHelper.dirtyCheck(stateManager);
        return this.pcStateManager.isDirty();
    }

    public boolean pcIsNew()
    {
        return (this.pcStateManager == null) ? false : this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent()
    {
        return (this.pcStateManager == null) ? false : this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional()
    {
        return (this.pcStateManager == null) ? false : this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        return (this.pcStateManager == null) ? false : this.pcStateManager.serializing();
    }

    // Ignored without a StateManager, so an unmanaged instance records no dirty field.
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
        // An unmanaged instance reports its own jpaVersion boxed as an Integer; a managed one
        // defers entirely to the StateManager.
        return ((this.pcStateManager == null) ? new Integer(this.jpaVersion) : this.pcStateManager.getVersion());
    }

    // Synchronized so concurrent swaps on one instance do not interleave. If a manager is already
    // attached, its replaceStateManager decides which manager to keep and that result is stored;
    // only an unattached instance takes the argument directly.
    public synchronized void pcReplaceStateManager(StateManager stateManager)
        throws SecurityException
    {
        if (this.pcStateManager != null)
        {
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
            return;
        }
        this.pcStateManager = stateManager;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
                                          Object objectId)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId)
    {
        throw new InternalException();
    }

    // Feeds the LongId value to the consumer as field 3 plus pcInheritedFieldCount, which is
    // jpaId's slot in pcFieldNames.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
                                            Object objectId)
    {
        LongId id = (LongId) objectId;
        consumer.storeLongField(3 + pcInheritedFieldCount, id.getId());
    }

    // Writes the key straight into jpaId without notifying any StateManager; objectId must be a
    // LongId.
    public void pcCopyKeyFieldsFromObjectId(Object objectId)
    {
        LongId id = (LongId) objectId;
        this.jpaId = id.getId();
    }

    // Builds a LongId for this class from a String key; a key of any other type fails the cast.
    public Object pcNewObjectIdInstance(Object key)
    {
        return new LongId(  documentProfileOutputClass != null
                               ? documentProfileOutputClass
                               : (documentProfileOutputClass =
                                   loadClass("com.elronor.collaboration.messagingprofile.DocumentProfileOutput")), 
                               (String) key);
    }

    // Wraps the raw jpaId, so an instance that has not received a key yet yields a LongId of 0.
    public Object pcNewObjectIdInstance()
    {
        return new LongId(documentProfileOutputClass != null
                               ? documentProfileOutputClass
                               : (documentProfileOutputClass =
                                   loadClass("com.elronor.collaboration.messagingprofile.DocumentProfileOutput")), 
                               this.jpaId);
    }

    // deliveryExchange's index is pcInheritedFieldCount + 0, its position in pcFieldNames; each
    // pcGet/pcSet pair below follows this pattern with its own offset from 1 to 7.
    private static final ExchangePoint pcGetdeliveryExchange(DocumentProfileOutput entity)
    {
        if (entity.pcStateManager == null)
            return entity.deliveryExchange;
        int fieldIndex = pcInheritedFieldCount + 0;
        entity.pcStateManager.accessingField(fieldIndex);
        return entity.deliveryExchange;
    }

    private static final void pcSetdeliveryExchange(DocumentProfileOutput entity,
                                                             ExchangePoint deliveryExchange)
    {
        if (entity.pcStateManager == null)
        {
            entity.deliveryExchange = deliveryExchange;
            return;
        }
        // Managed path: the field is left untouched here and settingObjectField receives both the
        // current and the requested value, so the StateManager controls when and whether the field
        // changes.
        int fieldIndex = pcInheritedFieldCount + 0;
        entity.pcStateManager.settingObjectField(entity, fieldIndex,
                                                                            entity.deliveryExchange,
                                                                            deliveryExchange, 0);
    }

    private static final String pcGetdeliveryExchangeOverrideId(DocumentProfileOutput entity)
    {
        if (entity.pcStateManager == null)
            return entity.deliveryExchangeOverrideId;
        int fieldIndex = pcInheritedFieldCount + 1;
        entity.pcStateManager.accessingField(fieldIndex);
        return entity.deliveryExchangeOverrideId;
    }

    private static final void pcSetdeliveryExchangeOverrideId(DocumentProfileOutput entity,
                                                                       String deliveryExchangeOverrideId)
    {
        if (entity.pcStateManager == null)
        {
            entity.deliveryExchangeOverrideId = deliveryExchangeOverrideId;
            return;
        }
        int fieldIndex = pcInheritedFieldCount + 1;
        entity.pcStateManager.settingStringField(entity, fieldIndex,
                                                                            entity.deliveryExchangeOverrideId,
                                                                            deliveryExchangeOverrideId, 0);
    }

    private static final String pcGetdeliveryProfile(DocumentProfileOutput entity)
    {
        if (entity.pcStateManager == null)
            return entity.deliveryProfile;
        int fieldIndex = pcInheritedFieldCount + 2;
        entity.pcStateManager.accessingField(fieldIndex);
        return entity.deliveryProfile;
    }

    private static final void pcSetdeliveryProfile(DocumentProfileOutput entity,
                                                          String deliveryProfile)
    {
        if (entity.pcStateManager == null)
        {
            entity.deliveryProfile = deliveryProfile;
            return;
        }
        int fieldIndex = pcInheritedFieldCount + 2;
        entity.pcStateManager.settingStringField(entity, fieldIndex,
                                                                            entity.deliveryProfile,
                                                                            deliveryProfile, 0);
    }

    private static final long pcGetjpaId(DocumentProfileOutput entity)
    {
        if (entity.pcStateManager == null)
            return entity.jpaId;
        int fieldIndex = pcInheritedFieldCount + 3;
        entity.pcStateManager.accessingField(fieldIndex);
        return entity.jpaId;
    }

    private static final void pcSetjpaId(DocumentProfileOutput entity,
                                                 long jpaId)
    {
        if (entity.pcStateManager == null)
        {
            entity.jpaId = jpaId;
            return;
        }
        int fieldIndex = pcInheritedFieldCount + 3;
        entity.pcStateManager.settingLongField(entity, fieldIndex,
                                                                         entity.jpaId,
                                                                         jpaId, 0);
    }

    private static final int pcGetjpaVersion(DocumentProfileOutput entity)
    {
        if (entity.pcStateManager == null)
            return entity.jpaVersion;
        int fieldIndex = pcInheritedFieldCount + 4;
        entity.pcStateManager.accessingField(fieldIndex);
        return entity.jpaVersion;
    }

    private static final void pcSetjpaVersion(DocumentProfileOutput entity,
                                                   int jpaVersion)
    {
        if (entity.pcStateManager == null)
        {
            entity.jpaVersion = jpaVersion;
            entity.pcVersionInit = true;
            return;
        }
        int fieldIndex = pcInheritedFieldCount + 4;
        entity.pcStateManager.settingIntField(entity, fieldIndex,
                                                                         entity.jpaVersion,
                                                                         jpaVersion, 0);
    }

    // Package-private like the name field itself, unlike the other accessors, which are private.
    static final String pcGetname(DocumentProfileOutput entity)
    {
        if (entity.pcStateManager == null)
            return entity.name;
        int fieldIndex = pcInheritedFieldCount + 5;
        entity.pcStateManager.accessingField(fieldIndex);
        return entity.name;
    }

    static final void pcSetname(DocumentProfileOutput entity,
                                        String name)
    {
        if (entity.pcStateManager == null)
        {
            entity.name = name;
            return;
        }
        int fieldIndex = pcInheritedFieldCount + 5;
        entity.pcStateManager.settingStringField(entity, fieldIndex,
                                                                            entity.name,
                                                                            name, 0);
    }

    private static final boolean pcGetspecifyDeliveryExchange(DocumentProfileOutput entity)
    {
        if (entity.pcStateManager == null)
            return entity.specifyDeliveryExchange;
        int fieldIndex = pcInheritedFieldCount + 6;
        entity.pcStateManager.accessingField(fieldIndex);
        return entity.specifyDeliveryExchange;
    }

    private static final void pcSetspecifyDeliveryExchange(DocumentProfileOutput entity,
                                                                    boolean specifyDeliveryExchange)
    {
        if (entity.pcStateManager == null)
        {
            entity.specifyDeliveryExchange = specifyDeliveryExchange;
            return;
        }
        int fieldIndex = pcInheritedFieldCount + 6;
        entity.pcStateManager.settingBooleanField(entity, fieldIndex,
                                                                             entity.specifyDeliveryExchange,
                                                                             specifyDeliveryExchange, 0);
    }

    private static final boolean pcGetuseEnvelopingProfile(DocumentProfileOutput entity)
    {
        if (entity.pcStateManager == null)
            return entity.useEnvelopingProfile;
        int fieldIndex = pcInheritedFieldCount + 7;
        entity.pcStateManager.accessingField(fieldIndex);
        return entity.useEnvelopingProfile;
    }

    private static final void pcSetuseEnvelopingProfile(DocumentProfileOutput entity,
                                                                 boolean useEnvelopingProfile)
    {
        if (entity.pcStateManager == null)
        {
            entity.useEnvelopingProfile = useEnvelopingProfile;
            return;
        }
        int fieldIndex = pcInheritedFieldCount + 7;
        entity.pcStateManager.settingBooleanField(entity, fieldIndex,
                                                                            entity.useEnvelopingProfile,
                                                                            useEnvelopingProfile, 0);
    }

    // Answers in three ways. With a StateManager, its isDetached decides. Without one, a detached
    // state other than DESERIALIZED, a nonzero jpaVersion or a set pcVersionInit each give TRUE;
    // otherwise null means the instance cannot tell. Example: an object made with new and never
    // managed has null detached state, version 0 and no flag, so it returns null, while one
    // deserialized with version 3 returns TRUE at the version check.
    public Boolean pcIsDetached()
    {
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.isDetached())
                return Boolean.TRUE;
            return Boolean.FALSE;
        }
        if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
        {
            return Boolean.TRUE;
        }
        if (this.jpaVersion != 0)
        {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit)
        {
            return Boolean.TRUE;
        }
        return null;
    }

    public Object pcGetDetachedState()
    {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState)
    {
        this.pcDetachedState = detachedState;
    }

    // Reads in exactly the order writeExternal writes: unmanaged data, detached state,
    // StateManager (null from an unmanaged writer), then the eight fields alphabetically. Fields
    // are assigned directly, so the StateManager installed just before is not told about them.
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.deliveryExchange = (ExchangePoint) in.readObject();
        this.deliveryExchangeOverrideId = (String) in.readObject();
        this.deliveryProfile = (String) in.readObject();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.name = (String) in.readObject();
        this.specifyDeliveryExchange = in.readBoolean();
        this.useEnvelopingProfile = in.readBoolean();
    }

    // Reads nothing; it must stay symmetric with pcWriteUnmanaged so the stream positions line up.
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
    }

    // With a StateManager attached, writeDetached may take over the whole write and return true,
    // and then no fields are written here. Without one, the detached state and a null in place of
    // the StateManager come first, so readExternal finds both slots.
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        pcWriteUnmanaged(out);
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.writeDetached(out))
                return;
        }
        else
        {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Order and widths must match readExternal exactly: jpaId as a long, jpaVersion as an int,
        // the two booleans last; any mismatch corrupts every later read.
        out.writeObject(this.deliveryExchange);
        out.writeObject(this.deliveryExchangeOverrideId);
        out.writeObject(this.deliveryProfile);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.name);
        out.writeBoolean(this.specifyDeliveryExchange);
        out.writeBoolean(this.useEnvelopingProfile);
    }

    // Writes nothing; anything added here must be read back in pcReadUnmanaged in the same order.
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
    }
}
