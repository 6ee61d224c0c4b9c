package com.elronor.collaboration.peernetwork;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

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

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Keep track of last Peer Partner activity
 */
@Entity
@Table(name="PeerPartnerActivity")

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class PeerPartnerActivity extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    private final static Logger logger = Logger.getLogger(PeerPartnerActivity.class);

    /**
     * PK for this object
     */
    @Id
    @Column(name="OID")
    @GeneratedValue
    private long jpaId;

    /**
     * Remote Peer Party for this PeerNetwork
     */
    @OneToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "PartyOID")
    private Party remotePeerParty;

    /**
     * Last ping message from the partner
     */
    @OneToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "LastPingMessageFromOID")
    private Message lastPingMessageFrom;

    /**
     * Last message from the partner
     */
    @OneToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "LastMessageFromOID")
    private Message lastMessageFrom;

    /**
     * Last message sent from this node to the partner
     */
    @OneToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "LastMessageToOID")
    private Message lastMessageTo;

    /**
     * This constructor is only for JPA
     */
    public PeerPartnerActivity() {
    }

    /**
     * Private constructor
     */
    private PeerPartnerActivity(RemotePeerParty remotePeerParty) {
        super();
        // No state manager exists before persist, so direct assignment here needs no change
        // tracking.
        this.remotePeerParty = remotePeerParty;
    }

    /**
     * Getter for jpaId
     *
     * @return the jpa id
     */
    public long getJpaId() {
        // Goes through the pcGet helper so a state manager can load or track the field before it
        // is read.
        return pcGetjpaId(this);
    }

    /**
     * Get the Peer Partner Activity object for the given Peer Partner Party, if one exists.
     * If not, create a new one that points to the given Party (which MUST be a Peer Partner).
     * @param remotePeerParty for which to find or create a PeerPartnerActivity object.
     * @throws PeerNetworkException If the given party is null.
     * @return a PeerPartnerActivity object associated with the given party.
     */
    public static PeerPartnerActivity get(RemotePeerParty remotePeerParty) throws PeerNetworkException {
        // Find-or-create: callers always get an activity row back unless the party is null.
        PeerPartnerActivity ppa = PeerPartnerActivity.lookup(remotePeerParty);
        if (ppa == null) {
            ppa = PeerPartnerActivity.create(remotePeerParty);
        }
        return ppa;
    }

    /**
     * Create a new PeerPartnerActivity for the given party.
     * @param remotePeerParty for which to create a PeerPartnerActivity.
     * @return new PeerPartnerActivity associated with the given party.
     */
    private static PeerPartnerActivity create(RemotePeerParty remotePeerParty) {
        logger.debug("Creating new PeerPartnerActivity for peer: " + remotePeerParty.getPartyName());
        PeerPartnerActivity ppa = new PeerPartnerActivity(remotePeerParty);
        // The new activity is persisted at once, so a later lookup for the same party can find it.
        ppa.persist();
        return ppa;
    }

    /**
     * Lookup for the PeerPartnerActivity object for the given Party object. If not found then
     * it will NOT create a new PeerPartnerActivity object for the given party.
     *
     * @param remotePeerParty for which to lookup the PeerPartnerActivity object.
     * @return PeerPartnerActivity for the given remotePeerParty if exists and null otherwise.
     * @throws PeerNetworkException If the given remotePeerParty is null.
     */
    private static PeerPartnerActivity lookup(RemotePeerParty remotePeerParty) throws PeerNetworkException {
        // Checked before any query is built, so a null party never reaches the database.
        if (remotePeerParty == null) {
            throw new PeerNetworkException("Cannot look up PeerPartnerActivity for null peer");
        }
        // The guard skips building the message string when debug output is off.
        if(logger.isDebugEnabled()) {
            logger.debug("Looking up PeerPartnerActivity for peer: " + remotePeerParty.getPartyName());
        }
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
                                                              PeerPartnerActivity.class);
        // The string must match the field name remotePeerParty, or the query no longer filters on
        // it.
        query.appendEQ("remotePeerParty", remotePeerParty);
        // Gives null when no row matches, which get relies on to decide whether to create one.
        return (PeerPartnerActivity) query.findOnly();
    }

    /**
     * Remove the PeerPartnerActivity object for the given remotePeerParty from DB.
     * If no PeerPartnerActivity exists for the given party then it will NOT remove anything.
     * @param remotePeerParty for which to remove the PeerPartnerActivity object.
     * @throws PeerNetworkException If the given remotePeerParty is null.
     */
    public static void remove(RemotePeerParty remotePeerParty) throws PeerNetworkException {
        logger.debug("Removing PeerPartnerActivity for peer: " + remotePeerParty.getPartyName());
        PeerPartnerActivity ppa = PeerPartnerActivity.lookup(remotePeerParty);
        if (ppa == null) {
            logger.debug("Not removed since no PeerPartnerActivity for peer exists: " + remotePeerParty.getPartyName());
            return;
        }
        ppa.remove();
    }

    /**
     * Getter for lastPingMessageFrom
     *
     * @return lastPingMessageFrom
     */
    public Message getLastPingMessageFrom() {
        // The relation is lazily fetched, so reading it through the helper lets the state manager
        // load it on first access.
        return pcGetlastPingMessageFrom(this);
    }

    /**
     * Getter for lastMessageFrom
     *
     * @return lastMessageFrom
     */
    public Message getLastMessageFrom() {
        return pcGetlastMessageFrom(this);
    }

    /**
     * Setter for lastMessageFrom
     *
     * @param message to derive the PeerPartnerActivity object for which to set the lastMessageFrom.
     * @param isPing Indicates message is a ping message
     * @throws PeerNetworkException If the given message has no sender party.
     */
    public static void setLastMessageFrom(Message message, boolean isPing) throws PeerNetworkException {
        // The sender must be a RemotePeerParty. The activity row is found or created first, so the
        // first message from a new peer also creates its record.
        PeerPartnerActivity ppa = PeerPartnerActivity.get((RemotePeerParty)message.getSenderParty());
        if (isPing) {
            // A ping is stored separately, so it never overwrites lastMessageFrom. The pcSet
            // helpers notify a state manager of the change; plain assignment on a managed instance
            // would not mark the field dirty.
            pcSetlastPingMessageFrom(ppa, message);
        } else {
            pcSetlastMessageFrom(ppa, message);
        }
    }

    /**
     * Getter for lastMessageTo
     *
     * @return lastMessageTo
     */
    public Message getLastMessageTo() {
        return pcGetlastMessageTo(this);
    }

    /**
     * Setter for lastMessageTo
     *
     * @param message
     *            to derive the PeerPartnerActivity object for which to set the last message to.
     * @throws PeerNetworkException
     *             If the given message has no receiver party.
     */
    public static void setLastMessageTo(Message message) throws PeerNetworkException {
        // The receiver must be a RemotePeerParty, and a missing activity row is created before it
        // is updated.
        PeerPartnerActivity ppa = PeerPartnerActivity.get((RemotePeerParty)message.getReceiverParty());
        pcSetlastMessageTo(ppa, message);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Reads the party through the accessor, which may trigger a lazy load, and the call fails
        // if the party is null.
        return "PeerPartnerActivity for peer partner: " + pcGetremotePeerParty(this).getPartyName();
    }

    //--------------------------------------
    //             JPA Support
    //--------------------------------------
    /** {@inheritDoc} */
    @Override
    public int pcGetEnhancementContractVersion ()
    {
             return 2;
          
    
    }

    /**
     * No persistent superclass fields come first (pcPCSuperclass is null), so relative field
     * numbers equal absolute ones.
     */
    private static int pcInheritedFieldCount = 0
