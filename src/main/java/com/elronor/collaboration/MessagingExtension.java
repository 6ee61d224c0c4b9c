package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.messagingprofile.MessagingProfile;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.providers.jpa.openjpa.CommitFailedException;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.LongId;

/**
 * The Messaging Extension for a Party.
 */
@Entity
@Table(name = "MessagingExtensions")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these are OpenJpa findbug errors")
public class MessagingExtension extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
    private static final long serialVersionUID = 2601980864001468791L;
    private static final Logger logger = Logger.getLogger(MessagingExtension.class);

    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "AssociatedPartyOID")
    private Party associatedParty;

    /**
     * The cascade deletion removes the messaging profiles together with this
     * extension.
     */
    @OneToMany(cascade = { CascadeType.PERSIST,
        CascadeType.REMOVE }, fetch = FetchType.LAZY, mappedBy = "owningMessagingExtension")
    @ElementDependent(true)
    private List<MessagingProfile> messagingProfiles = new ArrayList<MessagingProfile>();

    /**
     * This uses a join table to record the ordered set of
     * PreProcessingSteps.
     */
    @OneToMany(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinTable(name = "MessagingExtPreProcSteps", joinColumns = {
        @JoinColumn(name = "MessagingExtensionOID")
    }, inverseJoinColumns = { @JoinColumn(name = "PreProcessingStepOID") })
    @OrderColumn(name = "Sequence")
    private List<ProcessingStep> preProcessingSteps = new ArrayList<ProcessingStep>();

    /**
     * Returns the Messaging Extension for the specified party, creating an
     * empty extension if necessary. The extension is persisted if and only if
     * the party is.
     * 
     * @param party a persisted or in-memory {@link Party}, neither can be null.
     * @return the existing MessagingExtension if one exists, otherwise a new
     *         MessagingExtension for the party.
     * @throws IllegalArgumentException if the party is null.
     */
    public static MessagingExtension forParty(Party party) {
        // A null party is rejected before any lookup, so every later step can assume a party.
        if (party == null) {
            throw new IllegalArgumentException("The party may not be null");
        }

        // An unsaved party gets a fresh, unsaved extension. Nothing is queried or stored, so two
        // calls for the same in-memory party return two separate instances.
        if (!PersistenceUtil.isPersistent(party)) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Returning an in-memory MessagingExtension for in-memory %s: %s", party.getClass()
                    .getSimpleName(), party.getPartyName()));
            }
            MessagingExtension messagingExtension = new MessagingExtension();
            messagingExtension.setAssociatedParty(party);
            return messagingExtension;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Retrieving the persisted MessagingExtension of persisted %s: %s", party.getClass()
                .getSimpleName(), party.getPartyName()));
        }

        // The lookup and any persist use the party's own entity manager, so the new extension
        // joins the same persistence context as its party.
        EntityManager entityManager = party.getEntityManager();

        LegacyQuery<MessagingExtension> query = PersistenceUtil.createLegacyQuery(entityManager, MessagingExtension.class);
        query.appendEQ("associatedParty", party);
        // An extension already stored for this party is returned unchanged. A new one is created
        // only when none is found.
        MessagingExtension messagingExtension = query.findOnly();
        if (messagingExtension != null) {
            return messagingExtension;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Creating a new MessagingExtension for persisted %s: %s", party.getClass()
                .getSimpleName(), party.getPartyName()));
        }

        messagingExtension = new MessagingExtension();
        messagingExtension.setAssociatedParty(party);
        // When the caller already has a transaction open, the extension is only persisted into it.
        // Committing is left to the caller, and a later rollback also drops the extension.
        if (entityManager.getTransaction().isActive()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using current transaction to store the MessagingExtension");
            }
            entityManager.persist(messagingExtension);
        } else {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Using an ad-hoc transaction to store the MessagingExtension");
                }
                // With no active transaction, a short transaction of its own is begun and
                // committed, so the extension is stored by the time this method returns.
                entityManager.getTransaction().begin();
                entityManager.persist(messagingExtension);
                entityManager.getTransaction().commit();
                if (logger.isDebugEnabled()) {
                    logger.debug("The newly created MessagingExtension was persisted");
                }
            } catch (CommitFailedException e) {
                // Only CommitFailedException is handled here. The transaction is rolled back if it
                // is still active, then the failure is rethrown as an unchecked exception.
                if (entityManager.getTransaction().isActive()) {
                    entityManager.getTransaction().rollback();
                }
                throw new RuntimeException("Failed to create the MessagingExtension of an already persisted party", e);
            }
        }

        return messagingExtension;
    }

    /**
     * Remove the Messaging Extension object associated with the specified
     * party.
     * <p>
     * You must call this method prior to deletion of a party to clean up its
     * associated MessagingExtension objects.
     * 
     * @param party the party about to be deleted
     * @throws IllegalArgumentException if the party is null
     */
    public static void onPartyPreDelete(Party party) {
        if (party == null) {
            throw new IllegalArgumentException("The party may not be null");
        }
        // This stays null when the party has no entity manager, so such a party takes the "nothing
        // to do" branch.
        MessagingExtension messagingExtension = null;

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Deleting the MessagingExtension associated with %s(oid=%d): %s", party.getClass()
                .getSimpleName(), party.getIdentity().getObjectId(), party.getPartyName()));
        }

        EntityManager entityManager = party.getEntityManager();
        if (entityManager != null) {
            LegacyQuery<MessagingExtension> query = PersistenceUtil.createLegacyQuery(entityManager, MessagingExtension.class);
            query.appendEQ("associatedParty", party);
            messagingExtension = query.findOnly();
        }

        if (messagingExtension != null) {
            // Removing the extension also removes its messaging profiles, through
            // CascadeType.REMOVE and @ElementDependent. The pre-processing steps cascade on
            // persist only, so this removal does not delete them.
            messagingExtension.remove();
            if (logger.isDebugEnabled()) {
                logger.debug("MessagingExtension deleted");
            }

        } else if (logger.isDebugEnabled()) {
            logger.debug("Nothing to do: the Party had no associated MessagingExtension");
        }
    }

    /**
     * @return a unique id that identifies this object.
     */
    public long getJpaId() {
        // The getters read through the pc accessors so the state manager is told about the access
        // before the value is returned. This lets lazy fields load first; reading the field
        // directly could return a value that has not been loaded yet.
        return pcGetjpaId(this);
    }

    /** @return this object's version number. */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * @return the party to which this MessagingExtension is directly
     *         associated.
     */
    public Party getAssociatedParty() {
        return pcGetassociatedParty(this);
    }

    /** See the method {@link #forParty(Party)}. */
    private void setAssociatedParty(Party owningParty) {
        // Private, so only forParty ever sets the party.
        pcSetassociatedParty(this, owningParty);
    }

    /**
     * Get the messaging profiles.
     * 
     * @return An unmodifiable list of the MessagingProfile objects contained by
     *         this extension.
     */
    public List<MessagingProfile> getMessagingProfiles() {
        // This is a read-only view of the managed list, not a copy, so later additions show
        // through it.
        return Collections.unmodifiableList(pcGetmessagingProfiles(this));
    }

    /**
     * Sets the messaging profiles contained by this messaging extension.
     * 
     * @param newMessagingProfiles the profiles replacing the current ones
     */
    public void setMessagingProfiles(List<MessagingProfile> newMessagingProfiles) {
        // The managed list is refilled in place rather than replaced, so the state manager keeps
        // tracking the same list object. The list is emptied before addAll runs. Passing this
        // extension's own getMessagingProfiles() view therefore leaves it empty.
        pcGetmessagingProfiles(this).clear();
        pcGetmessagingProfiles(this).addAll(newMessagingProfiles);
    }

    /**
     * Gets the list of pre-processing steps.
     * 
     * @return An unmodifiable list of ProcessingStep objects.
     */
    @SuppressWarnings("unchecked")
    public List<ProcessingStep> getPreProcessingSteps() {
        return Collections.unmodifiableList(pcGetpreProcessingSteps(this));
    }

    /**
     * Adds a {@link MessagingProfile} to the list of managed profiles. The
     * given messaging profile's routing id is also assigned as a routing id to
     * the {@link Party} associated with this object.
     * 
     * @param messagingProfile the profile to add
     * @return true if the profile was successfully added.
     */
    public boolean addMessagingProfile(MessagingProfile messagingProfile) {
        // A null profile fails here, before the party or the list is changed.
        String routingId = messagingProfile.routingId();

        // Register the profile's routing id with the associated party as well.
        if (routingId != null) {
            // The id is registered with the party first. If the party already has it, the call
            // returns false and that is only logged; the profile is still added.
            if (!pcGetassociatedParty(this).addRoutingId(new RoutingId(null, routingId), true)) {
                if (logger.isDebugEnabled())
                    logger.debug("Routing id: " + routingId + " already exists.");
            }
        }

        // Returns whatever the managed list's add reports.
        return pcGetmessagingProfiles(this).add(messagingProfile);
    }

    /**
     * Search for a messaging profile by the supplied name.
     * 
     * @param name The name of a messaging profile.
     * @return The matching MessagingProfile, null if not found or failed to
     *         match.
     */
    public MessagingProfile getMessagingProfileByName(String name) {

        // Null, empty or blank names never match any profile.
        if (StringUtil.isNullEmptyOrBlank(name))
            return null;

        for (MessagingProfile msgProfile : (List<MessagingProfile>) pcGetmessagingProfiles(this)) {
            // The match is exact and case-sensitive. If several profiles share a name, the first
            // in list order is returned.
            if (name.equals(msgProfile.getName()))
                return msgProfile;
        }

        return null;
    }

    // OpenJPA generated code.

    public int pcGetEnhancementContractVersion() {
        return 2;
    }
    
    /* SUPPRESS CHECKSTYLE ALL */
    /**
     * Construct the instance for pc initialization
     */
    public MessagingExtension() {
        
    }

    /**
     * Utility for Class.forName
     */
    static Class classForName(String classname) {
        try {
            // Turns the checked exception into an Error, so the static initializers can call this
            // without a try block.
            return Class.forName(classname);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Returns the object id from the state manager, or null if there is no
     * state manager.
     */
    @Override
    public Object pcFetchObjectId() {
        // Without a state manager the instance is unmanaged and has no object id.
        return (this.pcStateManager == null) ? null : this.pcStateManager
                        .fetchObjectId();
    }
    
    /**
     * Set the fields in the object to unmanaged/default values. 
     */
    protected void pcClearFields() {
        // The lists are set to null too, discarding the empty ArrayLists from the field
        // initializers. The state manager must replace these fields before they are used.
        this.associatedParty = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.messagingProfiles = null;
        this.preProcessingSteps = null;
    }

    /**
     * Construct an instance with a specified state manager and identity.
     */
    public PersistenceCapable pcNewInstance(StateManager sm,
            Object oid, boolean clear) {
        MessagingExtension result = new MessagingExtension();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        // oid must be a LongId; any other type fails with a ClassCastException when the key is
        // copied.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /**
     * Construct an instance with a specified state manager.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        MessagingExtension result = new MessagingExtension();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }
    
    protected static int pcGetManagedFieldCount() {
        // Must equal the number of entries in pcFieldNames, pcFieldTypes and pcFieldFlags, and the
        // number of switch cases below.
        return 5;
    }

    @Override
    public void pcReplaceField(int field) {

        // Field numbers are absolute. Subtracting the inherited count gives this class's index:
        // associatedParty=0, jpaId=1, jpaVersion=2, messagingProfiles=3, preProcessingSteps=4.
        // With an inherited count of 0, field 3 is index 3.
        int idx = field - pcInheritedFieldCount;
        if (idx < 0) {
            throw new IllegalArgumentException();
        }
        switch (idx) {
          case 0:
            this.associatedParty = (Party) this.pcStateManager
                            .replaceObjectField(this, field);
            return;
          case 1:
            this.jpaId = this.pcStateManager.replaceLongField(this, field);
            return;
          case 2:
            this.jpaVersion = this.pcStateManager.replaceIntField(this, field);
            // Marks the version as set even when the value loaded is 0, because pcIsDetached
            // cannot tell that case from the version value alone.
            this.pcVersionInit = true;
            return;
          case 3:
            this.messagingProfiles = (List) this.pcStateManager
                            .replaceObjectField(this, field);
            return;
          case 4:
            this.preProcessingSteps = (List) this.pcStateManager
                            .replaceObjectField(this, field);
            return;
          default:
              throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fields) {

        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    @Override
    public void pcProvideField(int field) {
        int idx = field - pcInheritedFieldCount;
        if (idx < 0) {
            throw new IllegalArgumentException();
        }
        switch (idx) {
          case 0:
            this.pcStateManager.providedObjectField(this, field,
                            this.associatedParty);
            return;
          case 1:
            this.pcStateManager.providedLongField(this, field, this.jpaId);
            return;
          case 2:
            this.pcStateManager
                            .providedIntField(this, field, this.jpaVersion);
            return;
          case 3:
              this.pcStateManager.providedObjectField(this, field, this
                            .messagingProfiles);
            return;
          case 4:
              this.pcStateManager.providedObjectField(this, field, this
                            .preProcessingSteps);
            return;
          default:
              throw new IllegalArgumentException();
        }

    }

    @Override
    public void pcProvideFields(int[] fields) {

        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    /**
     * Copy a field from the fields of another object.
     */
    protected void pcCopyField(MessagingExtension objectValue,
            int field) {

        int idx = field - pcInheritedFieldCount;
        if (idx < 0) {
            throw new IllegalArgumentException();
        }
        switch (idx) {
          case 0:
            this.associatedParty = objectValue.associatedParty;
            return;
          case 1:
            this.jpaId = objectValue.jpaId;
            return;
          case 2:
            this.jpaVersion = objectValue.jpaVersion;
            return;
          case 3:
            this.messagingProfiles = objectValue.messagingProfiles;
            return;
          case 4:
            this.preProcessingSteps = objectValue.preProcessingSteps;
            return;
          default:
              throw new IllegalArgumentException();
        }
    }

    /**
     * Copy fields from another instance to this one.
     */
    public void pcCopyFields(Object fromObject, int[] fields) {

        MessagingExtension objectValue = (MessagingExtension) fromObject;
        // Copying is allowed only between instances that share one state manager, and that manager
        // must not be null.
        if (objectValue.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException(); 
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(objectValue, fields[i]);
        }
    }

    /**
     * Reads a managed field, notifying the state manager of the access.
     */
    private static final Party pcGetassociatedParty(
            MessagingExtension objectValue) {
        if (objectValue.pcStateManager == null) {
            return objectValue.associatedParty;
        }
        // The offset here must match index 0 in the switch statements and position 0 in
        // pcFieldNames.
        int idx = pcInheritedFieldCount + 0;
        objectValue.pcStateManager.accessingField(idx);
        return objectValue.associatedParty;
    }

    /**
     * Writes a managed field, through the state manager if there is one.
     */
    private static final void pcSetassociatedParty(
            MessagingExtension objectValue, Party newValue) {
        if (objectValue.pcStateManager == null) {
            objectValue.associatedParty = newValue;
            return;
        }
        objectValue.pcStateManager.settingObjectField(objectValue,
                        pcInheritedFieldCount + 0,
                        objectValue.associatedParty, newValue, 0);
    }

    /**
     * Reads a managed field, notifying the state manager of the access.
     */
    private static final long pcGetjpaId(MessagingExtension objectValue) {
        if (objectValue.pcStateManager == null) {
            return objectValue.jpaId;
        }
        int idx = pcInheritedFieldCount + 1;
        objectValue.pcStateManager.accessingField(idx);
        return objectValue.jpaId;
    }

    /**
     * Writes a managed field, through the state manager if there is one.
     */
    private static final void pcSetjpaId(MessagingExtension objectValue,
            long newValue) {
        if (objectValue.pcStateManager == null) {
            objectValue.jpaId = newValue;
            return;
        }
        objectValue.pcStateManager.settingLongField(objectValue,
                        pcInheritedFieldCount + 1, objectValue.jpaId, newValue, 0);
    }

    /**
     * Reads a managed field, notifying the state manager of the access.
     */
    private static final int pcGetjpaVersion(
            MessagingExtension objectValue) {
        if (objectValue.pcStateManager == null) {
            return objectValue.jpaVersion;
        }
        int idx = pcInheritedFieldCount + 2;
        objectValue.pcStateManager.accessingField(idx);
        return objectValue.jpaVersion;
    }

    /**
     * Writes a managed field, through the state manager if there is one.
     */
    private static final void pcSetjpaVersion(
            MessagingExtension objectValue, int newValue) {
        if (objectValue.pcStateManager == null) {
            objectValue.jpaVersion = newValue;
            // Same reason as in pcReplaceField: this records that the version was set explicitly,
            // even to 0.
            objectValue.pcVersionInit = true;
            return;
        }
        objectValue.pcStateManager.settingIntField(objectValue,
                        pcInheritedFieldCount + 2, objectValue.jpaVersion, newValue, 0);
    }

    /**
     * Reads a managed field, notifying the state manager of the access.
     */
    private static final List pcGetmessagingProfiles(
            MessagingExtension objectValue) {
        if (objectValue.pcStateManager == null) {
            return objectValue.messagingProfiles;
        }
        int idx = pcInheritedFieldCount + 3;
        objectValue.pcStateManager.accessingField(idx);
        return objectValue.messagingProfiles;
    }

    /**
     * Writes a managed field, through the state manager if there is one.
     */
    private static final void pcSetmessagingProfiles(
            MessagingExtension objectValue, List newValue) {
        if (objectValue.pcStateManager == null) {
            objectValue.messagingProfiles = newValue;
            return;
        }
        objectValue.pcStateManager.settingObjectField(objectValue,
                        pcInheritedFieldCount + 3,
                        objectValue.messagingProfiles, newValue, 0);
    }

    /**
     * Reads a managed field, notifying the state manager of the access.
     */
    private static final List pcGetpreProcessingSteps(
            MessagingExtension objectValue) {
        if (objectValue.pcStateManager == null) {
            return objectValue.preProcessingSteps;
        }
        int idx = pcInheritedFieldCount + 4;
        objectValue.pcStateManager.accessingField(idx);
        return objectValue.preProcessingSteps;
    }

    /**
     * Writes a managed field, through the state manager if there is one.
     */
    private static final void pcSetpreProcessingSteps(
            MessagingExtension objectValue, List newValue) {
        if (objectValue.pcStateManager == null) {
            objectValue.preProcessingSteps = newValue;
            return;
        }
        objectValue.pcStateManager.settingObjectField(objectValue,
                        pcInheritedFieldCount + 4, objectValue.preProcessingSteps,
                        newValue, 0);
    }

    // These class references are filled lazily on first use. In pcFieldTypes the first List entry
    // fills listClass, so the second entry reuses it.
    static Class listClass;

    static Class messagingExtensionClass;    

    static Class partyClass;

    /**
     * List of field names.
     */
    private static String[] pcFieldNames = { "associatedParty", "jpaId",
        "jpaVersion", "messagingProfiles", "preProcessingSteps" };

    /**
     * List of field types.
     */
    private static Class[] pcFieldTypes = { (partyClass != null) ? partyClass
                    : (partyClass = classForName("com.elronor.collaboration.Party")),
                    Long.TYPE, Integer.TYPE,
                    (listClass != null) ? listClass : (listClass = classForName("java.util.List")),
                    (listClass != null) ? listClass : (listClass = classForName("java.util.List")) };

    /**
     * List of field flags
     */
    private static byte[] pcFieldFlags = { 21, 26, 21, 5, 5 };

    // Stays null, so no persistent superclass is registered. That is why pcInheritedFieldCount is
    // 0.
    private static Class pcPCSuperclass;

    static {
        // Static initializers run in textual order, so the field arrays above are already built
        // when this registration runs. Moving this block above them would register null arrays.
        PCRegistry.register((messagingExtensionClass != null) ? messagingExtensionClass : (messagingExtensionClass = classForName("com.elronor.collaboration.MessagingExtension")),
                        pcFieldNames,
                        pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                        "MessagingExtension", new MessagingExtension());
    }

    /**
     * Detachment-related state information.
     */
    private transient Object pcDetachedState;

    /**
     * Used to track version initialization.
     */
    protected transient boolean pcVersionInit;

    /**
     * State manager for persistent instances.
     */
    protected transient StateManager pcStateManager;

    /**
     * Inherited field count
     */
    private static int pcInheritedFieldCount = 0;

    /**
     * Returns whether the instance is detached, or null if this cannot be
     * determined.
     */
    @Override
    public Boolean pcIsDetached() {
        // The answer comes from the state manager when there is one. Otherwise the instance counts
        // as detached if it has detached state other than the DESERIALIZED marker, a non-zero
        // version, or a version set explicitly. Null means detachment cannot be determined.
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        } else if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        } else if (this.pcVersionInit) {
            return Boolean.TRUE;
        }
        return null;
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
            Object oid) {
        // Index 1 is jpaId. oid must be a LongId.
        LongId oevIdObject = (LongId) oid;
        consumer.storeLongField(pcInheritedFieldCount + 1, oevIdObject.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId oevIdObject = (LongId) oid;
        this.jpaId = oevIdObject.getId();
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
            Object oid) {
        throw new org.apache.openjpa.util.InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new org.apache.openjpa.util.InternalException();
    }

    public Object pcNewObjectIdInstance() {
        // Builds the id from the current jpaId, so an instance that has not been stored yet gives
        // an id of 0.
        return new LongId((messagingExtensionClass != null) ? messagingExtensionClass : (messagingExtensionClass = classForName("com.elronor.collaboration.MessagingExtension")), this.jpaId);
    }

    public Object pcNewObjectIdInstance(Object o) {
        // o must be a String; any other type fails with a ClassCastException.
        return new LongId((messagingExtensionClass != null) ? messagingExtensionClass : (messagingExtensionClass = classForName("com.elronor.collaboration.MessagingExtension")), (String) o);
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
            ClassNotFoundException {
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    }

    @Override
    public Object pcGetGenericContext() {
        return pcStateManager == null ? null : pcStateManager
                .getGenericContext();
    }

    @Override
    public boolean pcIsDeleted() {
        return pcStateManager == null ? false : pcStateManager.isDeleted();
    }

    @Override
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        StateManager sm = pcStateManager;
        // Runs the dirty check before asking the state manager, so the answer reflects pending
        // changes.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    @Override
    public boolean pcIsNew() {
        return (pcStateManager != null) && pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent() {
        return (pcStateManager != null) && pcStateManager.isPersistent();
    }

    @Override
    public boolean pcIsTransactional() {
        return (pcStateManager != null) && pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return (pcStateManager != null) && pcStateManager.serializing();
    }

    @Override
    public void pcDirty(String fieldName) {
        if (pcStateManager != null) {
            pcStateManager.dirty(fieldName);
        }
    }

    @Override
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            // Without a state manager the raw field is boxed, so an unmanaged instance reports
            // version 0 until one is set.
            return new Integer(this.jpaVersion);
        } else {
            return pcStateManager.getVersion();
        }
    }

    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }
    
    @Override
    public synchronized void pcReplaceStateManager(StateManager sm)
            throws SecurityException {
        // An existing state manager decides what replaces it. Only an instance without one takes
        // sm directly.
        if (this.pcStateManager != null)
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        else
            this.pcStateManager = sm;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // The read order must exactly mirror writeExternal: unmanaged data, detached state, state
        // manager, then the fields in index order.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.associatedParty = (Party) in.readObject();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.messagingProfiles = (List) in.readObject();
        // 3 and 4 are the field indexes of messagingProfiles and preProcessingSteps. After
        // deserialization, these two lists are handed back to the state manager.
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(3);
        this.preProcessingSteps = (List) in.readObject();
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(4);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (this.pcStateManager != null) {
            // When the state manager writes the detached form itself and returns true, nothing
            // more is written here.
            if (this.pcStateManager.writeDetached(out))
                return;
        } else {
            // With no state manager, the detached state is written followed by a null placeholder.
            // readExternal then reads that null as the state manager.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(this.associatedParty);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.messagingProfiles);
        out.writeObject(this.preProcessingSteps);
    }
}
