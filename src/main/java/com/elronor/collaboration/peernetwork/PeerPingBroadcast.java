/*
 * Persists one row per ping broadcast, each pointing at the Message that carried the ping, so the
 * set of pings sent can be read back or cleared. The static helpers create and persist a row, load
 * every row, or delete them all. The rest implements OpenJPA's PersistenceCapable contract by
 * hand: the two fields are addressed by index (0 for jpaId, 1 for message), offset by
 * pcInheritedFieldCount. When an instance is attached, reads and writes go through pcStateManager;
 * otherwise they touch the fields directly. Externalizable serialization writes the detached
 * state, the state-manager slot and then both fields, and readExternal reads them back in that
 * same order.
 */
package com.elronor.collaboration.peernetwork;

import com.elronor.collaboration.Message;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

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
 * PeerPingBroadcast maintains the ID of the current broadcast ping message by
 * storing a reference to the Message entity that contains the latest ping
 * request  
 *
 */
@Entity
@Table(name="PeerPingBroadcast")
@SuppressWarnings("unused")
//suppressing findbugs warnings
//Following warnings appear in the enhanced class loaded by openjpa on deployment
//To deal with them suppress.
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NP_BOOLEAN_RETURN_NULL", 
    justification="these findbugs are in the OpenJPA code, not fixable from our code.")

