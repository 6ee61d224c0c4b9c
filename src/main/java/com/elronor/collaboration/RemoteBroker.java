package com.elronor.collaboration;

import java.io.Externalizable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * RemoteBroker is a Cyclone Collaboration Domain Model class for an external
 * Party that brokers one or more other parties.
 */
@SuppressWarnings("restriction")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(justification = "these findbugs are in the OpenJPA code, not fixable from our code.", value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN")
@Entity
public class RemoteBroker extends RemoteParty implements PersistenceCapable, Externalizable {

    /**
     * Only PERSIST cascades. Merging, refreshing or removing a broker does not reach its brokered
     * parties. Membership is stored as join table rows, not on the brokered party.
     */
    @OneToMany(cascade = {CascadeType.PERSIST}, fetch = FetchType.LAZY)
    @JoinTable(name = "RemoteBrokeredParties",
    joinColumns = {@JoinColumn(name = "RemotePartyOID")},
    inverseJoinColumns = {@JoinColumn(name = "BrokeredPartyOID")})
    private Set<BrokeredParty> brokeredParties = new HashSet<BrokeredParty>();

    /**
     * Default Constructor
     */
    public RemoteBroker() {
        super(true);
    }

    /**
     * Constructor which sets the remote broker's name
     * @param name the party name
     */
    public RemoteBroker(String name) {
        super(name, true);
    }

    /**
     * Get the list of brokered parties
     * @return a Collection containing the list of brokered parties
     */
    public Collection getBrokeredParties() {
        // The view is read-only, so callers must change membership through addBrokeredParty and
        // removeBrokeredParty. It goes through the accessor so the lazy set is loaded.
        return Collections.unmodifiableCollection(pcGetbrokeredParties(this));
    }

    /**
     * Adds a brokered party to our list.
     * @param brokeredParty  The brokeredParty to add. If <code>null</code>, nothing is added.
     * @return <code>true</code> if the brokered party was added to the list and
     *         <code>false</code> if it was <code>null</code> or already exists
     *         as a brokered party on the list (not added). 
     */
    public boolean addBrokeredParty(BrokeredParty brokeredParty) {
        boolean rc = false;
        if (brokeredParty != null) {
            // Set.add returns false for a duplicate, as judged by BrokeredParty equals and
            // hashCode.
            rc = pcGetbrokeredParties(this).add(brokeredParty);
        }
        return rc;
    }

    /**
     * Removes a brokered party from our list.
     * @param brokeredParty  The brokeredParty to remove. If <code>null</code>, nothing is removed.
     * @return <code>true</code> if the brokered party was removed from the list
     *         and <code>false</code> if it was <code>null</code> or was not
     *         found on the list (not removed). 
     */
    public boolean removeBrokeredParty(BrokeredParty brokeredParty) {
        boolean rc = false;
        if (brokeredParty != null) {
            rc = pcGetbrokeredParties(this).remove(brokeredParty);
        }
        return rc;
    }

    /**
     * Removes every brokered party with the given id from our list.
     * @param brokeredPartyId  The id of the brokeredParty to remove. If <code>null</code>, nothing is removed.
     * @return <code>true</code> if a brokered party was removed from the list
     *         and <code>false</code> if the id was <code>null</code> or no
     *         brokered party with that id was found on the list (not removed). 
     */
    public boolean removeBrokeredParty(PartyId brokeredPartyId) {
        boolean rc = false;
        if (brokeredPartyId != null) {
            // Removal goes through the iterator to avoid ConcurrentModificationException. The loop
            // does not stop at the first match, so every party with an equal id is removed.
            Iterator iter = pcGetbrokeredParties(this).iterator();
            BrokeredParty bp = null;
            while (iter.hasNext()) {
                bp = (BrokeredParty) iter.next();
                if (brokeredPartyId.equals(bp.getId())) {
                    iter.remove();
                    rc = true;
                }
            }
        }
        return rc;
    }

    /**
     * Override isComplete to also require every brokered party to be complete.
     * @return <code>boolean</code>
     */
    @Override
    public boolean isComplete() {
        // Brokered parties are checked before the broker itself. With no brokered parties, the
        // result is just super.isComplete().
        Iterator iter = pcGetbrokeredParties(this).iterator();
        BrokeredParty bp = null;
        while (iter.hasNext()) {
            bp = (BrokeredParty) iter.next();
            if (!bp.isComplete()) {
                return false;
            }
        }

        return super.isComplete();
    }

    // enhancement magic
    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Converts class corresponding to given name on behalf of <code>Class.forName</code>.
     */
    static Class classForName(java.lang.String className) {
        try {
            return Class.forName(className);
        } catch (java.lang.ClassNotFoundException exc) {
            // The checked exception becomes an Error because this runs from static initializers,
            // which cannot throw checked exceptions.
            throw new java.lang.NoClassDefFoundError(exc.getMessage());
        }
    }

    /**
     * Cleans all fields to their Java default values without regard for flag values.
     */
    @Override
    protected void pcClearFields() {
        super.pcClearFields();
        // The field becomes null, not an empty set, so direct field reads must allow for null
        // until the state manager replaces it.
        brokeredParties = null;
    }

    /**
     * Creates a new <code>PersistenceCapable</code> with <code>sm</code> as its
     * <code>StateManager</code> and <code>oid</code> as its object id.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean isOID) {
        RemoteBroker inst = new RemoteBroker();
        if (isOID) {
            // Fields are cleared before the state manager is attached, and key fields are copied
            // from oid only after it is attached.
            inst.pcClearFields();
        }
        inst.pcStateManager = sm;
        inst.pcCopyKeyFieldsFromObjectId(oid);
        return inst;
    }

    /**
     * Creates a new empty <code>PersistenceCapable</code> with <code>sm</code> as
     * its <code>StateManager</code>.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        RemoteBroker inst = new RemoteBroker();
        if (clear) {
            // Without clear, the instance keeps the empty HashSet from the field initializer.
            inst.pcClearFields();
        }
        inst.pcStateManager = sm;
        return inst;
    }

    /**
     * Returns number of managed fields in this class.
     */
    protected static int pcGetManagedFieldCount() {
        // The 1 counts brokeredParties and must grow if another persistent field is added here.
        return 1 + RemoteParty.pcGetManagedFieldCount();
    }

    /**
     * Replaces the value of the managed field identified by <code>fieldIndex</code>.
     */
    @Override
    public void pcReplaceField(int fieldIndex) {
        // The index is global across the class hierarchy. For example, with 33 inherited fields,
        // index 33 gives i = 0 (brokeredParties), while any index below 33 goes to RemoteParty.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch (i) {
            case 0:
                brokeredParties = (Set)pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            default:
                // Any index past this class's single managed field is rejected.
                throw new java.lang.IllegalArgumentException();
        }
    }

    /**
     * Replaces the values of all managed fields.
     */
    @Override
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    /**
     * Provides the current value of the managed field identified 
     * by <code>fieldIndex</code> to the <code>StateManager</code>.
     * Replaces the value if intercepted.
     */
    @Override
    public void pcProvideField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(fieldIndex);
            return;
        }
        switch (i) {
            case 0:
                pcStateManager.providedObjectField(this, fieldIndex, brokeredParties);
                return;
            default:
                throw new java.lang.IllegalArgumentException();
        }
    }

    /**
     * Provides the current value of all managed fields to the <code>StateManager</code>. 
     * Replaces all values if intercepted.
     */
    @Override
    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    /**
     * Copies the current value of the specified managed field from the 
     * passed instance.  The <code>other</code> instance will be cast to the
     * pc enhanced class; the implementer is responsible for maintaining 
     * integrity.
     */
    protected void pcCopyField(RemoteBroker other, int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(other, fieldIndex);
            return;
        }
        switch(i) {
            case 0:
                // The reference is copied, so both instances share one Set object afterwards.
                brokeredParties = other.brokeredParties;
                return;
            default:
                throw new java.lang.IllegalArgumentException();
        }
    }

    /**
     * Copies the value of the specified managed fields from the passed instance.
     * This will only be called when the other instance is of the same type and
     * managed by the same <code>StateManager</code>.
     * 
     * @throws IllegalArgumentException if the other instance 
     *                                  has a different <code>StateManager</code>.
     * @throws IllegalStateException if this instance has no <code>StateManager</code>.
     */
    @Override
    public void pcCopyFields(Object other, int[] fieldIndices) {
        RemoteBroker toAssign = (RemoteBroker)other;
        // This check runs before the null check, so two instances that both lack a state manager
        // pass it and then fail with IllegalStateException.
        if (toAssign.pcStateManager != pcStateManager) {
            throw new java.lang.IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new java.lang.IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(toAssign, fieldIndices[i]);
        }
    }

    // accessors for the brokeredParties field

    /**
     * Gets the brokeredParties field.
     */
    private static final Set pcGetbrokeredParties(RemoteBroker instance) {
        // Without a state manager the raw field is returned, so nothing is lazily loaded and the
        // value may be null after pcClearFields.
        if (instance.pcStateManager == null) {
            return instance.brokeredParties;
        }
        int fieldIndex = pcInheritedFieldCount + 0;
        // This notifies the state manager first, letting it load the lazily fetched set before it
        // is read.
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.brokeredParties;
    }

    /**
     * Sets the brokeredParties field.
     */
    private static final void pcSetbrokeredParties(RemoteBroker instance, Set value) {
        if (instance.pcStateManager == null) {
            instance.brokeredParties = value;
        } else {
            // Changes go through the state manager so that they are tracked for the next flush.
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.brokeredParties, value, 0);
        }
    }


    /**
     * Static initializers run in textual order, so this count must be set before the static block
     * registers the class, and before any field access that uses it.
     */
    private static int pcInheritedFieldCount = com.elronor.collaboration.RemoteParty.pcGetManagedFieldCount();


    // static

    static Class remotePartyClass;
    static Class setClass;
    static Class remoteBrokerClass;
    /**
     * Each Class object is cached in its static field on first lookup. A missing class ends class
     * initialization with NoClassDefFoundError.
     */
    private static Class pcPCSuperclass = (remotePartyClass != null) ? remotePartyClass : (remotePartyClass = classForName("com.elronor.collaboration.RemoteParty"));
    private static String[] pcFieldNames = {"brokeredParties"};
    private static Class[] pcFieldTypes = {(setClass != null) ? setClass : (setClass = classForName("java.util.Set"))};
    private static byte[] pcFieldFlags = {5, };


    /**
     * Registers this class with OpenJPA runtime.
     */
    static {
        // Registration builds a new RemoteBroker, so the constructor chain runs during class
        // initialization.
        PCRegistry.register(
        ((remoteBrokerClass != null) ? remoteBrokerClass : (remoteBrokerClass = classForName("com.elronor.collaboration.RemoteBroker"))),
        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "RemoteBroker", new RemoteBroker());
    }

    /**
     * This flag is transient, so it is neither externalized nor restored by readExternal.
     */
    protected transient boolean pcVersionInit;

    /**
     * Provide custom serialization for this java.io.Serializable class
     */
    @Override
    public void readExternal(java.io.ObjectInput in)
            throws java.io.IOException, java.lang.ClassNotFoundException {
        // read unmanaged fields
        pcReadUnmanaged(in);
        // read detached state and state manager
        pcSetDetachedState(in.readObject());
        // This read must come second, after the detached state, to match the order in
        // writeExternal. A null state manager here means the proxyDetachedDeserialized calls below
        // are skipped.
        pcReplaceStateManager((StateManager)in.readObject());
        this.aliases = (List)in.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(0);
        this.attributes = (List)in.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(1);
        this.authorizationParties = (Set)in.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(2);
        this.categories = (Set)in.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(3);
        // No proxyDetachedDeserialized call follows this field, which is why index 4 is skipped.
        // The same holds for every field read without a following call.
        this.certificateBag = (com.elronor.crossworks.certmgmt.certificatebag.CertificateBag)in.readObject();
        this.certificateRefs = (Set)in.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(5);
        this.className = (String)in.readObject();
        // Primitive fields are written with writeBoolean, writeLong or writeInt, so the same typed
        // read must be used here. Using readObject would misalign every later field.
        this.cloneable = in.readBoolean();
        this.contact = (com.elronor.collaboration.Contact)in.readObject();
        this.contacts = (Set)in.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(9);
        this.countryCode = (String)in.readObject();
        this.defaultBusinessProtocolName = (String)in.readObject();
        this.defaultEncryptionCertId = (String)in.readObject();
        this.defaultPedigreeSigningCertId = (String)in.readObject();
        this.defaultPgpCertId = (String)in.readObject();
        this.defaultRoutingIdName = (String)in.readObject();
        this.defaultSigningCertId = (String)in.readObject();
        this.defaultSslCertId = (String)in.readObject();
        this.ebicsReference = (EBICSReference)in.readObject();
        this.enabled = in.readBoolean();
        this.id = (PartyId)in.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(20);
        this.isBroker = in.readBoolean();
        this.isLocal = in.readBoolean();
        this.isPeer = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.lastModified = in.readLong();
        this.notes = (String)in.readObject();
        this.partyName = (String)in.readObject();
        this.partyNameLowercased = (String)in.readObject();
        this.pgpCertificateRefs = (Set)in.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(30);
        this.publicKeyRefs = (Set)in.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(31);
        this.businessProtocols = (List)in.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(32);
        // readExternal reads fields in exactly the order writeExternal writes them, so adding,
        // removing or reordering a field must change both methods together. The literal 33 must
        // equal pcInheritedFieldCount + 0, the index used everywhere else for this field, so it
        // shifts if RemoteParty gains or loses a managed field.
        this.brokeredParties = (Set)in.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(33);
    }

    /**
     * Only the inherited unmanaged fields are read; this class adds none of its own.
     */
    @Override
    protected void pcReadUnmanaged(java.io.ObjectInput in)
            throws java.io.IOException, java.lang.ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    @Override
    public void writeExternal(java.io.ObjectOutput out)
            throws java.io.IOException {
        // write unmanaged fields
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            // callback to state manager and write fields
            if (pcStateManager.writeDetached(out)) {
                // When the state manager writes the detached form itself, the managed fields below
                // are not written by this method at all.
                return;
            }
        }
        else {
            // write detached state and state manager
            out.writeObject(pcGetDetachedState());
            // A null is written in the state manager slot so that readExternal's second readObject
            // still lines up when no state manager is attached.
            out.writeObject(null);
        }
        // write managed fields
        out.writeObject(this.aliases);
        out.writeObject(this.attributes);
        out.writeObject(this.authorizationParties);
        out.writeObject(this.categories);
        out.writeObject(this.certificateBag);
        out.writeObject(this.certificateRefs);
        out.writeObject(this.className);
        out.writeBoolean(this.cloneable);
        out.writeObject(this.contact);
        out.writeObject(this.contacts);
        out.writeObject(this.countryCode);
        out.writeObject(this.defaultBusinessProtocolName);
        out.writeObject(this.defaultEncryptionCertId);
        out.writeObject(this.defaultPedigreeSigningCertId);
        out.writeObject(this.defaultPgpCertId);
        out.writeObject(this.defaultRoutingIdName);
        out.writeObject(this.defaultSigningCertId);
        out.writeObject(this.defaultSslCertId);
        out.writeObject(this.ebicsReference);
        out.writeBoolean(this.enabled);
        out.writeObject(this.id);
        out.writeBoolean(this.isBroker);
        out.writeBoolean(this.isLocal);
        out.writeBoolean(this.isPeer);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeLong(this.lastModified);
        out.writeObject(this.notes);
        out.writeObject(this.partyName);
        out.writeObject(this.partyNameLowercased);
        out.writeObject(this.pgpCertificateRefs);
        out.writeObject(this.publicKeyRefs);
        out.writeObject(this.businessProtocols);
        // This is the last field written and must stay last to match readExternal. The set is
        // written as a plain object, so its elements must be serializable too.
        out.writeObject(this.brokeredParties);
    }

    /**
     * Only the inherited unmanaged fields are written, and they must mirror pcReadUnmanaged.
     */
    @Override
    protected void pcWriteUnmanaged(java.io.ObjectOutput out)
            throws java.io.IOException {
        super.pcWriteUnmanaged(out);
    }
}
