/*
 * Persists an agreement subtype that adds two flags and two strings, naming a trigger event and a
 * message structure, on top of the inherited document agreement, stored in its own joined table
 * keyed by OID. The public accessors, copy, equality and hashing all go through static pcGet/pcSet
 * helpers, which tell an attached OpenJPA StateManager about each read or write and use the plain
 * field when none is attached. The state manager reaches the four fields by absolute index, the
 * inherited field count plus 0 to 3, through the replace, provide and copy methods.
 * Externalization writes the inherited fields and then these four in one fixed order, which
 * reading must follow exactly.
 */
package com.elronor.collaboration.agreements;

import com.elronor.collaboration.messagingprofile.DocumentService;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * <p>
 * Specializes the DocumentAgreement to add HL7 specific document agreement settings
 * </p>
 * 
 */
@Entity
@Table(name = "HL7DocumentAgreements")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class HL7DocumentAgreement extends DocumentAgreement implements PersistenceCapable, Externalizable {

	/**
	 * Stored flag telling whether triggerEvent is to be matched; false on a newly constructed
	 * instance.
	 */
	@Column(name = "UseTriggerEvent")
	private boolean useTriggerEvent = false;

	/**
	 * Empty on construction, but pcClearFields sets it to null, so code reading it must allow both
	 * values.
	 */
	@Column(name = "TriggerEvent")
	private String triggerEvent = "";

	@Column(name = "UseMessageStructure")
	private boolean useMessageStructure = false;

	/**
	 * Like triggerEvent, empty on construction and null after pcClearFields.
	 */
	@Column(name = "MessageStructure")
	private String messageStructure = "";

	/**
	 * Used by copy, both pcNewInstance methods and the static registration, so it must stay public
	 * and argument-free.
	 */
	public HL7DocumentAgreement() {
		// Default no args constructor
	}

	public HL7DocumentAgreement(String document, String version, String type, final DocumentService documentService) {
		// Only inherited state is set here; the four HL7 fields keep their initial false and
		// empty-string values.
		super(document, version, type, documentService);
	}

    /**
     * Getter for useTriggerEvent.
     * 
     * @return whether the trigger event value is to be matched.
     */
	public boolean isUseTriggerEvent() {
		// Going through the helper lets an attached state manager act on the read before the field
		// value is returned.
		return pcGetuseTriggerEvent(this);
	}

	/**
	 * Setter for useTriggerEvent.
	 * @param useTriggerEvent - whether or not the trigger event value is to be matched.
	 */
	public void setUseTriggerEvent(final boolean useTriggerEvent) {
		// With a state manager attached, this object does not assign the field itself; the state
		// manager receives the old and new values instead.
		pcSetuseTriggerEvent(this, useTriggerEvent);
	}

	/**
	 * Getter for TriggerEvent.
	 * @return the name of a message trigger event.
	 */
	public String getTriggerEvent() {
		return pcGettriggerEvent(this);
	}

	/**
	 * Setter for TriggerEvent.
	 * 
	 * @param triggerEvent - the name of a message trigger event.
	 */
	public void setTriggerEvent(final String triggerEvent) {
		pcSettriggerEvent(this, triggerEvent);
	}

	/**
	 * Getter for useMessageStructure.
	 * @return whether the message structure value is to be matched.
	 */
	public boolean isUseMessageStructure() {
		return pcGetuseMessageStructure(this);
	}

	/**
	 * Setter for useMessageStructure.
	 * @param useMessageStructure - whether or not the message structure value is to be matched.
	 */
	public void setUseMessageStructure(boolean useMessageStructure) {
		pcSetuseMessageStructure(this, useMessageStructure);
	}

	/**
	 * Getter for MessageStructure.
	 * @return the name of a message structure.
	 */
	public String getMessageStructure() {
		return pcGetmessageStructure(this);
	}

	/**
	 * Setter for MessageStructure.
	 * 
	 * @param messageStructure - the name of a message structure.
	 */
	public void setMessageStructure(String messageStructure) {
		pcSetmessageStructure(this, messageStructure);
	}

	public Object copy() {
		// A fresh instance with no state manager, so copyInto's writes land directly in its
		// fields.
		final HL7DocumentAgreement theCopy = new HL7DocumentAgreement();
		copyInto(theCopy);
		return theCopy;
	}

	public void copyInto(final Object destination) {
		// A null destination is ignored, with no exception.
		if (destination == null) {
			return;
		}
		// The destination must be an HL7DocumentAgreement; any other type fails at the cast below,
		// after the inherited fields were already copied.
		super.copyInto(destination);
		final HL7DocumentAgreement theCopy = (HL7DocumentAgreement) destination;
		// Both the read and the write use the helpers, so state managers on either object see the
		// access.
		pcSetuseTriggerEvent(theCopy, pcGetuseTriggerEvent(this));
		pcSettriggerEvent(theCopy, pcGettriggerEvent(this));
		pcSetuseMessageStructure(theCopy, pcGetuseMessageStructure(this));
		pcSetmessageStructure(theCopy, pcGetmessageStructure(this));
	}

	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Null fails this test, so equals(null) returns false.
		if (!(o instanceof HL7DocumentAgreement)) {
			return false;
		}

		// Inherited fields are compared first; only if they match are the four HL7 fields checked.
		if (!super.equals(o)) {
			return false;
		}

		final HL7DocumentAgreement that = (HL7DocumentAgreement) o;

		if (pcGetuseTriggerEvent(this) != pcGetuseTriggerEvent(that)) {
			return false;
		}
		// Null-safe: two null values are equal, but null and an empty string are not.
		if (pcGettriggerEvent(this) != null ? !pcGettriggerEvent(this).equals(pcGettriggerEvent(that)) : pcGettriggerEvent(that) != null) {
			return false;
		}
		if (pcGetuseMessageStructure(this) != pcGetuseMessageStructure(that)) {
			return false;
		}
		if (pcGetmessageStructure(this) != null ? !pcGetmessageStructure(this).equals(pcGetmessageStructure(that)) : pcGetmessageStructure(that) != null) {
			return false;
		}

		return true;
	}

	public int hashCode() {
		int result = super.hashCode();
		// Folds each field in with multiplier 31; for example, with super hash 5, useTriggerEvent
		// true and triggerEvent null, result goes 5 to 156 to 4836.
		result = 31 * result + (pcGetuseTriggerEvent(this) ? 1 : 0);
		result = 31 * result + (pcGettriggerEvent(this) != null ? pcGettriggerEvent(this).hashCode() : 0);
		result = 31 * result + (pcGetuseMessageStructure(this) ? 1 : 0);
		result = 31 * result + (pcGetmessageStructure(this) != null ? pcGetmessageStructure(this).hashCode() : 0);
		return result;
	}

	/**
	 * Narrower than hashCode: only type, version, triggerEvent and messageStructure count, so
	 * agreements differing only in the use flags, enabled or document get the same value.
	 */
	public int getDocumentAgreementHashCode() {
		return new HashCodeBuilder()
				.append(getType())
				.append(getVersion())
				.append(pcGettriggerEvent(this))
				.append(pcGetmessageStructure(this))
				.toHashCode();
	}

	/**
	 * Must read in exactly the order writeExternal writes: detached state, state manager,
	 * inherited fields, then messageStructure, triggerEvent, useMessageStructure, useTriggerEvent.
	 */
	public void readExternal(ObjectInput ceci)
			throws IOException, ClassNotFoundException {
		this.pcReadUnmanaged(ceci);
		this.pcSetDetachedState(ceci.readObject());
		this.pcReplaceStateManager((StateManager) ceci.readObject());
		super.attributes = (List) ceci.readObject();
		// Called only when a state manager was restored, once after each of the two List fields is
		// read.
		if (pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(0);
		}
		super.document = (String) ceci.readObject();
		super.documentAgreementOutputs = (List) ceci.readObject();
		if (pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(2);
		}
		super.documentService = (DocumentService) ceci.readObject();
		super.enabled = ceci.readBoolean();
		super.jpaId = ceci.readLong();
		super.jpaVersion = ceci.readInt();
		super.owningAgreementStandard = (AgreementStandard) ceci.readObject();
		super.type = (String) ceci.readObject();
		super.version = (String) ceci.readObject();
		this.messageStructure = (String) ceci.readObject();
		this.triggerEvent = (String) ceci.readObject();
		this.useMessageStructure = ceci.readBoolean();
		this.useTriggerEvent = ceci.readBoolean(); 
	}

	/**
	 * Adds nothing of its own; the inherited unmanaged data is read by the superclass.
	 */
	protected void pcReadUnmanaged(ObjectInput in)
			throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	public void writeExternal(ObjectOutput ceci) throws IOException {
		this.pcWriteUnmanaged(ceci);
		if (this.pcStateManager != null) {
			// If the state manager reports it wrote the detached instance itself, nothing more is
			// written here.
			if (this.pcStateManager.writeDetached(ceci))
				return;
		} else {
			// Without a state manager, a null stands in its place so the reader's two leading
			// readObject calls stay aligned.
			ceci.writeObject(this.pcGetDetachedState());
			ceci.writeObject(null);
		}
		// Field order here is the contract with readExternal; adding or moving a field means
		// changing both methods the same way.
		ceci.writeObject(super.attributes);
		ceci.writeObject(super.document);
		ceci.writeObject(super.documentAgreementOutputs);
		ceci.writeObject(super.documentService);
		ceci.writeBoolean(super.enabled);
		ceci.writeLong(super.jpaId);
		ceci.writeInt(super.jpaVersion);
		ceci.writeObject(super.owningAgreementStandard);
		ceci.writeObject(super.type);
		ceci.writeObject(super.version);
		ceci.writeObject(this.messageStructure);
		ceci.writeObject(this.triggerEvent);
		ceci.writeBoolean(this.useMessageStructure);
		ceci.writeBoolean(this.useTriggerEvent);
	}

	/**
	 * Mirrors pcReadUnmanaged: only the superclass writes unmanaged data.
	 */
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}

	/////////////////////////////////////////////////////////////////
	//            OpenJPA generated methods
	/////////////////////////////////////////////////////////////////

	private static int pcInheritedFieldCount = DocumentAgreement.pcGetManagedFieldCount();
	/**
	 * Array position gives each field's relative index 0 to 3; pcFieldTypes, pcFieldFlags and
	 * every switch below use the same order.
	 */
	private static String[] pcFieldNames = new String[] {"messageStructure", "triggerEvent", "useMessageStructure", "useTriggerEvent"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = new byte[] {26, 26, 26, 26};
	private static Class pcPCSuperclass;
	protected transient boolean pcVersionInit;
	static Class documentAgreementClass;
	static Class stringClass;
	static Class hl7DocumentAgreementClass;


	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Converts the checked ClassNotFoundException to an error so the static initializer can call
	 * it without a try block.
	 */
	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Resets to null and false, not the empty strings the field initializers set.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		this.messageStructure = null;
		this.triggerEvent = null;
		this.useMessageStructure = false;
		this.useTriggerEvent = false;
	}

	/**
	 * With clear true, the constructor's empty strings become null before the state manager is
	 * attached and key fields are copied from oid.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		HL7DocumentAgreement result = new HL7DocumentAgreement();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		HL7DocumentAgreement result = new HL7DocumentAgreement();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		// Total managed fields: the inherited count plus this class's four.
		return 4 + DocumentAgreement.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int i) {
		// Converts an absolute index to this class's relative one; for example, with 10 inherited
		// fields, index 12 gives k = 2, useMessageStructure, while index 7 goes to the superclass.
		int k = i - pcInheritedFieldCount;
		if (k < 0) {
			super.pcReplaceField(i);
			return;
		}
		switch (k) {
		case 0:
			this.messageStructure = this.pcStateManager.replaceStringField(this, i);
			return;
		case 1:
			this.triggerEvent = this.pcStateManager.replaceStringField(this, i);
			return;
		case 2:
			this.useMessageStructure = this.pcStateManager.replaceBooleanField(this, i);
			return;
		case 3:
			this.useTriggerEvent = this.pcStateManager.replaceBooleanField(this, i);
			return;
		}
		// Indices past this class's four fields are rejected.
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			this.pcReplaceField(fields[i]);
		}
	}

	/**
	 * Hands the raw field values to the state manager without calling accessingField.
	 */
	public void pcProvideField(int i) {
		int k = i - pcInheritedFieldCount;
		if (k < 0) {
			super.pcProvideField(i);
			return;
		}
		switch (k) {
		case 0:
			this.pcStateManager.providedStringField(this, i, this.messageStructure);
			return;
		case 1:
			this.pcStateManager.providedStringField(this, i, this.triggerEvent);
			return;
		case 2:
			this.pcStateManager.providedBooleanField(this, i, this.useMessageStructure);
			return;
		case 3:
			this.pcStateManager.providedBooleanField(this, i, this.useTriggerEvent);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int fields[]) {
		for (int i : fields) {
			pcProvideField(i);
		}
	}

	/**
	 * Copies raw fields directly, with no state manager notification.
	 */
	protected void pcCopyField(HL7DocumentAgreement source, int i) {
		int k = i - pcInheritedFieldCount;
		if (k < 0) {
			super.pcCopyField(source, i);
			return;
		}
		switch (k) {
		case 0:
			this.messageStructure = source.messageStructure;
			return;
		case 1:
			this.triggerEvent = source.triggerEvent;
			return;
		case 2:
			this.useMessageStructure = source.useMessageStructure;
			return;
		case 3:
			this.useTriggerEvent = source.useTriggerEvent;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object other, int[] fieldIndices) {
		HL7DocumentAgreement source = (HL7DocumentAgreement)other;
		// Both objects must share the same state manager, and it must be non-null.
		if (source.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fieldIndices.length; i++) {
			this.pcCopyField(source, fieldIndices[i]);
		}
	}

	private static final String pcGetmessageStructure(HL7DocumentAgreement instance) {
		if (instance.pcStateManager == null) {
			return instance.messageStructure;
		} else {
			// The absolute index passed matches messageStructure's position in pcFieldNames after
			// the inherited fields.
			instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
			return instance.messageStructure;
		}
	}

	private static final void pcSetmessageStructure(HL7DocumentAgreement instance, String val) {
		if (instance.pcStateManager == null) {
			instance.messageStructure = val;
		} else {
			// The state manager gets the current and new values and decides how the field is
			// stored.
			instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.messageStructure, val, 0);
		}
	}

	private static final String pcGettriggerEvent(HL7DocumentAgreement instance) {
		if (instance.pcStateManager == null) {
			return instance.triggerEvent;
		} else {
			instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
			return instance.triggerEvent;
		}
	}

	private static final void pcSettriggerEvent(HL7DocumentAgreement instance, String val) {
		if (instance.pcStateManager == null) {
			instance.triggerEvent = val;
		} else {
			instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.triggerEvent, val, 0);
		}
	}

	private static final boolean pcGetuseMessageStructure(HL7DocumentAgreement instance) {
		if (instance.pcStateManager == null) {
			return instance.useMessageStructure;
		} else {
			instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
			return instance.useMessageStructure;
		}
	}

	private static final void pcSetuseMessageStructure(HL7DocumentAgreement instance, boolean val) {
		if (instance.pcStateManager == null) {
			instance.useMessageStructure = val;
		} else {
			instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 2, instance.useMessageStructure, val, 0);
		}
	}

	private static final boolean pcGetuseTriggerEvent(HL7DocumentAgreement instance) {
		if (instance.pcStateManager == null) {
			return instance.useTriggerEvent;
		} else {
			instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
			return instance.useTriggerEvent;
		}
	}

	private static final void pcSetuseTriggerEvent(HL7DocumentAgreement instance, boolean val) {
		if (instance.pcStateManager == null) {
			instance.useTriggerEvent = val;
		} else {
			instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 3, instance.useTriggerEvent, val, 0);
		}
	}

	static {
		// Class setup registers the field names, types, flags, superclass and a prototype instance
		// with PCRegistry; pcInheritedFieldCount is read from DocumentAgreement during the same
		// class initialization.
		pcPCSuperclass = documentAgreementClass = class$(
				"com.elronor.collaboration.agreements.DocumentAgreement");
		pcFieldTypes = new Class[] {
				stringClass = class$("java.lang.String"), stringClass = class$("java.lang.String"), Boolean.TYPE, Boolean.TYPE
		};
		PCRegistry.register(hl7DocumentAgreementClass = class$(
				"com.elronor.collaboration.agreements.HL7DocumentAgreement"), pcFieldNames, pcFieldTypes, pcFieldFlags,pcPCSuperclass, "HL7DocumentAgreement", new HL7DocumentAgreement());
	}
}
