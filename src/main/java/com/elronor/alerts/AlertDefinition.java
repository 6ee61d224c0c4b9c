package com.elronor.alerts;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PostTransactionAction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Encapsulates the "definition" of an alert.
 * 
 * An AlertDefinition has a type, a name, an "enabled" flag which determines whether the defined alert is active
 * or not, and an initialTrigger, which specifies the condition(s) that must be fulfilled for the alert to
 * "fire".
 * 
 * Starting an enabled AlertDefinition creates an ActiveAlert; the active alerts of a definition are kept by the
 * AlertDefinitionsManager. The number of FireAlert's that an active alert can process may be limited with
 * setMaxFireAlert().
 */
@javax.persistence.Entity
@javax.persistence.Table(name = "alertsAlertDefinitions")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class AlertDefinition extends AbstractPersistableObject implements PostTransactionAction, PersistenceCapable,
        Externalizable
{

    /**
     * Alert type values for use with the setType() call.
     * 
     * @see #setType(String)
     */
    public static final String ALERT_TYPE_PARTNER_STATUS = "ui:transactions.status";
    public static final String ALERT_TYPE_SLA = "ui:transactions.transaction";

    private static final Logger logger = Logger.getLogger(AlertDefinition.class);

    // "alertsAlertDefinitions" table contains one row per alert-definition

    @javax.persistence.Id
    @javax.persistence.Column( name = "OID" )
    @javax.persistence.GeneratedValue
    private long jpaId; // primary key
    @javax.persistence.Version
    @javax.persistence.Column( name = "JdoVersion" )
    private int jpaVersion; // data version used for optimistic locking

    @javax.persistence.Column( name = "Name" )
    private String name;

    @javax.persistence.Column( name = "Type" )
    private String type;

    @javax.persistence.Column( name = "Description" )
    private String description;

    @javax.persistence.Column( name = "IsEnabled" )
    private boolean isEnabled;

    /*
     * The initialTrigger for this alert.
     */
    @javax.persistence.OneToOne( cascade =
        { javax.persistence.CascadeType.PERSIST, javax.persistence.CascadeType.REMOVE },
                                 fetch = javax.persistence.FetchType.LAZY )
    @javax.persistence.JoinColumn( name = "InitialTriggerOID", nullable = false )
    @org.apache.openjpa.persistence.Dependent( true )
    private Trigger initialTrigger;

    // Unmanaged (transient); -1 means no limit, also for definitions loaded from the store
    private transient int maxFireAlert = -1;

    /**
     * AlertDefinition constructor.
     * 
     * @param name
     *            the name of the alert
     */
    public AlertDefinition( String name )
    {
        super();
        // New definitions start enabled, so start() creates an ActiveAlert without a separate
        // enable(true). -1 below means no FireAlert limit.
        isEnabled = true;
        maxFireAlert = -1;
        if( logger.isDebugEnabled() )
        {
            logger.debug( "Constructor called" );
        }
        this.name = name;
    }

    /**
     * AlertDefinition constructor.
     * 
     * @param name
     *            the name of the alert (set at creation time, operator-assigned [unique?])
     * @param type
     *            the type of alert (the types defined above are "pre-agreed-upon-values")
     */
    public AlertDefinition( String name, String type )
    {
        super();
        isEnabled = true;
        maxFireAlert = -1;
        if( logger.isDebugEnabled() )
        {
            logger.debug( "Constructor called, name=" + name );
        }
        this.name = name;
        this.type = type;
    }

    /**
     * Get the object's jpaId value.
     * 
     * @return long - The object's jpaId value.
     */
    public long getJpaId()
    {
        return pcGetjpaId( this );
    }

    /**
     * Get the object's jpaVersion value.
     * 
     * @return int - The object's jpaVersion value.
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion( this );
    }

    /**
     * Set the maximum number of FireAlert's each active alert of this definition may process. The default is -1
     * (no limit).
     * 
     * @param newMaxFireAlert
     *            the maximum number of FireAlert's, or -1 for no limit
     */
    public void setMaxFireAlert( int newMaxFireAlert )
    {
        // Not persisted and not serialized. It only applies to ActiveAlerts started after the
        // call.
        this.maxFireAlert = newMaxFireAlert;
    }

    /**
     * Enable/disable an alert definition.
     * 
     * @param isEnabled
     *            true to enable an alert, false to disable it
     */
    public void enable( boolean isEnabled )
    {
        // Only changes the persisted flag. Running ActiveAlerts are not stopped here; only later
        // start() calls check it.
        pcSetisEnabled( this, isEnabled );
    }

    /**
     * Get the description of this AlertDefinition.
     * 
     * @return the description
     */
    public String getDescription()
    {
        return pcGetdescription( this );
    }

    /**
     * Get the "object ID" for this AlertDefinition.
     * 
     * @return String the "object ID" for this AlertDefinition, or null if it has no identity
     */
    public String getId()
    {
        // There is no id before an identity exists. In that state, getActiveAlerts, stop and
        // doPostCommit pass null to the managers.
        if( getIdentity() != null )
        {
            return getIdentity().getObjectId().toString();
        }

        return null;
    }

    /**
     * Get the name associated with this AlertDefinition. A name is an operator-assigned property that is given at
     * creation time.
     * 
     * @return String the name of this AlertDefinition
     */
    public String getName()
    {
        return pcGetname( this );
    }

    /**
     * Get the initialTrigger for this AlertDefinition.
     * 
     * @return the initialTrigger for this AlertDefinition
     */
    public Trigger getInitialTrigger()
    {
        return pcGetinitialTrigger( this );
    }

    /**
     * Look up a Trigger by its id using the current entity manager.
     * 
     * @param triggerId
     *            the numeric id of the trigger, as a String
     * @return the Trigger found
     */
    public Trigger getTrigger( String triggerId )
    {
        // triggerId must be decimal long text; null or non-numeric input throws
        // NumberFormatException before any lookup. This uses PersistenceUtil's current entity
        // manager, not getEntityManager().
        return com.elronor.persistence.util.PersistenceUtil.currentEntityManager().find( Trigger.class,
                Long.valueOf( triggerId ) );

    }

    /**
     * Get the type of this AlertDefinition.
     * 
     * @return the type of this AlertDefinition
     */
    public String getType()
    {
        return pcGettype( this );
    }

    /**
     * Check type of this AlertDefinition.
     * 
     * @return boolean - true if ALERT_TYPE_PARTNER_STATUS
     */
    public boolean isAlertTypePartnerStatus()
    {
        // type must be non-null. A definition built with the one-argument constructor has a null
        // type and throws NullPointerException here until setType is called. The same applies to
        // isAlertTypeSLA.
        if( pcGettype( this ).equals( ALERT_TYPE_PARTNER_STATUS ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Check type of this AlertDefinition.
     * 
     * @return boolean - true if ALERT_TYPE_SLA
     */
    public boolean isAlertTypeSLA()
    {
        if( pcGettype( this ).equals( ALERT_TYPE_SLA ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Get the value of the isEnabled flag for this AlertDefinition.
     * 
     * @return boolean - true=enabled, false=disabled
     */
    public boolean isEnabled()
    {
        return pcGetisEnabled( this );
    }

    /**
     * Remove the specified ActiveAlert from this AlertDefinition.
     * 
     * @param activeAlert
     *            the ActiveAlert to be removed
     */
    void removeActiveAlert( ActiveAlert activeAlert )
    {
        if( logger.isDebugEnabled() )
        {
            logger.debug( "Removing activeAlert from list of ActiveAlerts" );
        }

        Collection alertCollection = this.getActiveAlerts();

        // Removes from the collection the manager returns for this id; if the alert is not in it,
        // nothing changes.
        alertCollection.remove( activeAlert );
    }

    /**
     * Set the description for an alert.
     * 
     * @param description
     *            the description to be associated with this AlertDefinition object
     * @return this AlertDefinition object
     */
    public AlertDefinition setDescription( String description )
    {
        pcSetdescription( this, description );
        return this;
    }

    /**
     * Set the "initialTrigger" for the alert. There is only one "initialTrigger" per AlertDefinition; a
     * different previous trigger is removed.
     * 
     * @param initialTrigger
     *            the initialTrigger to be associated with this AlertDefinition object
     */
    public void setInitialTrigger( Trigger initialTrigger )
    {
        // A trigger equal to the current one changes nothing. A different one, including null,
        // first removes the old trigger, then is stored.
        if( pcGetinitialTrigger( this ) != null )
        {
            if( pcGetinitialTrigger( this ).equals( initialTrigger ) )
            {
                // this is a no-op
                return;
            }
            else
            {
                pcGetinitialTrigger( this ).remove();
            }
        }

        pcSetinitialTrigger( this, initialTrigger );
    }

    /**
     * Set the name of an alert.
     * 
     * @param name
     *            operator-assigned (user) name for this AlertDefinition
     */
    public void setName( String name )
    {
        pcSetname( this, name );
    }

    /**
     * Set the type of alert that this object is to embody. (See the list of "pre-agreed-upon-values" above for
     * valid types.)
     * 
     * @param type
     *            the operator-assigned (user) type for this alert. (See the list of "pre-agreed-upon-values"
     *            above for valid types)
     */
    public void setType( String type )
    {
        pcSettype( this, type );
    }

    /**
     * Start a new ActiveAlert for this definition, if it is enabled.
     * 
     * @param startStopHint
     *            passed on to the new ActiveAlert
     */
    void start( boolean startStopHint )
    {
        if( !pcGetisEnabled( this ) )
        {
            return;
        }
        // maxFireAlert is read at this point, so setMaxFireAlert only affects ActiveAlerts started
        // afterwards. A disabled definition starts nothing.
        ActiveAlert activeAlert = new ActiveAlert( this, maxFireAlert, startStopHint );

        if( logger.isDebugEnabled() )
        {
            logger.debug( "Adding ActiveAlet to list of active alerts" );
        }

        // The alert is added to the manager's collection before it is started, so it is already
        // listed while starting.
        getActiveAlerts().add( activeAlert );
        activeAlert.start();
    }

    /**
     * Clean up and stop an alert definition
     * 
     */
    void stop()
    {
        // Each alert is stopped before it is removed, and removal goes through the iterator;
        // removing through the collection inside the loop would throw
        // ConcurrentModificationException.
        Collection alertCollection = getActiveAlerts();
        Iterator iter = alertCollection.iterator();

        while( iter.hasNext() )
        {
            ActiveAlert activeAlert = ( ActiveAlert ) iter.next();

            activeAlert.stop();

            iter.remove();
        }

        // After the loop the collection is empty; the manager then drops whatever it holds for
        // this id.
        AlertDefinitionsManager.getInstance().removeActiveAlerts( this.getId() );

    }

    /**
     * A method to perform task (post commit) specific to an object.
     */
    @Override
    public void postCommit()
    {
        // postCommit only logs; the singleton update is in doPostCommit, which this method does
        // not call.
        if( logger.isDebugEnabled() )
        {
            logger.debug( "check method call" );
        }
    }

    /**
     * Updates this alert in the AlertDefinitionsSingleton.
     */
    public void doPostCommit()
    {
        AlertDefinitionsSingleton.getInstance().updateAlert( this.getId() );
    }

    /**
     * Rollbacks are ignored.
     */
    @Override
    public void postRollback()
    {
        // Ignore rollbacks
    }

    /**
     * @see com.elronor.persistence.AbstractPersistableObject#preStore()
     */
    @Override
    protected void preStore()
    {
        // The superclass step runs first. Registering makes postCommit or postRollback run once
        // the transaction ends, and it happens on every store.
        super.preStore();

        // register this alert as a post-transaction action
        com.elronor.persistence.util.PersistenceUtil.registerTransactionAction(
                this.getEntityManager(), this );
    }

    /**
     * Refresh the contents of this object and of its initialTrigger.
     */
    public void refreshDeep()
    {
        // This object is refreshed first, so the trigger is reached through the refreshed
        // reference.
        this.refresh();
        if( pcGetinitialTrigger( this ) != null )
        {
            pcGetinitialTrigger( this ).refreshDeep();
        }
    }

    /**
     * @return the active alerts kept by the AlertDefinitionsManager for this definition
     */
    Collection getActiveAlerts()
    {
        return AlertDefinitionsManager.getInstance().getActiveAlerts( this.getId() );
    }

    /**
     * JPA STUFF!!!
     */

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Unlike the named constructors, this leaves isEnabled false instead of true. It is used by the
    // pcNewInstance factories, by Externalizable reading and by the registration block.
    public AlertDefinition()
    {
        super();
    }

    // Wraps the checked ClassNotFoundException in NoClassDefFoundError so this can be called from
    // static and field initializers. The static Class fields are filled on first use and then
    // reused.
    static Class loadClass( final String s )
    {
        try
        {
            return Class.forName( s );
        }
        catch( final ClassNotFoundException cnfe )
        {
            throw new NoClassDefFoundError( cnfe.getMessage() );
        }
    }

    // JPA-injected methods. Don't mess with these!!

    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;

    // Resets the seven managed fields to Java defaults; maxFireAlert and the detached state are
    // left unchanged.
    protected void pcClearFields()
    {
        description = null;
        initialTrigger = null;
        isEnabled = false;
        jpaId = 0;
        jpaVersion = 0;
        name = null;
        type = null;
    }

    // Factory: builds an instance with the no-arg constructor, optionally clears it, binds it to
    // sm, and takes jpaId from the LongId oid.
    public PersistenceCapable pcNewInstance( final StateManager sm, final Object oid, final boolean clear )
    {
        final AlertDefinition result = new AlertDefinition();
        if( clear )
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId( oid );
        return result;
    }

    public PersistenceCapable pcNewInstance( final StateManager sm, final boolean clear )
    {
        final AlertDefinition result = new AlertDefinition();
        if( clear )
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // Must equal the number of switch cases and the length of pcFieldNames.
    protected static int pcGetManagedFieldCount()
    {
        return 7;
    }

    public void pcReplaceField( final int index )
    {
        // The absolute index minus the inherited count gives the local case. pcInheritedFieldCount
        // is never assigned in this class, so it stays 0 and, for example, index 5 maps to case 5,
        // name. Negative results or values above 6 throw IllegalArgumentException.
        final int i = index - pcInheritedFieldCount;
        if( i < 0 )
        {
            throw new IllegalArgumentException();
        }
        switch( i )
        {
            case 0:
                description = pcStateManager.replaceStringField( this, index );
                return;

            case 1:
                initialTrigger = ( Trigger ) pcStateManager.replaceObjectField( this, index );
                return;

            case 2:
                isEnabled = pcStateManager.replaceBooleanField( this, index );
                return;

            case 3:
                jpaId = pcStateManager.replaceLongField( this, index );
                return;

            case 4:
                jpaVersion = pcStateManager.replaceIntField( this, index );
                // Marks the version as set even when the replacement value is 0; pcIsDetached
                // relies on this flag.
                pcVersionInit = true;
                return;

            case 5:
                name = pcStateManager.replaceStringField( this, index );
                return;

            case 6:
                type = pcStateManager.replaceStringField( this, index );
                return;

            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields( final int[] fields )
    {
        for( int field = 0; field < fields.length; field++ )
            pcReplaceField( fields[field] );
    }

    public void pcProvideField( final int index )
    {
        final int i = index - pcInheritedFieldCount;
        if( i < 0 )
        {
            throw new IllegalArgumentException();
        }
        switch( i )
        {
            case 0:
                pcStateManager.providedStringField( this, index, description );
                return;

            case 1:
                pcStateManager.providedObjectField( this, index, initialTrigger );
                return;

            case 2:
                pcStateManager.providedBooleanField( this, index, isEnabled );
                return;

            case 3:
                pcStateManager.providedLongField( this, index, jpaId );
                return;

            case 4:
                pcStateManager.providedIntField( this, index, jpaVersion );
                return;

            case 5:
                pcStateManager.providedStringField( this, index, name );
                return;

            case 6:
                pcStateManager.providedStringField( this, index, type );
                return;

            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields( final int[] fields )
    {
        for( int field = 0; field < fields.length; field++ )
            pcProvideField( fields[field] );
    }

    protected void pcCopyField( final AlertDefinition other, final int index )
    {
        final int i = index - pcInheritedFieldCount;
        if( i < 0 )
        {
            throw new IllegalArgumentException();
        }
        switch( i )
        {
            case 0:
                description = other.description;
                return;

            case 1:
                initialTrigger = other.initialTrigger;
                return;

            case 2:
                isEnabled = other.isEnabled;
                return;

            case 3:
                jpaId = other.jpaId;
                return;

            case 4:
                jpaVersion = other.jpaVersion;
                return;

            case 5:
                name = other.name;
                return;

            case 6:
                type = other.type;
                return;

            default:
                throw new IllegalArgumentException();
        }
    }

    // Both instances must share the same state manager, or IllegalArgumentException is thrown; if
    // that shared manager is null, IllegalStateException is thrown. An argument that is not an
    // AlertDefinition fails the cast.
    public void pcCopyFields( final Object other, final int[] fields )
    {
        final AlertDefinition otherFoo = ( AlertDefinition ) other;
        if( otherFoo.pcStateManager != pcStateManager )
        {
            throw new IllegalArgumentException();
        }
        if( pcStateManager == null )
        {
            throw new IllegalStateException();
        }
        for( int field = 0; field < fields.length; field++ )
            pcCopyField( otherFoo, fields[field] );
    }

    public Object pcGetGenericContext()
    {
        if( pcStateManager == null )
        {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId()
    {
        if( pcStateManager == null )
        {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted()
    {
        if( pcStateManager == null )
        {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty()
    {
        if( this.pcStateManager == null )
        {
            return false;
        }
        final StateManager sm = this.pcStateManager;
        RedefinitionHelper.dirtyCheck( sm );
        return sm.isDirty();
    }

    public boolean pcIsNew()
    {
        if( pcStateManager == null )
        {
            return false;
        }
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent()
    {
        if( pcStateManager == null )
        {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional()
    {
        if( pcStateManager == null )
        {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        if( pcStateManager == null )
        {
            return false;
        }
        return pcStateManager.serializing();
    }

    public void pcDirty( final String fieldName )
    {
        if( pcStateManager == null )
        {
            return;
        }
        pcStateManager.dirty( fieldName );
    }

    @Override
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    // Unmanaged instances report their own version boxed as an Integer; managed ones defer to the
    // state manager.
    public Object pcGetVersion()
    {
        if( pcStateManager == null )
        {
            return new Integer( jpaVersion );
        }
        return pcStateManager.getVersion();
    }

    // An existing state manager decides what replaces it; only an unmanaged instance takes sm
    // directly. Synchronized so that two threads cannot both see null and install different
    // managers.
    public synchronized void pcReplaceStateManager( final StateManager sm ) throws SecurityException
    {
        if( pcStateManager != null )
        {
            pcStateManager = pcStateManager.replaceStateManager( sm );
            return;
        }
        pcStateManager = sm;
    }

    // Copying key fields into an id always throws InternalException for this class.
    public void pcCopyKeyFieldsToObjectId( final FieldSupplier fs, final Object oid )
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId( final Object oid )
    {
        throw new InternalException();
    }

    // oid must be a LongId; 3 is jpaId's local index in pcFieldNames.
    public void pcCopyKeyFieldsFromObjectId( final FieldConsumer fc, final Object oid )
    {
        final LongId key = ( LongId ) oid;
        fc.storeLongField( 3 + pcInheritedFieldCount, key.getId() );
    }

    public void pcCopyKeyFieldsFromObjectId( final Object oid )
    {
        final LongId key = ( LongId ) oid;
        jpaId = key.getId();
    }

    // oid must be a String holding the id text; any other type fails the cast.
    public Object pcNewObjectIdInstance( final Object oid )
    {
        return new LongId( ( alertDefinitionClass != null ? alertDefinitionClass : ( alertDefinitionClass =
            loadClass( "com.elronor.alerts.AlertDefinition" ) ) ), ( ( String ) oid ) );
    }

    public Object pcNewObjectIdInstance()
    {
        return new LongId( ( alertDefinitionClass != null ? alertDefinitionClass : ( alertDefinitionClass =
            loadClass( "com.elronor.alerts.AlertDefinition" ) ) ), jpaId );
    }

    // An unmanaged instance reads the field directly. A managed one first tells the state manager
    // which field is accessed so it can load it (initialTrigger is fetched lazily). Every pcGet
    // method below follows this pattern.
    private static final String pcGetdescription( final AlertDefinition rt )
    {
        if( rt.pcStateManager == null )
        {
            return rt.description;
        }
        final int field = pcInheritedFieldCount + 0;
        rt.pcStateManager.accessingField( field );
        return rt.description;
    }

    // When managed, the field is not assigned here. The state manager gets both the old and new
    // values and is left to store the new one and track the change. Every pcSet method below
    // follows this pattern.
    private static final void pcSetdescription( final AlertDefinition rt, final String newDescription )
    {
        if( rt.pcStateManager == null )
        {
            rt.description = newDescription;
            return;
        }
        rt.pcStateManager.settingStringField( rt, pcInheritedFieldCount + 0, rt.description, newDescription, 0 );
    }

    private static final Trigger pcGetinitialTrigger( final AlertDefinition rt )
    {
        if( rt.pcStateManager == null )
        {
            return rt.initialTrigger;
        }
        final int field = pcInheritedFieldCount + 1;
        rt.pcStateManager.accessingField( field );
        return rt.initialTrigger;
    }

    private static final void pcSetinitialTrigger( final AlertDefinition rt, final Trigger newInitialTrigger )
    {
        if( rt.pcStateManager == null )
        {
            rt.initialTrigger = newInitialTrigger;
            return;
        }
        rt.pcStateManager.settingObjectField( rt, pcInheritedFieldCount + 1, rt.initialTrigger,
            newInitialTrigger, 0 );
    }

    private static final boolean pcGetisEnabled( final AlertDefinition rt )
    {
        if( rt.pcStateManager == null )
        {
            return rt.isEnabled;
        }
        final int field = pcInheritedFieldCount + 2;
        rt.pcStateManager.accessingField( field );
        return rt.isEnabled;
    }

    private static final void pcSetisEnabled( final AlertDefinition rt, final boolean newIsEnabled )
    {
        if( rt.pcStateManager == null )
        {
            rt.isEnabled = newIsEnabled;
            return;
        }
        rt.pcStateManager.settingBooleanField( rt, pcInheritedFieldCount + 2, rt.isEnabled, newIsEnabled, 0 );
    }

    private static final long pcGetjpaId( final AlertDefinition rt )
    {
        if( rt.pcStateManager == null )
        {
            return rt.jpaId;
        }
        final int field = pcInheritedFieldCount + 3;
        rt.pcStateManager.accessingField( field );
        return rt.jpaId;
    }

    private static final void pcSetjpaId( final AlertDefinition rt, final long newJpaId )
    {
        if( rt.pcStateManager == null )
        {
            rt.jpaId = newJpaId;
            return;
        }
        rt.pcStateManager.settingLongField( rt, pcInheritedFieldCount + 3, rt.jpaId, newJpaId, 0 );
    }

    private static final int pcGetjpaVersion( final AlertDefinition rt )
    {
        if( rt.pcStateManager == null )
        {
            return rt.jpaVersion;
        }
        final int field = pcInheritedFieldCount + 4;
        rt.pcStateManager.accessingField( field );
        return rt.jpaVersion;
    }

    private static final void pcSetjpaVersion( final AlertDefinition rt, final int newJpaVersion )
    {
        if( rt.pcStateManager == null )
        {
            rt.jpaVersion = newJpaVersion;
            // Unmanaged version writes mark the version as set, as pcReplaceField does, so
            // pcIsDetached can see it.
            rt.pcVersionInit = true;
            return;
        }
        rt.pcStateManager.settingIntField( rt, pcInheritedFieldCount + 4, rt.jpaVersion, newJpaVersion, 0 );
    }

    private static final String pcGetname( final AlertDefinition rt )
    {
        if( rt.pcStateManager == null )
        {
            return rt.name;
        }
        final int field = pcInheritedFieldCount + 5;
        rt.pcStateManager.accessingField( field );
        return rt.name;
    }

    private static final void pcSetname( final AlertDefinition rt, final String newName )
    {
        if( rt.pcStateManager == null )
        {
            rt.name = newName;
            return;
        }
        rt.pcStateManager.settingStringField( rt, pcInheritedFieldCount + 5, rt.name, newName, 0 );
    }

    private static final String pcGettype( final AlertDefinition rt )
    {
        if( rt.pcStateManager == null )
        {
            return rt.type;
        }
        final int field = pcInheritedFieldCount + 6;
        rt.pcStateManager.accessingField( field );
        return rt.type;
    }

    private static final void pcSettype( final AlertDefinition rt, final String newType )
    {
        if( rt.pcStateManager == null )
        {
            rt.type = newType;
            return;
        }
        rt.pcStateManager.settingStringField( rt, pcInheritedFieldCount + 6, rt.type, newType, 0 );
    }

    static Class stringClass;

    static Class triggerClass;

    static Class alertDefinitionClass;

    // Names, types and flags are parallel arrays indexed by the local field number used in every
    // switch below (0 description through 6 type, in alphabetical order). They must keep the same
    // order and 7 entries each, matching pcGetManagedFieldCount.
    private static String[] pcFieldNames =
        { "description", "initialTrigger", "isEnabled", "jpaId", "jpaVersion", "name", "type", };

    private static Class[] pcFieldTypes =
        { ( stringClass != null ? stringClass : ( stringClass = loadClass( "java.lang.String" ) ) ),
                ( triggerClass != null ? triggerClass : ( triggerClass =
                    loadClass( "com.elronor.alerts.Trigger" ) ) ), boolean.class, long.class,
                int.class, ( stringClass != null ? stringClass : ( stringClass = loadClass( "java.lang.String" ) ) ),
                ( stringClass != null ? stringClass : ( stringClass = loadClass( "java.lang.String" ) ) ), };

    private static byte[] pcFieldFlags =
        { 26, 21, 26, 26, 21, 26, 26, };

    private transient Object pcDetachedState;

    // Returns TRUE or FALSE when the answer is known, and null when it cannot be decided. Without
    // a state manager, a non-zero version, or a version marked as set by pcReplaceField or
    // pcSetjpaVersion, counts as detached; a fresh instance has version 0 and pcVersionInit false.
    public Boolean pcIsDetached()
    {
        if( pcStateManager != null )
        {
            return ( pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE );
        }
        if( pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED )
        {
            return Boolean.TRUE;
        }
        if( jpaVersion != 0 )
        {
            return Boolean.TRUE;
        }
        if( pcVersionInit )
        {
            return Boolean.TRUE;
        }
        return null;
    }

    protected void pcReadUnmanaged( final ObjectInput in ) throws IOException, ClassNotFoundException
    {
        // unmanaged stuff goes here
    }

    protected void pcWriteUnmanaged( final ObjectOutput out ) throws IOException
    {
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState( final Object detachedState )
    {
        this.pcDetachedState = detachedState;
    }

    // Reads in the same order writeExternal writes; changing one side without the other shifts
    // every later value and breaks the casts.
    @Override
    public void readExternal( final ObjectInput in ) throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged( in );
        pcSetDetachedState( in.readObject() );
        pcReplaceStateManager( ( StateManager ) in.readObject() );
        description = ( String ) in.readObject();
        initialTrigger = ( Trigger ) in.readObject();
        isEnabled = in.readBoolean();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        name = ( String ) in.readObject();
        type = ( String ) in.readObject();
    }

    // Write order must mirror readExternal exactly: detached state, state-manager slot, then
    // description, initialTrigger, isEnabled, jpaId, jpaVersion, name, type. maxFireAlert is
    // transient and not written, so a deserialized copy has the default -1.
    @Override
    public void writeExternal( final ObjectOutput out ) throws IOException
    {
        pcWriteUnmanaged( out );
        if( pcStateManager != null )
        {
            if( pcStateManager.writeDetached( out ) )
            {
                // When the state manager has written the detached form itself, the plain field
                // values below are not written.
                return;
            }
        }
        else
        {
            out.writeObject( pcGetDetachedState() );
            // Null fills the state-manager slot so that readExternal, which always reads two
            // objects before the fields, stays aligned with this stream.
            out.writeObject( null );
        }
        out.writeObject( description );
        out.writeObject( initialTrigger );
        out.writeBoolean( isEnabled );
        out.writeLong( jpaId );
        out.writeInt( jpaVersion );
        out.writeObject( name );
        out.writeObject( type );
    }

    private static Class pcPCSuperclass;

    private static int pcInheritedFieldCount;

    // This block comes after the three field arrays, so they are already set when it runs; static
    // initializers run in textual order, and moving it above them would register nulls. It also
    // builds one instance through the no-arg constructor.
    static
    {
        PCRegistry.register( ( alertDefinitionClass != null ? alertDefinitionClass : ( alertDefinitionClass =
            loadClass( "com.elronor.alerts.AlertDefinition" ) ) ), pcFieldNames, pcFieldTypes,
            pcFieldFlags, pcPCSuperclass, "AlertDefinition", new AlertDefinition() );
    }
}