public class PeerPingBroadcast extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
    
    private static final Logger logger = Logger.getLogger(PeerPingBroadcast.class);
    
    /** JPA ID */
    @Id
    @GeneratedValue
    @Column(name="OID")
    @SuppressWarnings("unused")
    private long jpaId;
    
    /** Ping message associated with this broadcast */
    @ManyToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="MessageOID")
    private Message message;

    // OpenJPA enhancement metadata for the managed fields (jpaId, message)
    private static int pcInheritedFieldCount;
    /**
     * Array positions must match the local indexes in pcReplaceField, pcProvideField and
     * pcCopyField; reordering these names without changing those switches would swap jpaId and
     * message.
     */
    private static String[] pcFieldNames = {"jpaId", "message"};
    private static Class[] pcFieldTypes = {long.class, Message.class};
    private static byte[] pcFieldFlags = {26, 21};
    /**
     * Neither this nor pcInheritedFieldCount is assigned in this class, so the superclass is
     * registered as null and the inherited count stays 0, making each global field index equal its
     * local index.
     */
    private static Class pcPCSuperclass;
    protected transient StateManager pcStateManager;
    private transient Object pcDetachedState;

    static {
        // The last argument is a template instance registered with OpenJPA alongside the field
        // metadata, which lets it obtain new instances through pcNewInstance.
        PCRegistry.register(PeerPingBroadcast.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "PeerPingBroadcast", new PeerPingBroadcast());
    }

    /**
     * Obtain persistence ID.
     * @return  persistence ID
     */
    public long getJpaId() {
        // Going through pcGetjpaId notifies an attached state manager of the access; a detached
        // instance just returns the raw field.
        return pcGetjpaId(this);
    }

    /**
     * Constructor.
     * @param message  Ping message associated with this broadcast
     */
    private PeerPingBroadcast(Message message) {
        // Writing the field directly is equivalent to the setter here because pcStateManager is
        // still null during construction.
        this.message = message;
    }

    /**
     * Default constructor used by the persistence provider.
     */
    public PeerPingBroadcast() {
    }
    
    /**
     * Returns a list of all PeerPingBroadcast instances representing the
     * ping messages that have been sent since the last peer request
     * was received.
     *
     * @return collection of ping broadcast objects
     */
    @SuppressWarnings("unchecked")
    public static List<PeerPingBroadcast> getList() {
        
        if(logger.isDebugEnabled()) {
            logger.debug("Getting latest PeerPingBroadcast list");
        }
        
        // No criteria are appended, so the query matches every PeerPingBroadcast row; the result
        // is cast unchecked to a list.
        LegacyQuery q =
            PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), PeerPingBroadcast.class);
        return q.execute();
    }

    
    /**
     * Deletes the collection of PeerPingBroadcast instances.
     */
    public static void resetList() {
        
        if(logger.isDebugEnabled()) {
            logger.debug("Resetting ping broadcast list");
        }
        
        // Passes the entity class rather than instances, so the rows do not have to be loaded
        // before they are removed.
        DataStoreUtil.deleteAll(PersistenceUtil.currentEntityManager(), PeerPingBroadcast.class);
    }
    
    
    /**
     * Creates and persists a new broadcast object referencing the specified
     * ping message.
     *
     * @param   message  ping message associated with this broadcast
     */
    public static void create(Message message) {
        
        // The guard skips building the string form of the message when debug logging is off.
        if(logger.isDebugEnabled()) {
            logger.debug("Creating new PeerPingBroadcast object for message: " + message);
        }
        
        PeerPingBroadcast newBroadcast = new PeerPingBroadcast(message);
        // persist comes from the base class; because the message reference cascades PERSIST, a
        // Message not yet saved is persisted together with this row.
        newBroadcast.persist();
    }
    
    
    /**
     * Returns the ping message associated with this ping broadcast.
     *
     * @return  ping message associated with this ping broadcast
     */
    public Message getMessage() {
        // Reading through pcGetmessage lets the state manager load the lazily fetched Message on
        // first access.
        return pcGetmessage(this);
    }

    
    // ----- OpenJPA PersistenceCapable contract -----

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    protected void pcClearFields() {
        jpaId = 0L;
        message = null;
    }

    /**
     * After optional clearing, the key is copied from the id, so an instance built for a LongId of
     * 42 starts with jpaId 42 and message null.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        PeerPingBroadcast broadcast = new PeerPingBroadcast();
        if(clearFields) {
            broadcast.pcClearFields();
        }
        broadcast.pcStateManager = stateManager;
        broadcast.pcCopyKeyFieldsFromObjectId(objectId);
        return broadcast;
    }

    /**
     * Same as the overload above but leaves jpaId untouched, because no object id is supplied.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        PeerPingBroadcast broadcast = new PeerPingBroadcast();
        if(clearFields) {
            broadcast.pcClearFields();
        }
        broadcast.pcStateManager = stateManager;
        return broadcast;
    }

    protected static int pcGetManagedFieldCount() {
        return 2;
    }

    public void pcReplaceField(int fieldIndex) {
        // Converts OpenJPA's global field index to this class's local one; with the offset at 0,
        // index 1 maps to message, and anything below 0 or above 1 is rejected.
        int localIndex = fieldIndex - pcInheritedFieldCount;
        if(localIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch(localIndex) {
            case 0:
                // The state manager supplies the value to store, for example after loading a row.
                jpaId = pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 1:
                message = (Message) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] fieldIndices) {
        for(int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    public void pcProvideField(int fieldIndex) {
        int localIndex = fieldIndex - pcInheritedFieldCount;
        if(localIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch(localIndex) {
            case 0:
                // Hands the current field value to the state manager, the reverse direction of
                // pcReplaceField.
                pcStateManager.providedLongField(this, fieldIndex, jpaId);
                return;
            case 1:
                pcStateManager.providedObjectField(this, fieldIndex, message);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices) {
        for(int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    protected void pcCopyField(PeerPingBroadcast broadcast, int fieldIndex) {
        int localIndex = fieldIndex - pcInheritedFieldCount;
        if(localIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch(localIndex) {
            case 0:
                jpaId = broadcast.jpaId;
                return;
            case 1:
                message = broadcast.message;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object source, int[] fieldIndices) {
        PeerPingBroadcast broadcast = (PeerPingBroadcast) source;
        // Copying is only allowed between two instances owned by the same state manager, and never
        // between unmanaged ones.
        if(broadcast.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if(pcStateManager == null) {
            throw new IllegalStateException();
        }
        for(int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(broadcast, fieldIndices[i]);
        }
    }

    public Object pcGetGenericContext() {
        if(pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        if(pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        if(pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if(pcStateManager == null) {
            return false;
        }
        StateManager stateManager = pcStateManager;
        // The explicit dirty check runs before the flag is read, so isDirty reflects the current
        // field values.
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }

    public boolean pcIsNew() {
        if(pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if(pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if(pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if(pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if(pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        if(pcStateManager == null) {
            return null;
        }
        return pcStateManager.getVersion();
    }

    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        if(pcStateManager != null) {
            // When a manager is already present, it chooses its successor and returns it, instead
            // of the field being overwritten outright; the method is synchronized so concurrent
            // replacements do not interleave.
            pcStateManager = pcStateManager.replaceStateManager(stateManager);
            return;
        }
        pcStateManager = stateManager;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        // The id must be a LongId; its value is given to the consumer at jpaId's global index, 0
        // plus the offset.
        LongId id = (LongId) objectId;
        consumer.storeLongField(0 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        jpaId = ((LongId) objectId).getId();
    }

    public Object pcNewObjectIdInstance(Object idString) {
        // Builds the id from its string form; a non-String argument fails the cast.
        return new LongId(PeerPingBroadcast.class, (String) idString);
    }

    public Object pcNewObjectIdInstance() {
        // Uses the current key, so an instance that has not been saved produces a LongId holding
        // 0.
        return new LongId(PeerPingBroadcast.class, jpaId);
    }

    private static final long pcGetjpaId(PeerPingBroadcast broadcast) {
        if(broadcast.pcStateManager == null) {
            return broadcast.jpaId;
        }
        int fieldIndex = pcInheritedFieldCount + 0;
        // The access is reported before the value is returned, giving the state manager a chance
        // to load the field first.
        broadcast.pcStateManager.accessingField(fieldIndex);
        return broadcast.jpaId;
    }

    private static final void pcSetjpaId(PeerPingBroadcast broadcast, long jpaId) {
        if(broadcast.pcStateManager == null) {
            broadcast.jpaId = jpaId;
            return;
        }
        // Once managed, the change goes through the state manager with both old and new values,
        // and it decides how the field is updated and tracked.
        broadcast.pcStateManager.settingLongField(broadcast, pcInheritedFieldCount + 0, broadcast.jpaId, jpaId, 0);
    }

    private static final Message pcGetmessage(PeerPingBroadcast broadcast) {
        if(broadcast.pcStateManager == null) {
            return broadcast.message;
        }
        int fieldIndex = pcInheritedFieldCount + 1;
        // For the lazy message association, this notification is the point at which the Message
        // can be fetched.
        broadcast.pcStateManager.accessingField(fieldIndex);
        return broadcast.message;
    }

    private static final void pcSetmessage(PeerPingBroadcast broadcast, Message message) {
        if(broadcast.pcStateManager == null) {
            broadcast.message = message;
            return;
        }
        broadcast.pcStateManager.settingObjectField(broadcast, pcInheritedFieldCount + 1, broadcast.message, message, 0);
    }

    public Boolean pcIsDetached() {
        if(pcStateManager != null) {
            if(pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        // With no state manager, a stored detached state marks the instance as detached unless it
        // is only the DESERIALIZED marker.
        if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        // A non-zero key means the row was saved before, so an unmanaged instance with jpaId 17
        // reports TRUE.
        if(jpaId != 0L) {
            return Boolean.TRUE;
        }
        // null signals that the detached state cannot be determined
        if(!pcisDetachedStateDefinitive()) {
            // Because pcisDetachedStateDefinitive returns false, an unmanaged instance with jpaId
            // 0 and no detached state yields null rather than FALSE.
            return null;
        }
        return Boolean.FALSE;
    }

    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object pcDetachedState) {
        this.pcDetachedState = pcDetachedState;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads follow writeExternal's order exactly: unmanaged data, detached state, state
        // manager, jpaId, message; changing one side alone corrupts deserialization.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        jpaId = input.readLong();
        message = (Message) input.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if(pcStateManager != null) {
            // the state manager may write the whole detached instance itself
            if(pcStateManager.writeDetached(output)) {
                // A true result means the state manager wrote the instance itself, so the field
                // writes below are skipped.
                return;
            }
        } else {
            output.writeObject(pcGetDetachedState());
            // A null is written in the state-manager slot, so readExternal passes null to
            // pcReplaceStateManager and the copy arrives unmanaged.
            output.writeObject(null);
        }
        // The fields are written last in index order, jpaId then message, matching the final two
        // reads in readExternal.
        output.writeLong(jpaId);
        output.writeObject(message);
    }

    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
    }
}
