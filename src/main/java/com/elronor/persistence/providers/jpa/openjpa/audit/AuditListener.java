package com.elronor.persistence.providers.jpa.openjpa.audit;

import com.dalrolia.util.StringUtil;
import com.elronor.cachet.security.session.SessionManager;
import com.elronor.persistence.audit.AuditRepository;
import com.elronor.persistence.audit.AuditedAction;
import com.elronor.persistence.audit.AuditedClassMetadata;
import com.elronor.persistence.audit.AuditedField;
import com.elronor.persistence.audit.AuditedObject;
import com.elronor.persistence.audit.AuditedObjectBuilder;
import com.elronor.persistence.audit.AuditedTransaction;
import com.elronor.persistence.audit.AuditedTransactionHandler;
import com.elronor.persistence.audit.DefaultAuditedObjectBuilder;
import com.elronor.persistence.audit.MergedAuditedClassMetadata;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.openjpa.event.BeginTransactionListener;
import org.apache.openjpa.event.EndTransactionListener;
import org.apache.openjpa.event.FlushTransactionListener;
import org.apache.openjpa.event.TransactionEvent;
import org.apache.openjpa.kernel.Broker;
import org.apache.openjpa.kernel.OpenJPAStateManager;
import org.apache.openjpa.meta.ClassMetaData;
import org.apache.openjpa.meta.FieldMetaData;
import org.apache.openjpa.meta.JavaTypes;
import org.apache.openjpa.util.OpenJPAId;

/**
 * OpenJPA auditing listener for objects. It listens for the begin, flush and
 * end transaction events and stores an <code>AuditedObjectState</code>
 * for each object being persisted transactionally. Once a transaction is committed, it
 * constructs an <code>AuditedTransaction</code> object using an instance of a configurable
 * <code>AuditedObjectBuilder</code> to construct the <code>AuditedObject</code> instances
 * and ships them off to all the configured <code>AuditedTransactionHandler</code> instances.
 */
