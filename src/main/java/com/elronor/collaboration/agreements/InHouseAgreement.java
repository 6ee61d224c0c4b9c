/*
 * Persists in-house agreement settings as a JPA entity joined to AgreementStandard: sender and
 * receiver identification switches, a test flag and its on/off switch, an enveloping processing
 * step, and an ordered list of processing-step parameter sets. Every public accessor goes through
 * a static pcGet/pcSet helper. The helper touches the field directly when no OpenJPA StateManager
 * is attached, and otherwise reports the access or change to that manager, which is how lazy
 * loading and change tracking happen. Each local field has a fixed index (enveloper 0 through
 * useTestFlag 5, the order of pcFieldNames) that is added to pcInheritedFieldCount.
 * pcReplaceField, pcProvideField, pcCopyField and the helpers must all use that same index.
 * writeExternal and readExternal move the inherited and local fields in one shared order, so a
 * change to either must be mirrored in the other.
 */
package com.elronor.collaboration.agreements;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingids.InHouseMessagingId;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet;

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
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * An in-house, or self-identified agreement
 *  
 */
@Entity
@Table(name = "InHouseAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class InHouseAgreement extends AgreementStandard implements PersistenceCapable, Externalizable {

    private static final long serialVersionUID = -7105885651557619242L;

    public static final String STANDARD = "INHOUSE";

    /**
     * Follows the format of Class.toString(), so it equals the text that
     * InHouseAgreement.class.toString() produces.
     */
    public static final String CLASS_PACKAGE = "class com.elronor.collaboration.agreements.InHouseAgreement";

    /**
     * Starts true for new objects, but pcClearFields resets it to false, so an instance built with
     * clearFields set does not keep this default.
     */
    @Column(name="UseIdentificationSender")
	private boolean useIdentificationSender=true;

    @Column(name="UseIdentificationReceiver")
	private boolean useIdentificationReceiver=true;
       
	/**
	 * Only persist cascades, so removing the agreement leaves the step in place; copyInto hands
	 * the copy this same step instance rather than a duplicate.
	 */
	@OneToOne (cascade={CascadeType.PERSIST}, fetch=FetchType.LAZY)
	@JoinColumn(name="EnveloperProcessingStepOID")
	private ProcessingStep enveloper;
	
	/**
	 * Defaults to "Yes" on construction; pcClearFields sets it to null.
	 */
	@Column(name="TestFlag")
	private String testFlag = "Yes";

	@Column(name="UseTestFlag")
	private boolean useTestFlag;

	/**
	 * Element-dependent sets are deleted along with the agreement or when dropped from the list.
	 * The Sequence column stores each set's list position, so the order survives a reload.
	 */
	@OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
	@ElementDependent(true)
	@JoinColumn(name="OwningComponentOID")
	@OrderColumn(name="Sequence")
	private List<ProcessingStepParameterSet> parameterSets = new ArrayList<ProcessingStepParameterSet> ();
	
	/**
	 * A public no-argument constructor is required here: copy, both pcNewInstance methods and the
	 * static registration block all create instances through it.
	 */
	public InHouseAgreement() {
	    super();
		}
		
	public InHouseAgreement(Agreement theAgreement) {
	    super(theAgreement);
		}


	/** 
	 * Gets the identification state of sender 
	 * @return boolean - State value indicating that sender 
	 * is identified 
	 */ 

	public boolean isUseIdentificationSender() {
		return pcGetuseIdentificationSender(this);
	}
	    
	/** 
	 * Sets the identification mode - identified or not as a sender. 
	 * @param isUseIdSender the isUseIdSender to set 
	 */ 

	public void setUseIdentificationSender(boolean isUseIdSender) {
		pcSetuseIdentificationSender(this, isUseIdSender);
	}
	    
	/** 
	 * Gets the identification state of receiver  
	 * @return boolean - State value indicating that receiver
	 * is identified or not  
	 */ 

	public boolean isUseIdentificationReceiver() {
		return pcGetuseIdentificationReceiver(this);
	}
	    
	/** 
	 * Sets the identification mode of the receiver for this agreement 
	 * @param anIdStatus the identification state to set 
	 */ 

	public void setUseIdentificationReceiver(boolean anIdStatus) {
		pcSetuseIdentificationReceiver(this, anIdStatus);
	}
	    
	/** 
	 * Get the identification string based on if this agreement's 
	 * local party is sender or recipient. 
	 * @param isSender Is the local party making its outbound message 
	 * @return String - Inhouse Id
	 */ 
	public String getIdentification(boolean isSender) {
		// Passes the in-house messaging-id type and the accessor name "getId" to the shared API,
		// together with the side the local party plays, and lets that API pick and read the
		// partner's id.
		return AgreementsApi.getInstance().getPartnerIdentifier(InHouseMessagingId.class, "getId", this, isSender);
	}

	/** 
	 * Get the identification string based on a message binding 
	 * @param msgId    Extract the in-house id from this
	 * @return String - Inhouse Id
	 */ 
	public String getIdentification(MessagingId msgId) {
		// Same lookup as the boolean overload, but it reads the id from the given messaging id
		// rather than resolving the partner side from this agreement.
		return AgreementsApi.getInstance().getPartnerIdentifier(msgId, InHouseMessagingId.class, "getId");
	}

	/**
     * @return Returns the enveloper.
     */
    public ProcessingStep getEnveloper() {
        // With a state manager attached, the access is reported first, so a lazily fetched step
        // can be loaded before it is returned.
        return pcGetenveloper(this);
    }
    /**
     * @param enveloper The enveloper to set.
     */
    public void setEnveloper(ProcessingStep enveloper) {
    	pcSetenveloper(this, enveloper);
    }

	/** 
	 * Get the current test flag usage 
	 * @return boolean
	 */ 
	public boolean isUseTestFlag() {
		return pcGetuseTestFlag(this);
	}

	/** 
	 * Set the test flag usage 
	 * @param useTestFlag 
	 */ 
	public void setUseTestFlag(boolean useTestFlag) {
		pcSetuseTestFlag(this, useTestFlag);
	}

	/** 
	 * Get the test flag value 
	 * @return String
	 */ 
	public String getTestFlag() {
		return pcGettestFlag(this);
	}

	/** 
	 * Set the test flag value 
	 * @param testFlag 
	 */ 
	public void setTestFlag(String testFlag) {
		pcSettestFlag(this, testFlag);
	}
	/**
     * @return Returns the parameterSets.
     */
    public List<ProcessingStepParameterSet> getParameterSets() {
        // Returns the live list, not a copy; callers that add to it directly skip the
        // owning-component link that addProcessingStepParameterSet sets up.
        return pcGetparameterSets(this);
    }
    /**
     * @param parameterSets The parameterSets to set.
     */
    public void setParameterSets(List<ProcessingStepParameterSet> parameterSets) {
    	pcSetparameterSets(this, parameterSets);
    }
    
    public void addProcessingStepParameterSet(ProcessingStepParameterSet agreementParameterSet) {
        // The set is appended first and then pointed back at this agreement, so both sides of the
        // relation agree once the method returns.
        pcGetparameterSets(this).add(agreementParameterSet);
        agreementParameterSet.setOwningComponent(this);
}

	public void clearParameterSets() {
    	// The list comes through the access helper, so a lazily loaded collection is fetched
    	// before the loop walks it.
    	Iterator<ProcessingStepParameterSet> iter = pcGetparameterSets(this).iterator();

        while(iter.hasNext()) {
            ProcessingStepParameterSet paramSet = iter.next();
            // Each entry is taken out through the iterator, which lets the loop keep walking the
            // list, and only then is the set's own remove called.
            iter.remove();
            paramSet.remove();
        }     
    	
    }

    // COPYING

    /**
     * Create and return a copy of this object.
     */
	@Override
    public Object copy() {
        // A fresh no-argument instance receives all state through copyInto, so subclasses
        // overriding copyInto still work as long as they also override copy.
        Object theCopy = new InHouseAgreement();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copy this object's bindings into an existing one. 
     */
	@Override
    public void copyInto(Object destination) {

    	// A null destination is ignored rather than raising an error.
    	if (destination == null) return;

        // Inherited fields are copied first; the cast below assumes the destination is an
        // InHouseAgreement and throws ClassCastException otherwise.
        super.copyInto(destination);

        InHouseAgreement  theCopy = (InHouseAgreement )destination;
        pcSetuseIdentificationSender(theCopy, pcGetuseIdentificationSender(this));
        pcSetuseIdentificationReceiver(theCopy, pcGetuseIdentificationReceiver(this));
        // Only the reference is copied, so the source and the copy point at one shared
        // ProcessingStep.
        pcSetenveloper(theCopy, pcGetenveloper(this));
        pcSettestFlag(theCopy, pcGettestFlag(this));
        pcSetuseTestFlag(theCopy, pcGetuseTestFlag(this));
        
        // Each parameter set is copied on its own and appended after whatever the destination list
        // already holds; for example, two sets copied into a destination holding one leave it with
        // three.
        for(ProcessingStepParameterSet pSet: (List<ProcessingStepParameterSet>)pcGetparameterSets(this)) {
        	pcGetparameterSets(theCopy).add((ProcessingStepParameterSet)pSet.copy());
        }
    }
	    
    /**
     * Compute and return a hashcode for this object based on its bindings. 
     */
	@Override
    public int getIdentificationHashCode() {
        // Covers only the two identification switches and the test flag settings; enveloper and
        // parameter sets do not affect this value.
        return new HashCodeBuilder()
                .append(pcGetuseIdentificationSender(this))
                .append(pcGetuseIdentificationReceiver(this))
                .append(pcGetuseTestFlag(this))
                .append(pcGettestFlag(this))
                .toHashCode();
    }

	/**
	 * A missing enveloper hashes as Integer 0; otherwise only the step's name counts, so two
	 * different steps with the same name hash alike.
	 */
	@Override
    public int computeEnvelopingHashCode() {
        return new HashCodeBuilder()
                .append((pcGetenveloper(this) == null) ? (Integer)0 : pcGetenveloper(this).getName())
                .toHashCode();
    }

	// OpenJPA enhancement metadata and state management
	private static int pcInheritedFieldCount = AgreementStandard.pcGetManagedFieldCount();
	/**
	 * Local field indices come from this array's positions: enveloper is 0 and useTestFlag is 5.
	 * pcFieldTypes and pcFieldFlags must stay in the same order.
	 */
	private static String[] pcFieldNames = new String[] {"enveloper", "parameterSets", "testFlag", "useIdentificationReceiver", "useIdentificationSender", "useTestFlag"};
	private static Class[] pcFieldTypes;

    static Class processingStepClass;
    static Class listClass;
    static Class stringClass;
	static Class agreementStandardClass;
	static Class inHouseAgreementClass;
    
	private static byte[] pcFieldFlags = new byte[] {21, 5, 26, 26, 26, 26};
	private static Class pcPCSuperclass;
	protected transient boolean pcVersionInit;

	static {
		// Types line up with pcFieldNames: ProcessingStep, List, String and three primitive
		// booleans. Each class is looked up once and cached in its static field.
		pcFieldTypes = new Class[] {(processingStepClass == null ? processingStepClass = loadClass("com.elronor.collaboration.messagingprofile.ProcessingStep") : processingStepClass), (listClass == null ? listClass = loadClass("java.util.List") : listClass), (stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass), Boolean.TYPE, Boolean.TYPE, Boolean.TYPE};
		pcPCSuperclass = agreementStandardClass != null? agreementStandardClass: (agreementStandardClass = loadClass("com.elronor.collaboration.agreements.AgreementStandard"));
		// Registers this class's field metadata and a prototype instance with OpenJPA when the
		// class loads, so the runtime can create instances later.
		PCRegistry.register(inHouseAgreementClass != null? inHouseAgreementClass: (inHouseAgreementClass = loadClass("com.elronor.collaboration.agreements.InHouseAgreement")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "InHouseAgreement", new InHouseAgreement());
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	static Class loadClass(String className) {
		try {
			// A class that cannot be found becomes a NoClassDefFoundError, so the failure surfaces
			// as an Error during static initialisation.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Resets fields to JVM defaults (null and false), not to the declared defaults. Calling the
	 * parent first clears the inherited fields as well.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		enveloper = null;
		parameterSets = null;
		testFlag = null;
		useIdentificationReceiver = false;
		useIdentificationSender = false;
		useTestFlag = false;
	}

	/**
	 * Builds a blank instance for the given manager and fills its key fields from the object id,
	 * so the new object carries the identity it is loaded for.
	 */
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
		InHouseAgreement instance = new InHouseAgreement();
		if (clearFields) {
			instance.pcClearFields();
		}

		instance.pcStateManager = stateManager;
		instance.pcCopyKeyFieldsFromObjectId(objectId);
		return instance;
	}

	/**
	 * Same as the three-argument overload, except that no key fields are copied from an object id.
	 */
	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
		InHouseAgreement instance = new InHouseAgreement();
		if (clearFields) {
			instance.pcClearFields();
		}

		instance.pcStateManager = stateManager;
		return instance;
	}

	protected static int pcGetManagedFieldCount() {
		// The six local fields sit after every inherited one, so this count is the next subclass's
		// inherited offset.
		return 6 + AgreementStandard.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int fieldIndex) {
		// Indices below zero belong to a superclass and are passed up. For example, with 12
		// inherited fields, index 15 gives local 3, which is useIdentificationReceiver.
		int localIndex = fieldIndex - pcInheritedFieldCount;
		if (localIndex < 0) {
			super.pcReplaceField(fieldIndex);
		} else {
			switch (localIndex) {
			case 0:
				// The manager supplies the value to store; the setter helpers never assign a
				// tracked field themselves, so loading and changes all arrive through this switch.
				enveloper = (ProcessingStep)pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 1:
				parameterSets = (List)pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 2:
				testFlag = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 3:
				useIdentificationReceiver = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			case 4:
				useIdentificationSender = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			case 5:
				useTestFlag = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			default:
				// An index past the six local fields means the caller's index and this class's
				// field numbering disagree.
				throw new IllegalArgumentException();
			}
		}
	}

	public void pcReplaceFields(int[] fieldIndices) {
		for(int i = 0; i < fieldIndices.length; ++i) {
			pcReplaceField(fieldIndices[i]);
		}

	}

	public void pcProvideField(int fieldIndex) {
		int localIndex = fieldIndex - pcInheritedFieldCount;
		if (localIndex < 0) {
			super.pcProvideField(fieldIndex);
		} else {
			switch (localIndex) {
			case 0:
				// Hands the current raw value to the manager without going through the access
				// helpers, so reading it here triggers no lazy load.
				pcStateManager.providedObjectField(this, fieldIndex, enveloper);
				return;
			case 1:
				pcStateManager.providedObjectField(this, fieldIndex, parameterSets);
				return;
			case 2:
				pcStateManager.providedStringField(this, fieldIndex, testFlag);
				return;
			case 3:
				pcStateManager.providedBooleanField(this, fieldIndex, useIdentificationReceiver);
				return;
			case 4:
				pcStateManager.providedBooleanField(this, fieldIndex, useIdentificationSender);
				return;
			case 5:
				pcStateManager.providedBooleanField(this, fieldIndex, useTestFlag);
				return;
			default:
				throw new IllegalArgumentException();
			}
		}
	}

	public void pcProvideFields(int[] fieldIndices) {
		for(int i = 0; i < fieldIndices.length; ++i) {
			pcProvideField(fieldIndices[i]);
		}

	}

	/**
	 * Accepts only an InHouseAgreement source; local fields are copied by reference, so a copied
	 * parameterSets list is shared with the source.
	 */
	protected void pcCopyField(InHouseAgreement source, int fieldIndex) {
		int localIndex = fieldIndex - pcInheritedFieldCount;
		if (localIndex < 0) {
			super.pcCopyField(source, fieldIndex);
		} else {
			switch (localIndex) {
			case 0:
				enveloper = source.enveloper;
				return;
			case 1:
				parameterSets = source.parameterSets;
				return;
			case 2:
				testFlag = source.testFlag;
				return;
			case 3:
				useIdentificationReceiver = source.useIdentificationReceiver;
				return;
			case 4:
				useIdentificationSender = source.useIdentificationSender;
				return;
			case 5:
				useTestFlag = source.useTestFlag;
				return;
			default:
				throw new IllegalArgumentException();
			}
		}
	}

	public void pcCopyFields(Object sourceObject, int[] fieldIndices) {
		InHouseAgreement source = (InHouseAgreement)sourceObject;
		// Both objects must be managed by the same state manager, and that manager must exist;
		// otherwise no field is copied.
		if (source.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		} else if (pcStateManager == null) {
			throw new IllegalStateException();
		} else {
			for(int i = 0; i < fieldIndices.length; ++i) {
				pcCopyField(source, fieldIndices[i]);
			}

		}
	}

	private static final ProcessingStep pcGetenveloper(InHouseAgreement agreement) {
		if (agreement.pcStateManager == null) {
			// Unmanaged objects read the field directly; managed ones report access first so a
			// lazy value can be loaded.
			return agreement.enveloper;
		} else {
			int fieldIndex = pcInheritedFieldCount + 0;
			agreement.pcStateManager.accessingField(fieldIndex);
			return agreement.enveloper;
		}
	}

	private static final void pcSetenveloper(InHouseAgreement agreement, ProcessingStep enveloper) {
		if (agreement.pcStateManager == null) {
			agreement.enveloper = enveloper;
		} else {
			// Passes the old and new values to the manager and leaves storing to it, so the field
			// changes only when the manager calls back into pcReplaceField.
			agreement.pcStateManager.settingObjectField(agreement, pcInheritedFieldCount + 0, agreement.enveloper, enveloper, 0);
		}
	}

	private static final List pcGetparameterSets(InHouseAgreement agreement) {
		if (agreement.pcStateManager == null) {
			return agreement.parameterSets;
		} else {
			int fieldIndex = pcInheritedFieldCount + 1;
			agreement.pcStateManager.accessingField(fieldIndex);
			return agreement.parameterSets;
		}
	}

	private static final void pcSetparameterSets(InHouseAgreement agreement, List parameterSets) {
		if (agreement.pcStateManager == null) {
			agreement.parameterSets = parameterSets;
		} else {
			agreement.pcStateManager.settingObjectField(agreement, pcInheritedFieldCount + 1, agreement.parameterSets, parameterSets, 0);
		}
	}

	private static final String pcGettestFlag(InHouseAgreement agreement) {
		if (agreement.pcStateManager == null) {
			return agreement.testFlag;
		} else {
			int fieldIndex = pcInheritedFieldCount + 2;
			agreement.pcStateManager.accessingField(fieldIndex);
			return agreement.testFlag;
		}
	}

	private static final void pcSettestFlag(InHouseAgreement agreement, String testFlag) {
		if (agreement.pcStateManager == null) {
			agreement.testFlag = testFlag;
		} else {
			agreement.pcStateManager.settingStringField(agreement, pcInheritedFieldCount + 2, agreement.testFlag, testFlag, 0);
		}
	}

	private static final boolean pcGetuseIdentificationReceiver(InHouseAgreement agreement) {
		if (agreement.pcStateManager == null) {
			return agreement.useIdentificationReceiver;
		} else {
			int fieldIndex = pcInheritedFieldCount + 3;
			agreement.pcStateManager.accessingField(fieldIndex);
			return agreement.useIdentificationReceiver;
		}
	}

	private static final void pcSetuseIdentificationReceiver(InHouseAgreement agreement, boolean useIdentificationReceiver) {
		if (agreement.pcStateManager == null) {
			agreement.useIdentificationReceiver = useIdentificationReceiver;
		} else {
			agreement.pcStateManager.settingBooleanField(agreement, pcInheritedFieldCount + 3, agreement.useIdentificationReceiver, useIdentificationReceiver, 0);
		}
	}

	private static final boolean pcGetuseIdentificationSender(InHouseAgreement agreement) {
		if (agreement.pcStateManager == null) {
			return agreement.useIdentificationSender;
		} else {
			int fieldIndex = pcInheritedFieldCount + 4;
			agreement.pcStateManager.accessingField(fieldIndex);
			return agreement.useIdentificationSender;
		}
	}

	private static final void pcSetuseIdentificationSender(InHouseAgreement agreement, boolean useIdentificationSender) {
		if (agreement.pcStateManager == null) {
			agreement.useIdentificationSender = useIdentificationSender;
		} else {
			agreement.pcStateManager.settingBooleanField(agreement, pcInheritedFieldCount + 4, agreement.useIdentificationSender, useIdentificationSender, 0);
		}
	}

	private static final boolean pcGetuseTestFlag(InHouseAgreement agreement) {
		if (agreement.pcStateManager == null) {
			return agreement.useTestFlag;
		} else {
			int fieldIndex = pcInheritedFieldCount + 5;
			agreement.pcStateManager.accessingField(fieldIndex);
			return agreement.useTestFlag;
		}
	}

	private static final void pcSetuseTestFlag(InHouseAgreement agreement, boolean useTestFlag) {
		if (agreement.pcStateManager == null) {
			agreement.useTestFlag = useTestFlag;
		} else {
			agreement.pcStateManager.settingBooleanField(agreement, pcInheritedFieldCount + 5, agreement.useTestFlag, useTestFlag, 0);
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads must follow writeExternal's order. The detached state and the state manager come
		// first, matching the two objects writeExternal writes (or the manager writes for it).
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager)in.readObject());
		community = (LocalParty)in.readObject();
		communityRoutingId = (RoutingId)in.readObject();
		documentAgreements = (List)in.readObject();
		if (pcStateManager != null) {
			// 2 matches documentAgreements' position in this read order (community 0,
			// communityRoutingId 1). Once the list is read, the manager can wrap it for change
			// tracking.
			pcStateManager.proxyDetachedDeserialized(2);
		}

		documentService = (DocumentService)in.readObject();
		groupingAgreements = (List)in.readObject();
		if (pcStateManager != null) {
			// 4 matches groupingAgreements' position in the read order.
			pcStateManager.proxyDetachedDeserialized(4);
		}

		isComplete = in.readBoolean();
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		name = (String)in.readObject();
		owningAgreement = (Agreement)in.readObject();
		standard = (String)in.readObject();
		useDocumentService = in.readBoolean();
		enveloper = (ProcessingStep)in.readObject();
		parameterSets = (List)in.readObject();
		if (pcStateManager != null) {
			// 13 matches parameterSets' position: twelve inherited values are read before
			// enveloper (12), then parameterSets.
			pcStateManager.proxyDetachedDeserialized(13);
		}

		testFlag = (String)in.readObject();
		useIdentificationReceiver = in.readBoolean();
		useIdentificationSender = in.readBoolean();
		useTestFlag = in.readBoolean();
	}

	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			// When the manager writes the detached form itself and returns true, nothing more is
			// written here.
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			// Without a manager, the detached state and a null manager are written, so
			// readExternal's first two readObject calls still line up.
			out.writeObject(pcGetDetachedState());
			out.writeObject((Object)null);
		}

		out.writeObject(community);
		out.writeObject(communityRoutingId);
		out.writeObject(documentAgreements);
		out.writeObject(documentService);
		out.writeObject(groupingAgreements);
		out.writeBoolean(isComplete);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(name);
		out.writeObject(owningAgreement);
		out.writeObject(standard);
		out.writeBoolean(useDocumentService);
		// The local fields follow the inherited ones in pcFieldNames order; readExternal expects
		// exactly this sequence and these types.
		out.writeObject(enveloper);
		out.writeObject(parameterSets);
		out.writeObject(testFlag);
		out.writeBoolean(useIdentificationReceiver);
		out.writeBoolean(useIdentificationSender);
		out.writeBoolean(useTestFlag);
	}

	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}

}
