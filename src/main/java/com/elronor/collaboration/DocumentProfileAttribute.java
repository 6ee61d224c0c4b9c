/*
 * Persists a label/value attribute that belongs to a `DocumentProfile`, stored in its own table
 * and joined to the `AbstractAttribute` table by OID. The owning profile is read and written only
 * through two static accessors. When an OpenJPA `StateManager` is attached, those accessors route
 * each access through it; otherwise they touch the field directly. The field is addressed by an
 * absolute index: the inherited field count plus zero. Each replace, provide and copy method
 * subtracts that count and hands negative results to the superclass. Externalization writes and
 * reads the state in one fixed order, and the static block registers the class's metadata with
 * `PCRegistry` when the class loads.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.messagingprofile.DocumentProfile;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This class performs the same function as the
 * <code>ProfileAttribute</code> class, but is related to a
 * <code>DocumentProfile</code>.
 */
@Entity
@Table(name = "DocumentProfileAttributes")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class DocumentProfileAttribute extends AbstractAttribute implements PersistenceCapable, Externalizable {
	private static final long serialVersionUID = 3476380826828271866L;

	public static final String TYPE = "DocumentProfileAttribute";

	@ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "DocumentProfileOID")
	private DocumentProfile owningDocumentProfile;

	public DocumentProfile getOwningDocumentProfile() {
		// Uses the accessor rather than the field so an attached manager is told of the access
		// before the lazily fetched profile is returned.
		return pcGetowningDocumentProfile(this);
	}

	public void setOwningDocumentProfile(DocumentProfile owningDocumentProfile) {
		// Uses the accessor so an attached manager sees the change; assigning the field directly
		// would bypass it.
		pcSetowningDocumentProfile(this, owningDocumentProfile);
	}

	/**
	 * Returns the type of the <code>Attribute</code>.
	 * 
	 * @return the <code>Attribute</code> type
	 */
	public String getType() {
		return TYPE;
	}

	/**
	 * Returns a new <code>Object</code> that contains a copy of the data fields.
	 * The locking information is not copied; the new instance will not be locked
	 * in any way).
	 * 
	 * @return a copy of the object
	 */
	public Object copy() {
		Object theCopy = new DocumentProfileAttribute();

		// Fills the new instance through `copyInto`, so the superclass fields and the owning
		// profile are both copied.
		copyInto(theCopy);

		return theCopy;
	}

	/**
	 * Copies the contents of the data fields into a new
	 * <code>DocumentProfileAttribute</code> instance. The locking information is
	 * not copied; the destination instance will not be locked in any way.
	 * 
	 * @param destination
	 *          the destination object
	 */
	public void copyInto(Object destination) {
		// A null destination is ignored. A destination of another type passes this check and fails
		// at the cast below, after the superclass has already copied into it.
		if (destination == null)
			return;

		super.copyInto(destination);

		DocumentProfileAttribute theCopy = (DocumentProfileAttribute) destination;

		// The copy gets the same `DocumentProfile` reference, not a duplicate of it.
		pcSetowningDocumentProfile(theCopy, pcGetowningDocumentProfile(this));
	}

	static Class abstractAttributeClass;
	static Class documentProfileClass;
	static Class documentProfileAttributeClass;
	/**
	 * Offset of this class's fields in the absolute numbering. If `AbstractAttribute` manages 4
	 * fields, `owningDocumentProfile` is field 4.
	 */
	private static int pcInheritedFieldCount = AbstractAttribute
			.pcGetManagedFieldCount();
	/**
	 * Position 0 of this array and the two below describes `owningDocumentProfile`, matching case
	 * 0 in the switch methods.
	 */
	private static String[] pcFieldNames = { "owningDocumentProfile" };
	private static Class[] pcFieldTypes = { (documentProfileClass != null) ? documentProfileClass
			: (documentProfileClass = classForName("com.elronor.collaboration.messagingprofile.DocumentProfile")) };
	private static byte[] pcFieldFlags = { 21 };
	private static Class pcPCSuperclass = (abstractAttributeClass != null) ? abstractAttributeClass
			: (abstractAttributeClass = classForName("com.elronor.collaboration.AbstractAttribute"));
	protected transient boolean pcVersionInit;

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Turns the checked exception into an error so it can be thrown from static initializers.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected void pcClearFields() {
		super.pcClearFields();
		this.owningDocumentProfile = null;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId,
			boolean clearFields) {
		// Creates a blank instance, optionally clears its fields, attaches the given manager and
		// fills key fields from the object id.
		DocumentProfileAttribute attribute = new DocumentProfileAttribute();
		if (clearFields)
			attribute.pcClearFields();
		attribute.pcStateManager = stateManager;
		attribute.pcCopyKeyFieldsFromObjectId(objectId);
		return attribute;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
		DocumentProfileAttribute attribute = new DocumentProfileAttribute();
		if (clearFields)
			attribute.pcClearFields();
		attribute.pcStateManager = stateManager;
		return attribute;
	}

	protected static int pcGetManagedFieldCount() {
		return 1 + AbstractAttribute.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int fieldIndex) {
		// With 4 inherited fields, index 4 gives 0 and is handled here, index 3 goes to the
		// superclass, and index 5 throws.
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcReplaceField(fieldIndex);
			return;
		}
		switch (relativeIndex) {
		case 0:
			this.owningDocumentProfile = ((DocumentProfile) this.pcStateManager
					.replaceObjectField(this, fieldIndex));
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++)
			pcReplaceField(fieldIndices[i]);
	}

	public void pcProvideField(int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcProvideField(fieldIndex);
			return;
		}
		switch (relativeIndex) {
		case 0:
			this.pcStateManager.providedObjectField(this, fieldIndex,
					this.owningDocumentProfile);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++)
			pcProvideField(fieldIndices[i]);
	}

	protected void pcCopyField(DocumentProfileAttribute source, int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcCopyField(source, fieldIndex);
			return;
		}
		switch (relativeIndex) {
		case 0:
			this.owningDocumentProfile = source.owningDocumentProfile;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object source, int[] fieldIndices) {
		DocumentProfileAttribute attribute = (DocumentProfileAttribute) source;
		// Both objects must share one non-null manager; otherwise an exception is thrown before
		// any field is copied.
		if (attribute.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < fieldIndices.length; i++)
			pcCopyField(attribute, fieldIndices[i]);
	}

	private static final DocumentProfile pcGetowningDocumentProfile(
			DocumentProfileAttribute attribute) {
		// With no manager, as for a new or detached instance, this behaves as a plain field read.
		if (attribute.pcStateManager == null)
			return attribute.owningDocumentProfile;
		int fieldIndex = pcInheritedFieldCount + 0;
		attribute.pcStateManager.accessingField(fieldIndex);
		return attribute.owningDocumentProfile;
	}

	private static final void pcSetowningDocumentProfile(
			DocumentProfileAttribute attribute, DocumentProfile owningDocumentProfile) {
		if (attribute.pcStateManager == null) {
			attribute.owningDocumentProfile = owningDocumentProfile;
			return;
		}
		// In the managed case the old and new values are passed to the manager and this method
		// does not assign the field itself.
		attribute.pcStateManager.settingObjectField(attribute, pcInheritedFieldCount + 0,
				attribute.owningDocumentProfile, owningDocumentProfile, 0);
	}

	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		// The reads must mirror `writeExternal` exactly, so any added field needs a matching read
		// and write at the same position.
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		this.pcReplaceStateManager((StateManager) input.readObject());
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.label = (String) input.readObject();
		this.value = (String) input.readObject();
		this.owningDocumentProfile = (DocumentProfile) input.readObject();
	}

	protected void pcReadUnmanaged(ObjectInput input) throws IOException,
			ClassNotFoundException {
		super.pcReadUnmanaged(input);
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		pcWriteUnmanaged(output);
		if (this.pcStateManager != null) {
			// When the manager writes the detached form itself, the plain field writes below are
			// skipped.
			if (this.pcStateManager.writeDetached(output))
				return;
		} else {
			output.writeObject(pcGetDetachedState());
			// The null fills the slot where `readExternal` expects a `StateManager`, so the
			// deserialized copy starts with none.
			output.writeObject(null);
		}
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeObject(this.label);
		output.writeObject(this.value);
		output.writeObject(this.owningDocumentProfile);
	}

	protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
		super.pcWriteUnmanaged(output);
	}

	static {
		// Registers the class with its field names, types, flags, persistent superclass, alias and
		// a prototype instance once, when the class loads.
		PCRegistry.register(((documentProfileAttributeClass != null) ? documentProfileAttributeClass
				: (documentProfileAttributeClass = classForName("com.elronor.collaboration.DocumentProfileAttribute"))),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
				"DocumentProfileAttribute", new DocumentProfileAttribute());
	}
}