public class AuditListener implements BeginTransactionListener,
    FlushTransactionListener, EndTransactionListener
{
    public static final Logger logger           = Logger.getLogger( AuditListener.class );

    /**
     * The transaction ID, set at the beginning of a transaction. This
     * is used to correlate individual <code>AuditedObjectState</code> instances
     * stored during a transaction.
     */
    private UUID                transactionId;

    /**
     * The User ID is extracted from the session manager during
     * the begin transaction event.  It stays the same during discrete
     * commits to the database.
     */
    private String               userId;

    /**
     * The cummulative set of changes performed on persistent capable objects
     * transactionally. Map key is the OID of the object being modified.
     */
    private Map<OpenJPAId,AuditedObjectState> changes               = new HashMap<OpenJPAId,AuditedObjectState>();

    /**
     * After the beginning of a transaction is called, we store a few bits of
     * information, such as the transaction ID and the transaction user.
     */
    public void afterBegin( TransactionEvent tevent )
    {
        // A fresh ID per transaction; every object state recorded until commit is reported under
        // it. The clear below drops states left over from an earlier transaction.
        this.transactionId = UUID.randomUUID();
        this.userId = SessionManager.getLoggedInUser();
        this.changes.clear();
    }

    /**
     * When a flush is performed, this method is called with the OpenJPA
     * broker object as the source.  Audited objects are recorded with all
     * their dirty fields, to be sealed up later when the transaction is
     * committed and this listener's complete method is called.
     */
    public void afterFlush( TransactionEvent fevent )
    {
        // The source of a flush event is the broker, which supplies the object IDs, versions and
        // state managers used below.
        Broker broker = (Broker) fevent.getSource();
        for ( Object obj : fevent.getTransactionalObjects() )
        {
            // Get the meta-data for this class if any...
            AuditedClassMetadata acm = AuditRepository.getInstance()
                    .getAuditedClassMetadata( obj.getClass() );
            // Enablement is checked on the object's concrete class only; superclass metadata is
            // merged later in AuditedObjectState.
            if ( acm != null && acm.isEnabled() )
            {
                OpenJPAId oid = (OpenJPAId) broker.getObjectId( obj );
                Object version = broker.getVersion( obj );

                // See if I've seen this object before...
                AuditedObjectState auditedObjectState = changes.get( oid );
                // One state per OID builds up across all flushes of the transaction.
                if ( auditedObjectState == null )
                {
                    auditedObjectState = new AuditedObjectState( broker, obj );
                    changes.put( oid, auditedObjectState );
                }
                else if ( auditedObjectState.getAction() == AuditedAction.MODIFIED
                        && getAuditedAction( broker, obj ) == AuditedAction.REMOVED )
                {

                    // An object recorded as MODIFIED and deleted in a later flush starts over as a
                    // REMOVED state. The field changes gathered so far are dropped, since removed
                    // objects carry no fields.
                    auditedObjectState = new AuditedObjectState( broker, obj );
                    changes.put( oid, auditedObjectState );
                }

                // Keep up with the most up to date version of the object:
                auditedObjectState.setVersion( version );

                // Runs on every flush, so changes found in later flushes are added to those
                // already recorded.
                buildAuditedFields( broker, obj, auditedObjectState );
            }
        }
    }

    /**
     * Records each dirty, auditable and non-excluded field of the object as an original/new value
     * pair. Primary key and version fields are always skipped.
     */
    private void buildAuditedFields(
            Broker broker,
            Object obj,
            AuditedObjectState auditedObjectState )
    {
        if ( auditedObjectState.getAction() == AuditedAction.REMOVED )
        {
            // We don't care about the individual fields of deleted objects.
            return;
        }

        OpenJPAStateManager stateManager = broker
                .getStateManager( obj );
        ClassMetaData cmd = stateManager.getMetaData();

        BitSet dirty = stateManager.getDirty();
        // Bit i of the dirty set is the index of field i in the class metadata.
        for ( int i = dirty.nextSetBit( 0 ); i >= 0; i = dirty
                .nextSetBit( i + 1 ) )
        {
            FieldMetaData fmd = cmd.getField( i );
            if ( fmd.isPrimaryKey() || fmd.isVersion()
                    || excludeField( auditedObjectState, fmd )
                    || !isAuditableField( fmd ) )
            {
                // Exclude field...
                continue;
            }

            String name = fmd.getName();
            // A NEW object has no prior value, so every field is compared against null.
            Object origValue = ( auditedObjectState.getAction() == AuditedAction.NEW ) ? null
                    : stateManager.fetchInitialField( i );
            Object newValue = stateManager.fetch( i );

            // A dirty bit alone is not enough: a field set to an equivalent value, such as null to
            // an empty string, is not recorded.
            if ( isDirty( fmd, origValue, newValue ) )
            {
                auditedObjectState.addAuditedField( new AuditedField( name,
                        origValue, newValue ) );
            }
        }
    }

    /**
     * After committing all the <code>Fields</code> stored during the individual
     * flush events, this method fires the complete method and begins creating
     * the <code>AuditedTransaction</code> object.
     */
    public void afterCommitComplete( TransactionEvent cevent )
    {
        if ( changes.isEmpty() )
        {
            // Nothing was changed in this transaction! Quit now and save the Metadata lookups...
            return;
        }

        // All objects committed in this transaction are reported under one transaction ID and
        // user.
        AuditedTransaction auditedTransaction = new AuditedTransaction(
                transactionId, userId );
        boolean empty = true;

        Collection<AuditedObjectState> auditedObjectStates = changes.values();
        for ( AuditedObjectState auditedObjectState : auditedObjectStates )
        {
            MergedAuditedClassMetadata mergedAuditedClassMetadata = auditedObjectState
                    .getMergedAuditedClassMetadata();

            // Try to instantiate the builder:

            Class<? extends AuditedObjectBuilder> builderClass = mergedAuditedClassMetadata.getObjectBuilder();
            // Classes with no configured builder use the default one.
            if (builderClass == null)
            {
                builderClass = DefaultAuditedObjectBuilder.class;
            }
            AuditedObjectBuilder builder;
            try
            {
                // A builder is created per object. A class that cannot be instantiated falls back
                // to the default builder with a warning.
                builder = builderClass.newInstance();
            }
            catch (Exception e)
            {
                logger.warn("Unable to instantiate builder class: "
                        + builderClass.getName() + ", using default builder.", e);
                builder = new DefaultAuditedObjectBuilder();
            }

            AuditedObject auditedObject = builder.build(auditedObjectState);

            // Objects the builder returns as null are left out, and so are MODIFIED objects with
            // no recorded field changes. NEW and REMOVED objects are kept even without fields.
            if ( auditedObject != null
                    && ! ( auditedObject.getAction() == AuditedAction.MODIFIED
                            && ( auditedObject.getAuditedFields() == null || auditedObject
                                    .getAuditedFields().isEmpty() ) ) )
            {
                auditedTransaction.addAuditedObject( auditedObject );
                empty = false;
            }
        }

        // Handlers are called only when at least one object passed the filter above.
        if ( !empty )
        {
            // Send the object to all configured AuditedTransactionHandlers:
            for ( AuditedTransactionHandler auditedTransactionHandler : AuditRepository.getInstance()
                    .getAuditedTransactionHandlers() )
            {
                auditedTransactionHandler.handle( auditedTransaction );
            }
        }
        // Clearing here keeps this transaction's states out of the next one.
        changes.clear();
    }

    public void beforeFlush( TransactionEvent tevent )
    {
    }

    public void beforeCommit( TransactionEvent cevent )
    {
    }

    public void afterCommit( TransactionEvent etc )
    {
    }

    public void afterRollback( TransactionEvent tevent )
    {
    }

    public void afterStateTransitions( TransactionEvent tevent )
    {
    }

    public void afterRollbackComplete( TransactionEvent tevent )
    {
        // A rolled-back transaction reports nothing; its recorded states are discarded.
        changes.clear();
    }

    /**
     * Determines if the <code>FieldMetaData</code> instance represents
     * a simple field, such as a primitive/wrapper, a string, or an enum.
     *
     * @param fmd the field to check.
     * @return <code>true</code> indicates this type of field contains a simple field.
     */
    private boolean isSimpleField( FieldMetaData fmd )
    {
        switch ( fmd.getDeclaredTypeCode() )
        {
        case JavaTypes.BOOLEAN:
        case JavaTypes.BYTE:
        case JavaTypes.CHAR:
        case JavaTypes.DOUBLE:
        case JavaTypes.FLOAT:
        case JavaTypes.INT:
        case JavaTypes.LONG:
        case JavaTypes.SHORT:
        case JavaTypes.STRING:
        case JavaTypes.BOOLEAN_OBJ:
        case JavaTypes.BYTE_OBJ:
        case JavaTypes.CHAR_OBJ:
        case JavaTypes.DOUBLE_OBJ:
        case JavaTypes.FLOAT_OBJ:
        case JavaTypes.INT_OBJ:
        case JavaTypes.LONG_OBJ:
        case JavaTypes.SHORT_OBJ:
        case JavaTypes.ENUM:
            return true;
        default:
            return false;
        }
    }

    /**
     * Determines if the <code>FieldMetaData</code> instance represents
     * a collection field.
     *
     * @param fmd the field to check.
     * @return <code>true</code> indicates this type of field contains a collection field.
     */
    private boolean isCollectionField( FieldMetaData fmd )
    {
        switch ( fmd.getDeclaredTypeCode() )
        {
        case JavaTypes.COLLECTION:
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the field stored in the <code>FieldMetaData</code> instance
     * is auditable, or in other words, if it's a simple field or a collection field.
     *
     * @param fmd the Field meta-data object to determine the auditing capabilities of.
     * @return <code>true</code> indicates the field is auditable, false otherwise.
     */
    private boolean isAuditableField( FieldMetaData fmd )
    {
        // Only these types reach isDirty. Relations, maps, arrays and all other types are never
        // audited.
        return isSimpleField( fmd ) || isCollectionField( fmd );
    }

    /**
     * Returns <code>true</code> if the two objects are not equal, otherwise <code>false</code>.
     * Fields of any other type are always treated as dirty.
     */
    private boolean isDirty( FieldMetaData fmd, Object originalValue,
            Object newValue )
    {
        // ENUM passes isAuditableField but has no case here, so a dirty enum field always falls to
        // the default and is recorded.
        switch ( fmd.getDeclaredTypeCode() )
        {
        case JavaTypes.BOOLEAN:
        case JavaTypes.BYTE:
        case JavaTypes.CHAR:
        case JavaTypes.DOUBLE:
        case JavaTypes.FLOAT:
        case JavaTypes.INT:
        case JavaTypes.LONG:
        case JavaTypes.SHORT:
        case JavaTypes.BOOLEAN_OBJ:
        case JavaTypes.BYTE_OBJ:
        case JavaTypes.CHAR_OBJ:
        case JavaTypes.DOUBLE_OBJ:
        case JavaTypes.FLOAT_OBJ:
        case JavaTypes.INT_OBJ:
        case JavaTypes.LONG_OBJ:
        case JavaTypes.SHORT_OBJ:
            return originalValue != null ? !originalValue.equals( newValue )
                    : newValue != null;

        case JavaTypes.STRING:
            // null and the empty string count as equal. For example, null to "" is not dirty,
            // while "" to "a" is.
            if ( StringUtil.isNullOrEmpty( (String) originalValue )
                    && StringUtil.isNullOrEmpty( (String) newValue ) )
            {
                return false;
            }
            return originalValue != null ? !originalValue.equals( newValue )
                    : newValue != null;

        case JavaTypes.COLLECTION:
            // A collection going from null to empty is not a change; null to a non-empty
            // collection is.
            if ( originalValue == null )
            {
                return newValue != null && !( (Collection<?>) newValue )
                        .isEmpty();
            }
            else
            {
                // Otherwise the collection's own equals decides.
                return originalValue != null ? !originalValue.equals(newValue)
                        : newValue != null;
            }

        default:
            return true;
        }
    }

    /**
     * Returns <code>true</code> if the field specified is excluded in the
     * class metadata.
     */
    private boolean excludeField( AuditedObjectState auditedObjectState, FieldMetaData fmd )
    {
        String name = fmd.getName();
        return auditedObjectState.getMergedAuditedClassMetadata().getExcludedFields().contains( name );
    }

    /**
     * Determines the appropriate audited action given the object state.
     */
    private static AuditedAction getAuditedAction( Broker broker, Object object )
    {
        // NEW takes precedence over REMOVED in this check.
        if ( broker.isNew( object ) )
        {
            return AuditedAction.NEW;
        }
        if ( broker.isDeleted( object ) )
        {
            return AuditedAction.REMOVED;
        }
        return AuditedAction.MODIFIED;
    }
}
