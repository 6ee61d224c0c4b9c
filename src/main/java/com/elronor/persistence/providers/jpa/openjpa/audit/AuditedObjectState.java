package com.elronor.persistence.providers.jpa.openjpa.audit;

import com.elronor.persistence.audit.AuditRepository;
import com.elronor.persistence.audit.AuditedAction;
import com.elronor.persistence.audit.AuditedClassMetadata;
import com.elronor.persistence.audit.AuditedField;
import com.elronor.persistence.audit.MergedAuditedClassMetadata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.openjpa.kernel.Broker;
import org.apache.openjpa.kernel.OpenJPAStateManager;
import org.apache.openjpa.meta.ClassMetaData;
import org.apache.openjpa.util.OpenJPAId;

/**
 * The individual state bag for a single entity that is marked as dirty
 * or flushed to the database. An <code>AuditedObjectState</code>
 * object is created per OID in the flush operation of a broker.
 */
public class AuditedObjectState
{
    /**
     * Holds the identity object taken from the OpenJPA ID, not the OpenJPAId itself.
     */
    private Object                             oid;
    private MergedAuditedClassMetadata         mergedAuditedClassMetadata;
    /**
     * A set, so adding an AuditedField equal to one already held keeps a single entry.
     */
    private HashSet<AuditedField>        auditedFields = new HashSet<AuditedField>();
    private Object                             version;
    private AuditedAction                      action;
    private Object                             changedObject;

    /**
     * Builds the state for a changed object.
     *
     * @param broker The OpenJPA broker of the object.
     * @param changedObject The changed object.
     */
    AuditedObjectState( Broker broker, Object changedObject )
    {
        // Extract some basic metadata objects:
        OpenJPAId jpaId = (OpenJPAId) broker.getObjectId( changedObject );
        OpenJPAStateManager stateManager = broker.getStateManager( changedObject );

        // Build the hierarchy:
        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        // Walks from the concrete class up through its persistent superclasses.
        for ( ClassMetaData cmd = stateManager.getMetaData(); cmd != null; cmd = cmd.getPCSuperclassMetaData() )
        {
            // Inserting at the front leaves the root class first and the concrete class last, so
            // metadata is merged from the root down.
            hierarchy.add( 0, cmd.getDescribedType() );
        }

        // Lookup metadata in the hierarchy if we can:
        mergedAuditedClassMetadata = new MergedAuditedClassMetadata();
        for ( Class<?> cls : hierarchy )
        {
            AuditedClassMetadata acm = AuditRepository.getInstance().getAuditedClassMetadata( cls );
            if ( acm != null )
            {
                mergedAuditedClassMetadata.merge( acm );
            }
        }

        // Figure out what action is appropriate for this object state:
        AuditedAction action = AuditedAction.MODIFIED;
        if ( broker.isNew( changedObject ) )
        {
            action = AuditedAction.NEW;
        }
        // Checked after isNew, so an object that is both new and deleted is recorded as REMOVED.
        if ( broker.isDeleted( changedObject ) )
        {
            action = AuditedAction.REMOVED;
        }

        // Assign fields:
        this.oid = jpaId.getIdObject();
        this.action = action;
        this.changedObject = changedObject;
    }

    /**
     * Returns the identity object of the OID.
     */
    public Object getOid()
    {
        return oid;
    }

    /**
     * Adds a field to the watchlist at flush-time; the fields of this
     * entity are then persisted if the transaction is committed.
     */
    public void addAuditedField( AuditedField field )
    {
        auditedFields.add( field );
    }

    /**
     * Returns the set of changed fields after the transaction
     * has been successfully committed, otherwise, there is no
     * guarantee if the fields of this set are up-to-date or
     * whether the transaction has been committed at all.
     *
     * @return the set of all the changed fields at the time.
     */
    public HashSet<AuditedField> getAuditedFields()
    {
        // Returns the live set, not a copy; changes made to it alter this state.
        return auditedFields;
    }

    /**
     * The version of the Object: OpenJPA can flush the same object many
     * times and version them accordingly,  even within the same transaction.
     */
    public Object getVersion()
    {
        return version;
    }

    /**
     * Sets the current version of the object being flushed to the database.
     *
     * @param version the version number of this flush operation.
     */
    public void setVersion( Object version )
    {
        this.version = version;
    }

    /**
     * Returns the audit metadata merged over the class hierarchy of the object.
     */
    public MergedAuditedClassMetadata getMergedAuditedClassMetadata()
    {
        return mergedAuditedClassMetadata;
    }

    public AuditedAction getAction()
    {
        return action;
    }

    public Object getChangedObject()
    {
        return changedObject;
    }
}
