/*
 * Turns a parsed XML action context into a JPA entity and lets OpenJPA manage it. The entity holds
 * three string identifiers and one owned CollaborationActivity, and implements the
 * PersistenceCapable contract by hand so a StateManager can step in on reads and writes. Public
 * getters and setters go through private static pcGet/pcSet helpers. These touch the field
 * directly when no state manager is attached and otherwise notify the manager first. Every
 * persistent field has a fixed index taken from its place in pcFieldNames, and the switches, key
 * copying and Externalizable read/write order all depend on that same ordering.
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
 * The action context consists of a binaryCollaboration,
 * a businessTransactionActivity, and an optional requestOrResponseAction;
 * together the binaryCollaboration and the businessTransactionActivity identify exactly one
 * occurrence of a business transaction activity within the context of
 * a binary collaboration. Then this business action is further
 * identified via the optional requestOrResponseAction. Note that
 * requestOrResponseAction binds a static actionContext to the choreography.
 * 
 * While usually an actionContext will not hold the requestOrResponseAction,
 * there are rare cases of 'regular' collaborations which require the usage
 * of the requestOrResponseAction (implicitTransition only).
 * 
 * Note that in all other collaborations, the requestOrResponseAction MUST
 * NOT be supplied.
 */

@Entity(name = "ActionContext")
@Table(name = "ActionContexts")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ActionContext extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
   
    /**
     * Default CTOR for JPA
     */
    public ActionContext()
    {
    }
    
    // Builds an unmanaged entity from the v20b XML object by delegating to parseActionContext; a
    // null argument fails with NullPointerException on the first getter call there.
    public ActionContext(com.elronor.webservices.collaboration.profiles.cppa.v20b.ActionContext ac)
    {
        super();
        // No state manager is attached yet, so the pcSet helpers called during parsing assign the
        // fields directly.
        this.parseActionContext(ac);
    }
    
    /**
     * Identifier for OpenJPA.
     */
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;
    
    /**
     * Version for OpenJPA.
     */
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;
    
    /**
     * The binaryCollaboration is identified with an
     * identifier attribute of type NCName. Therefore the
     * binaryCollaboration specifies an NCName starting with a letter
     * or underscore, which can contain letters, numbers, digits, underscores,
     * hyphens, and periods.If all letters are uppercase, the string SHOULD follow
     * the definition of UPPERCASE_NCNAME attribute type.
     *
     */
    @Column(name = "BinaryCollaboration")
    private String binaryCollaboration;
    
    /**
     * The businessTransactionActivity is identified with an
     * identifier attribute of type NCName. Therefore the
     * businessTransactionActivity specifies an NCName starting with a letter
     * or underscore, which can contain letters, numbers, digits, underscores,
     * hyphens, and periods.If all letters are uppercase, the string SHOULD follow
     * the definition of UPPERCASE_NCNAME attribute type.
     *
     */
    @Column(name = "BusinessTransactionActivity")
    private String businessTransactionActivity;
    
    /**
     * The requestOrResponseAction is identified with an
     * identifier attribute of type NCName. Therefore the
     * requestOrResponseAction specifies an NCName starting with a letter
     * or underscore, which can contain letters, numbers, digits, underscores,
     * hyphens, and periods.If all letters are uppercase, the string SHOULD follow
     * the definition of UPPERCASE_NCNAME attribute type.
     *
     */
    @Column(name = "RequestOrResponseAction")
    private String requestOrResponseAction;
    
    // Owned one-to-one link: persisting or removing this entity cascades to the activity, and it
    // is fetched lazily, so with a state manager attached the getter's accessingField call gives
    // the manager a chance to load it before the field is read. The join column is declared
    // non-nullable in the schema.
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @JoinColumn(name = "CollaborationActivityOID", nullable = false)
    @Dependent
    private CollaborationActivity collaborationActivity;
    
    /**
     * Returns the jpaId
     *
     * @return the jpaId
     */
    public long getJpaId()
    {
        // Reads through pcGetjpaId rather than the field, so a managed instance reports access to
        // field index 3 before the value is returned.
        return pcGetjpaId(this);
    }
    
    /**
     * Returns the jpaVersion
     *
     * @return the jpaVersion
     */
    public int getJpaVersion()
    {
        // Same access pattern as getJpaId, for field index 4.
        return pcGetjpaVersion(this);
    }
    
    /**
     * Returns the binaryCollaboration
     *
     * @return the binaryCollaboration
     */
    public String getBinaryCollaboration()
    {
        return pcGetbinaryCollaboration(this);
    }
    
    /**
     * Sets the binaryCollaboration
     *
     * @param binaryCollaboration the binaryCollaboration to set
     */
    public void setBinaryCollaboration(String binaryCollaboration)
    {
        // Going through pcSetbinaryCollaboration lets an attached state manager see the old and
        // new value and mark the field dirty; a direct assignment would bypass change tracking.
        pcSetbinaryCollaboration(this, binaryCollaboration);
    }
    
    /**
     * Returns the businessTransactionActivity
     *
     * @return the businessTransactionActivity
     */
    public String getBusinessTransactionActivity()
    {
        return pcGetbusinessTransactionActivity(this);
    }
    
    /**
     * Sets the businessTransactionActivity
     *
     * @param businessTransactionActivity the businessTransactionActivity to set
     */
    public void setBusinessTransactionActivity(String businessTransactionActivity)
    {
        pcSetbusinessTransactionActivity(this, businessTransactionActivity);
    }
    
    /**
     * Returns the requestOrResponseAction
     *
     * @return the requestOrResponseAction
     */
    public String getRequestOrResponseAction()
    {
        return pcGetrequestOrResponseAction(this);
    }
    
    /**
     * Sets the requestOrResponseAction
     *
     * @param requestOrResponseAction the requestOrResponseAction to set
     */
    public void setRequestOrResponseAction(String requestOrResponseAction)
    {
        pcSetrequestOrResponseAction(this, requestOrResponseAction);
    }
    
    /**
     * Returns the collaborationActivity
     *
     * @return the collaborationActivity
     */
    public CollaborationActivity getCollaborationActivity()
    {
        // Uses field index 2; on a managed instance this access is what can trigger the lazy load
        // of the linked activity.
        return pcGetcollaborationActivity(this);
    }
    
    /**
     * Sets the collaborationActivity
     *
     * @param collaborationActivity the collaborationActivity to set
     */
    public void setCollaborationActivity(CollaborationActivity collaborationActivity)
    {
        pcSetcollaborationActivity(this, collaborationActivity);
    }
    
    /**
     * This is the internal method used to parse the XML object
     * and load it into this object.
     * @param ac This is the jjaxb XML object to load.
     */
    protected void parseActionContext(com.elronor.webservices.collaboration.profiles.cppa.v20b.ActionContext ac)
    {
        // The pcSet helpers are used instead of plain assignments so the method also records
        // changes correctly if it is ever called on an instance that already has a state manager.
        pcSetbinaryCollaboration(this, ac.getBinaryCollaboration());
        pcSetbusinessTransactionActivity(this, ac.getBusinessTransactionActivity());
        pcSetrequestOrResponseAction(this, ac.getRequestOrResponseAction());
        
        // The activity is converted only when the XML supplies one; otherwise the field keeps its
        // current value, which is null for a freshly constructed object.
        if (null != ac.getCollaborationActivity())
        {
            // Wraps the XML activity in a new entity object, so the stored reference is never the
            // XML object itself.
            pcSetcollaborationActivity(this, new CollaborationActivity(ac.getCollaborationActivity()));
        }
    }
    
    /* This is generated automatically by the OpenJPA enhancer */
    
    private static int pcInheritedFieldCount;
    // The position of each name fixes its field index: 0 binaryCollaboration, 1
    // businessTransactionActivity, 2 collaborationActivity, 3 jpaId, 4 jpaVersion, 5
    // requestOrResponseAction. pcFieldTypes, pcFieldFlags, every switch, the accessor helpers and
    // the serialization order must all stay in step with it.
    private static String[] pcFieldNames = { "binaryCollaboration", "businessTransactionActivity", "collaborationActivity", "jpaId", "jpaVersion", "requestOrResponseAction" };
    // Parallel to pcFieldNames, entry by entry; class objects are resolved once through loadClass
    // and cached in the static fields below, and primitive fields use Long.TYPE and Integer.TYPE.
    private static Class[] pcFieldTypes = { (ActionContext.stringClass != null) ? ActionContext.stringClass : (ActionContext.stringClass = ActionContext.loadClass("java.lang.String")), (ActionContext.stringClass != null) ? ActionContext.stringClass : (ActionContext.stringClass = ActionContext.loadClass("java.lang.String")), (ActionContext.collaborationActivityClass != null) ? ActionContext.collaborationActivityClass : (ActionContext.collaborationActivityClass = ActionContext.loadClass("com.elronor.webservices.collaboration.profiles.cppa.CollaborationActivity")), Long.TYPE, Integer.TYPE, (ActionContext.stringClass != null) ? ActionContext.stringClass : (ActionContext.stringClass = ActionContext.loadClass("java.lang.String")) };
    // One flag byte per field, in the same order as pcFieldNames, handed to PCRegistry unchanged.
    private static byte[] pcFieldFlags = { 26, 26, 21, 26, 21, 26 };
    // Never assigned in this class, so registration receives null here. Likewise
    // pcInheritedFieldCount stays 0, which makes absolute and local field indexes equal: for
    // example, index 3 minus 0 selects the jpaId case.
    private static Class pcPCSuperclass;
    // Set to true whenever the version is written without a state manager or replaced by one, so
    // pcIsDetached can count a version as known even when its value is 0.
    protected transient boolean pcVersionInit;
    // Null while the entity is unmanaged; nearly every helper below branches on this to choose
    // between direct field access and delegating to the manager.
    protected transient StateManager pcStateManager;
    static Class stringClass;
    static Class collaborationActivityClass;
    static Class actionContextClass;
    // Opaque detached-state token kept only for pcGetDetachedState and pcSetDetachedState; it is
    // written and read by serialization and consulted by pcIsDetached.
    private transient Object pcDetachedState;
    
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    
    // Java runs static initializers in textual order, so the metadata arrays declared above are
    // already filled when this block registers them; moving the block above them would register
    // nulls.
    static
    {
        // Registers the class, its field metadata and a blank instance made with the default
        // constructor, under the entity name "ActionContext".
        PCRegistry.register((ActionContext.actionContextClass != null) ? ActionContext.actionContextClass : (ActionContext.actionContextClass = ActionContext.loadClass("com.elronor.webservices.collaboration.profiles.cppa.ActionContext")), ActionContext.pcFieldNames, ActionContext.pcFieldTypes, ActionContext.pcFieldFlags, ActionContext.pcPCSuperclass, "ActionContext", new ActionContext());
    }
    
    // Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can be used
    // inside static field initializers, which cannot throw checked exceptions.
    static Class loadClass(final String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    // Resets only the six persistent fields to Java defaults; the state manager, the detached
    // state and pcVersionInit are left untouched.
    protected void pcClearFields()
    {
        this.binaryCollaboration = null;
        this.businessTransactionActivity = null;
        this.collaborationActivity = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.requestOrResponseAction = null;
    }
    
    // When clear is true the fields are reset before use. The object id must be a LongId; it supplies
    // jpaId.
    public PersistenceCapable pcNewInstance(final StateManager pcStateManager, final Object oid, final boolean clear)
    {
        // Fields are cleared before the state manager and key are set, so clearing cannot wipe the
        // jpaId copied from the object id afterwards.
        final ActionContext actionContext = new ActionContext();
        if (clear)
        {
            actionContext.pcClearFields();
        }
        // Assigned directly rather than through pcReplaceStateManager, because a brand-new
        // instance has no previous manager to consult.
        actionContext.pcStateManager = pcStateManager;
        actionContext.pcCopyKeyFieldsFromObjectId(oid);
        return actionContext;
    }
    
    // Same as the overload above but without an id, so jpaId stays 0.
    public PersistenceCapable pcNewInstance(final StateManager pcStateManager, final boolean clear)
    {
        final ActionContext actionContext = new ActionContext();
        if (clear)
        {
            actionContext.pcClearFields();
        }
        actionContext.pcStateManager = pcStateManager;
        return actionContext;
    }
    
    protected static int pcGetManagedFieldCount()
    {
        // Must equal the length of pcFieldNames and the number of switch cases; field indexes run
        // from 0 to 5.
        return 6;
    }
    
    // index is an absolute field number. Negative values or values above 5 throw
    // IllegalArgumentException. Requires a state manager, otherwise this throws
    // NullPointerException.
    public void pcReplaceField(final int index)
    {
        // Converts the absolute index into a local case number; for example, index 4 reaches case
        // 4, which reads jpaVersion from the manager and also sets pcVersionInit.
        final int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
            {
                this.binaryCollaboration = this.pcStateManager.replaceStringField(this, index);
                break;
            }
            case 1:
            {
                this.businessTransactionActivity = this.pcStateManager.replaceStringField(this, index);
                break;
            }
            case 2:
            {
                this.collaborationActivity = (CollaborationActivity)this.pcStateManager.replaceObjectField(this, index);
                break;
            }
            case 3:
            {
                this.jpaId = this.pcStateManager.replaceLongField(this, index);
                break;
            }
            case 4:
            {
                this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
                this.pcVersionInit = true;
                break;
            }
            case 5:
            {
                this.requestOrResponseAction = this.pcStateManager.replaceStringField(this, index);
                break;
            }
            default:
            {
                throw new IllegalArgumentException();
            }
        }
    }
    
    // Applies indexes in array order; an invalid entry throws partway through and leaves the
    // earlier fields already replaced. A null array throws NullPointerException.
    public void pcReplaceFields(final int[] fields)
    {
        for (int i = 0; i < fields.length; ++i)
        {
            this.pcReplaceField(fields[i]);
        }
    }
    
    // Hands the current value of field index to the state manager. The same range rule and state
    // manager requirement apply as in pcReplaceField.
    public void pcProvideField(final int index)
    {
        final int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
            {
                this.pcStateManager.providedStringField(this, index, this.binaryCollaboration);
                break;
            }
            case 1:
            {
                this.pcStateManager.providedStringField(this, index, this.businessTransactionActivity);
                break;
            }
            case 2:
            {
                this.pcStateManager.providedObjectField(this, index, this.collaborationActivity);
                break;
            }
            case 3:
            {
                this.pcStateManager.providedLongField(this, index, this.jpaId);
                break;
            }
            case 4:
            {
                this.pcStateManager.providedIntField(this, index, this.jpaVersion);
                break;
            }
            case 5:
            {
                this.pcStateManager.providedStringField(this, index, this.requestOrResponseAction);
                break;
            }
            default:
            {
                throw new IllegalArgumentException();
            }
        }
    }
    
    // Same ordering and partial-failure behaviour as pcReplaceFields, applied to pcProvideField.
    public void pcProvideFields(final int[] fields)
    {
        for (int i = 0; i < fields.length; ++i)
        {
            this.pcProvideField(fields[i]);
        }
    }
    
    // Copies raw field values from the other instance without notifying any state manager;
    // collaborationActivity is copied by reference, so both instances then point to the same
    // activity object.
    protected void pcCopyField(final ActionContext actionContext, final int index)
    {
        final int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
            {
                this.binaryCollaboration = actionContext.binaryCollaboration;
                break;
            }
            case 1:
            {
                this.businessTransactionActivity = actionContext.businessTransactionActivity;
                break;
            }
            case 2:
            {
                this.collaborationActivity = actionContext.collaborationActivity;
                break;
            }
            case 3:
            {
                this.jpaId = actionContext.jpaId;
                break;
            }
            case 4:
            {
                this.jpaVersion = actionContext.jpaVersion;
                break;
            }
            case 5:
            {
                this.requestOrResponseAction = actionContext.requestOrResponseAction;
                break;
            }
            default:
            {
                throw new IllegalArgumentException();
            }
        }
    }
    
    public void pcCopyFields(final Object obj, final int[] fields)
    {
        // A non-ActionContext argument fails here with ClassCastException before any check runs.
        final ActionContext other = (ActionContext)obj;
        // Both instances must share the identical manager. Because this check comes first, two
        // unmanaged instances pass it and then fail the null check below with
        // IllegalStateException instead.
        if (other.pcStateManager != this.pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; ++i)
        {
            this.pcCopyField(other, fields[i]);
        }
    }
    
    // This and the status queries below return null or false when unmanaged, and otherwise forward
    // the question to the state manager.
    public Object pcGetGenericContext()
    {
        if (this.pcStateManager == null)
        {
            return null;
        }
        return this.pcStateManager.getGenericContext();
    }
    
    public Object pcFetchObjectId()
    {
        if (this.pcStateManager == null)
        {
            return null;
        }
        return this.pcStateManager.fetchObjectId();
    }
    
    public boolean pcIsDeleted()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isDeleted();
    }
    
    public boolean pcIsDirty()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        final StateManager pcStateManager = this.pcStateManager;
        // Runs RedefinitionHelper's dirty check against the manager before reading the flag, so
        // the dirty state is brought up to date before isDirty is asked.
        RedefinitionHelper.dirtyCheck(pcStateManager);
        return pcStateManager.isDirty();
    }
    
    public boolean pcIsNew()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isNew();
    }
    
    public boolean pcIsPersistent()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isPersistent();
    }
    
    public boolean pcIsTransactional()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isTransactional();
    }
    
    public boolean pcSerializing()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.serializing();
    }
    
    public void pcDirty(final String fieldName)
    {
        if (this.pcStateManager == null)
        {
            return;
        }
        this.pcStateManager.dirty(fieldName);
    }
    
    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    }
    
    // Unmanaged, this boxes the raw jpaVersion field; managed, it returns whatever version object
    // the manager holds, which need not match the field.
    public Object pcGetVersion()
    {
        if (this.pcStateManager == null)
        {
            return new Integer(this.jpaVersion);
        }
        return this.pcStateManager.getVersion();
    }
    
    // Synchronized so concurrent replacements cannot interleave. When a manager is already
    // attached, that manager decides the successor: its return value is stored, not the argument.
    public synchronized void pcReplaceStateManager(final StateManager stateManager)
        throws SecurityException
    {
        if (this.pcStateManager != null)
        {
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
        }
        else
        {
            this.pcStateManager = stateManager;
        }
    }
    
    // Both overloads that copy key fields into an existing id object always throw
    // InternalException; ids are instead created from jpaId by pcNewObjectIdInstance.
    public void pcCopyKeyFieldsToObjectId(final FieldSupplier fieldSupplier, final Object oid)
    {
        throw new InternalException();
    }
    
    public void pcCopyKeyFieldsToObjectId(final Object oid)
    {
        throw new InternalException();
    }
    
    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer fieldConsumer, final Object oid)
    {
        // Requires a LongId and fails with ClassCastException otherwise. The id is passed to the
        // consumer as absolute field 3, which is jpaId.
        final LongId longId = (LongId)oid;
        fieldConsumer.storeLongField(3 + ActionContext.pcInheritedFieldCount, longId.getId());
    }
    
    public void pcCopyKeyFieldsFromObjectId(final Object oid)
    {
        // Writes jpaId directly, without notifying the state manager; pcNewInstance relies on this
        // while it builds an instance for a known id.
        this.jpaId = ((LongId)oid).getId();
    }
    
    public Object pcNewObjectIdInstance(final Object oid)
    {
        // Requires the object id in string form, casting it to String, and builds a LongId for
        // this class from it.
        return new LongId((ActionContext.actionContextClass != null) ? ActionContext.actionContextClass : (ActionContext.actionContextClass = ActionContext.loadClass("com.elronor.webservices.collaboration.profiles.cppa.ActionContext")), (String)oid);
    }
    
    public Object pcNewObjectIdInstance()
    {
        // Uses the current jpaId, so an entity that has not been saved yet produces an id of 0.
        return new LongId((ActionContext.actionContextClass != null) ? ActionContext.actionContextClass : (ActionContext.actionContextClass = ActionContext.loadClass("com.elronor.webservices.collaboration.profiles.cppa.ActionContext")), this.jpaId);
    }
    
    // Getter pattern shared by all six helpers: unmanaged, return the field; managed, call
    // accessingField with the absolute index first so the manager can load the value before it is
    // returned.
    private static final String pcGetbinaryCollaboration(final ActionContext actionContext)
    {
        if (actionContext.pcStateManager == null)
        {
            return actionContext.binaryCollaboration;
        }
        final int n = 0 + ActionContext.pcInheritedFieldCount;
        actionContext.pcStateManager.accessingField(n);
        return actionContext.binaryCollaboration;
    }
    
    private static final void pcSetbinaryCollaboration(final ActionContext actionContext, final String val)
    {
        if (actionContext.pcStateManager == null)
        {
            actionContext.binaryCollaboration = val;
        }
        else
        {
            // The field is not assigned in this branch; with a manager attached, the new value
            // reaches the field only through the manager, for example when it calls
            // pcReplaceField, and the manager receives both the old and the new value.
            actionContext.pcStateManager.settingStringField(actionContext, 0 + ActionContext.pcInheritedFieldCount, actionContext.binaryCollaboration, val, 0);
        }
    }
    
    private static final String pcGetbusinessTransactionActivity(final ActionContext actionContext)
    {
        if (actionContext.pcStateManager == null)
        {
            return actionContext.businessTransactionActivity;
        }
        final int n = 1 + ActionContext.pcInheritedFieldCount;
        actionContext.pcStateManager.accessingField(n);
        return actionContext.businessTransactionActivity;
    }
    
    private static final void pcSetbusinessTransactionActivity(final ActionContext actionContext, final String val)
    {
        if (actionContext.pcStateManager == null)
        {
            actionContext.businessTransactionActivity = val;
        }
        else
        {
            actionContext.pcStateManager.settingStringField(actionContext, 1 + ActionContext.pcInheritedFieldCount, actionContext.businessTransactionActivity, val, 0);
        }
    }
    
    private static final CollaborationActivity pcGetcollaborationActivity(final ActionContext actionContext)
    {
        if (actionContext.pcStateManager == null)
        {
            return actionContext.collaborationActivity;
        }
        final int n = 2 + ActionContext.pcInheritedFieldCount;
        actionContext.pcStateManager.accessingField(n);
        return actionContext.collaborationActivity;
    }
    
    private static final void pcSetcollaborationActivity(final ActionContext actionContext, final CollaborationActivity collaborationActivity)
    {
        if (actionContext.pcStateManager == null)
        {
            actionContext.collaborationActivity = collaborationActivity;
        }
        else
        {
            // Same setter pattern for the object-typed field at index 2, using settingObjectField.
            actionContext.pcStateManager.settingObjectField(actionContext, 2 + ActionContext.pcInheritedFieldCount, actionContext.collaborationActivity, collaborationActivity, 0);
        }
    }
    
    private static final long pcGetjpaId(final ActionContext actionContext)
    {
        if (actionContext.pcStateManager == null)
        {
            return actionContext.jpaId;
        }
        final int n = 3 + ActionContext.pcInheritedFieldCount;
        actionContext.pcStateManager.accessingField(n);
        return actionContext.jpaId;
    }
    
    private static final void pcSetjpaId(final ActionContext actionContext, final long val)
    {
        if (actionContext.pcStateManager == null)
        {
            actionContext.jpaId = val;
        }
        else
        {
            actionContext.pcStateManager.settingLongField(actionContext, 3 + ActionContext.pcInheritedFieldCount, actionContext.jpaId, val, 0);
        }
    }
    
    private static final int pcGetjpaVersion(final ActionContext actionContext)
    {
        if (actionContext.pcStateManager == null)
        {
            return actionContext.jpaVersion;
        }
        final int n = 4 + ActionContext.pcInheritedFieldCount;
        actionContext.pcStateManager.accessingField(n);
        return actionContext.jpaVersion;
    }
    
    private static final void pcSetjpaVersion(final ActionContext actionContext, final int val)
    {
        if (actionContext.pcStateManager == null)
        {
            actionContext.jpaVersion = val;
            // Records that a version has been set locally, so pcIsDetached returns TRUE even when
            // the version is 0.
            actionContext.pcVersionInit = true;
        }
        else
        {
            actionContext.pcStateManager.settingIntField(actionContext, 4 + ActionContext.pcInheritedFieldCount, actionContext.jpaVersion, val, 0);
        }
    }
    
    private static final String pcGetrequestOrResponseAction(final ActionContext actionContext)
    {
        if (actionContext.pcStateManager == null)
        {
            return actionContext.requestOrResponseAction;
        }
        final int n = 5 + ActionContext.pcInheritedFieldCount;
        actionContext.pcStateManager.accessingField(n);
        return actionContext.requestOrResponseAction;
    }
    
    private static final void pcSetrequestOrResponseAction(final ActionContext actionContext, final String val)
    {
        if (actionContext.pcStateManager == null)
        {
            actionContext.requestOrResponseAction = val;
        }
        else
        {
            actionContext.pcStateManager.settingStringField(actionContext, 5 + ActionContext.pcInheritedFieldCount, actionContext.requestOrResponseAction, val, 0);
        }
    }
    
    // Three-valued answer. With a manager, it asks the manager. Without one, it returns TRUE if
    // there is a detached-state token other than DESERIALIZED, a non-zero version, or an
    // initialized version flag, and null otherwise. For example, a fresh new ActionContext() with
    // no detached state, version 0 and the flag false yields null.
    public Boolean pcIsDetached()
    {
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.isDetached())
            {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        else
        {
            // Detached state is compared by reference against the DESERIALIZED marker, so that
            // marker alone does not count as detached.
            if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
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
    }
    
    public Object pcGetDetachedState()
    {
        return this.pcDetachedState;
    }
    
    public void pcSetDetachedState(final Object pcDetachedState)
    {
        this.pcDetachedState = pcDetachedState;
    }
    
    // The read order must mirror writeExternal exactly: the unmanaged hook, the detached state,
    // the state-manager slot, then the six fields in index order. Fields are assigned directly,
    // without notifying any manager.
    public void readExternal(final ObjectInput objectInput)
        throws IOException, ClassNotFoundException
    {
        this.pcReadUnmanaged(objectInput);
        this.pcSetDetachedState(objectInput.readObject());
        // An unmanaged writer stores null in this slot, so on a fresh instance this call leaves
        // pcStateManager null.
        this.pcReplaceStateManager((StateManager)objectInput.readObject());
        this.binaryCollaboration = (String)objectInput.readObject();
        this.businessTransactionActivity = (String)objectInput.readObject();
        this.collaborationActivity = (CollaborationActivity)objectInput.readObject();
        this.jpaId = objectInput.readLong();
        this.jpaVersion = objectInput.readInt();
        this.requestOrResponseAction = (String)objectInput.readObject();
    }
    
    // Empty hook that subclasses can override to read extra data before the managed fields; it
    // must read exactly what pcWriteUnmanaged writes.
    protected void pcReadUnmanaged(final ObjectInput objectInput)
        throws IOException, ClassNotFoundException
    {
    }
    
    public void writeExternal(final ObjectOutput objectOutput)
        throws IOException
    {
        this.pcWriteUnmanaged(objectOutput);
        // When the manager's writeDetached returns true, it has already handled the stream and
        // nothing more is written here; when it returns false, the field values below are written.
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.writeDetached(objectOutput))
            {
                return;
            }
        }
        else
        {
            // Unmanaged output writes the detached state and then a null state manager, so the two
            // readObject calls at the start of readExternal line up with the stream.
            objectOutput.writeObject(this.pcGetDetachedState());
            objectOutput.writeObject(null);
        }
        // Field values are written in index order, matching the reads in readExternal; changing
        // either the order or a type here requires the same change there.
        objectOutput.writeObject(this.binaryCollaboration);
        objectOutput.writeObject(this.businessTransactionActivity);
        objectOutput.writeObject(this.collaborationActivity);
        objectOutput.writeLong(this.jpaId);
        objectOutput.writeInt(this.jpaVersion);
        objectOutput.writeObject(this.requestOrResponseAction);
    }
    
    // Empty hook that subclasses can override to write extra data ahead of the managed state,
    // mirrored by pcReadUnmanaged.
    protected void pcWriteUnmanaged(final ObjectOutput objectOutput)
        throws IOException
    {
    }
}