;

    //--------------------------------------
    //     JPA Field Descriptions
    //--------------------------------------
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;

    protected transient StateManager pcStateManager;
    private transient Object pcDetachedState;

    /** Registers the field metadata of this class with OpenJPA. */
    static
    {
            // Array position is the field index used by every switch below and by the pcGet/pcSet
            // helpers (0 jpaId to 4 remotePeerParty). Names, types and flags must stay aligned
            // entry for entry.
            pcFieldNames = new java.lang.String [] {"jpaId", "lastMessageFrom", "lastMessageTo", "lastPingMessageFrom", "remotePeerParty"};
               // Class objects are resolved once and cached in the static fields below. Later uses
               // reuse the cached value.
               pcFieldTypes = new java.lang.Class [] {java.lang.Long.TYPE, (PeerPartnerActivity.messageClass != null)
                            ? PeerPartnerActivity.messageClass
                            : (PeerPartnerActivity.messageClass = PeerPartnerActivity.classForName("com.elronor.collaboration.Message")), (PeerPartnerActivity.messageClass != null)
                            ? PeerPartnerActivity.messageClass
                            : (PeerPartnerActivity.messageClass = PeerPartnerActivity.classForName("com.elronor.collaboration.Message")), (PeerPartnerActivity.messageClass!= null)
                            ? PeerPartnerActivity.messageClass
                            : (PeerPartnerActivity.messageClass = PeerPartnerActivity.classForName("com.elronor.collaboration.Message")), (PeerPartnerActivity.partyClass != null)
                            ? PeerPartnerActivity.partyClass
                            : (PeerPartnerActivity.partyClass = PeerPartnerActivity.classForName("com.elronor.collaboration.Party"))};
            // One flag per field, in the same index order as pcFieldNames.
            pcFieldFlags = new byte [] {26, 21, 21, 21, 21};
            // Registers this class's metadata with OpenJPA. The fresh instance is passed as the
            // template that pcNewInstance is later called on.
            PCRegistry.register (PeerPartnerActivity.peerPartnerActivityClass != null
                            ? PeerPartnerActivity.peerPartnerActivityClass
                            : (PeerPartnerActivity.peerPartnerActivityClass = PeerPartnerActivity.classForName("com.elronor.collaboration.peernetwork.PeerPartnerActivity")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PeerPartnerActivity", new PeerPartnerActivity ());
    }

    /**
         * Convert <code>className</code> into a {@link Class}.
     */
    static Class classForName (String className)
    {
        try
        {
                return Class.forName (className);


        } catch (ClassNotFoundException ex)
        {
                // Turned into an Error so the unchecked failure can escape the static initializer,
                // which cannot throw checked exceptions.
                throw new java.lang.NoClassDefFoundError (ex.getMessage ());

        }

    }

    static Class messageClass;
    static Class partyClass;
    static Class peerPartnerActivityClass;

    /** Resets all managed fields to their default values. */
    protected void pcClearFields ()
    {
               jpaId = 0;
               lastMessageFrom = null;
               lastMessageTo = null;
               lastPingMessageFrom = null;
               remotePeerParty = null;
        
    }

    /** {@inheritDoc} */
    @Override
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance (org.apache.openjpa.enhance.StateManager sm, boolean clear)
    {
        PeerPartnerActivity result = new PeerPartnerActivity ();
        if (clear)
        {
                // Clearing resets every managed field to its Java default, so no template values
                // leak into the new instance.
                result.pcClearFields ();

        }

        result.pcStateManager = sm;
            return result;

    }

    /** {@inheritDoc} */
    @Override
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance (org.apache.openjpa.enhance.StateManager sm, java.lang.Object oid, boolean clear)
    {
        PeerPartnerActivity result = new PeerPartnerActivity ();
        if (clear)
        {
                result.pcClearFields ();

        }

        result.pcStateManager = sm;
            // The new instance takes its primary key from the given object id.
            result.pcCopyKeyFieldsFromObjectId (oid);
            return result;

    }

    protected static int pcGetManagedFieldCount ()
    {
        // Must equal the length of pcFieldNames and the number of cases in the switches.
        return 5
;

    }

    /** {@inheritDoc} */
    @Override
    public void pcReplaceField (int field)
    {
            // Field numbers below this class's range are rejected, and so are numbers past index
            // 4, by the default case.
            int relativeField = field - pcInheritedFieldCount;
            if (relativeField < 0)
            {
                throw new IllegalArgumentException ();

            }

            switch (relativeField)
            {
                case 0:
                    jpaId = pcStateManager.replaceLongField (this, field);
                           break;
                case 1:
                            lastMessageFrom = (Message)pcStateManager.replaceObjectField (this, field);
                        
                           break;
                case 2:
                            lastMessageTo = (Message)pcStateManager.replaceObjectField (this, field);
                        
                           break;
                case 3:
                            lastPingMessageFrom = (Message)pcStateManager.replaceObjectField (this, field);
                        
                           break;
                case 4:
                            remotePeerParty = (Party)pcStateManager.replaceObjectField (this, field);
                        
                           break;
                default:
                           throw new IllegalArgumentException ();
            }

    }

    /** {@inheritDoc} */
    @Override
    public void pcReplaceFields (int[] fields)
    {
            for (int i = 0; i < fields.length; i++)
            {
                pcReplaceField (fields[i]);

            }

    }

    /** {@inheritDoc} */
    @Override
    public void pcProvideField (int field)
    {
            int relativeField = field - pcInheritedFieldCount;
            if (relativeField < 0)
            {
                throw new IllegalArgumentException ();

            }

            switch (relativeField)
            {
                case 0:
                    pcStateManager.providedLongField (this, field, jpaId);
                           break;
                case 1:
                            pcStateManager.providedObjectField (this, field, lastMessageFrom);
                        
                           break;
                case 2:
                            pcStateManager.providedObjectField (this, field, lastMessageTo);
                        
                           break;
                case 3:
                            pcStateManager.providedObjectField (this, field, lastPingMessageFrom);
                        
                           break;
                case 4:
                            pcStateManager.providedObjectField (this, field, remotePeerParty);
                        
                           break;
                default:
                           throw new IllegalArgumentException ();
            }

    }

    /** {@inheritDoc} */
    @Override
    public void pcProvideFields (int[] fields)
    {
            for (int i = 0; i < fields.length; i++)
            {
                pcProvideField (fields[i]);

            }

    }

    /** Copies a single managed field from the given instance. */
    protected void pcCopyField (PeerPartnerActivity obj, int field)
    {
            int relativeField = field - pcInheritedFieldCount;
            if (relativeField < 0)
            {
                throw new IllegalArgumentException ();

            }

            switch (relativeField)
            {
                case 0:
                    jpaId = obj.jpaId;
                           break;
                case 1:
                            lastMessageFrom = obj.lastMessageFrom;
                        
                           break;
                case 2:
                            lastMessageTo = obj.lastMessageTo;
                        
                           break;
                case 3:
                            lastPingMessageFrom = obj.lastPingMessageFrom;
                        
                           break;
                case 4:
                            remotePeerParty = obj.remotePeerParty;
                        
                           break;
                default:
                           throw new IllegalArgumentException ();
            }

    }

    /** {@inheritDoc} */
    @Override
    public void pcCopyFields (java.lang.Object fromObject, int[] fields)
    {
            PeerPartnerActivity obj = (PeerPartnerActivity)fromObject;
            // Copying is only allowed between instances held by the same state manager, and that
            // state manager must not be null.
            if (obj.pcStateManager != this.pcStateManager)
            {
                throw new IllegalArgumentException ();

            }

            if (pcStateManager == null)
            {
                throw new IllegalStateException ();

            }

            for (int i = 0; i < fields.length; i++)
            {
                pcCopyField (obj, fields[i]);

            }

    }

    /** {@inheritDoc} */
    public java.lang.Object pcGetGenericContext ()
    {
            if (pcStateManager == null)
            {
                return null;


            }

            return pcStateManager.getGenericContext ();

    }

    /** {@inheritDoc} */
    @Override
    public java.lang.Object pcFetchObjectId ()
    {
            if (pcStateManager == null)
            {
                return null;


            }

            return pcStateManager.fetchObjectId ();

    }

    /** {@inheritDoc} */
    @Override
    public boolean pcIsDeleted ()
    {
            if (pcStateManager == null)
            {
                return false;


            }

            return pcStateManager.isDeleted ();

    }

    /** {@inheritDoc} */
    @Override
    public boolean pcIsDirty ()
    {
            if (this.pcStateManager == null)
            {
                return false;


            }

            // Runs OpenJPA's dirty check on the state manager before its dirty flag is read.
            org.apache.openjpa.enhance.StateManager tmpSM = this.pcStateManager;
            org.apache.openjpa.enhance.RedefinitionHelper.dirtyCheck(tmpSM);
            return tmpSM.isDirty ();

    }

    /** {@inheritDoc} */
    @Override
    public boolean pcIsNew ()
    {
            if (pcStateManager == null)
            {
                return false;


            }

            return pcStateManager.isNew ();

    }

    /** {@inheritDoc} */
    @Override
    public boolean pcIsPersistent ()
    {
            if (pcStateManager == null)
            {
                return false;


            }

            return pcStateManager.isPersistent ();

    }

    /** {@inheritDoc} */
    @Override
    public boolean pcIsTransactional ()
    {
            if (pcStateManager == null)
            {
                return false;


            }

            return pcStateManager.isTransactional ();

    }

    /** {@inheritDoc} */
    public boolean pcSerializing ()
    {
            if (pcStateManager == null)
            {
                return false;


            }

            return pcStateManager.serializing ();

    }

    /** {@inheritDoc} */
    @Override
    public void pcDirty (java.lang.String fieldName)
    {
            if (pcStateManager == null)
            {
                return;


            }

            pcStateManager.dirty (fieldName);

    }

    /** {@inheritDoc} */
    @Override
    public org.apache.openjpa.enhance.StateManager pcGetStateManager ()
    {
            return pcStateManager;

    }

    /** {@inheritDoc} */
    @Override
    public java.lang.Object pcGetVersion ()
    {
            if (pcStateManager == null)
            {
                return null;


            }

            return pcStateManager.getVersion ();

    }

    /** {@inheritDoc} */
    @Override
    public synchronized void pcReplaceStateManager (org.apache.openjpa.enhance.StateManager sm)
            throws java.lang.SecurityException
    {
            if (pcStateManager != null)
            {
            // An existing state manager decides what replaces it. Only a bare instance takes the
            // given one directly.
            pcStateManager = pcStateManager.replaceStateManager (sm);

            }

            else
            {
                pcStateManager = sm;


            }

    }

    /** {@inheritDoc} */
    @Override
    public void pcCopyKeyFieldsToObjectId (org.apache.openjpa.enhance.FieldSupplier fs, java.lang.Object obj)
    {
            throw new org.apache.openjpa.util.InternalException ();

    }

    /** {@inheritDoc} */
    @Override
    public void pcCopyKeyFieldsToObjectId (java.lang.Object obj)
    {
            throw new org.apache.openjpa.util.InternalException ();

    }

    /** {@inheritDoc} */
    @Override
    public void pcCopyKeyFieldsFromObjectId (org.apache.openjpa.enhance.FieldConsumer fc, java.lang.Object obj)
    {
            org.apache.openjpa.util.LongId o = (org.apache.openjpa.util.LongId)obj;
            // The object id is a LongId whose value fills field 0, jpaId.
            fc.storeLongField (0 + pcInheritedFieldCount, o.getId ());

    }

    /** {@inheritDoc} */
    public void pcCopyKeyFieldsFromObjectId (java.lang.Object oid)
    {
            org.apache.openjpa.util.LongId o = (org.apache.openjpa.util.LongId)oid;
            // Restores the primary key from a LongId. The cast fails if the id is of any other
            // type.
            jpaId = ((Long)o.getId ()).longValue ();

    }

    /** {@inheritDoc} */
    @Override
    public java.lang.Object pcNewObjectIdInstance (java.lang.Object obj)
    {
            // Builds the id from its string form, with this class as the id's type.
            return new org.apache.openjpa.util.LongId ((PeerPartnerActivity.peerPartnerActivityClass != null)
                            ? PeerPartnerActivity.peerPartnerActivityClass
                            : (PeerPartnerActivity.peerPartnerActivityClass = PeerPartnerActivity.classForName("com.elronor.collaboration.peernetwork.PeerPartnerActivity")), (java.lang.String)obj);

    }

    /** {@inheritDoc} */
    @Override
    public java.lang.Object pcNewObjectIdInstance ()
    {
            // Builds the id from the current jpaId, which is 0 before a key is assigned.
            return new org.apache.openjpa.util.LongId ((PeerPartnerActivity.peerPartnerActivityClass != null)
                            ? PeerPartnerActivity.peerPartnerActivityClass
                            : (PeerPartnerActivity.peerPartnerActivityClass = PeerPartnerActivity.classForName("com.elronor.collaboration.peernetwork.PeerPartnerActivity")), jpaId);

    }

    /**
     * Return the <code>jpaId</code> field.
     *
     * @param inst the instance whose field is to be accessed
     */
    private static final long pcGetjpaId (PeerPartnerActivity inst)
    {
            // Without a state manager the raw field is returned and nothing is tracked.
            if (inst.pcStateManager == null)
            {
                return inst.jpaId;


            }

            inst.pcStateManager.accessingField (0 + pcInheritedFieldCount);
            return inst.jpaId;

    }

    /**
     * Set the <code>jpaId</code> field.
     *
     * @param inst the instance whose field is to be modified
     */
    private static final void pcSetjpaId (PeerPartnerActivity inst, long val)
    {
            if (inst.pcStateManager == null)
            {
            inst.jpaId = val;
                return;


            }

            // Passes both the old and the new value so the state manager can record the change.
            inst.pcStateManager.settingLongField (inst, 0 + pcInheritedFieldCount, inst.jpaId, val, 0);

    }

    /**
     * Return the <code>lastMessageFrom</code> field.
     *
     * @param inst the instance whose field is to be accessed
     */
    private static final Message pcGetlastMessageFrom (PeerPartnerActivity inst)
    {
            if (inst.pcStateManager == null)
            {
                return inst.lastMessageFrom;


            }

            inst.pcStateManager.accessingField (1 + pcInheritedFieldCount);
            return inst.lastMessageFrom;

    }

    /**
     * Set the <code>lastMessageFrom</code> field.
     *
     * @param inst the instance whose field is to be modified
     */
    private static final void pcSetlastMessageFrom (PeerPartnerActivity inst, Message val)
    {
            if (inst.pcStateManager == null)
            {
            inst.lastMessageFrom = val;
                return;


            }

            inst.pcStateManager.settingObjectField (inst , 1
                            + pcInheritedFieldCount, inst.lastMessageFrom, val, 0);

    }

    /**
     * Return the <code>lastMessageTo</code> field.
     *
     * @param inst the instance whose field is to be accessed
     */
    private static final Message pcGetlastMessageTo (PeerPartnerActivity inst)
    {
            if (inst.pcStateManager == null)
            {
                return inst.lastMessageTo;


            }

            inst.pcStateManager.accessingField (2 + pcInheritedFieldCount);
            return inst.lastMessageTo;

    }

    /**
     * Set the <code>lastMessageTo</code> field.
     *
     * @param inst the instance whose field is to be modified
     */
    private static final void pcSetlastMessageTo (PeerPartnerActivity inst, Message val)
    {
            if (inst.pcStateManager == null)
            {
            inst.lastMessageTo = val;
                return;


            }

            inst.pcStateManager.settingObjectField (inst , 2
                            + pcInheritedFieldCount, inst.lastMessageTo, val, 0);

    }

    /**
     * Return the <code>lastPingMessageFrom</code> field.
     *
     * @param inst the instance whose field is to be accessed
     */
    private static final Message pcGetlastPingMessageFrom (PeerPartnerActivity inst)
    {
            if (inst.pcStateManager == null)
            {
                return inst.lastPingMessageFrom;


            }

            inst.pcStateManager.accessingField (3 + pcInheritedFieldCount);
            return inst.lastPingMessageFrom;

    }

    /**
     * Set the <code>lastPingMessageFrom</code> field.
     *
     * @param inst the instance whose field is to be modified
     */
    private static final void pcSetlastPingMessageFrom (PeerPartnerActivity inst, Message val)
    {
            if (inst.pcStateManager == null)
            {
            inst.lastPingMessageFrom = val;
                return;


            }

            inst.pcStateManager.settingObjectField (inst , 3
                            + pcInheritedFieldCount, inst.lastPingMessageFrom, val, 0);

    }

    /**
     * Return the <code>remotePeerParty</code> field.
     *
     * @param inst the instance whose field is to be accessed
     */
    private static final Party pcGetremotePeerParty (PeerPartnerActivity inst)
    {
            if (inst.pcStateManager == null)
            {
                return inst.remotePeerParty;


            }

            inst.pcStateManager.accessingField (4 + pcInheritedFieldCount);
            return inst.remotePeerParty;

    }

    /**
     * Set the <code>remotePeerParty</code> field.
     *
     * @param inst the instance whose field is to be modified
     */
    private static final void pcSetremotePeerParty (PeerPartnerActivity inst, Party val)
    {
            if (inst.pcStateManager == null)
            {
            inst.remotePeerParty = val;
                return;


            }

            inst.pcStateManager.settingObjectField (inst , 4
                            + pcInheritedFieldCount, inst.remotePeerParty, val, 0);

    }

    /** {@inheritDoc} */
    public java.lang.Boolean pcIsDetached()
    {
            // Returns one of three values: TRUE, FALSE or null. A state manager, when present,
            // decides alone. Otherwise a detached-state marker other than DESERIALIZED means
            // detached, and after that the id decides.
            if (pcStateManager != null)
	    {
	    if (pcStateManager.isDetached())
		    return Boolean.TRUE;

	    return Boolean.FALSE;


	    }

	    if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
	    {
	    return Boolean.TRUE;


	    }

	    // An id of 0 means no generated key has been assigned yet. Because
	    // pcisDetachedStateDefinitive always returns false, such an instance reports null ("cannot
	    // tell") rather than FALSE. For example, with no state manager and no detached state,
	    // jpaId 0 gives null and jpaId 42 gives TRUE.
	    if(jpaId == 0) 
	    {
	    
			if (!pcisDetachedStateDefinitive()) 
			{
			return null;


			}

	    
	    return Boolean.FALSE;


	    }

	    return Boolean.TRUE;

    }

    /**
     * Returns true if a persistent class cannot transition to persistent-clean without being detached
     * first.  In most cases, this will only be true for detached objects.  Therefore, always returning false
     * will result in correct behavior.
     */
    private boolean pcisDetachedStateDefinitive() {
        // Always false, so pcIsDetached falls back to null for instances with id 0.
        return false;

    }

    /** {@inheritDoc} */
    public java.lang.Object pcGetDetachedState()
    {
            return pcDetachedState;

    }

    /** {@inheritDoc} */
    public void pcSetDetachedState(Object state)
    {
            this.pcDetachedState = state;

    }

    /**
     * <p>Implements functionality for {@link java.io.Externalizable}.</p>
     */
    @Override
    public void readExternal (ObjectInput in)
            throws IOException, ClassNotFoundException
    {
            // The unmanaged hooks are empty here but keep their place at the start of the stream
            // in both directions.
            pcReadUnmanaged (in);
               pcSetDetachedState (in.readObject());
               this.pcReplaceStateManager ((org.apache.openjpa.enhance.StateManager)in.readObject());
               // Reads in exactly the order writeExternal writes: unmanaged data, detached state,
               // state manager, then the fields by index.
               jpaId = in.readLong();
               lastMessageFrom = (Message)in.readObject();
               lastMessageTo = (Message)in.readObject();
               lastPingMessageFrom = (Message)in.readObject();
               remotePeerParty = (Party)in.readObject();
        
    }

    /** Performs unmanaged aspects of deserialization */
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {

    }

    /**
     * <p>Implements functionality for {@link java.io.Externalizable}.</p>
     */
    @Override
    public void writeExternal (ObjectOutput out)
            throws IOException
    {
            pcWriteUnmanaged (out);
            if (this.pcStateManager != null)
            {
                    // When the state manager writes the detached form itself and returns true, the
                    // raw fields are not written here.
                    if (this.pcStateManager.writeDetached (out))
                    {
                       return;

                    }

            }

            else
            {
                    out.writeObject(pcGetDetachedState());
                    // Writes null into the state-manager slot so readExternal still finds an
                    // object at that position.
                    out.writeObject(null);


            }

            // The five fields are written in field-index order (jpaId, lastMessageFrom,
            // lastMessageTo, lastPingMessageFrom, remotePeerParty). readExternal reads them back
            // in the same order, so the two methods must change together.
            out.writeLong(jpaId);

            out.writeObject(lastMessageFrom);

            out.writeObject(lastMessageTo);

            out.writeObject(lastPingMessageFrom);

            out.writeObject(remotePeerParty);

    }

    /** Performs unmanaged aspects of serialization */
    protected void pcWriteUnmanaged(ObjectOutput oo) throws IOException {

    }
}
