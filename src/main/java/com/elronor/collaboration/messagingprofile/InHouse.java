package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessagingExtension;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * Contains properties for in-house messaging profiles.
 * 
 */
@Entity
@Table(name = "MessagingProfilesInHouse")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class InHouse extends MessagingProfile implements PersistenceCapable, Externalizable {

	/**
	 * Externalizable streams still carry this value, so changing it makes previously written
	 * InHouse streams unreadable.
	 */
	private static final long serialVersionUID = -7105885651557619242L;

	/**
	 * Type setting for this messaging profile.
	 */
	public static final String TYPE = "INHOUSE";

	/**
	 * Identification with the method used.
	 */
	@Column(name = "Identification")
	private String identification;

	/**
	 * Enveloper processing step for the message.
	 */
	@OneToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
	@JoinColumn(name = "EnveloperProcessingStepOID")
	private ProcessingStep enveloper;

	/**
	 * Is this a test messaging profile or production.
	 */
	@Column(name = "TestFlag")
	private boolean testFlag;

	/**
	 * Splitter processing step for the message.
	 */
	@OneToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
	@JoinColumn(name = "SplitterProcessingStepOID")
	private ProcessingStep splitter;
	
	/**
	 * Should we use the specific community values.
	 */
	@Column(name = "UseSpecifyCommunity")
	private boolean useSpecifyCommunity;
	
	/**
	 * The party that owns the messaging profile
	 */
	@ManyToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
	@JoinColumn(name = "PartyOID")
	private LocalParty owningParty;
	
	/**
	 * The unique identifier for this messaging profile.
	 */
	@OneToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
	@JoinColumn(name = "MessagingProfileRoutingIdOID")
	private MessagingProfileRoutingId messagingProfileRoutingId;
	
	/**
     * The community name to associate with this messaging profile
     */
    @Column(name = "Community")
    private String community;
    
    /**
     * The community messaging profile to associate with this messaging profile
     */
    @Column(name = "CommunityMsgProfile")
    private String communityMsgProfile;
    
    /**
     * Parameter sets associated with messaging profile processing steps.
     */
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@ElementDependent(true)
	@JoinColumn(name = "OwningComponentOID")
    private List<ProcessingStepParameterSet> parameterSets;

	/**
	 * Constructor. Use this constructor for new messaging profile objects to make
	 * sure all the proper fields have been set.
	 * @param name Name of the component.
	 * @param messagingStandard Messaging standard of this component.
	 * @param owningMessagingExtension Messaging Extension the component belongs to.
	 */
	public InHouse(String name, String messagingStandard, MessagingExtension owningMessagingExtension) {
		// Only this constructor creates parameterSets. An instance from the default constructor
		// holds null until the field is set or loaded. Until then, addProcessingStepParameterSet
		// and clearParameterSets throw NullPointerException.
		super(name, messagingStandard, owningMessagingExtension);
		//Initialize any list values that should never be null
		parameterSets = new ArrayList<ProcessingStepParameterSet>();
	}

	/**
	 * Default constructor.
	 */
	public InHouse() {
	}

	/**
	 * The profile is complete once an identification has been set.
	 * @return true if the identification is neither null, empty nor blank.
	 */
	@Override
	public boolean isComplete() {
		// Reads through the accessor rather than the field, so a managed instance loads
		// identification first. Null, empty and blank all count as incomplete.
		return !StringUtil.isNullEmptyOrBlank(pcGetidentification(this));
	}

	/**
	 * Builds the routing id from the identification and sets it as the
	 * identification parameters of this profile.
	 * @param currentAgreementIdentifier The current agreement identifier.
	 */
	@Override
	public void buildAgreementIdentifier(String currentAgreementIdentifier) {
		// The routing id is built from a single parameter, the identification, which may still be
		// null at this point.
		String[] params = { pcGetidentification(this) };
		setIdentificationParams(MessagingProfilesApi.buildRoutingId(TYPE, params), currentAgreementIdentifier);
	}

	/**
	 * Get the identification of this object.
	 * @return Returns the identification of this object.
	 */
	public String getIdentification() {
		return pcGetidentification(this);
	}

	/**
	 * Set the identification of this object.
	 * @param identification New identification for this object
	 */
	public void setIdentification(String identification) {
		pcSetidentification(this, identification);
	}

	/**
	 * Return the ProcessingStep object the enveloper is configured to use.
	 * @return The enveloper for this messaging profile.
	 */
	public ProcessingStep getEnveloper() {
		return pcGetenveloper(this);
	}

	/**
	 * Set the new enveloper for this messaging profile.
	 * @param enveloper Enveloper for this messaging profile.
	 */
	public void setEnveloper(ProcessingStep enveloper) {
		pcSetenveloper(this, enveloper);
	}

	/**
	 * Is this a test messaging profile. 
	 * @return Returns true if the messaging profile is a test profile and false
	 * if a production profile.
	 */
	public boolean isTestFlag() {
		return pcGettestFlag(this);
	}

	/**
	 * Set whether this is a test messaging profile. 
	 * @param testFlag Set to true if the messaging profile is a test profile, false
	 * if a production profile.
	 */
	public void setTestFlag(boolean testFlag) {
		pcSettestFlag(this, testFlag);
	}

	/**
	 * Return the ProcessingStep object the splitter is configured to use.
	 * @return The splitter for this messaging profile.
	 */
	public ProcessingStep getSplitter() {
		return pcGetsplitter(this);
	}

	/**
	 * Set the new splitter for this messaging profile.
	 * @param splitter Splitter for this messaging profile.
	 */
	public void setSplitter(ProcessingStep splitter) {
		pcSetsplitter(this, splitter);
	}
	
	/**
	 *
	 * @see com.elronor.collaboration.messagingprofile.MessagingProfile#isUseSpecifyCommunity()
	 */
	@Override
	public boolean isUseSpecifyCommunity()
	{
		return pcGetuseSpecifyCommunity(this);
	}

    /**
	 * Set whether the specific community values should be used.
	 *
	 * @param useSpecifyCommunity
	 */
	public void setUseSpecifyCommunity(boolean useSpecifyCommunity)
	{
		pcSetuseSpecifyCommunity(this, useSpecifyCommunity);
	}

	/**
	 * Get the party that owns this messaging profile.
	 * @return Party that owns this messaging profile.
	 */
	public LocalParty getOwningParty() {
		return pcGetowningParty(this);
	}

	/**
	 * Set the party that owns this messaging profile.
	 * @param owningParty Party that owns this messaging profile.
	 */
	public void setOwningParty(LocalParty owningParty) {
		pcSetowningParty(this, owningParty);
	}

	/**
     * Returns the unique id associated with this messaging profile.
     * @return the unique id associated with this messaging profile.
     */
    public MessagingProfileRoutingId getMessagingProfileRoutingId() {
        return pcGetmessagingProfileRoutingId(this);
    }

    /**
     * Sets the unique id associated with this messaging profile.
     * @param messagingProfileRoutingId unique id associated with this messaging profile.
     */
    public void setMessagingProfileRoutingId(MessagingProfileRoutingId messagingProfileRoutingId) {
        pcSetmessagingProfileRoutingId(this, messagingProfileRoutingId);
    }

    /**
     * Returns the community name to associate with this messaging profile.
     * @return the community name to associate with this messaging profile.
     */
    @Override
    public String getCommunity() {
        return pcGetcommunity(this);
    }

    /**
     * Sets the community name to associate with this messaging profile.
     * @param community community name to associate with this messaging profile.
     */
    public void setCommunity(String community) {
        pcSetcommunity(this, community);
    }

    /**
     * Returns the community messaging profile to associate with this messaging profile.
     * @return the community messaging profile to associate with this messaging profile.
     */
    @Override
    public String getCommunityMsgProfile() {
        return pcGetcommunityMsgProfile(this);
    }

    /**
     * Sets the community messaging profile to associate with this messaging profile.
     * @param communityMsgProfile community messaging profile to associate with this messaging profile.
     */
    public void setCommunityMsgProfile(String communityMsgProfile) {
        pcSetcommunityMsgProfile(this, communityMsgProfile);
    }
    
    /**
     * The parameter sets associated with this messaging profile.
     * @return parameterSets associated with this messaging profile.
     */
    public List<ProcessingStepParameterSet> getParameterSets() {
        // Returns the list held by the field, not a copy, so callers that modify it change this
        // profile's parameter sets.
        return pcGetparameterSets(this);
    }

    /**
     * Sets the parameter sets associated with this messaging profile.
     * @param parameterSets the parameter sets associated with this messaging profile.
     */
    public void setParameterSets(List<ProcessingStepParameterSet> parameterSets) {
        // Replaces the whole list. Null is accepted, after which adding or clearing parameter sets
        // throws.
        pcSetparameterSets(this, parameterSets);
    }

    /**
     * Adds a parameter set to this messaging profile.
     * @param messagingProfileParameterSet parameter set to add to the existing parameter sets associated with this messaging profile.
     */
    public void addProcessingStepParameterSet(ProcessingStepParameterSet messagingProfileParameterSet) {
        // The set is appended first and only then given this profile as its owning component. A
        // null argument is therefore appended before the second call throws NullPointerException.
        getParameterSets().add(messagingProfileParameterSet);
        messagingProfileParameterSet.setOwningComponent(this);
    }
    
	/**
	 * Removes all parameter sets from the messaging profile.
	 */
	public void clearParameterSets() {
		// Elements are removed through the iterator, which keeps the loop valid; removing through
		// the list during iteration would throw ConcurrentModificationException. Each set leaves
		// the list before its own remove is called.
		Iterator<ProcessingStepParameterSet> iter = getParameterSets().iterator();
		while (iter.hasNext()) {
			ProcessingStepParameterSet paramSet = iter.next();
			iter.remove();
			paramSet.remove();
		}
	}
	
	// Begin OpenJPA enhancement

    /**
     * Version initialization flag of the enhancement contract.
     */
    protected transient boolean pcVersionInit;


    /**
     * Identifies the enhancement contract version.
     */
    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }


    /**
     * These caches stay null until classForName fills them on first use. They are shared by
     * pcFieldTypes, pcPCSuperclass and the registration below.
     */
    static Class messagingProfileClass;
    

    static Class stringClass;
    

    static Class processingStepClass;
    

    static Class messagingProfileRoutingIdClass;
    

    static Class localPartyClass;
    

    static Class listClass;
    

    static Class inHouseClass;


    /**
     * Number of managed fields inherited from the superclass.
     */
    private static int pcInheritedFieldCount = MessagingProfile
        .pcGetManagedFieldCount();


    /**
     * Names of the managed fields, ordered by name.
     */
    private static String[] pcFieldNames = new String[]{"community",
        "communityMsgProfile", "enveloper", "identification",
        "messagingProfileRoutingId", "owningParty", "parameterSets", "splitter",
        "testFlag", "useSpecifyCommunity",
    };

    /**
     * Parallel to pcFieldNames: entry i is the type of field i. So String sits at 0, 1 and 3,
     * ProcessingStep at 2 and 7, and the two primitive booleans come last as Boolean.TYPE. Each
     * ternary reuses the cached Class once it is set, so java.lang.String is looked up only once.
     */
    private static Class<?>[] pcFieldTypes = new Class[]{
        (stringClass != null) ? stringClass
            : (stringClass = classForName("java.lang.String")),
        (stringClass != null) ? stringClass
            : (stringClass = classForName("java.lang.String")),
        (processingStepClass != null) ? processingStepClass
            : (processingStepClass = classForName("com.elronor.collaboration.messagingprofile.ProcessingStep")),
        (stringClass != null) ? stringClass
            : (stringClass = classForName("java.lang.String")),
        (messagingProfileRoutingIdClass != null) ? messagingProfileRoutingIdClass
            : (messagingProfileRoutingIdClass = classForName("com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId")),
        (localPartyClass != null) ? localPartyClass
            : (localPartyClass = classForName("com.elronor.collaboration.LocalParty")),
        (listClass != null) ? listClass
            : (listClass = classForName("java.util.List")),
        (processingStepClass != null) ? processingStepClass
            : (processingStepClass = classForName("com.elronor.collaboration.messagingprofile.ProcessingStep")),
        Boolean.TYPE, Boolean.TYPE,
    };

    /**
     * One flag per entry of pcFieldNames, in the same order. A new managed field needs an entry at
     * the same alphabetical position in all three arrays, a case in each switch, a reset in
     * pcClearFields, and a higher count in pcGetManagedFieldCount.
     */
    private static byte[] pcFieldFlags = new byte[]{26, 26, 21, 26, 21,
        21, 5, 21, 26, 26,
    };

    private static Class pcPCSuperclass = (messagingProfileClass != null) ? messagingProfileClass
        : (messagingProfileClass = classForName("com.elronor.collaboration.messagingprofile.MessagingProfile"));

    static {
        // Static initializers run in textual order, so this block must stay below
        // pcInheritedFieldCount, pcFieldNames, pcFieldTypes, pcFieldFlags and pcPCSuperclass.
        // Moved above them, it would register null arrays. The instance passed here comes from the
        // default constructor, so its parameterSets is null.
        PCRegistry.register(
            (inHouseClass != null) ? inHouseClass
            : (inHouseClass = classForName(
                "com.elronor.collaboration.messagingprofile.InHouse")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "InHouse",
            new InHouse());
    }
    

    /**
     * Wraps {@link Class#forName}, turning a missing class into a
     * {@link NoClassDefFoundError}.
     *
     * @param classname the name of the desired class
     * @return the corresponding {@link Class} object for the given name
     */
    static Class classForName(String classname) {
        try {
            // NoClassDefFoundError is an Error, so a missing class fails static initialization of
            // InHouse. The static field initializers therefore need no checked exception handling.
            return Class.forName(classname);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }


    /**
     * Resets all properties of this object to its default state, ensuring
     * that object fields can be garbage collected.
     */
    protected void pcClearFields() {
        // The superclass is cleared first. Every field named in pcFieldNames must be reset here so
        // a cleared instance holds no references.
        super.pcClearFields();
        this.community = null;
        this.communityMsgProfile = null;
        this.enveloper = null;
        this.identification = null;
        this.messagingProfileRoutingId = null;
        this.owningParty = null;
        this.parameterSets = null;
        this.splitter = null;
        this.testFlag = false;
        this.useSpecifyCommunity = false;
    }


    /**
     * Instantiates a new {@link PersistenceCapable} of the same type as this
     * instance, using the supplied {@link StateManager} implementation.
     *
     * @param pcStateManager the {@link StateManager} implementation to use
     * @param objectIdentity the object-id value for the new managed instance
     * @param clear <code>true</code> to clear fields, <code>false</code> otherwise
     * @return the constructed persistence capable instance
     */
    public PersistenceCapable pcNewInstance(StateManager pcStateManager,
        Object objectIdentity, boolean clear) {
        InHouse result = new InHouse();

        if (clear) {
            // Clearing nulls every reference field and resets the booleans to false, including the
            // superclass fields through super.pcClearFields.
            result.pcClearFields();
        }

        // The state manager is assigned to the field directly, before the key fields are copied
        // from the object id.
        result.pcStateManager = pcStateManager;
        result.pcCopyKeyFieldsFromObjectId(objectIdentity);

        return result;
    }


    /**
     * Instantiates a new {@link PersistenceCapable} of the same type as this
     * instance, using the supplied {@link StateManager} implementation.
     *
     * @param pcStateManager the {@link StateManager} implementation to use
     * @param clear <code>true</code> to clear fields, <code>false</code> otherwise
     * @return the constructed persistence capable instance
     */
    public PersistenceCapable pcNewInstance(StateManager pcStateManager,
        boolean clear) {
        InHouse result = new InHouse();

        if (clear) {
            result.pcClearFields();
        }

        result.pcStateManager = pcStateManager;

        return result;
    }


    /**
     * Helper method used to generate meta data about managed fields.
     *
     * @return the number of managed fields: the <tt>10</tt> of this class plus
     * those of the superclass
     */
    protected static int pcGetManagedFieldCount() {
        // The 10 must equal the length of pcFieldNames and the number of cases in the switches
        // below.
        return 10 + MessagingProfile.pcGetManagedFieldCount();
    }


    /**
     * Replaces the value of the managed field at the supplied index with the
     * value supplied by the state manager. Inherited fields are delegated to
     * the superclass; an unknown index throws
     * <tt>IllegalArgumentException</tt>.
     *
     * @param field the index of the field to replace
     */
    public void pcReplaceField(int field) {
        // Absolute field numbers count the superclass fields first, so a negative result belongs
        // to MessagingProfile. For example, with N inherited fields, absolute N + 3 becomes
        // relative 3, which is identification.
        int relativeFieldNumber = field - pcInheritedFieldCount;

        if (relativeFieldNumber < 0) {
            super.pcReplaceField(field);
        } else {
            switch (relativeFieldNumber) {
            case 0:
                this.community = pcStateManager
                    .replaceStringField(this, field);

                break;

            case 1:
                this.communityMsgProfile = pcStateManager
                    .replaceStringField(this, field);

                break;

            case 2:
                this.enveloper = (com.elronor.collaboration.messagingprofile.ProcessingStep) pcStateManager
                    .replaceObjectField(this, field);

                break;

            case 3:
                this.identification = pcStateManager
                    .replaceStringField(this, field);

                break;

            case 4:
                this.messagingProfileRoutingId = (com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId) pcStateManager
                    .replaceObjectField(this, field);

                break;

            case 5:
                this.owningParty = (com.elronor.collaboration.LocalParty) pcStateManager
                    .replaceObjectField(this, field);

                break;

            case 6:
                this.parameterSets = (java.util.List) pcStateManager
                    .replaceObjectField(this, field);

                break;

            case 7:
                this.splitter = (com.elronor.collaboration.messagingprofile.ProcessingStep) pcStateManager
                    .replaceObjectField(this, field);

                break;

            case 8:
                this.testFlag = pcStateManager.replaceBooleanField(this, field);

                break;

            case 9:
                this.useSpecifyCommunity = pcStateManager.replaceBooleanField(this,
                        field);

                break;

            // A number past this class's last field (relative 10 or more) is rejected rather than
            // ignored.
            default:
                throw new IllegalArgumentException();
            }
        }
    }


    /**
     * Replaces the values of the managed fields at the supplied indexes with
     * the values supplied by the state manager.
     *
     * @param fields the indexes of the fields to replace
     */
    public void pcReplaceFields(int[] fields) {
        // An empty array replaces nothing, and indexes are applied in array order.
        for (int index = 0; index < fields.length; index++) {
            pcReplaceField(fields[index]);
        }
    }


    /**
     * Provides the current value of the managed field corresponding to the
     * supplied field index to the state manager. Inherited fields are
     * delegated to the superclass; an unknown index throws
     * <tt>IllegalArgumentException</tt>.
     *
     * @param field the index of the field to provide
     */
    public void pcProvideField(int field) {
        int relativeFieldNumber = field - pcInheritedFieldCount;

        if (relativeFieldNumber < 0) {
            super.pcProvideField(field);
        } else {
            switch (relativeFieldNumber) {
            case 0:
                pcStateManager.providedStringField(this, field, community);

                break;

            case 1:
                pcStateManager.providedStringField(this, field, communityMsgProfile);

                break;

            case 2:
                pcStateManager.providedObjectField(this, field, enveloper);

                break;

            case 3:
                pcStateManager.providedStringField(this, field, identification);

                break;

            case 4:
                pcStateManager.providedObjectField(this, field,
                    messagingProfileRoutingId);

                break;

            case 5:
                pcStateManager.providedObjectField(this, field, owningParty);

                break;

            case 6:
                pcStateManager.providedObjectField(this, field, parameterSets);

                break;

            case 7:
                pcStateManager.providedObjectField(this, field, splitter);

                break;

            case 8:
                pcStateManager.providedBooleanField(this, field, testFlag);

                break;

            case 9:
                pcStateManager.providedBooleanField(this, field, useSpecifyCommunity);

                break;

            default:
                throw new IllegalArgumentException();
            }
        }
    }


    /**
     * Provides the current values of the managed fields corresponding to the
     * supplied field indexes to the state manager.
     *
     * @param fields the indexes of the fields to provide
     */
    public void pcProvideFields(int[] fields) {
        for (int index = 0; index < fields.length; index++) {
            pcProvideField(fields[index]);
        }
    }


    /**
     * Copies the value of the managed field at the supplied index from the
     * given instance. Inherited fields are delegated to the superclass; an
     * unknown index throws <tt>IllegalArgumentException</tt>.
     *
     * @param objectInstance the persistence capable instance to copy from
     * @param field the index of the field to copy
     */
    protected void pcCopyField(InHouse objectInstance, int field) {
        // Despite its name, absoluteFieldNumber holds the number relative to this class, as in
        // pcReplaceField.
        int absoluteFieldNumber = field - pcInheritedFieldCount;

        if (absoluteFieldNumber < 0) {
            super.pcCopyField(objectInstance, field);
        } else {
            switch (absoluteFieldNumber) {
            case 0:
                // References are copied, not cloned, so both instances share the same objects
                // afterwards, including the parameterSets list.
                this.community = objectInstance.community;

                break;

            case 1:
                this.communityMsgProfile = objectInstance.communityMsgProfile;

                break;

            case 2:
                this.enveloper = objectInstance.enveloper;

                break;

            case 3:
                this.identification = objectInstance.identification;

                break;

            case 4:
                this.messagingProfileRoutingId = objectInstance.messagingProfileRoutingId;

                break;

            case 5:
                this.owningParty = objectInstance.owningParty;

                break;

            case 6:
                this.parameterSets = objectInstance.parameterSets;

                break;

            case 7:
                this.splitter = objectInstance.splitter;

                break;

            case 8:
                this.testFlag = objectInstance.testFlag;

                break;

            case 9:
                this.useSpecifyCommunity = objectInstance.useSpecifyCommunity;

                break;

            default:
                throw new IllegalArgumentException();
            }
        }
    }


    /**
     * Copies the values of the managed fields at the supplied indexes from
     * the given instance. Throws <tt>IllegalArgumentException</tt> if both
     * instances do not share the same state manager and
     * <tt>IllegalStateException</tt> if this instance has none.
     *
     * @param instance the instance to copy the fields from
     * @param fields the indexes of the fields to copy
     */
    public void pcCopyFields(Object instance, int[] fields) {
        InHouse objectInstance = (InHouse) instance;

        // Both checks pass only when the two instances share one non-null state manager. If
        // neither has one, the first check passes and the second throws IllegalStateException.
        if (objectInstance.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }

        if (pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int index = 0; index < fields.length; index++) {
            pcCopyField(objectInstance, fields[index]);
        }
    }


    /**
     * Returns the community field, notifying the state manager of the access
     * if the instance is managed.
     */
    private static final String pcGetcommunity(InHouse objectInstance) {
        // An unmanaged instance reads the field directly. A managed one first reports the access,
        // so the state manager can load the lazily fetched value before it is returned. The other
        // pcGet accessors follow the same pattern.
        if (objectInstance.pcStateManager == null) {
            return objectInstance.community;
        }

        // Adding pcInheritedFieldCount turns community's relative index 0 into the absolute number
        // the state manager works with.
        int absoluteFieldNumber = InHouse.pcInheritedFieldCount + 0;
        objectInstance.pcStateManager.accessingField(absoluteFieldNumber);

        return objectInstance.community;
    }


    /**
     * Sets the community field, through the state manager if the instance
     * is managed.
     */
    private static final void pcSetcommunity(InHouse objectInstance,
        String value) {
        if (objectInstance.pcStateManager == null) {
            objectInstance.community = value;

            return;
        }

        // In the managed case this method does not assign the field itself. The state manager
        // receives the current and the new value instead.
        objectInstance.pcStateManager.settingStringField(objectInstance,
            InHouse.pcInheritedFieldCount + 0, objectInstance.community,
            value, 0);
    }


    /**
     * Returns the communityMsgProfile field, notifying the state manager of
     * the access if the instance is managed.
     */
    private static final String pcGetcommunityMsgProfile(
        InHouse objectInstance) {
        if (objectInstance.pcStateManager == null) {
            return objectInstance.communityMsgProfile;
        }

        int absoluteFieldNumber = InHouse.pcInheritedFieldCount + 1;
        objectInstance.pcStateManager.accessingField(absoluteFieldNumber);

        return objectInstance.communityMsgProfile;
    }


    /**
     * Sets the communityMsgProfile field, through the state manager if the
     * instance is managed.
     */
    private static final void pcSetcommunityMsgProfile(
        InHouse objectInstance, String value) {
        if (objectInstance.pcStateManager == null) {
            objectInstance.communityMsgProfile = value;

            return;
        }

        objectInstance.pcStateManager.settingStringField(objectInstance,
            InHouse.pcInheritedFieldCount + 1,
            objectInstance.communityMsgProfile, value, 0);
    }


    /**
     * Returns the enveloper field, notifying the state manager of the access
     * if the instance is managed.
     */
    private static final ProcessingStep pcGetenveloper(InHouse objectInstance) {
        if (objectInstance.pcStateManager == null) {
            return objectInstance.enveloper;
        }

        int absoluteFieldNumber = InHouse.pcInheritedFieldCount + 2;
        objectInstance.pcStateManager.accessingField(absoluteFieldNumber);

        return objectInstance.enveloper;
    }


    /**
     * Sets the enveloper field, through the state manager if the instance
     * is managed.
     */
    private static final void pcSetenveloper(InHouse objectInstance,
        ProcessingStep value) {
        if (objectInstance.pcStateManager == null) {
            objectInstance.enveloper = value;

            return;
        }

        objectInstance.pcStateManager.settingObjectField(objectInstance,
            InHouse.pcInheritedFieldCount + 2, objectInstance.enveloper,
            value, 0);
    }


    /**
     * Returns the identification field, notifying the state manager of the
     * access if the instance is managed.
     */
    private static final String pcGetidentification(InHouse objectInstance) {
        if (objectInstance.pcStateManager == null) {
            return objectInstance.identification;
        }

        int absoluteFieldNumber = InHouse.pcInheritedFieldCount + 3;
        objectInstance.pcStateManager.accessingField(absoluteFieldNumber);

        return objectInstance.identification;
    }


    /**
     * Sets the identification field, through the state manager if the
     * instance is managed.
     */
    private static final void pcSetidentification(InHouse objectInstance,
        String value) {
        if (objectInstance.pcStateManager == null) {
            objectInstance.identification = value;

            return;
        }

        objectInstance.pcStateManager.settingStringField(objectInstance,
            InHouse.pcInheritedFieldCount + 3, objectInstance.identification,
            value, 0);
    }


    /**
     * Returns the messagingProfileRoutingId field, notifying the state
     * manager of the access if the instance is managed.
     */
    private static final MessagingProfileRoutingId pcGetmessagingProfileRoutingId(
        InHouse objectInstance) {
        if (objectInstance.pcStateManager == null) {
            return objectInstance.messagingProfileRoutingId;
        }

        int absoluteFieldNumber = InHouse.pcInheritedFieldCount + 4;
        objectInstance.pcStateManager.accessingField(absoluteFieldNumber);

        return objectInstance.messagingProfileRoutingId;
    }


    /**
     * Sets the messagingProfileRoutingId field, through the state manager if
     * the instance is managed.
     */
    private static final void pcSetmessagingProfileRoutingId(
        InHouse objectInstance, MessagingProfileRoutingId value) {
        if (objectInstance.pcStateManager == null) {
            objectInstance.messagingProfileRoutingId = value;

            return;
        }

        objectInstance.pcStateManager.settingObjectField(objectInstance,
            InHouse.pcInheritedFieldCount + 4,
            objectInstance.messagingProfileRoutingId, value, 0);
    }


    /**
     * Returns the owningParty field, notifying the state manager of the
     * access if the instance is managed.
     */
    private static final LocalParty pcGetowningParty(InHouse objectInstance) {
        if (objectInstance.pcStateManager == null) {
            return objectInstance.owningParty;
        }

        int absoluteFieldNumber = InHouse.pcInheritedFieldCount + 5;
        objectInstance.pcStateManager.accessingField(absoluteFieldNumber);

        return objectInstance.owningParty;
    }


    /**
     * Sets the owningParty field, through the state manager if the instance
     * is managed.
     */
    private static final void pcSetowningParty(InHouse objectInstance,
        LocalParty value) {
        if (objectInstance.pcStateManager == null) {
            objectInstance.owningParty = value;

            return;
        }

        objectInstance.pcStateManager.settingObjectField(objectInstance,
            InHouse.pcInheritedFieldCount + 5, objectInstance.owningParty,
            value, 0);
    }


    /**
     * Returns the parameterSets field, notifying the state manager of the
     * access if the instance is managed.
     */
    private static final List pcGetparameterSets(InHouse objectInstance) {
        if (objectInstance.pcStateManager == null) {
            return objectInstance.parameterSets;
        }

        int absoluteFieldNumber = InHouse.pcInheritedFieldCount + 6;
        objectInstance.pcStateManager.accessingField(absoluteFieldNumber);

        return objectInstance.parameterSets;
    }


    /**
     * Sets the parameterSets field, through the state manager if the
     * instance is managed.
     */
    private static final void pcSetparameterSets(InHouse objectInstance,
        List value) {
        if (objectInstance.pcStateManager == null) {
            objectInstance.parameterSets = value;

            return;
        }

        objectInstance.pcStateManager.settingObjectField(objectInstance,
            InHouse.pcInheritedFieldCount + 6, objectInstance.parameterSets,
            value, 0);
    }


    /**
     * Returns the splitter field, notifying the state manager of the access
     * if the instance is managed.
     */
    private static final ProcessingStep pcGetsplitter(InHouse objectInstance) {
        if (objectInstance.pcStateManager == null) {
            return objectInstance.splitter;
        }

        int absoluteFieldNumber = InHouse.pcInheritedFieldCount + 7;
        objectInstance.pcStateManager.accessingField(absoluteFieldNumber);

        return objectInstance.splitter;
    }


    /**
     * Sets the splitter field, through the state manager if the instance is
     * managed.
     */
    private static final void pcSetsplitter(InHouse objectInstance,
        ProcessingStep value) {
        if (objectInstance.pcStateManager == null) {
            objectInstance.splitter = value;

            return;
        }

        objectInstance.pcStateManager.settingObjectField(objectInstance,
            InHouse.pcInheritedFieldCount + 7, objectInstance.splitter, value,
            0);
    }


    /**
     * Returns the testFlag field, notifying the state manager of the access
     * if the instance is managed.
     */
    private static final boolean pcGettestFlag(InHouse objectInstance) {
        if (objectInstance.pcStateManager == null) {
            return objectInstance.testFlag;
        }

        int absoluteFieldNumber = InHouse.pcInheritedFieldCount + 8;
        objectInstance.pcStateManager.accessingField(absoluteFieldNumber);

        return objectInstance.testFlag;
    }


    /**
     * Sets the testFlag field, through the state manager if the instance is
     * managed.
     */
    private static final void pcSettestFlag(InHouse objectInstance,
        boolean value) {
        if (objectInstance.pcStateManager == null) {
            objectInstance.testFlag = value;

            return;
        }

        objectInstance.pcStateManager.settingBooleanField(objectInstance,
            InHouse.pcInheritedFieldCount + 8, objectInstance.testFlag,
            value, 0);
    }


    /**
     * Returns the useSpecifyCommunity field, notifying the state manager of
     * the access if the instance is managed.
     */
    private static final boolean pcGetuseSpecifyCommunity(
        InHouse objectInstance) {
        if (objectInstance.pcStateManager == null) {
            return objectInstance.useSpecifyCommunity;
        }

        int absoluteFieldNumber = InHouse.pcInheritedFieldCount + 9;
        objectInstance.pcStateManager.accessingField(absoluteFieldNumber);

        return objectInstance.useSpecifyCommunity;
    }


    /**
     * Sets the useSpecifyCommunity field, through the state manager if the
     * instance is managed.
     */
    private static final void pcSetuseSpecifyCommunity(
        InHouse objectInstance, boolean value) {
        if (objectInstance.pcStateManager == null) {
            objectInstance.useSpecifyCommunity = value;

            return;
        }

        objectInstance.pcStateManager.settingBooleanField(objectInstance,
            InHouse.pcInheritedFieldCount + 9,
            objectInstance.useSpecifyCommunity, value, 0);
    }


    /**
     * Unmanaged fields might be owned by the super class
     */
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
        ClassNotFoundException {
        // This only delegates; this class has no unmanaged fields of its own.
        super.pcReadUnmanaged(in);
    }


    /*
     * The externalization method.
     */
    public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException {
        // This must stay the first read because writeExternal calls pcWriteUnmanaged before
        // writing anything else.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // Reads the state manager slot written by writeExternal. That slot is null when the
        // instance had no state manager at write time.
        pcReplaceStateManager((StateManager) in.readObject());
        // Fields are assigned directly rather than through the pcSet accessors, so restoring the
        // object notifies no state manager. Every read from here on must match writeExternal in
        // order and in primitive type: inherited fields first, then this class's, each group
        // sorted by name. Swapping two lines, or reading with the wrong method, puts every later
        // value in the wrong field or fails its cast.
        this.agreementIdentifier = (String) in.readObject();
        this.attributes = (ArrayList) in.readObject();

        if (this.pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(1);
        }

        this.defaultMessagingID = in.readBoolean();
        this.documentProfiles = (List) in.readObject();

        if (this.pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(3);
        }

        this.documentService = (DocumentService) in.readObject();
        this.enabled = in.readBoolean();
        this.external = in.readBoolean();
        // jpaId is read as a long and jpaVersion as an int, matching writeLong and writeInt on the
        // writing side.
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.messagingProfileOutputs = (List) in.readObject();

        if (this.pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(9);
        }

        this.messagingStandard = (String) in.readObject();
        this.messagingStandardDescription = (String) in.readObject();
        this.name = (String) in.readObject();
        this.nameLowercased = (String) in.readObject();
        this.owningMessagingExtension = (MessagingExtension) in.readObject();
        this.routingId = (String) in.readObject();
        this.type = (String) in.readObject();
        this.useDocumentService = in.readBoolean();
        this.community = (String) in.readObject();
        this.communityMsgProfile = (String) in.readObject();
        this.enveloper = (ProcessingStep) in.readObject();
        this.identification = (String) in.readObject();
        this.messagingProfileRoutingId = (MessagingProfileRoutingId) in.readObject();
        this.owningParty = (LocalParty) in.readObject();
        this.parameterSets = (List) in.readObject();

        if (this.pcStateManager != null) {
            // The argument is parameterSets' absolute field number. The stream holds 18 inherited
            // values before community, and parameterSets is this class's relative field 6, so 18 +
            // 6 = 24. The same rule gives 1, 3 and 9 above for attributes, documentProfiles and
            // messagingProfileOutputs. Each call comes right after the read of its list field.
            this.pcStateManager.proxyDetachedDeserialized(24);
        }

        this.splitter = (ProcessingStep) in.readObject();
        // The two booleans come last because their names sort after every other field of this
        // class.
        this.testFlag = in.readBoolean();
        this.useSpecifyCommunity = in.readBoolean();
    }


    /**
     * Counterpart of pcReadUnmanaged, and called first by writeExternal.
     */
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }


    /*
     * The externalization method.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);

        if (pcStateManager != null) {
            // When writeDetached returns true, none of the field values below are written by this
            // method.
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // The detached state and a null state manager are written as two objects so that
            // readExternal's two leading readObject calls stay aligned.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }

        out.writeObject(this.agreementIdentifier);
        out.writeObject(this.attributes);
        out.writeBoolean(this.defaultMessagingID);
        out.writeObject(this.documentProfiles);
        out.writeObject(this.documentService);
        out.writeBoolean(this.enabled);
        out.writeBoolean(this.external);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.messagingProfileOutputs);
        out.writeObject(this.messagingStandard);
        out.writeObject(this.messagingStandardDescription);
        out.writeObject(this.name);
        out.writeObject(this.nameLowercased);
        out.writeObject(this.owningMessagingExtension);
        out.writeObject(this.routingId);
        out.writeObject(this.type);
        out.writeBoolean(this.useDocumentService);
        out.writeObject(this.community);
        out.writeObject(this.communityMsgProfile);
        out.writeObject(this.enveloper);
        out.writeObject(this.identification);
        out.writeObject(this.messagingProfileRoutingId);
        out.writeObject(this.owningParty);
        out.writeObject(this.parameterSets);
        out.writeObject(this.splitter);
        out.writeBoolean(this.testFlag);
        out.writeBoolean(this.useSpecifyCommunity);
    }

	// End OpenJPA enhancement
}
